/*
 * Checked exception for a remote failure that carries the cause's message and stack trace as plain
 * strings. Only the message is passed to the superclass, so no Throwable cause is attached.
 */
package com.elridor.core.testexecution.common.exceptions;

public class RemoteException extends Exception {

    String causeMessage;
    String stackTraceString;
    
    public RemoteException(String message, String causeMessage, String stackTraceString) {
        super(message);
        this.causeMessage = causeMessage;
        this.stackTraceString = stackTraceString;
    }

    public String getCauseMessage() {
        return causeMessage;
    }

    public String getStackTraceString() {
        return stackTraceString;
    }

}
