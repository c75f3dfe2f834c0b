/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.elridor.core.model.base.api.exceptions;

public class MessageWrapperException extends Exception {

    public MessageWrapperException(String message) {
        super(message);
    }

}
