/*
 * Records a failed resource: the stage it failed in, a message and the throwable. The constructor
 * sets all three, and setters can replace them.
 */
package com.elridor.integration.core.java;

import com.elridor.integration.core.api.IResourceFailure;

/**
 * Why a resource could not be processed, and at which stage.
 */
public class ResourceFailureImpl implements IResourceFailure
{
    private Process process;
    private String message;
    private Throwable cause;

    public ResourceFailureImpl(Process process, String message, Throwable cause)
    {
        this.process = process;
        this.message = message;
        // Stored without a check, so the cause may be null.
        this.cause = cause;
    }

    @Override
    public Process getProcess()
    {
        return process;
    }

    @Override
    public void setProcess(Process process)
    {
        this.process = process;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public Throwable getCause()
    {
        return cause;
    }

    @Override
    public void setCause(Throwable cause)
    {
        this.cause = cause;
    }
}
