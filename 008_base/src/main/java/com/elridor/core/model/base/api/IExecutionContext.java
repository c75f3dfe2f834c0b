/*
 * Carries the state of one execution across a run: its progress monitor and listeners, exception
 * handler, result or thrown exception, executing thread and resource lease. It links to a parent
 * context through getParent, and subExecutionContext returns a further context for a given amount
 * of work. checkCanceled declares ExecutionCanceledException, which lets running code stop.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.exceptions.ExecutionCanceledException;
import com.elridor.core.model.base.java.IExecutionExceptionHandler;
import com.elridor.core.model.base.java.IProgressListener;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IExecutionContext extends IStatefulProgressMonitor {

    IProgressMonitor getProgressMonitor();

    IExecutionExceptionHandler getExecutionExceptionHandler();

    IExecutionContext subExecutionContext(int totalWork);

    Object getExecutionResult();
    void setExecutionResult(Object executionResult);

    Throwable getExecutionException();
    void setExecutionException(Throwable executionException);

    Throwable getCreatedBy();
    Thread getCreatedByThread();

    void setExecutionExceptionHandler(IExecutionExceptionHandler executionExceptionHandler);
    
    IExecutionContext getParent();
    
	void addProgressListener(IProgressListener progressListener);
	void removeProgressListener(IProgressListener progressListener);

	/**
	 * Reports progress in one call: whether the task has started, the task and subtask names, the
	 * work done and the total work.
	 */
	void updateProgress(boolean started, String taskName, String subTaskName, int worked, int totalWork);
	
    IResourceLease getResourceLease();
    void openResourceLease(IResourceLease resourceLease);
    void closeResourceLease(IResourceLease resourceLease);

	Thread getExecutionThread();
	void setExecutionThread(Thread executionThread);

	void checkCanceled() throws ExecutionCanceledException;

	void sendProgressUpdate();

}
