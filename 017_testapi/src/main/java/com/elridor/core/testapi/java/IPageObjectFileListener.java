package com.elridor.core.testapi.java;

import java.io.File;

/**
 * Listener to notify of page object changes.
 */
public interface IPageObjectFileListener {

	/**
	 * Notification that a Page Object file has changed.
	 * @param pageObjectRelativePath	The relative page object file path that was changed
	 * @return	A message to display to the user
	 */
	String pageObjectFileChanged(File pageObjectRelativePath);
}
