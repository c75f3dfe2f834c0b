/*
 * Holds one chosen browser or device configuration: provider and device names, browser type, width
 * and height with their dimension types, device type, orientation and platform, connection
 * details, and three name/value lists (properties, desired capabilities and required
 * capabilities). fromPortable and toPortable map the same field ids, 10, 11 and 31 to 44, to
 * attributes and elements. Enums travel as their name() strings and fall back to the same defaults
 * in both directions. The three lists are created lazily by the single-entry setters. Lookups and
 * replacements in those lists go through two private helpers that match entries by exact name.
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
import java.util.List;

public class SelectedBrowserConfigurationImpl implements ISelectedBrowserConfiguration
{
	/**
	 * Not read or written by fromPortable or toPortable; only setName sets it.
	 */
	private String name;
	private String browserProviderName = null;
	private String browserProviderDeviceName = null;
	private WebBrowserType webBrowserType = null;

	/**
	 * Stays null on a fresh instance; fromPortable turns a missing attribute into Full.
	 */
	private BrowserDimensionType browserWidthType = null;
	/**
	 * Zero on a fresh instance, but fromPortable defaults a missing attribute to 800, and height
	 * likewise to 600.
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
	 * All three lists stay null until they are set, deserialized or created by a single-entry
	 * setter; the get*Value lookups treat null as empty.
	 */
	private List<INameAndValue> properties;
	private List<INameAndValue> requiredCapabilities;
	private List<INameAndValue> desiredCapabilities;
	
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns this so the caller can use the populated instance directly. An unrecognized enum
	 * name in any attribute makes valueOf throw IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public Object fromPortable(IPortableSerializer serializer)
	{
		browserProviderName = serializer.getString(10, "browserProviderName", IPortable.FieldPlacement.AsAttribute, null);
		browserProviderDeviceName =  serializer.getString(11, "browserProviderDeviceName", IPortable.FieldPlacement.AsAttribute, null);
		
		String webBrowserWidthTypeString = serializer.getString(31, "browserWidthType", IPortable.FieldPlacement.AsAttribute, null);
		// Example: a missing browserWidthType attribute yields null here, so the width type
		// becomes Full; the string "Full" also yields Full.
		browserWidthType = webBrowserWidthTypeString == null ? BrowserDimensionType.Full : BrowserDimensionType.valueOf(webBrowserWidthTypeString);
		browserWidth = serializer.getInt(32, "browserWidth", IPortable.FieldPlacement.AsAttribute, 800);
		
		String webBrowserHeightTypeString = serializer.getString(33, "browserHeightType", IPortable.FieldPlacement.AsAttribute, null);
		browserHeightType = webBrowserHeightTypeString == null ? BrowserDimensionType.Full : BrowserDimensionType.valueOf(webBrowserHeightTypeString);
		browserHeight = serializer.getInt(34, "browserHeight", IPortable.FieldPlacement.AsAttribute, 600);
		
		adjustBrowserWidthForChromeIde = serializer.getBoolean(35, "adjustBrowserWidthForChromeIde", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		
		String webBrowserTypeString = serializer.getString(36, "webBrowserType", IPortable.FieldPlacement.AsAttribute, null);
		webBrowserType = webBrowserTypeString == null ? null : WebBrowserType.valueOf(webBrowserTypeString);
		
		// The default passed is DESKTOP's name, so a missing attribute gives DeviceType.DESKTOP.
		// The null check matters only if the serializer returns null despite that default.
		String deviceTypeString = serializer.getString(37, "deviceType", IPortable.FieldPlacement.AsAttribute, DeviceType.DESKTOP.name());
		deviceType = deviceTypeString == null ? null : DeviceType.valueOf(deviceTypeString);
		
		String deviceOrientationString = serializer.getString(38, "deviceOrientation", IPortable.FieldPlacement.AsAttribute, null);
		deviceOrientation = deviceOrientationString == null ? null : DeviceOrientation.valueOf(deviceOrientationString);
		
		String devicePlatformString = serializer.getString(39, "devicePlatform", IPortable.FieldPlacement.AsAttribute, null);
		devicePlatform = devicePlatformString == null ? null : DevicePlatform.valueOf(devicePlatformString);
		

		browserConfigurationType =  serializer.getString(40, "browserConfigurationType", IPortable.FieldPlacement.AsAttribute, null);
		serviceProviderConnectionDetails = (IConnectionDetails) serializer.get(41, "serviceProviderConnectionDetails", IPortable.FieldPlacement.AsElement, null);
		
		// The unchecked cast trusts that the serializer built a list of INameAndValue; a wrong
		// element type would only fail later, when an element is used.
		properties = (List<INameAndValue>) serializer.getList(42, "properties", IPortable.FieldPlacement.AsElement, null);
		desiredCapabilities = (List<INameAndValue>) serializer.getList(43, "desiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		requiredCapabilities = (List<INameAndValue>) serializer.getList(44, "requiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		
		return this;
	}

	/**
	 * Each field id, name, placement and default must stay identical to fromPortable so that a
	 * written configuration reads back unchanged. A null enum is written as null, and a null
	 * dimension type is then read back as Full.
	 */
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(browserProviderName, 10, "browserProviderName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(browserProviderDeviceName, 11, "browserProviderDeviceName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(browserWidthType == null ? null : browserWidthType.name(), 31, "browserWidthType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name());
		serializer.put(browserWidth, 32, "browserWidth", IPortable.FieldPlacement.AsAttribute, 800);
		serializer.put(browserHeightType == null ? null : browserHeightType.name(), 33, "browserHeightType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name());
		serializer.put(browserHeight, 34, "browserHeight", IPortable.FieldPlacement.AsAttribute, 600);
		
		// The boolean is boxed so it can be compared against the Boolean.FALSE default.
		serializer.put(Boolean.valueOf(adjustBrowserWidthForChromeIde), 35, "adjustBrowserWidthForChromeIde", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		
		serializer.put(webBrowserType == null ? null : webBrowserType.name(), 36, "webBrowserType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(deviceType == null ? null : deviceType.name(), 37, "deviceType", IPortable.FieldPlacement.AsAttribute, DeviceType.DESKTOP.name());
		serializer.put(deviceOrientation == null ? null : deviceOrientation.name(), 38, "deviceOrientation", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(devicePlatform == null ? null : devicePlatform.name(), 39, "devicePlatform", IPortable.FieldPlacement.AsAttribute, null);
		
		serializer.put(browserConfigurationType, 40, "browserConfigurationType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(serviceProviderConnectionDetails, 41, "serviceProviderConnectionDetails", IPortable.FieldPlacement.AsElement, null);
		
		serializer.put(properties, 42, "properties", IPortable.FieldPlacement.AsElement, null);
		serializer.put(desiredCapabilities, 43, "desiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		serializer.put(requiredCapabilities, 44, "requiredCapabilities", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public WebBrowserType getWebBrowserType() {
		return webBrowserType;
	}

	@Override
	public int getBrowserWidth() {
		return browserWidth;
	}
	
	@Override
	public int getBrowserHeight() {
		return browserHeight;
	}
	
	@Override
	public boolean isAdjustBrowserWidthForChromeIde() {
		return adjustBrowserWidthForChromeIde;
	}

	@Override
	public BrowserDimensionType getBrowserWidthType() {
		return browserWidthType;
	}
	
	@Override
	public BrowserDimensionType getBrowserHeightType() {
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
	
	@Override
	public void setWebBrowserType(WebBrowserType value) {
		this.webBrowserType = value;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setBrowserWidthType(BrowserDimensionType browserWidthType) {
		this.browserWidthType = browserWidthType;
	}

	public void setBrowserWidth(int browserWidth) {
		this.browserWidth = browserWidth;
	}
	
	public void setBrowserHeightType(BrowserDimensionType browserHeightType) {
		this.browserHeightType = browserHeightType;
	}

	public void setBrowserHeight(int browserHeight) {
		this.browserHeight = browserHeight;
	}

	public void setAdjustBrowserWidthForChromeIde(boolean adjustBrowserWidthForChromeIde) {
		this.adjustBrowserWidthForChromeIde = adjustBrowserWidthForChromeIde;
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

	@Override
	public String getBrowserConfigurationType()
	{
		return browserConfigurationType;
	}

	@Override
	public IConnectionDetails getServiceProviderConnectionDetails()
	{
		return serviceProviderConnectionDetails;
	}
	
	@Override
	public void setServiceProviderConnectionDetails(IConnectionDetails serviceProviderConnectionDetails) {
		this.serviceProviderConnectionDetails = serviceProviderConnectionDetails;
	}

	@Override
	public List<INameAndValue> getProperties()
	{
		return properties;
	}

	public void setProperties( List<INameAndValue> value )
	{
		properties = value;
	}
	
	@Override
	public String getPropertyValue( String name, String defaultValue )
	{
		// Properties, desired capabilities and required capabilities all share the same lookup
		// rules from the private helper.
		return getPropertyValue( properties, name, defaultValue );
	}
	
	@Override
	public void setProperty(String name, String value)
	{
		// Creates the list on first use so the private helper, which ignores a null list, actually
		// stores the entry.
		if( properties == null )
			properties = new ArrayList<INameAndValue>();
		
		setProperty( properties, name, value );
	}
	
	@Override
	public List<INameAndValue> getDesiredCapabilities()
	{
		return desiredCapabilities;
	}

	public void setDesiredCapabilities(List<INameAndValue> value) {
		desiredCapabilities = value;
	}

	@Override
	public void setDesiredCapability(String name, String value) {
		if( desiredCapabilities == null )
			desiredCapabilities = new ArrayList<INameAndValue>();
		
		setProperty( desiredCapabilities, name, value );
	}

	@Override
	public String getDesiredCapabilityValue(String name, String defaultValue) {
		return getPropertyValue( desiredCapabilities, name, defaultValue );
	}
	
	@Override
	public List<INameAndValue> getRequiredCapabilities()
	{
		return requiredCapabilities;
	}

	public void setRequiredCapabilities(List<INameAndValue> value) {
		requiredCapabilities = value;
	}

	@Override
	public String getRequiredCapabilityValue(String name, String defaultValue) {
		return getPropertyValue( requiredCapabilities, name, defaultValue );
	}

	/**
	 * A null list or a null name is silently ignored. Only the first entry with an equal name is
	 * removed, and the new entry is appended at the end, so replacing an entry moves it. For
	 * example, [a=1, b=2] with a set to 3 becomes [b=2, a=3]. The return value is always null.
	 */
	private INameAndValue setProperty(List<INameAndValue> fromList, String name, String value)
	{
		if (fromList == null || name == null)
			return null;
		
		// Replace any existing entry with the same name
		for( INameAndValue prop : fromList)
			if ( name.equals(prop.getName()) )
			{
				fromList.remove(prop);
				// Leaving the loop right after the removal prevents further iteration over a list
				// that has just been modified, which for an ArrayList would throw
				// ConcurrentModificationException.
				break;
			}
		
		INameAndValue newProp = new NameAndValue( name, value );
		fromList.add(newProp);
		
		return null;
	}
	
	/**
	 * Returns the value of the first entry whose name is equal, even when that value is null; the
	 * default is used only for a null list, a null name or no match. For example, looking up "x"
	 * in [x=null] returns null and not the default.
	 */
	private String getPropertyValue(List<INameAndValue> fromList, String name, String defaultValue)
	{
		if ( fromList == null || name == null )
			return defaultValue;
		
		for (INameAndValue prop : fromList)
			if (name.equals(prop.getName()))
				return prop.getValue();
		
		return defaultValue;
	}

	public void setBrowserConfigurationType(String browserConfigurationType) {
		this.browserConfigurationType = browserConfigurationType;		
	}

	@Override
	public String getBrowserProviderName() {
		return browserProviderName;
	}

	@Override
	public String getBrowserProviderDeviceName() {
		return browserProviderDeviceName;
	}
	
	@Override
	public void setBrowserProviderName( String browserProviderName) {
		this.browserProviderName = browserProviderName;
	}

	@Override
	public void setBrowserProviderDeviceName(String browserProviderDeviceName) {
		this.browserProviderDeviceName = browserProviderDeviceName;
	}

}
