/*
 * Declares an Error subclass that adds no fields, constructors or behaviour.
 */
package com.elridor.core.testapi.exceptions;

public class AnchoredValueAccessError extends Error {

}
