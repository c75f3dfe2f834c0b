/*
 * Checked exception with a single message-only constructor and no cause, so callers have to catch
 * or declare it.
 */
package com.elridor.core.model.base.api.exceptions;

public class InvalidSecretsPasswordLimitExceededException extends Exception {
    /**
     * Constructor
     * @param message The exception info
     */
    public InvalidSecretsPasswordLimitExceededException(final String message) {
        super(message);
    }

    private static final long serialVersionUID = -8645279220940506391L;
}
