/*
 * Holds a replaceable list of browser provider devices, with add, remove, and lookup of a single
 * device by its name.
 */
package com.elridor.core.model.test.api;

import java.util.List;

public interface IHasBrowserProviderDevices {

	List<IBrowserProviderDevice> getBrowserProviderDevices();

	void setBrowserProviderDevices(List<IBrowserProviderDevice> browserProviderDevices);

	IBrowserProviderDevice getBrowserProviderDevice(String deviceName);

	void addBrowserProviderDevice(IBrowserProviderDevice browserProviderDevice);

	void removeBrowserProviderDevice(IBrowserProviderDevice browserProviderDevice);

}
