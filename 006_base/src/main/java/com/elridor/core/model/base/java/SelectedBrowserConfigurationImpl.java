/*
 * Holds the chosen browser configuration: provider and device names, browser type, window width
 * and height with their dimension types, device type, orientation and platform, connection
 * details, and three name-value lists for properties, desired capabilities and required
 * capabilities. fromPortable and toPortable map each field to a numbered, named slot of an
 * IPortableSerializer, carrying enums as their name strings; the two methods must agree on ids,
 * names and defaults. All three lists are read and updated by name through two private helpers.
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

public class SelectedBrowserConfigurationImpl implements ISelectedBrowserConfiguration {

	/**
	 * Neither fromPortable nor toPortable handles this field, so it is set only through setName.
	 */
	private String name;
	private String browserProviderName = null;
	private String browserProviderDeviceName = null;
	private WebBrowserType webBrowserType = null;

	/**
	 * The field starts null here, while fromPortable turns an absent value into Full; a directly
	 * built object and a deserialized one therefore start differently.
	 */
	private BrowserDimensionType browserWidthType = null;
	/**
	 * The field starts at 0 here, but reading it falls back to 800, and the height falls back to
	 * 600.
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
	private List<INameAndValue> properties;
	private List<INameAndValue> requiredCapabilities;
	private List<INameAndValue> desiredCapabilities;

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Reads slots 10 to 44 in order and returns this; valueOf throws IllegalArgumentException when
	 * a stored enum name matches no constant.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object fromPortable(IPortableSerializer serializer) {
		browserProviderName = serializer.getString(10, "browserProviderName",
				IPortable.FieldPlacement.AsAttribute, null);
		browserProviderDeviceName = serializer.getString(11,
				"browserProviderDeviceName", IPortable.FieldPlacement.AsAttribute, null);
		String webBrowserWidthTypeString = serializer.getString(31,
				"browserWidthType", IPortable.FieldPlacement.AsAttribute, null);
		// A missing or null width type becomes Full, and the height type below follows the same
		// rule.
		this.browserWidthType = (webBrowserWidthTypeString == null ? BrowserDimensionType.Full
				: BrowserDimensionType.valueOf(webBrowserWidthTypeString));
		this.browserWidth = serializer.getInt(32, "browserWidth",
				IPortable.FieldPlacement.AsAttribute, 800);
		String webBrowserHeightTypeString = serializer.getString(33,
				"browserHeightType", IPortable.FieldPlacement.AsAttribute, null);
		this.browserHeightType = (webBrowserHeightTypeString == null ? BrowserDimensionType.Full
				: BrowserDimensionType.valueOf(webBrowserHeightTypeString));
		this.browserHeight = serializer.getInt(34, "browserHeight",
				IPortable.FieldPlacement.AsAttribute, 600);
		this.adjustBrowserWidthForChromeIde = serializer.getBoolean(35,
				"adjustBrowserWidthForChromeIde", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		String webBrowserTypeString = serializer.getString(36,
				"webBrowserType", IPortable.FieldPlacement.AsAttribute, null);
		this.webBrowserType = (webBrowserTypeString == null ? null : WebBrowserType.valueOf(webBrowserTypeString));
		// The device type falls back to DESKTOP, while orientation and platform fall back to null.
		String deviceTypeString = serializer.getString(37, "deviceType",
				IPortable.FieldPlacement.AsAttribute, DeviceType.DESKTOP.name());
		this.deviceType = (deviceTypeString == null ? null : DeviceType.valueOf(deviceTypeString));
		String deviceOrientationString = serializer.getString(38,
				"deviceOrientation", IPortable.FieldPlacement.AsAttribute, null);
		this.deviceOrientation = (deviceOrientationString == null ? null : DeviceOrientation.valueOf(deviceOrientationString));
		String devicePlatformString = serializer.getString(39,
				"devicePlatform", IPortable.FieldPlacement.AsAttribute, null);
		this.devicePlatform = (devicePlatformString == null ? null : DevicePlatform.valueOf(devicePlatformString));
		this.browserConfigurationType = serializer.getString(40,
				"browserConfigurationType", IPortable.FieldPlacement.AsAttribute, null);
		// The cast requires the serializer to return an IConnectionDetails for this slot,
		// otherwise it throws ClassCastException.
		this.serviceProviderConnectionDetails = (IConnectionDetails) serializer.get(41,
				"serviceProviderConnectionDetails", IPortable.FieldPlacement.AsElement, null);
		// The raw List cast is unchecked, so the elements are assumed to be INameAndValue and a
		// wrong element type only fails later on use.
		this.properties = (List) serializer.getList(42,
				"properties", IPortable.FieldPlacement.AsElement, null);
		this.desiredCapabilities = (List) serializer.getList(43,
				"desiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		this.requiredCapabilities = (List) serializer.getList(44,
				"requiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		return this;
	}

	/**
	 * The defaults passed here match those fromPortable falls back to for each slot, such as Full,
	 * 800, 600, FALSE and DESKTOP; change both sides together.
	 */
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.browserProviderName, 10, "browserProviderName",
				IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.browserProviderDeviceName, 11,
				"browserProviderDeviceName", IPortable.FieldPlacement.AsAttribute, null);
		// A null width type is written as null, and fromPortable turns a null string back into
		// Full.
		serializer.put((this.browserWidthType == null ? null : this.browserWidthType.name()), 31,
				"browserWidthType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name());
		serializer.put(Integer.valueOf(this.browserWidth), 32, "browserWidth",
				IPortable.FieldPlacement.AsAttribute, Integer.valueOf(800));
		serializer.put((this.browserHeightType == null ? null : this.browserHeightType.name()), 33,
				"browserHeightType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name());
		serializer.put(Integer.valueOf(this.browserHeight), 34, "browserHeight",
				IPortable.FieldPlacement.AsAttribute, Integer.valueOf(600));
		serializer.put(Boolean.valueOf(this.adjustBrowserWidthForChromeIde), 35,
				"adjustBrowserWidthForChromeIde", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put((this.webBrowserType == null ? null : this.webBrowserType.name()), 36,
				"webBrowserType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put((this.deviceType == null ? null : this.deviceType.name()), 37,
				"deviceType", IPortable.FieldPlacement.AsAttribute, DeviceType.DESKTOP.name());
		serializer.put((this.deviceOrientation == null ? null : this.deviceOrientation.name()), 38,
				"deviceOrientation", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put((this.devicePlatform == null ? null : this.devicePlatform.name()), 39,
				"devicePlatform", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.browserConfigurationType, 40,
				"browserConfigurationType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.serviceProviderConnectionDetails, 41,
				"serviceProviderConnectionDetails", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.properties, 42, "properties",
				IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.desiredCapabilities, 43, "desiredCapabilities",
				IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.requiredCapabilities, 44, "requiredCapabilities",
				IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public WebBrowserType getWebBrowserType() {
		return this.webBrowserType;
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
		return this.browserWidthType;
	}

	@Override
	public BrowserDimensionType getBrowserHeightType() {
		return this.browserHeightType;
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
	public boolean isIOSplatform() {
		// An enum identity check; a null platform gives false, and isAndroidPlatform works the
		// same way.
		if (DevicePlatform.IOS == this.devicePlatform) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isAndroidPlatform() {
		if (DevicePlatform.ANDROID == this.devicePlatform) {
			return true;
		} else {
			return false;
		}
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
	public String getBrowserConfigurationType() {
		return this.browserConfigurationType;
	}

	@Override
	public IConnectionDetails getServiceProviderConnectionDetails() {
		return this.serviceProviderConnectionDetails;
	}

	@Override
	public void setServiceProviderConnectionDetails(IConnectionDetails serviceProviderConnectionDetails) {
		this.serviceProviderConnectionDetails = serviceProviderConnectionDetails;
	}

	@Override
	public List<INameAndValue> getProperties() {
		return this.properties;
	}

	public void setProperties(List<INameAndValue> value) {
		this.properties = value;
	}

	/**
	 * Returns defaultValue when the list is null, the name is null, or no entry matches.
	 */
	@Override
	public String getPropertyValue(String name, String defaultValue) {
		return getPropertyValue(this.properties, name, defaultValue);
	}

	@Override
	public void setProperty(String name, String value) {
		// Creates the list on first use, so setting works even on a configuration read without
		// properties.
		if (this.properties == null) {
			this.properties = new ArrayList<INameAndValue>();
		}
		setProperty(this.properties, name, value);
	}

	@Override
	public List<INameAndValue> getDesiredCapabilities() {
		return this.desiredCapabilities;
	}

	public void setDesiredCapabilities(List<INameAndValue> value) {
		this.desiredCapabilities = value;
	}

	/**
	 * Desired capabilities use the same replace-by-name helper as properties.
	 */
	@Override
	public void setDesiredCapability(String name, String value) {
		if (this.desiredCapabilities == null) {
			this.desiredCapabilities = new ArrayList<INameAndValue>();
		}
		setProperty(this.desiredCapabilities, name, value);
	}

	@Override
	public String getDesiredCapabilityValue(String name, String defaultValue) {
		return getPropertyValue(this.desiredCapabilities, name, defaultValue);
	}

	@Override
	public List<INameAndValue> getRequiredCapabilities() {
		return this.requiredCapabilities;
	}

	public void setRequiredCapabilities(List<INameAndValue> value) {
		this.requiredCapabilities = value;
	}

	@Override
	public String getRequiredCapabilityValue(String name, String defaultValue) {
		return getPropertyValue(this.requiredCapabilities, name, defaultValue);
	}

	// Replaces any entry with the same name; always returns null.
	private INameAndValue setProperty(List<INameAndValue> fromList, String name, String value) {
		// A null list or null name is silently ignored; the public callers create the list first,
		// so in practice only a null name is skipped.
		if ((fromList != null) && (name != null)) {
			for (INameAndValue prop : fromList) {
				if (name.equals(prop.getName())) {
					// Breaking right after remove stops the iteration before the iterator is used
					// again on the modified list, and only the first match is removed.
					fromList.remove(prop);
					break;
				}
			}

			// The new entry is appended, so replacing a in [a=1, b=2] with a=3 gives [b=2, a=3];
			// the value may be null and is stored as is.
			INameAndValue newProp = new NameAndValue(name, value);
			fromList.add(newProp);
		}

		return null;
	}

	private String getPropertyValue(List<INameAndValue> fromList, String name, String defaultValue) {
		if ((fromList != null) && (name != null)) {
			// The first entry whose name equals the argument wins; matching is case-sensitive, and
			// an entry with a null name never matches.
			for (INameAndValue prop : fromList) {
				if (name.equals(prop.getName())) {
					return prop.getValue();
				}
			}
		}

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
	public void setBrowserProviderName(String browserProviderName) {
		this.browserProviderName = browserProviderName;
	}

	@Override
	public void setBrowserProviderDeviceName(String browserProviderDeviceName) {
		this.browserProviderDeviceName = browserProviderDeviceName;
	}
}
