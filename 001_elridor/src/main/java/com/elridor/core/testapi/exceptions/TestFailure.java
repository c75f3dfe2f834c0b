/*
 * Defines an unchecked failure that carries a type label beside its message and optional cause.
 * Each shorter constructor delegates to the three-argument one, supplying "other" as the type and
 * null as the cause where omitted.
 */
package com.elridor.core.testapi.exceptions;

public class TestFailure extends RuntimeException {

    public static final String EXCEPTION_TYPE_OTHER = "other";

    /**
     * Set only by the constructor, with no setter.
     */
    private String exceptionType;

    public TestFailure(String message) {
        this(EXCEPTION_TYPE_OTHER, message, null);
    }

    public TestFailure(String message, Throwable cause) {
        this(EXCEPTION_TYPE_OTHER, message, cause);
    }

    public TestFailure(String exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public TestFailure(String exceptionType, String message, Throwable cause) {
        super(message, cause);
        this.exceptionType = exceptionType;
    }

    public String getExceptionType() {
        return exceptionType;
    }
}
