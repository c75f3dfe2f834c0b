/*
 * Holds the four parts of a validation marker, set once in the constructor and returned unchanged
 * by the IValidationMarker getters; a subclass fixes the severity, id and message by what it
 * passes up.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValidationMarker;

/**
 * A validation marker with a fixed severity, id, default message and message parameters.
 */
public abstract class AbstractValidationMarker implements IValidationMarker {

    private final Severity severity;
    private final String validationMarkerId;
    private final String defaultMessage;
    private final String[] messageParameters;

    /**
     * The message parameters are varargs, so a subclass that passes none gets an empty array
     * rather than null, and getMessageParameters returns that same array.
     */
    protected AbstractValidationMarker(Severity severity, String validationMarkerId, String defaultMessage, String... messageParameters) {
        this.severity = severity;
        this.validationMarkerId = validationMarkerId;
        this.defaultMessage = defaultMessage;
        this.messageParameters = messageParameters;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public String getValidationMarkerId() {
        return validationMarkerId;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }

    @Override
    public String[] getMessageParameters() {
        return messageParameters;
    }
}
