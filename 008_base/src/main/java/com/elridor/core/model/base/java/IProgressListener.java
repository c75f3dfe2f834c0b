package com.elridor.core.model.base.java;

public interface IProgressListener 
{

	/**
	 * Notifies the listener of progress changes.
	 * 
	 * @param taskName The main task name, or null if not changed
	 * @param subTaskName The sub-task name, or null if not changed
	 * @param totalWork Total number of ticks for the progress bar, or -1 if unknown
	 * @param worked Number of ticks of work completed
	 * @param started True if started and not yet completed, else false
	 * @param completed True if completed, else false
	 * @param cancelled True if cancellation was requested, else false
	 */
	void progressUpdate(String taskName, String subTaskName, int totalWork, int worked, boolean started, boolean completed, boolean cancelled);
	
}
