package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.WebBrowserType;

import java.util.List;

/**
 *  Represent an object which has Browser Platform Properties
 *
 */
public interface IHasBrowserPlatformProperties {


	/**
	 * @return A List of IBrowserPlatformProperty
	 */
	public List<IBrowserPlatformProperty> getBrowserPlatformProperties();


	/**
	 * Get a matching Browser Platform property by name
	 *
	 * @param name A name to match against the property name.
	 * @param refreshList A flag to control whether to rebuild the map of name to firstMatch items.
	 * @return A matching property
	 */
	public IBrowserPlatformProperty getBrowserPlatformProperty(String name, boolean refreshList);


	/**
	 * Get a matching Browser Platform property by name
	 *
	 * @param name A name to match against the property name.
	 * @param refreshList A flag to control whether to rebuild the map of name to firstMatch items.
	 * @param propertyType A property type to match
	 * @return A matching property
	 */
	public IBrowserPlatformProperty getBrowserPlatformProperty(String name, boolean refreshList, IBrowserPlatformProperty.PropertyType propertyType);


	/**
	 * Get a matching Browser Platform property by name
	 *
	 * @param name A name to match against the property name.
	 * @param refreshList A flag to control whether to rebuild the map of name to firstMatch items.
	 * @param propertyType A property type to match
	 * @param testEnvironment The Test Environment to Match
	 * @return A matching property
	 */
	public IBrowserPlatformProperty getBrowserPlatformProperty(String name, boolean refreshList, IBrowserPlatformProperty.PropertyType propertyType, String testEnvironment);


	/**
	 * Set the Browser Platform Properties
	 * @param browserPlatformProperties The List of browserPlatformProperties to set.
	 */
	public void setBrowserPlatformProperties(List<IBrowserPlatformProperty> browserPlatformProperties);


	/**
	 * Add a Browser Platform Property
	 * @param browserPlatformProperty A BrowserPlatformProperty.
	 */
	public void addBrowserPlatformProperty(IBrowserPlatformProperty browserPlatformProperty);


	/**
	 * Remove a Browser Platform Property
	 * @param browserPlatformProperty The BrowserPlatformProperty to remove.
	 */
	public void removeBrowserPlatformProperty(IBrowserPlatformProperty browserPlatformProperty);

	/**
	 * @param selectedBrowserConfiguration  The object to be configured
	 * @param currentEnvironmentItem The current Test Enviromment
	 * @param devicePlatform The Device Platform
	 * @param webBrowserType The Web Browser Type
	 */
	void enrichSelectedBrowserConfiguration(ISelectedBrowserConfiguration selectedBrowserConfiguration,
			String currentEnvironmentItem, DevicePlatform devicePlatform, WebBrowserType webBrowserType);


	/**
	 * Returns the properties that apply to the given test environment and device platform.
	 * According to IBrowserPlatformProperty, a property with a null test environment applies to
	 * all environments.
	 */
	List<IBrowserPlatformProperty> getEffectiveProperties(String currentEnvironmentItem, DevicePlatform devicePlatform);

}
