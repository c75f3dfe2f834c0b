package com.elridor.core.model.test.api;

import java.util.List;

/**
 *  Represent an object which has Browser Provider Devices
 *
 */
public interface IHasBrowserProviderDevices {


	/**
	 * @return A List of IBrowserProviderDevice
	 */
	public List<IBrowserProviderDevice> getBrowserProviderDevices();

	/**
	 * Set the Browser Provider Devices
	 * @param browserProviderDevices The List of BrowserProviderDevice to set
	 */
	public void setBrowserProviderDevices(List<IBrowserProviderDevice> browserProviderDevices);


	/**
	 * Get a BrowserProviderDevice
	 * @param name A name to match against the device name.
	 */
	public IBrowserProviderDevice getBrowserProviderDevice(String name);


	/**
	 * Add a BrowserProviderDevice
	 * @param browserProviderDevice A BrowserProviderDevice.
	 */
	public void addBrowserProviderDevice(IBrowserProviderDevice browserProviderDevice);


	/**
	 * Remove a BrowserProviderDevice
	 * @param browserProviderDevice The BrowserProviderDevice to remove.
	 */
	public void removeBrowserProviderDevice(IBrowserProviderDevice browserProviderDevice);


	/**
	 * Remove all BrowserProviderDevices
	 */
	public void removeAllBrowserProviderDevices();

}
