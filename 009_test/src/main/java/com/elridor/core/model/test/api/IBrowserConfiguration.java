/*
 * Describes a browser setup as a configuration variable: browser type, width and height, device
 * type and orientation, provider and device names, and a service provider connection. It also has
 * name-value lists of properties and of desired and required capabilities. It keeps a list of
 * values tied to test environments and applications, and gives an effective value and a selected
 * configuration for a test project and browser type.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DeviceOrientation;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.WebBrowserType;

import java.util.List;

public interface IBrowserConfiguration extends IConfigurationVariable, IHasTitle, IHasDocumentation {

	static final String PORTABLE_TAG = "browserConfiguration";

	String getBrowserConfigurationType();
	void setBrowserConfigurationType(String type);

	IValueType getValueType();
	void setValueType(IValueType valueType);

	/**
	 * Each entry has a test environment name, a test application name and a value; the list can be
	 * replaced whole or changed one entry at a time.
	 */
	List<IBrowserConfigurationValue> getValues();
	void setValues(List<IBrowserConfigurationValue> values);
	void addValue(IBrowserConfigurationValue value);
	void removeValue(IBrowserConfigurationValue value);

	IValue getEffectiveValue();
	
	ISelectedBrowserConfiguration getSelectedBrowserConfiguration(ITestProject testProject, WebBrowserType webBrowserType);

	WebBrowserType getWebBrowserType();
	void setWebBrowserType(WebBrowserType webBrowserType);

	/**
	 * Width and height are each stored as an int paired with its own BrowserDimensionType.
	 */
	BrowserDimensionType getBrowserWidthType();
	void setBrowserWidthType(BrowserDimensionType browserWidthType);

	int getBrowserWidth();
	void setBrowserWidth(int browserWidth);

	BrowserDimensionType getBrowserHeightType();
	void setBrowserHeightType(BrowserDimensionType browserHeightType);

	int getBrowserHeight();
	void setBrowserHeight(int browserHeight);

	/**
	 * Flag that controls whether the width is adjusted for the Chrome IDE; it is kept apart from
	 * the width itself.
	 */
	boolean isAdjustBrowserWidthForChromeIde();
	void setAdjustBrowserWidthForChromeIde(boolean adjust);

	String getBrowserDescription();

	void setSummary(IFormattedContent summary);
	IFormattedContent getSummary();

	DeviceType getDeviceType();
	void setDeviceType(DeviceType deviceType);

	DeviceOrientation getDeviceOrientation();
	void setDeviceOrientation(DeviceOrientation deviceOrientation);

	/**
	 * The service provider connection name has its getter and setter apart from each other, with
	 * the capability lists between them.
	 */
	String getServiceProviderConnectionName();
	List<INameAndValue> getProperties();
	void setProperties(List<INameAndValue> properties);
	List<INameAndValue> getDesiredCapabilities();
	void setDesiredCapabilities(List<INameAndValue> desiredCapabilities);
	List<INameAndValue> getRequiredCapabilities();
	void setRequiredCapabilities(List<INameAndValue> requiredCapabilities);
	void setServiceProviderConnectionName(String serviceProviderConnectionName);

	String getBrowserProviderName();
	void setBrowserProviderName(String browserProviderName);
	String getBrowserDeviceName();
	void setBrowserDeviceName(String browserDeviceName);
}
