/*
 * Declares a TestFailure built from a message alone, so its exception type is always the default
 * "other".
 */
package com.elridor.core.testapi.exceptions;

public class MandatoryValueNotFoundFailure extends TestFailure {

    public MandatoryValueNotFoundFailure(String message) {
        super(message);
    }

}
