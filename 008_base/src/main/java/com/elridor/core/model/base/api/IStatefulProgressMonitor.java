package com.elridor.core.model.base.api;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor that knows the current state of work.
 * 
 *
 */
public interface IStatefulProgressMonitor extends IProgressMonitor {
	
	/**
	 * The three states reported by isNotStarted, isInProgress and isCompleted.
	 */
	enum CompletionState {
		NotStarted,
		InProgress,
		Completed
	}
	
	String getTaskName();

	String getSubTaskName();

	int getTotalWork();

	int getWorked();

	boolean isNotStarted();

	boolean isInProgress();

	boolean isCompleted();
	
	void reset();

}
