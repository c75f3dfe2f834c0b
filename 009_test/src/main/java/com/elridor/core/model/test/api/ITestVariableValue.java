/*
 * Declares one value of a test variable, scoped by a test environment name and a test application
 * name, with property change support and portable serialization.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

public interface ITestVariableValue extends IWithPropertyChangeSupport, IPortable, IHasValue {
	/**
	 * Tag name for this type in portable form.
	 */
	public static final String PORTABLE_TAG = "testVariableValue";

	String getTestEnvironmentName();

	void setTestEnvironmentName(String testEnvironmentName);

	String getTestApplicationName();

	void setTestApplicationName(String testApplicationName);
}
