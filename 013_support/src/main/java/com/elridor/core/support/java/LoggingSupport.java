package com.elridor.core.support.java;

import com.elridor.core.model.base.api.ILogRecordParentManager;
import com.elridor.core.model.base.api.ILogRecordType;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.java.ProvarLogRecord;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingSupport
{
	public static long warning(IRuntimeConfiguration runtimeConfiguration, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);
		return log(runtimeConfiguration.getTestLogger(), Level.WARNING, null, -1, parentLogRecordSequenceNumber, msg);
	}

	public static long warning(IRuntimeConfiguration runtimeConfiguration, ILogRecordType logRecordType, String msg)
	{
		long parentLogRecordSequenceNumber = getParentLogRecordSequenceNumber(runtimeConfiguration);
		return log(runtimeConfiguration.getTestLogger(), Level.WARNING, logRecordType, -1, parentLogRecordSequenceNumber, msg);
	}

	/**
	 * Callers pass an explicit parent here instead of the one held by the runtime configuration.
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
	 * Without a parent manager the parent is -1, so the record is logged with no parent.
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
	 * The given sequence number selects the record to change. The parent is passed as -1 because
	 * an update does not re-parent the record.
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
	 * A logSequenceNumber of -1 creates a new record, and a value of 0 or more targets an existing
	 * one. The returned sequence number can be passed back to update or used as the parent of
	 * later records.
	 */
	public static long log(
		Logger logger,
		Level level,
		ILogRecordType logRecordType,
		long logSequenceNumber,
		long parentLogRecordSequenceNumber,
		String msg)
	{
		ProvarLogRecord logRecord = new ProvarLogRecord(
			level,
			logRecordType == null ? null : logRecordType.getName(),
			parentLogRecordSequenceNumber,
			msg);

		// SEVERE records always get -1, even when a sequence number is supplied. Any other level
		// keeps the sequence number the record was built with unless one is supplied.
		if (logSequenceNumber >= 0 && level != Level.SEVERE)
		{
			logRecord.setSequenceNumber(logSequenceNumber);
		}
		else if (level == Level.SEVERE)
		{
			logRecord.setSequenceNumber(-1l);
		}

		logger.log(logRecord);

		// Read after logging, so the caller sees the number the record was logged with.
		return logRecord.getSequenceNumber();
	}
}
