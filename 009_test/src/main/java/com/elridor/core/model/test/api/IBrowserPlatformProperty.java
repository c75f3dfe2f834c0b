/*
 * A portable name-value browser platform property, scoped by test environment, device platform and
 * web browser type. Its property type enum has a single constant, DesiredCapability.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.serialization.api.IPortable;

public interface IBrowserPlatformProperty extends IPortable {

	static final String PORTABLE_TAG = "browserPlatformProperty";

	static enum PropertyType {
		DesiredCapability
	}
	String getTestEnvironment();
	void setTestEnvironment(String testEnvironment);

	/**
	 * The browser provider name can be read here but has no setter in this interface.
	 */
	String getBrowserProviderName();

	DevicePlatform getDevicePlatform();
	void setDevicePlatform(DevicePlatform device);

	WebBrowserType getWebBrowserType();
	void setWebBrowserType(WebBrowserType webBrowserType);

	PropertyType getPropertyType();
	void setPropertyType(PropertyType propertyType);
	String getPropertyName();
	void setPropertyName(String propertyName);
	String getPropertyValue();
	void setPropertyValue(String propertyValue);
	boolean isDesiredCapability();
}
