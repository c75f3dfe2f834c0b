/*
 * Unchecked error pairing a summary message with the list of individual type conversion errors.
 */
package com.elridor.core.model.base.api.exceptions;

import java.util.List;

public class ValueNotOfExpectedTypeError extends RuntimeException {

    private List<String> typeConversionErrors;

    public List<String> getTypeConversionErrors() {
        return this.typeConversionErrors;
    }

    public ValueNotOfExpectedTypeError(String message, List<String> typeConversionErrors) {
        super(message);
        // The caller's list is stored as given, not copied, so it may be null.
        this.typeConversionErrors = typeConversionErrors;
    }
}
