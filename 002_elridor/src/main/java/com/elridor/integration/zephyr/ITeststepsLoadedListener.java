package com.elridor.integration.zephyr;

import com.elridor.integration.zephyr.model.Issue;

/**
 * Implement this listener in order to be notified when Teststeps have been loaded from Jira.
 *
 */
public interface ITeststepsLoadedListener {
	
	/**
	 * Notifies the listener that the specified issue completed loading the Teststeps from Jira.
	 * 
	 * @param issue  			The Jira {@link Issue} that it has loaded all the Teststeps for.
	 * @param exception 		The exception which occurred during the load.
	 */
	public void teststepsLoaded(
			Issue				issue,
			Exception			exception
			);

}
