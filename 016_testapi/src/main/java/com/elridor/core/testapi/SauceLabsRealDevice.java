package com.elridor.core.testapi;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Provider Model to describe Sauce Labs Real device details
 *
 */
public class SauceLabsRealDevice
{
	/**
	 * isAvailable starts false. There are no setters, so every value is fixed once the constructor
	 * returns.
	 */
	private boolean	isTablet;
	private String	platformName;
	private String	platformVersion;
	private String	deviceManufacturer;
	private String	deviceName;
	private String	deviceId;
	private boolean	isAvailable;

	/*****************************************************************
	 ****************              CONSTRUCTORS              ****************
	 *****************************************************************/
	
	/*****************************************************************
	 * Constructor. Create from a JSON object
	 * @param realDevice - JSON object that describes the device. Device list of all devices available to the user.
	 * @param availableDeviceList - List of currently available device IDs, stored as a string.
	 *****************************************************************/
	public SauceLabsRealDevice(final JsonObject realDevice, final String availableDeviceList)
	{
		// The key names differ from the field names: "name" fills deviceName and "os" fills
		// platformName.
		isTablet            = SauceLabsSupport.getBooleanValueFromJsonObject(realDevice,"isTablet");
		deviceManufacturer  = SauceLabsSupport.getStringValueFromJsonObject(realDevice,  "manufacturer");
		deviceName          = SauceLabsSupport.getStringValueFromJsonObject(realDevice,  "name");
		platformName        = SauceLabsSupport.getStringValueFromJsonObject(realDevice,  "os");
		platformVersion     = SauceLabsSupport.getStringValueFromJsonObject(realDevice,  "osVersion");

		platformVersion = SauceLabsSupport.getStringValueFromJsonObject(realDevice, "osVersion");
		deviceId = SauceLabsSupport.getStringValueFromJsonObject(realDevice, "id");

		// As with the mobile device, a null or empty list leaves the device unavailable. A
		// non-empty list is searched as text for the ID.
		if (!StringUtils.isEmpty(availableDeviceList))
		{
			if (availableDeviceList.indexOf(deviceId) >= 0)
			{
				isAvailable = true;
			}
				
		}		
	}
	
	/*****************************************************************
	 ****************                GETTERS                 ****************
	 *****************************************************************/
	
	public boolean isAvailable()
	{
		return isAvailable;
	}
	public boolean isTablet()
	{
		return isTablet;
	}
	public String getPlatformName()
	{
		return platformName;
	}
	public String getPlatformVersion()
	{
		return platformVersion;
	}
	public String getDeviceManufacturer()
	{
		return deviceManufacturer;
	}
	public String getDeviceName()
	{
		return deviceName;
	}
}
