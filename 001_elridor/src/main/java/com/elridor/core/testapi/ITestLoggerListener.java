package com.elridor.core.testapi;

import java.util.logging.Logger;

/**
 * Test Logger Listeners implement this interface to programmatically respond to log messages.
 * 
 */
public interface ITestLoggerListener {
	/**
	 * Errors carry the source throwable, while warnings carry only the message.
	 */
	public void errorLogged(Logger testLogger, String msg, Throwable source);
	public void warningLogged(Logger testLogger, String msg);
}
