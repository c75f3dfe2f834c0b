/*
 * Writes test log records through the runtime configuration's logger and returns each record's
 * sequence number, so later calls can attach child records to it or rewrite it. Most entry points
 * take the parent number from the configuration when it also manages parent records, and otherwise
 * use -1. The key-based methods resolve their text through the resource bundle and then reach the
 * eight-argument log, which builds the record. logBasicStart and logBasicEnd bracket a group: the
 * start record becomes the open parent, and the end call rewrites that record's message and then
 * closes it.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.ILogRecordParentManager;
import com.elridor.core.model.base.api.ILogRecordType;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.java.ProvarLogRecord;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingSupport
{
	public static long warning(IRuntimeConfiguration runtimeConfiguration, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);
		// Passing -1 as the sequence number leaves the record's own number in place, which is what
		// this method returns.
		return log(runtimeConfiguration.getTestLogger(), Level.WARNING, null, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long warning(IRuntimeConfiguration runtimeConfiguration, ILogRecordType logRecordType, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);
		return log(runtimeConfiguration.getTestLogger(), Level.WARNING, logRecordType, -1, parentLogRecordSequenceNumber, msg);
	}

	/**
	 * The caller supplies the parent here, so the configuration is not asked for one.
	 */
	public static long warning(IRuntimeConfiguration runtimeConfiguration, ILogRecordType logRecordType, long parentLogRecordSequenceNumber, String msg)
	{
		return log(runtimeConfiguration.getTestLogger(), Level.WARNING, logRecordType, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long info(IRuntimeConfiguration runtimeConfiguration, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);

		return log(runtimeConfiguration.getTestLogger(), Level.INFO, null, -1, parentLogRecordSequenceNumber, msg);
	}

	/**
	 * Asks the configuration for its open parent only when it implements ILogRecordParentManager;
	 * any other configuration gives -1, which the callers pass on unchanged as the parent number.
	 */
	private static long getParentLogRecordSequenceNumber(IRuntimeConfiguration runtimeConfiguration)
	{
		if (runtimeConfiguration instanceof ILogRecordParentManager)
		{
			return ((ILogRecordParentManager) runtimeConfiguration).getParentLogRecordSequenceNumber();
		}
		else
		{
			return -1;
		}
	}

	public static long info(IRuntimeConfiguration runtimeConfiguration, ILogRecordType logRecordType, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);

		return log(runtimeConfiguration.getTestLogger(), Level.INFO, logRecordType, -1, parentLogRecordSequenceNumber, msg);
	}

	/**
	 * The explicit-parent overloads let a caller attach a record to a parent number it kept,
	 * whatever parent the configuration currently has open.
	 */
	public static long info(IRuntimeConfiguration runtimeConfiguration, long parentLogRecordSequenceNumber, String msg)
	{
		return log(runtimeConfiguration.getTestLogger(), Level.INFO, null, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long info(IRuntimeConfiguration runtimeConfiguration, ILogRecordType logRecordType, long parentLogRecordSequenceNumber, String msg)
	{
		return log(runtimeConfiguration.getTestLogger(), Level.INFO, logRecordType, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long fine(IRuntimeConfiguration runtimeConfiguration, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);

		return log(runtimeConfiguration.getTestLogger(), Level.FINE, null, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long fine(IRuntimeConfiguration runtimeConfiguration, ILogRecordType logRecordType, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);

		return log(runtimeConfiguration.getTestLogger(), Level.FINE, logRecordType, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long fine(IRuntimeConfiguration runtimeConfiguration, ILogRecordType logRecordType, long parentLogRecordSequenceNumber, String msg)
	{
		return log(runtimeConfiguration.getTestLogger(), Level.FINE, logRecordType, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long fine(IRuntimeConfiguration runtimeConfiguration, long parentLogRecordSequenceNumber, String msg)
	{
		return log(runtimeConfiguration.getTestLogger(), Level.FINE, null, -1, parentLogRecordSequenceNumber, msg);
	}

	/**
	 * The parent is -1 and the existing record's number goes in as logSequenceNumber, so log
	 * stamps the new record with that number instead of its own.
	 */
	public static long update(IRuntimeConfiguration runtimeConfiguration, long logSequenceNumber, String msg)
	{
		// Use of Level.OFF here indicates an update to an existing record
		return log(runtimeConfiguration.getTestLogger(), Level.OFF, null, logSequenceNumber, -1, msg);
	}

	public static long update(IRuntimeConfiguration runtimeConfiguration, long logSequenceNumber, ILogRecordType logRecordType, String msg)
	{
		// Use of Level.OFF here indicates an update to an existing record
		return log(runtimeConfiguration.getTestLogger(), Level.OFF, logRecordType, logSequenceNumber, -1, msg);
	}

	/**
	 * Shorthand for the full log with no throwable and no test execution level.
	 */
	public static long log(
		Logger logger,
		Level level,
		ILogRecordType logRecordType,
		long logSequenceNumber,
		long parentLogRecordSequenceNumber,
		String msg)
	{
		return log(logger, level, logRecordType, logSequenceNumber, parentLogRecordSequenceNumber, msg, null, null);
	}

	/**
	 * As above, with the throwable (if any) that the record carries and its test execution level.
	 */
	public static long log(
		Logger logger,
		Level level,
		ILogRecordType logRecordType,
		long logSequenceNumber,
		long parentLogRecordSequenceNumber,
		String msg,
		Throwable thrown,
		TestExecutionLoggingLevel testExecutionLoggingLevel)
	{
		// The record type is passed by name only; a null type gives a null name.
		ProvarLogRecord logRecord = new ProvarLogRecord(
			level,
			logRecordType == null ? null : logRecordType.getName(),
			parentLogRecordSequenceNumber,
			msg,
			testExecutionLoggingLevel,
			null);
		logRecord.setThrown(thrown);

		// A caller-given number of zero or more replaces the record's own number except at SEVERE,
		// which is always forced to -1 even when a number was given. Example: update with 42 at
		// Level.OFF keeps 42, while logError gives -1.
		if (logSequenceNumber >= 0 && level != Level.SEVERE)
		{
			logRecord.setSequenceNumber(logSequenceNumber);
		}
		else if (level == Level.SEVERE)
		{
			logRecord.setSequenceNumber(-1l);
		}

		logger.log(logRecord);

		// Returns the number set above, or the record's own number when a negative one was passed
		// at a non-SEVERE level.
		return logRecord.getSequenceNumber();
	}

	/**
	 * The levels a test output setting (e.g. "Basic", "DETAIL", "Diagnostic") can name; the
	 * warning level is also the default of the tasks that read it.
	 */
	public static enum TestOutLoggingLevel
	{
		/**
		 * WARNING has no TestExecutionLoggingLevel counterpart, so the title match below skips it.
		 */
		WARNING(Level.WARNING),
		BASIC(TestExecutionLoggingLevel.BASIC.getLevel()),
		DETAIL(TestExecutionLoggingLevel.DETAIL.getLevel()),
		DIAGNOSTIC(TestExecutionLoggingLevel.DIAGNOSTIC.getLevel());

		private final Level loggingLevel;

		TestOutLoggingLevel(Level loggingLevel)
		{
			this.loggingLevel = loggingLevel;
		}

		public Level getLoggingLevel()
		{
			return loggingLevel;
		}

		/**
		 * Matches the name, or the title of the TestExecutionLoggingLevel ("Detailed"), ignoring
		 * case; anything else gives WARNING.
		 */
		public static TestOutLoggingLevel getTestOutLoggingLevelForGivenLevel(String level)
		{
			for (TestOutLoggingLevel value : values())
			{
				// valueOf is called with each non-WARNING name, so TestExecutionLoggingLevel must
				// keep the constants BASIC, DETAIL and DIAGNOSTIC that the constructors above use.
				// A null level matches nothing, because equalsIgnoreCase(null) is false. Example:
				// "detail" matches DETAIL by its name.
				if (value.name().equalsIgnoreCase(level)
						|| (value != WARNING && TestExecutionLoggingLevel.valueOf(value.name()).getTitle().equalsIgnoreCase(level)))
				{
					return value;
				}
			}
			return WARNING;
		}
	}

	/**
	 * Logs the message of the key at the basic level and makes it the parent of the records that
	 * follow, until logBasicEnd.
	 */
	public static long logBasicStart(IRuntimeConfiguration runtimeConfiguration, String key, Object... args)
	{
		// The start record is logged under whatever parent is open now, so nested start calls
		// build a tree; its number is returned for the explicit logBasicEnd.
		long logRecordSequenceNumber = logMessage(runtimeConfiguration, Level.INFO, TestExecutionLoggingLevel.BASIC, getParentLogRecordSequenceNumber(runtimeConfiguration), null, key, args);
		// Without a parent manager nothing is opened, so the short logBasicEnd then sees -1 and
		// logs a separate new record instead of rewriting this one.
		if (runtimeConfiguration instanceof ILogRecordParentManager)
		{
			((ILogRecordParentManager) runtimeConfiguration).openParentLogRecord(logRecordSequenceNumber);
		}
		return logRecordSequenceNumber;
	}

	/**
	 * Ends the current parent record (see logBasicStart).
	 */
	public static long logBasicEnd(IRuntimeConfiguration runtimeConfiguration, String key, Object... args)
	{
		// Uses the parent that is open at call time, so start and end calls must pair in nesting
		// order; a record opened in between would be the one rewritten and closed.
		return logBasicEnd(runtimeConfiguration, getParentLogRecordSequenceNumber(runtimeConfiguration), key, args);
	}

	/**
	 * Replaces the message of the record that logBasicStart returned with that of the key, and
	 * closes it as a parent. Without such a record the message is logged as a new one.
	 */
	public static long logBasicEnd(IRuntimeConfiguration runtimeConfiguration, long logRecordSequenceNumber, String key, Object... args)
	{
		if (logRecordSequenceNumber < 0)
		{
			return logMessage(runtimeConfiguration, Level.INFO, TestExecutionLoggingLevel.BASIC, getParentLogRecordSequenceNumber(runtimeConfiguration), null, key, args);
		}
		// update logs at Level.OFF with no record type, so the end text takes over the start
		// record's number; the parent is closed only after that rewrite.
		long result = update(runtimeConfiguration, logRecordSequenceNumber, getMessage(key, args));
		if (runtimeConfiguration instanceof ILogRecordParentManager)
		{
			((ILogRecordParentManager) runtimeConfiguration).closeParentLogRecord(logRecordSequenceNumber);
		}
		return result;
	}

	/**
	 * Takes the configuration's current parent, as the other no-parent overloads do.
	 */
	public static long logDetail(IRuntimeConfiguration runtimeConfiguration, String key, Object... args)
	{
		return logDetail(runtimeConfiguration, getParentLogRecordSequenceNumber(runtimeConfiguration), key, args);
	}

	public static long logDetail(IRuntimeConfiguration runtimeConfiguration, long parentLogRecordSequenceNumber, String key, Object... args)
	{
		// The Level is the one TestExecutionLoggingLevel.DETAIL maps to, the same Level that
		// TestOutLoggingLevel.DETAIL carries.
		return logMessage(runtimeConfiguration, TestExecutionLoggingLevel.DETAIL.getLevel(), TestExecutionLoggingLevel.DETAIL, parentLogRecordSequenceNumber, null, key, args);
	}

	public static long logDiagnostic(IRuntimeConfiguration runtimeConfiguration, long parentLogRecordSequenceNumber, String key, Object... args)
	{
		return logMessage(runtimeConfiguration, TestExecutionLoggingLevel.DIAGNOSTIC.getLevel(), TestExecutionLoggingLevel.DIAGNOSTIC, parentLogRecordSequenceNumber, null, key, args);
	}

	public static long logWarning(IRuntimeConfiguration runtimeConfiguration, String key, Throwable throwable, Object... args)
	{
		// Warnings keep Level.WARNING but are tagged with the BASIC execution level, and they
		// carry the throwable.
		return logMessage(runtimeConfiguration, Level.WARNING, TestExecutionLoggingLevel.BASIC, getParentLogRecordSequenceNumber(runtimeConfiguration), throwable, key, args);
	}

	public static long logError(IRuntimeConfiguration runtimeConfiguration, String key, Throwable throwable, Object... args)
	{
		// SEVERE makes log return -1 rather than the record's own number, so the result does not
		// identify the record for a later update.
		return logMessage(runtimeConfiguration, Level.SEVERE, TestExecutionLoggingLevel.BASIC, getParentLogRecordSequenceNumber(runtimeConfiguration), throwable, key, args);
	}

	/**
	 * The message that the MessageBundle holds for the key, with {n} replaced by the arguments.
	 * A key that the bundle lacks gives the key itself followed by the arguments.
	 */
	public static String getMessage(String key, Object... args)
	{
		try
		{
			// The bundle text is a MessageFormat pattern, so quotes and braces in it follow
			// MessageFormat rules, even when there are no arguments.
			return MessageFormat.format(I18nSupport.getResourceBundle().getString(key), args);
		}
		catch (MissingResourceException exception)
		{
			// Example: a missing key "run.start" with arguments 3 and "x" gives "run.start [3,
			// x]"; with no arguments it gives just "run.start".
			return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
		}
	}

	/**
	 * The key-based methods meet here, with a null record type and -1 as the sequence number, so
	 * every such record keeps its own number unless it is SEVERE.
	 */
	private static long logMessage(IRuntimeConfiguration runtimeConfiguration, Level level, TestExecutionLoggingLevel testExecutionLoggingLevel,
		long parentLogRecordSequenceNumber, Throwable throwable, String key, Object... args)
	{
		return log(runtimeConfiguration.getTestLogger(), level, null, -1, parentLogRecordSequenceNumber, getMessage(key, args), throwable, testExecutionLoggingLevel);
	}
}
