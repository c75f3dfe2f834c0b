package com.elridor.core.model.base.api.exceptions;

/**
 * Thrown when creating a new Provar version has failed.
 */
public class ProvarVersionCreationFailedException extends Exception {
    public ProvarVersionCreationFailedException(final String message) {
        super(message);
    }

    /**
     * Use this overload to keep the underlying failure as the cause, so its stack trace is kept.
     */
    public ProvarVersionCreationFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 6075645620130718713L;
}
