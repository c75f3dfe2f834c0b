package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.serialization.api.IPortable;

/**
 * Represent Browser Platform Properties in ANT Settings of the Test Project
 *
 */
public interface IBrowserPlatformProperty extends IPortable {

	/**
	 * The XML identifier to use for this method in the /settings/antSettings/browserProvider/browserPlatformProperty element.
	 */
	String PORTABLE_TAG = "browserPlatformProperty";


	/**
	 * Kinds of browser platform property. DesiredCapability is the only kind, so lookups filtered
	 * by property type can only select this value or no filter.
	 */
	enum PropertyType {
		DesiredCapability
	}


	/**
	 * Gets the Test Environment to which this property belongs.
	 * Null is allowed for values that apply to all Test Environments or when there are no Test Environments present.
	 */
	String getTestEnvironment();


	/**
	 * Sets the Test Environment to which this property applies.
	 * Null is allowed for values that apply to all Test Environments or when there are no Test Environments present.
	 */
	void setTestEnvironment(String testEnvironment);

	/**
	 *
	 *  @return Browser Provider Name -- BrowserStack, SauceLabs or "" for Local.
	 */
	String getBrowserProviderName();

	/**
	 * @param browserProviderName  Browser Provider Name -- BrowserStack, SauceLabs or "" for Local.
	 */
	void setBrowserProviderName(String browserProviderName);

	/**
	 * @return OS Name -- Windows, Mac, Android, iOS or "" for Any.
	 */
	DevicePlatform getDevicePlatform();

	/**
	 *  @param devicePlatform OS Name -- Windows, Mac, Android, iOS or "" for Any.
	 */
	void setDevicePlatform(DevicePlatform devicePlatform);

	/**
	 * @return Browser Name -- Chrome, Firefox, InternetExplorer, Edge, Safari or "" for Any.
	 */
	WebBrowserType getWebBrowserType();

	/**
	 * @param webBrowserType Browser Name -- Chrome, Firefox, InternetExplorer, Edge, Safari or "" for Any.
	 */
	void setWebBrowserType(WebBrowserType webBrowserType);

	/**
	 *  @return Property Type -- DesiredCapabilities etc..
	 */
	PropertyType getPropertyType();

	/**
	 *  @param propertyType Property Type -- DesiredCapabilities etc..
	 */
	void setPropertyType(PropertyType propertyType);


	/**
	 *  @return Property Name
	 */
	String getPropertyName();

	/**
	 *  @param propertyName Property Name
	 */
	void setPropertyName(String propertyName);


	/**
	 *  @return Property Value
	 */
	String getPropertyValue();

	/**
	 * @param propertyValue Property Value
	 */
	void setPropertyValue(String propertyValue);


	/**
	 * @return True if this property should be treated as a "Desired Capability".
	 */
	boolean isDesiredCapability();
}
