package com.elridor.core.testapi;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple struct-style class to hold the details of a mobile device.
 */
public class SauceLabsMobileDevice
{
	/**
	 * All fields start as null or false; the default constructor leaves them that way and the
	 * setters fill them in one at a time.
	 */
	private String  deviceManufacturer = null;
	private String  deviceModel = null;
	private String  deviceId = null;
	private String  osName = null;
	private String  platformVersion = null;
	private String  deviceRegion = null;
	private boolean available = false;
	private boolean isPrivateDevice = false;

	/*****************************************************************
	 ****************              CONSTRUCTORS              ****************
	 *****************************************************************/

	/*****************************************************************
	 * Default constructor.
	 *****************************************************************/
	 public SauceLabsMobileDevice()
	{
	}
	 
	/*****************************************************************
	 * Constructor - create a device object from JSON.
	 * @param polledDevice - JSON object that describes the device.
	 * @param sauceLabsRegion - Region the device belongs to.
	 * @param availableDeviceList - List of currently available device IDs, stored as a string.
	 *****************************************************************/	 
	public SauceLabsMobileDevice(final JsonObject polledDevice, final String sauceLabsRegion, final String availableDeviceList)
	{
		// Each value is read from the device JSON by key, where "name" feeds the model. The region
		// is not read from the JSON and comes from the caller.
		deviceManufacturer = SauceLabsSupport.getStringValueFromJsonObject(polledDevice, "manufacturer");
		deviceModel = SauceLabsSupport.getStringValueFromJsonObject(polledDevice, "name");
		deviceId = SauceLabsSupport.getStringValueFromJsonObject(polledDevice, "id");
		osName = SauceLabsSupport.getStringValueFromJsonObject(polledDevice, "os");
		platformVersion = SauceLabsSupport.getStringValueFromJsonObject(polledDevice, "osVersion");		
		deviceRegion = sauceLabsRegion;
		isPrivateDevice = SauceLabsSupport.getBooleanValueFromJsonObject(polledDevice, "isPrivate");
		
		// A null or empty list leaves available at false, so nothing is marked available without a
		// list.
		if (!StringUtils.isEmpty(availableDeviceList))
		{
			// This is a text search for the ID in the list string. The list entries are not parsed,
			// so an occurrence counts as a match only when it is not part of a longer ID.
			if (Pattern.compile("(?<![\\w.-])" + Pattern.quote(deviceId) + "(?![\\w.-])").matcher(availableDeviceList).find())
			{
				available = true;
			}
		}
	}	
	
	/*****************************************************************
	 ****************                GETTERS                 ****************
	 *****************************************************************/

	public String  getDeviceManufacturer() { return deviceManufacturer; }
	public String  getDeviceModel()        { return deviceModel; }
	public String  getDeviceId()           { return deviceId; }
	public String  getOsName()             { return osName; }
	public String  getPlatformVersion()    { return platformVersion; }
	public String  getDeviceRegion()       { return deviceRegion; }
	public boolean isAvailable()           { return available; }
	public boolean isPrivateDevice()       { return isPrivateDevice; }
	
	/*****************************************************************
	 ****************                SETTERS                 ****************
	 *****************************************************************/
	
	public void setDeviceManufacturer(String deviceManufacturer)
	{
		this.deviceManufacturer = deviceManufacturer;
	}
	
	public void setDeviceModel(String deviceModel)
	{
		this.deviceModel = deviceModel;
	}
	
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	public void setOsName(String osName)
	{
		this.osName = osName;
	}
	
	public void setPlatformVersion(String platformVersion)
	{
		this.platformVersion = platformVersion;
	}
	
	public void setDeviceRegion(String deviceRegion)
	{
		this.deviceRegion = deviceRegion;
	}
	
	/**
	 * Replaces the availability worked out by the JSON constructor.
	 */
	public void setAvailable(boolean available)
	{
		this.available = available;
	}
	
	public void setPrivateDevice(boolean isPrivateDevice)
	{
		this.isPrivateDevice = isPrivateDevice;
	}
}
