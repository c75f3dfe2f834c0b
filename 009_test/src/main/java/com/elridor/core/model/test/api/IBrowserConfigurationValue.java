/*
 * One browser configuration value tied to a test environment name and a test application name,
 * with property-change support and a portable form.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

public interface IBrowserConfigurationValue extends IWithPropertyChangeSupport, IPortable, IHasValue {

	static final String PORTABLE_TAG = "BrowserConfigurationValue";
	String getTestEnvironmentName();
	void setTestEnvironmentName(String name);
	String getTestApplicationName();
	void setTestApplicationName(String name);
}
