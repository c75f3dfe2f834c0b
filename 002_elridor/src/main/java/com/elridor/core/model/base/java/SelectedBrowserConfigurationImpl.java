/*
 * Holds one browser and device selection: provider and device names, browser type, width and
 * height with their dimension types, device type, orientation and platform, a configuration type
 * string, connection details, and three lists of name/value pairs. toPortable writes these to an
 * IPortableSerializer and fromPortable reads them back, each under the same numeric id, field name
 * and placement. Enum values travel as their name() strings and are turned back with valueOf. The
 * three lists share two private helpers: one replaces an entry by name, the other looks one up and
 * falls back to a default.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DeviceOrientation;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectedBrowserConfigurationImpl implements ISelectedBrowserConfiguration
{
	/**
	 * Set only through setName; it is not among the fields that toPortable writes or fromPortable
	 * reads.
	 */
	private String name;
	private String browserProviderName = null;
	private String browserProviderDeviceName = null;
	private WebBrowserType webBrowserType = null;
	private BrowserDimensionType browserWidthType = null;
	/**
	 * A new instance has 0 for width and height; fromPortable puts in 800 and 600 when the
	 * serialized form lacks them.
	 */
	private int browserWidth = 0;
	private BrowserDimensionType browserHeightType = null;
	private int browserHeight = 0;
	private boolean adjustBrowserWidthForChromeIde = false;
	private DeviceType deviceType;
	private DeviceOrientation deviceOrientation;
	private DevicePlatform devicePlatform;
	private String browserConfigurationType;
	private IConnectionDetails serviceProviderConnectionDetails;
	/**
	 * The three lists start null. setProperty and setDesiredCapability create an ArrayList on
	 * first use. requiredCapabilities has no single-entry setter, so only setRequiredCapabilities
	 * or fromPortable fill it.
	 */
	private List<INameAndValue> properties;
	private List<INameAndValue> requiredCapabilities;
	private List<INameAndValue> desiredCapabilities;

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Leaves every field at its initializer; state comes from the setters or from fromPortable.
	 */
	public SelectedBrowserConfigurationImpl()
	{
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#fromPortable(com.elridor.core.serialization.api.IPortableSerializer)
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Each read gives an id and name that toPortable writes with the same placement, so a
		// round trip brings back every serialized field. The ids are 10, 11 and 31 to 44.
		browserProviderName = serializer.getString(10, "browserProviderName", IPortable.FieldPlacement.AsAttribute,
			null);
		browserProviderDeviceName = serializer.getString(11, "browserProviderDeviceName",
			IPortable.FieldPlacement.AsAttribute, null);
		String webBrowserWidthTypeString = serializer.getString(31, "browserWidthType",
			FieldPlacement.AsAttribute, null);
		// A missing width type falls back to Full. A stored string that names no
		// BrowserDimensionType constant makes valueOf throw IllegalArgumentException, which leaves
		// this method at that point.
		browserWidthType = webBrowserWidthTypeString == null
			? BrowserDimensionType.Full
			: BrowserDimensionType.valueOf(webBrowserWidthTypeString);

		// An input with no browserWidth attribute yields 800; the height below yields 600 in the
		// same case.
		browserWidth = serializer.getInt(32, "browserWidth", FieldPlacement.AsAttribute, 800);

		String webBrowserHeightTypeString = serializer.getString(33, "browserHeightType",
			FieldPlacement.AsAttribute, null);
		browserHeightType = webBrowserHeightTypeString == null
			? BrowserDimensionType.Full
			: BrowserDimensionType.valueOf(webBrowserHeightTypeString);

		browserHeight = serializer.getInt(34, "browserHeight", FieldPlacement.AsAttribute, 600);

		adjustBrowserWidthForChromeIde = serializer.getBoolean(35, "adjustBrowserWidthForChromeIde",
			FieldPlacement.AsAttribute, false);

		String webBrowserTypeString = serializer.getString(36, "webBrowserType", FieldPlacement.AsAttribute,
			null);
		// Unlike the dimension types, the browser type has no fallback and stays null when absent.
		webBrowserType = webBrowserTypeString == null ? null
			: WebBrowserType.valueOf(webBrowserTypeString);
		
		// The default handed to getString is DESKTOP's name, so an absent attribute becomes
		// DeviceType.DESKTOP. The null branch applies only if the serializer itself returns null.
		String deviceTypeString = serializer.getString(37, "deviceType", FieldPlacement.AsAttribute, DeviceType.DESKTOP.name());
		deviceType = deviceTypeString == null ? null : DeviceType.valueOf(deviceTypeString);
		
		String deviceOrientationString = serializer.getString(38, "deviceOrientation", FieldPlacement.AsAttribute, null);
		deviceOrientation = deviceOrientationString == null ? null : DeviceOrientation.valueOf(deviceOrientationString);
		
		String devicePlatformString = serializer.getString(39, "devicePlatform", FieldPlacement.AsAttribute, null);
		devicePlatform = devicePlatformString ==null ? null : DevicePlatform.valueOf(devicePlatformString);
		
		// Kept as a raw string; no enum conversion is applied.
		browserConfigurationType = serializer.getString(40, "browserConfigurationType", FieldPlacement.AsAttribute, null);

		// Connection details and the lists are nested elements, not attributes. The casts are
		// unchecked, so each list is whatever object the serializer returns, or null when absent.
		serviceProviderConnectionDetails = (IConnectionDetails) serializer.get(41, "serviceProviderConnectionDetails", FieldPlacement.AsElement, null);
		properties = (List) serializer.getList(42, "properties", FieldPlacement.AsElement, null);
		desiredCapabilities = (List) serializer.getList(43, "desiredCapabilities", FieldPlacement.AsElement, null);
		requiredCapabilities = (List) serializer.getList(44, "requiredCapabilities", FieldPlacement.AsElement, null);
		// Returns the same instance that was filled in.
		return this;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#toPortable(com.elridor.core.serialization.api.IPortableSerializer)
	 */
	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		// Writes fields in the order fromPortable reads them, using the same ids, names and
		// placements.
		serializer.put(browserProviderName, 10, "browserProviderName", FieldPlacement.AsAttribute, null);
		serializer.put(browserProviderDeviceName, 11, "browserProviderDeviceName",
			FieldPlacement.AsAttribute, null);
		
		// A null dimension type is written as null. The default passed to put is Full, the same
		// value fromPortable falls back to.
		String webBrowserWidthTypeString = browserWidthType == null ? null : browserWidthType.name();
		serializer.put(webBrowserWidthTypeString, 31, "browserWidthType", FieldPlacement.AsAttribute,
			BrowserDimensionType.Full.name());
		// The int and boolean are boxed because put takes objects; 800, 600 and false match the
		// defaults used when reading.
		serializer.put(Integer.valueOf(browserWidth), 32, "browserWidth", FieldPlacement.AsAttribute,
			800);

		String webBrowserHeightTypeString = browserHeightType == null ? null : browserHeightType.name();
		serializer.put(webBrowserHeightTypeString, 33, "browserHeightType", FieldPlacement.AsAttribute,
			BrowserDimensionType.Full.name());
		serializer.put(Integer.valueOf(browserHeight), 34, "browserHeight", FieldPlacement.AsAttribute,
			600);

		serializer.put(Boolean.valueOf(adjustBrowserWidthForChromeIde), 35,
			"adjustBrowserWidthForChromeIde", FieldPlacement.AsAttribute, false);

		// name() gives the exact string that WebBrowserType.valueOf in fromPortable turns back
		// into the constant.
		String webBrowserTypeString = webBrowserType == null ? null
			: webBrowserType.name();
		serializer.put(webBrowserTypeString, 36, "webBrowserType", FieldPlacement.AsAttribute,
			null);

		String deviceTypeString = deviceType == null ? null : deviceType.name();
		// DESKTOP's name as default mirrors the read side, where a missing deviceType becomes
		// DESKTOP.
		serializer.put(deviceTypeString, 37, "deviceType", FieldPlacement.AsAttribute,
				DeviceType.DESKTOP.name());

		String deviceOrientationString = deviceOrientation == null ? null : deviceOrientation.name();
		serializer.put(deviceOrientationString, 38, "deviceOrientation", FieldPlacement.AsAttribute,
				null);
		
		String devicePlatformString = devicePlatform == null ? null : devicePlatform.name();
		serializer.put(devicePlatformString, 39, "devicePlatform", FieldPlacement.AsAttribute,
				null);
		
		serializer.put(browserConfigurationType, 40, "browserConfigurationType", FieldPlacement.AsAttribute, null);
		
		// Written as elements after all attributes, matching the placements fromPortable reads
		// with.
		serializer.put(serviceProviderConnectionDetails, 41, "serviceProviderConnectionDetails", FieldPlacement.AsElement, null);
		serializer.put(properties, 42, "properties", FieldPlacement.AsElement, null);
		serializer.put(desiredCapabilities, 43, "desiredCapabilities", FieldPlacement.AsElement, null);
		serializer.put(requiredCapabilities, 44, "requiredCapabilities", FieldPlacement.AsElement, null);
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getWebBrowserType()
	 */
	@Override
	public WebBrowserType getWebBrowserType()
	{
		return webBrowserType;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getBrowserWidth()
	 */
	@Override
	public int getBrowserWidth()
	{
		return browserWidth;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getBrowserHeight()
	 */
	@Override
	public int getBrowserHeight()
	{
		return browserHeight;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#isAdjustBrowserWidthForChromeIde()
	 */
	@Override
	public boolean isAdjustBrowserWidthForChromeIde()
	{
		return adjustBrowserWidthForChromeIde;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getBrowserWidthType()
	 */
	@Override
	public BrowserDimensionType getBrowserWidthType()
	{
		return browserWidthType;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getBrowserHeightType()
	 */
	@Override
	public BrowserDimensionType getBrowserHeightType()
	{
		return browserHeightType;
	}
	
	@Override
	public DeviceType getDeviceType() {
		return deviceType;
	}
	
	@Override
	public DeviceOrientation getDeviceOrientation() {
		return deviceOrientation;
	}
	
	@Override
	public DevicePlatform getDevicePlatform() {
		return devicePlatform;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#setWebBrowserType(com.elridor.core.model.base.api.WebBrowserType)
	 */
	@Override
	public void setWebBrowserType(WebBrowserType value)
	{
		webBrowserType = value;
	}

	public void setName(String value)
	{
		name = value;
	}

	public void setBrowserWidthType(BrowserDimensionType browserWidthType)
	{
		this.browserWidthType = browserWidthType;
	}

	public void setBrowserWidth(int browserWidth)
	{
		this.browserWidth = browserWidth;
	}

	public void setBrowserHeightType(BrowserDimensionType browserHeightType)
	{
		this.browserHeightType = browserHeightType;
	}

	public void setBrowserHeight(int browserHeight)
	{
		this.browserHeight = browserHeight;
	}

	public void setAdjustBrowserWidthForChromeIde(boolean value)
	{
		this.adjustBrowserWidthForChromeIde = value;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceOrientation(DeviceOrientation deviceOrientation) {
		this.deviceOrientation = deviceOrientation;
	}

	public void setDevicePlatform(DevicePlatform devicePlatform) {
		this.devicePlatform = devicePlatform;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getBrowserConfigurationType()
	 */
	@Override
	public String getBrowserConfigurationType()
	{
		return browserConfigurationType;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getServiceProviderConnectionDetails()
	 */
	@Override
	public IConnectionDetails getServiceProviderConnectionDetails()
	{
		return serviceProviderConnectionDetails;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#setServiceProviderConnectionDetails(com.elridor.core.model.base.api.IConnectionDetails)
	 */
	@Override
	public void setServiceProviderConnectionDetails(IConnectionDetails connectionDetails)
	{
		serviceProviderConnectionDetails = connectionDetails;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getProperties()
	 */
	@Override
	public List<INameAndValue> getProperties()
	{
		return properties;
	}

	public void setProperties(List<INameAndValue> value)
	{
		properties = value;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getPropertyValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getPropertyValue(String name, String defaultValue)
	{
		// Delegates to the shared lookup; if properties is null or has no such name, defaultValue
		// comes back.
		return getPropertyValue(properties, name, defaultValue);
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public void setProperty(String name, String value)
	{
		// Creates the list on first use. Without it the helper below would do nothing on a null
		// list and the value would be lost.
		if (properties == null)
			properties = new ArrayList<>();
		setProperty(properties, name, value);
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getDesiredCapabilities()
	 */
	@Override
	public List<INameAndValue> getDesiredCapabilities()
	{
		return desiredCapabilities;
	}

	public void setDesiredCapabilities(List<INameAndValue> value)
	{
		this.desiredCapabilities = value;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#setDesiredCapability(java.lang.String, java.lang.String)
	 */
	@Override
	public void setDesiredCapability(String name, String value)
	{
		// Same lazy creation as setProperty, applied to the desired capabilities list.
		if (desiredCapabilities == null)
			desiredCapabilities = new ArrayList<>();
		setProperty(desiredCapabilities, name, value);
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getDesiredCapabilityValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getDesiredCapabilityValue(String name, String defaultValue)
	{
		// Same lookup as getPropertyValue, on the desired capabilities list.
		return getPropertyValue(desiredCapabilities, name, defaultValue);
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getRequiredCapabilities()
	 */
	@Override
	public List<INameAndValue> getRequiredCapabilities()
	{
		return requiredCapabilities;
	}

	public void setRequiredCapabilities(List<INameAndValue> value)
	{
		this.requiredCapabilities = value;
	}

	/**
	 * @see com.elridor.core.model.base.api.ISelectedBrowserConfiguration#getRequiredCapabilityValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getRequiredCapabilityValue(String name, String defaultValue)
	{
		// Same lookup on requiredCapabilities, which stays null unless set as a whole or
		// deserialized.
		return getPropertyValue(requiredCapabilities, name, defaultValue);
	}

	/**
	 * Replaces or adds one entry by name in the given list. Nothing happens if the list or the
	 * name is null, so a null name is never stored.
	 */
	private INameAndValue setProperty(List<INameAndValue> fromList, String name, String value)
	{
		// Remove previous property with the same name
		if (fromList != null && name != null)
		{
			// Only the first entry with a matching name is removed; later duplicates stay. The
			// break right after remove stops the for-each from advancing its iterator over a
			// changed list, which on an ArrayList would throw ConcurrentModificationException.
			for (INameAndValue prop : fromList)
			{
				if (name.equals(prop.getName()))
				{
					fromList.remove(prop);
					break;
				}
			}

			// The new entry always goes to the end. For example, [a=1, b=2] with a set to 3
			// becomes [b=2, a=3].
			INameAndValue newProp = new NameAndValue(name, value);
			fromList.add(newProp);
		}
		// The result is always null, and the public callers ignore it.
		return null;
	}

	/**
	 * Linear scan used by all three value getters.
	 */
	private String getPropertyValue(List<INameAndValue> fromList, String name, String defaultValue)
	{
		if (fromList != null && name != null)
		{
			for (INameAndValue prop : fromList)
			{
				// The first match wins and its value is returned as is, even when null. The
				// default is used only when the list or name is null or no entry matches. For
				// example, with [a=1], looking up "a" with default "x" gives "1", and looking up
				// "b" gives "x".
				if (name.equals(prop.getName()))
					return prop.getValue();
			}
		}

		return defaultValue;
	}

	public void setBrowserConfigurationType(String browserConfigurationType)
	{
		this.browserConfigurationType = browserConfigurationType;
	}

	/**
	 * The provider name and device name are plain strings, serialized as attributes with ids 10
	 * and 11, with no conversion or default.
	 */
	@Override
	public String getBrowserProviderName()
	{
		return browserProviderName;
	}

	@Override
	public String getBrowserProviderDeviceName()
	{
		return browserProviderDeviceName;
	}

	@Override
	public void setBrowserProviderName(String browserProviderName)
	{
		this.browserProviderName = browserProviderName;
	}

	@Override
	public void setBrowserProviderDeviceName(String browserProviderDeviceName)
	{
		this.browserProviderDeviceName = browserProviderDeviceName;
	}
}
