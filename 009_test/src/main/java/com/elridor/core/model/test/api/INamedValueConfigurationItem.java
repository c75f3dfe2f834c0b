package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.INamedValue;

import java.util.List;

/**
 * Named value configuration items hold a list of {@link INamedValue}s.
 */
public interface INamedValueConfigurationItem extends ITestProjectConfigurationItem {

	/**
	 * Return the non-null list of {@link INamedValue}s in the configuration item.
	 * 
	 */
	List<INamedValue> getNamedValues();
	
	void setNamedValues(List<INamedValue> namedValues);
	
	/**
	 * Gets the named value with the given name.
	 * 
	 * @return the named value, or null if none could be found with the given name
	 */
	INamedValue getNamedValue(String name);
	
	void addNamedValue(INamedValue namedValue);

	void removeNamedValue(INamedValue namedValue);
	
	/**
	 * Typed access by name. The caller supplies the default used when no value is found under that
	 * name.
	 */
	String getStringValue(String name, String defaultValue);
	
	/**
	 * Uses Integer rather than int, so null can be both a default and a value.
	 */
	Integer getIntegerValue(String name, Integer defaultValue);
	
	void setStringValue(String name, String value);
	
	void setIntegerValue(String name, Integer value);
	
}
