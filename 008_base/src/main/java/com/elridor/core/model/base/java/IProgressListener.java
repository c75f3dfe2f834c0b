package com.elridor.core.model.base.java;

public interface IProgressListener 
{

	/**
	 * Notifies the listener of progress changes.
	 * 
	 * @param taskName The main task name, or null if not changed
	 * @param subTaskName The sub-task name, or null if not changed
	 * @param worked Number of ticks work was completed by, or negative if not updated.
	 * @param ticks Total number of ticks for the progress bar, or -1 if not updated
	 * @param finished True if finished, else false
	 */
	void progressUpdate(String taskName, String subTaskName, int worked, int ticks, boolean cancelled, boolean finished, boolean willPopup);
	
}
