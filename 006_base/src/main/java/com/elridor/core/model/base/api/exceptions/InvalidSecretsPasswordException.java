/*
 * Checked exception that carries only a message string and no cause, so every caller must catch or
 * declare it.
 */
package com.elridor.core.model.base.api.exceptions;

public class InvalidSecretsPasswordException extends Exception {
    /**
     * Constructor
     * @param message The exception info
     */
    public InvalidSecretsPasswordException(final String message) {
        super(message);
    }

    private static final long serialVersionUID = -4058741881361129902L;
}
