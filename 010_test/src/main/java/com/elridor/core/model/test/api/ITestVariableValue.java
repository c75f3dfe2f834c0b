/*
 * Declares one value of a test variable, tagged by environment and application names, with a
 * secure storage node id and a value type, plus change notification and portability.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

public interface ITestVariableValue extends IWithPropertyChangeSupport, IPortable, IHasValue {
	
	public static final String PORTABLE_TAG = "testVariableValue";
	
	/**
	 * Environment and application are referenced by name strings, so renaming either elsewhere
	 * leaves this value holding the old name until it is set again.
	 */
	public String getTestEnvironmentName();
	
	public void setTestEnvironmentName(String environmentName);
	
	public String getTestApplicationName();
	
	public void setTestApplicationName(String applicationName);
	
	public String getSecureStorageNodeId();
	
	public void setSecureStorageNodeId(String secureStorageNodeId);
	
	public IValueType getValueType();
	
	public void setValueType(IValueType valueType);
}
