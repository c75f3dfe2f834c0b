package com.elridor.core.model.base.api;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor that forwards progress updates to another progress monitor in the Java Event Dispatch Thread (EDT).
 * It also contains a flag indicating completion of work, and so may be joined to halt execution until work is complete.
 * @see IProgressMonitor
 * 
 *
 */
public interface ISynchronizingProgressMonitor extends IProgressMonitor, IStatefulProgressMonitor {

	/**
	 * Wait until the work is completed. 
	 * @param pm the optional progress monitor to update while waiting.
	 * @return the time taken to complete the work in milliseconds.
	 * @throws InterruptedException
	 */
	long join(IProgressMonitor pm) throws InterruptedException;

	/**
	 * Redeclared from IStatefulProgressMonitor. The worker must call setCompleted when done, or
	 * join keeps waiting until the thread is interrupted.
	 */
	@Override
	void reset();

	/**
	 * Set the optional progress monitor to receive updates to.
	 * @param updateProgressMonitor the progress monitor to update
	 */
	void setUpdateProgressMonitor(IProgressMonitor updateProgressMonitor);

	/**
	 * Mark the work as completed.
	 */
	void setCompleted();

	/**
	 * @return the worker's thread for all work now part of the synchronizing monitor.
	 */
	Thread getPerformingThread();

	/**
	 * Set the worker's thread for all work required.
	 * @param performingThread the thread doing the work initiated.
	 */
	void setPerformingThread(Thread performingThread);

}
