package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ILogRecordType;

/**
 * This class describes the various types of log messages.
 * 
 * Clients may create their own log message types as required.
 *
 */
public class LogRecordType implements ILogRecordType
{
	/**
	 * Indicates an execution timing message
	 */
	public static final ILogRecordType TIMING = new LogRecordType("Timing", "Execution timing", "timing");
	
	/**
	 * Indicates a successful assertion
	 */
	public static final ILogRecordType ASSERTION_OK = new LogRecordType("AssertOk", "Successful Assertion", "assert_ok");
	
	/**
	 * Indicates a failed assertion
	 */
	public static final ILogRecordType ASSERTION_FAILED = new LogRecordType("AssertFailed", "Failed Assertion", "assert_failed");

	/**
	 * Indicates the source of a parameter value
	 */
	public static final ILogRecordType PARAMETER_VALUE_SOURCE = new LogRecordType("ParameterValueSource", "Parameter Value Source", "parameter_value_source");
	
	/**
	 * Indicates a progress message
	 */
	public static final ILogRecordType PROGRESS = new LogRecordType("Progress", "Progress", "progress");
	
	/**
	 * Protected so clients can subclass for their own types while the constants stay the built-in
	 * set.
	 */
	protected LogRecordType(String name, String title, String iconBase)
	{
		this.name = name;
		this.title = title;
		this.iconBase = iconBase;
	}	
	
	private String name;

	/**
	 * Gets the system name of this log record type, e.g. 'Timing'
	 *
	 * @return the name
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the system name of this log record type, e.g. 'Timing'
	 *
	 * @param name the name to set
	 */
	@Override
	public void setName(String name)
	{
		this.name = name;
	}
	
	private String title;
	
	/**
	 * Gets the display title of this log record type, e.g. 'Execution timing', or
	 * 'Failed Assertion'
	 *
	 * @return the title
	 */
	@Override
	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets the display title of this log record type.
	 *
	 * @param title the title to set
	 */
	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	private String iconBase;
		
	/**
	 * Gets the filename - without path or extension - for the logo to display
	 * for log messages
	 *
	 * @return the icon
	 */
	@Override
	public String getIconBase()
	{
		return iconBase;
	}
		
	/**
	 * Sets the base file name - without path or extension - for the logo to display
	 * for log messages
	 *
	 * @param iconBase the icon name to set
	 */
	public void setIconBase(String iconBase)
	{
		this.iconBase = iconBase;
	}
}
