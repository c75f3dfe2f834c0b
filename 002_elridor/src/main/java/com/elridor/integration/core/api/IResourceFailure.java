/*
 * Records a failed synchronisation step: the phase that failed, a message and the underlying
 * throwable.
 */
package com.elridor.integration.core.api;

public interface IResourceFailure {
    Process getProcess();

    void setProcess(Process process);

    String getMessage();

    void setMessage(String message);

    Throwable getCause();

    void setCause(Throwable cause);

    enum Process {
        BUILD_REMOTE_TREE, BUILD_LOCAL_TREE, PROCESS_PULL, PROCESS_PUSH
    }
}
