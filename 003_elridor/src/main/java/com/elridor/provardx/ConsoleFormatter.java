package com.elridor.provardx;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Console format of the DX back-end: the level and the message with its values on one line, then
 * the stack trace of a thrown cause.
 */
public class ConsoleFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder line = new StringBuilder();
		line.append(record.getLevel().getName()).append(": ").append(formatMessage(record));
		// Callers log a name with no placeholder and pass its value as the parameter.
		if (record.getParameters() != null && record.getMessage() != null && !record.getMessage().contains("{0")) {
			for (Object parameter : record.getParameters()) {
				line.append(' ').append(parameter);
			}
		}
		line.append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
