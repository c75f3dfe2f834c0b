/*
 * Declares an empty public class with no members or behaviour.
 */
package com.elridor.core.model.test.java;

public class ValidationProblems {

}
