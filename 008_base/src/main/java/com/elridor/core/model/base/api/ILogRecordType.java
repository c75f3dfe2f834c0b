package com.elridor.core.model.base.api;

/**
 * Defines the type of a log record
 * 
 *
 */
public interface ILogRecordType extends IHasName, IHasTitle {

	/**
	 * Get the icon base
	 * @return the icon base
	 */
	String getIconBase();

}
