/*
 * A checked exception that passes its message to Exception and carries the
 * IMessageWrapperException marker.
 */
package com.elridor.core.model.base.api.exceptions;

public class MessageWrapperException extends Exception implements IMessageWrapperException {
    public MessageWrapperException(String message) {
        super(message);
    }
}
