/*
 * Holds one mobile device entry. The JSON constructor copies the manufacturer, model name, id, OS,
 * OS version and private flag out of a device object, takes the region from the caller, and marks
 * the device available when its id appears in a separate list text. The no-argument constructor
 * and the setters let callers fill the same fields by hand.
 */
package com.elridor.core.testapi;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SauceLabsMobileDevice
{
	private String deviceManufacturer = null;
	private String deviceModel = null;
	private String deviceId = null;
	private String osName = null;
	private String platformVersion = null;
	private String deviceRegion = null;
	/**
	 * Stays false unless the constructor finds the id in the list or a caller uses setAvailable.
	 */
	private boolean available = false;
	private boolean isPrivateDevice = false;

	public SauceLabsMobileDevice()
	{
	}

	/**
	 * device must be non-null; regionName is stored as given, and a null or empty
	 * availableDeviceList leaves available false.
	 */
	public SauceLabsMobileDevice(JsonObject device, String regionName, String availableDeviceList)
	{
		// The manufacturer may arrive as a single value or as an array. For an array only the
		// first element is kept, so ["A","B"] gives "A"; a missing key gives null.
		deviceManufacturer = device.get("manufacturer") != null ? (device.get("manufacturer").isJsonPrimitive() ? SauceLabsSupport.getStringValueFromJsonObject(device, "manufacturer") : device.get("manufacturer").getAsJsonArray().get(0).getAsString()) : null;
		deviceModel = SauceLabsSupport.getStringValueFromJsonObject(device, "name");
		deviceId = SauceLabsSupport.getStringValueFromJsonObject(device, "id");
		osName = SauceLabsSupport.getStringValueFromJsonObject(device, "os");
		platformVersion = SauceLabsSupport.getStringValueFromJsonObject(device, "osVersion");
		deviceRegion = regionName;
		isPrivateDevice = SauceLabsSupport.getBooleanValueFromJsonObject(device, "isPrivate");
		// Availability checks that the id appears as a whole entry within the list text, not as part of
		// a longer id; the list is not parsed. An empty or null list leaves the device unavailable.
		if (!StringUtils.isEmpty(availableDeviceList) && Pattern.compile("(?<![\\w.-])" + Pattern.quote(deviceId) + "(?![\\w.-])").matcher(availableDeviceList).find())
		{
			available = true;
		}
	}

	public String getDeviceManufacturer()
	{
		return deviceManufacturer;
	}

	public void setDeviceManufacturer(String deviceManufacturer)
	{
		this.deviceManufacturer = deviceManufacturer;
	}

	public String getDeviceModel()
	{
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel)
	{
		this.deviceModel = deviceModel;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getOsName()
	{
		return osName;
	}

	public void setOsName(String osName)
	{
		this.osName = osName;
	}

	public String getPlatformVersion()
	{
		return platformVersion;
	}

	public void setPlatformVersion(String platformVersion)
	{
		this.platformVersion = platformVersion;
	}

	public String getDeviceRegion()
	{
		return deviceRegion;
	}

	public void setDeviceRegion(String deviceRegion)
	{
		this.deviceRegion = deviceRegion;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public void setAvailable(boolean available)
	{
		this.available = available;
	}

	public boolean isPrivateDevice()
	{
		return isPrivateDevice;
	}

	public void setPrivateDevice(boolean isPrivateDevice)
	{
		this.isPrivateDevice = isPrivateDevice;
	}
}
