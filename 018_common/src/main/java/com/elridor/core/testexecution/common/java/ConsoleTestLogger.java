package com.elridor.core.testexecution.common.java;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Fallback test and TEC logger used until a client sets its own. Each record is written to the
 * console (stdout) as "LEVEL: message", the form the controller's stream reader maps back onto
 * its logger.
 */
public class ConsoleTestLogger extends Logger {

	public ConsoleTestLogger(String name, String resourceBundleName) {
		super(name, resourceBundleName);
		setUseParentHandlers(false);
		setLevel(Level.ALL);
	}

	@Override
	public void log(LogRecord record) {
		if (!isLoggable(record.getLevel())) {
			return;
		}
		PrintStream out = System.out;
		out.println(record.getLevel().getName() + ": " + record.getMessage());
		if (record.getThrown() != null) {
			record.getThrown().printStackTrace(out);
		}
	}
}
