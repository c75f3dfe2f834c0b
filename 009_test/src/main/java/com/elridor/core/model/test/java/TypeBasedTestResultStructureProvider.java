/*
 * Declares an empty public class with no fields or methods.
 */
package com.elridor.core.model.test.java;

public class TypeBasedTestResultStructureProvider {
}
