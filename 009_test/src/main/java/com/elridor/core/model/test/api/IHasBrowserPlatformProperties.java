/*
 * Gives an object a mutable list of browser platform properties, looked up by name, optionally by
 * property type, and with a choice whether undefined values count. It also works out the
 * properties that apply to a provider and device platform, and enriches a selected browser
 * configuration for a given provider, device platform and browser type.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.WebBrowserType;

import java.util.List;

public interface IHasBrowserPlatformProperties {

	List<IBrowserPlatformProperty> getBrowserPlatformProperties();

	IBrowserPlatformProperty getBrowserPlatformProperty(String propertyName, boolean includeUndefinedValues);
	
	IBrowserPlatformProperty getBrowserPlatformProperty(String propertyName, boolean includeUndefinedValues, IBrowserPlatformProperty.PropertyType propertyType);

	void setBrowserPlatformProperties(List<IBrowserPlatformProperty> browserPlatformProperties);

	void addBrowserPlatformProperty(IBrowserPlatformProperty browserPlatformProperty);

	void removeBrowserPlatformProperty(IBrowserPlatformProperty browserPlatformProperty);
	
	void enrichSelectedBrowserConfiguration(ISelectedBrowserConfiguration toSelectedBrowserConfiguration, String providerName, DevicePlatform devicePlatform, WebBrowserType webBrowserType);
	
	List<IBrowserPlatformProperty> getEffectiveProperties(String providerName, DevicePlatform devicePlatform);
	
}
