/*
 * Checked exception that holds only a message string, with no cause chained, so callers must catch
 * or declare it.
 */
package com.elridor.core.model.base.api.exceptions;

public class SecretsPasswordEntryCancelledException extends Exception {
    /**
     * Constructor
     * @param message The exception info
     */
    public SecretsPasswordEntryCancelledException(final String message) {
        super(message);
    }

    private static final long serialVersionUID = -4473131454308423783L;
}
