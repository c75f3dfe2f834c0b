/*
 * Declares an empty public class with no fields or methods.
 */
package com.elridor.core.connection.qtp;

public class QtpSupport {
}
