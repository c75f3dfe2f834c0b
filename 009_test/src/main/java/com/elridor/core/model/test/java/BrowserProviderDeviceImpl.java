/*
 * Models one browser-provider device, keeping its name and platform in fields and every other
 * setting as a named string entry in the inherited browser-platform property list. Getters turn
 * those strings back into enums, numbers or booleans, and give null, 0 or false when the entry is
 * missing or has no value. The width and height types decide whether sizes may be stored. Setting
 * a type to Full deletes the matching size, and the size setters write only while the type is
 * Pixels, so a caller must set the type before the size. Serialization writes the two fields as
 * attributes and hands the property list to the base class.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DeviceOrientation;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.model.test.api.IBrowserProviderDevice;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class BrowserProviderDeviceImpl extends HasBrowserPlatformPropertiesBase implements IBrowserProviderDevice {

    //
    // Attribute 'name'
    //
    private String name;
    @Override
    public String getName() {
        return name;
    }
    @Override
    public void setName(String value) {
        // The old value is captured before the field is overwritten so that the change event can
        // report both the old and the new name.
        final String oldValue = name;
        name = value;
        firePropertyChange("name", oldValue, value);
    }

    //
    // Attribute 'devicePlatform'
    //
    private DevicePlatform devicePlatform;
    @Override
    public DevicePlatform getDevicePlatform() {
        return devicePlatform;
    }
    @Override
    public void setDevicePlatform(DevicePlatform value) {
        final DevicePlatform oldValue = devicePlatform;
        devicePlatform = value;
        firePropertyChange("devicePlatform", oldValue, value);
    }

    //
    // Serialization support 
    //
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Reads the fields in the same ids and keys that toPortable writes, so the two methods
        // must change together. The platform travels under the key "platform" as an enum name, and
        // a missing value stays null. An unknown name makes DevicePlatform.valueOf throw
        // IllegalArgumentException. The inherited properties are read afterwards by the base
        // class.
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        final String devicePlatformString = serializer.getString(2, "platform", IPortable.FieldPlacement.AsAttribute, null);
        devicePlatform = devicePlatformString == null ? null : DevicePlatform.valueOf(devicePlatformString);
        super.fromPortable(serializer);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        // Writes the enum by its name so that fromPortable can rebuild it with valueOf.
        serializer.put((devicePlatform == null ? null : devicePlatform.name()), 2, "platform", IPortable.FieldPlacement.AsAttribute, null);
        super.toPortable(serializer);
    }

    @Override
    public DeviceType getDeviceType() {
        // The device type has no field and lives in the "deviceType" property as an enum name. A
        // missing entry and an entry with a null value both give null.
        final IBrowserPlatformProperty deviceTypeProperty = getBrowserPlatformProperty("deviceType", false);
        if(deviceTypeProperty == null || deviceTypeProperty.getPropertyValue() == null) {
            return null;
        }
        return DeviceType.valueOf(deviceTypeProperty.getPropertyValue());
    }
    
    @Override
    public void setDeviceType(DeviceType deviceType) {
        // A null argument removes the entry instead of storing an empty value, so the getter
        // reports null again and the entry is not serialized.
        if(deviceType == null) {
            final IBrowserPlatformProperty deviceTypeProperty = getBrowserPlatformProperty("deviceType", false);
            if(deviceTypeProperty != null) {
                removeBrowserPlatformProperty(deviceTypeProperty);
            }
        }
        else {
            // The property is fetched with the flag set to true and is written without a null
            // check, unlike the lookups with false elsewhere in this class.
            final IBrowserPlatformProperty deviceTypeProperty = getBrowserPlatformProperty("deviceType", true);
            deviceTypeProperty.setPropertyValue(deviceType.name());
        }
    }

    @Override
    public boolean isAdjustBrowserWidthForChromeIde() {
        // With no entry the flag reads as false. Boolean.valueOf gives true only for "true" in any
        // letter case, so any other stored text also reads as false.
        final IBrowserPlatformProperty adjustBrowserWidthForChromeIdeProperty = getBrowserPlatformProperty("adjustBrowserWidthForChromeIde", false);
        if(adjustBrowserWidthForChromeIdeProperty == null || adjustBrowserWidthForChromeIdeProperty.getPropertyValue() == null) {
            return false;
        }
        return Boolean.valueOf(adjustBrowserWidthForChromeIdeProperty.getPropertyValue());
    }

    @Override
    public void setAdjustBrowserWidthForChromeIde(boolean value) {
        if(String.valueOf(value) == null) {
            final IBrowserPlatformProperty adjustBrowserWidthForChromeIdeProperty = getBrowserPlatformProperty("adjustBrowserWidthForChromeIde", false);
            if(adjustBrowserWidthForChromeIdeProperty != null) {
                removeBrowserPlatformProperty(adjustBrowserWidthForChromeIdeProperty);
            }
        }
        else {
            final IBrowserPlatformProperty adjustBrowserWidthForChromeIdeProperty = getBrowserPlatformProperty("adjustBrowserWidthForChromeIde", true);
            // Stores the literal "true" or "false", which the getter parses back.
            adjustBrowserWidthForChromeIdeProperty.setPropertyValue(String.valueOf(value));
        }
    }

    @Override
    public WebBrowserType getWebBrowserType() {
        final IBrowserPlatformProperty webBrowserTypeProperty = getBrowserPlatformProperty("webBrowserType", false);
        if(webBrowserTypeProperty == null || webBrowserTypeProperty.getPropertyValue() == null) {
            return null;
        }
        return WebBrowserType.valueOf(webBrowserTypeProperty.getPropertyValue());
    }

    @Override
    public void setWebBrowserType(WebBrowserType webBrowserType) {
        if(webBrowserType == null) {
            final IBrowserPlatformProperty webBrowserTypeProperty = getBrowserPlatformProperty("webBrowserType", false);
            if(webBrowserTypeProperty != null) {
                removeBrowserPlatformProperty(webBrowserTypeProperty);
            }
        }
        else {
            final IBrowserPlatformProperty webBrowserTypeProperty = getBrowserPlatformProperty("webBrowserType", true);
            webBrowserTypeProperty.setPropertyValue(webBrowserType.name());
        }
    }
    
    @Override
    public int getBrowserHeight() {
        // Gives 0 when no height is stored, for example after the height type was set to Full.
        // Integer.parseInt throws NumberFormatException if the stored text is not a whole number.
        final IBrowserPlatformProperty browserHeight = getBrowserPlatformProperty("browserHeight", false);
        if(browserHeight == null || browserHeight.getPropertyValue() == null) {
            return 0;
        }
        else {
            return Integer.parseInt(browserHeight.getPropertyValue());
        } 
    }

    @Override
    public void setBrowserHeight(int browserHeight) {
        // The height is written only when the height type is Pixels. For example,
        // setBrowserHeightType(Pixels) followed by setBrowserHeight(768) stores "768", while with
        // the type set to Full the call leaves nothing stored.
        final BrowserDimensionType browserHeightType = this.getBrowserHeightType();
        if(browserHeightType.name().equals("Pixels")) {
            final IBrowserPlatformProperty browserHeightProperty = getBrowserPlatformProperty("browserHeight", true);
            browserHeightProperty.setPropertyValue(String.valueOf(browserHeight));
        }
    }
    
    @Override
    public int getBrowserWidth() {
        final IBrowserPlatformProperty browserWidth = getBrowserPlatformProperty("browserWidth", false);
        if(browserWidth == null || browserWidth.getPropertyValue() == null) {
            return 0;
        }
        else {
            return Integer.parseInt(browserWidth.getPropertyValue());
        }
    }

    @Override
    public void setBrowserWidth(int browserWidth) {
        // Follows the same rule as setBrowserHeight: a width is stored only while the width type
        // is Pixels.
        final BrowserDimensionType browserWidthType = this.getBrowserWidthType();
        if(browserWidthType.name().equals("Pixels")) {
            final IBrowserPlatformProperty browserWidthProperty = getBrowserPlatformProperty("browserWidth", true);
            browserWidthProperty.setPropertyValue(String.valueOf(browserWidth));
        }
    }

    @Override
    public DeviceOrientation getDeviceOrientation() {
        return null;
    }

    @Override
    public void setDeviceOrientation(DeviceOrientation value) {
    	// TODO: add device orientation here if it is used
    }

    @Override
    public BrowserDimensionType getBrowserWidthType() {
        // Stored as an enum name. Returns null when unset, which callers comparing the type must
        // allow for.
        final IBrowserPlatformProperty browserWidthType = getBrowserPlatformProperty("browserWidthType", false);
        if(browserWidthType == null || browserWidthType.getPropertyValue() == null) {
            return null;
        }
        return BrowserDimensionType.valueOf(browserWidthType.getPropertyValue());
    }

    @Override
    public void setBrowserWidthType(BrowserDimensionType browserWidthType) {
        // The old type entry is removed and a fresh one is recreated at the end. Switching to Full
        // also deletes any stored width. For example, a device at Pixels with "1280" stored reads
        // getBrowserWidth() as 0 after setBrowserWidthType(Full).
        IBrowserPlatformProperty browserWidthTypeProperty = getBrowserPlatformProperty("browserWidthType", false);
        if(browserWidthTypeProperty != null) {
            removeBrowserPlatformProperty(browserWidthTypeProperty);
        }
        IBrowserPlatformProperty browserWidth = getBrowserPlatformProperty("browserWidth", false);
        if(browserWidthType.name().equals("Full")) {
            browserWidth = getBrowserPlatformProperty("browserWidth", false);
            if(browserWidth != null) {
                removeBrowserPlatformProperty(browserWidth);
            }
        }
        browserWidthTypeProperty = getBrowserPlatformProperty("browserWidthType", true);
        browserWidthTypeProperty.setPropertyValue(browserWidthType.name());
    }

    @Override
    public BrowserDimensionType getBrowserHeightType() {
        final IBrowserPlatformProperty browserHeightType = getBrowserPlatformProperty("browserHeightType", false);
        if(browserHeightType == null || browserHeightType.getPropertyValue() == null) {
            return null;
        }
        return BrowserDimensionType.valueOf(browserHeightType.getPropertyValue());
    }

    @Override
    public void setBrowserHeightType(BrowserDimensionType browserHeightType) {
        // Mirrors setBrowserWidthType. Switching to Full drops the stored height, and any other
        // type leaves an existing height in place.
        IBrowserPlatformProperty browserHeightTypeProperty = getBrowserPlatformProperty("browserHeightType", false);
        if(browserHeightTypeProperty != null) {
            removeBrowserPlatformProperty(browserHeightTypeProperty);
        }
        if(browserHeightType.name().equals("Full")) {
            IBrowserPlatformProperty browserHeight = getBrowserPlatformProperty("browserHeight", false);
            if(browserHeight != null) {
                removeBrowserPlatformProperty(browserHeight);
            }
        }
        browserHeightTypeProperty = getBrowserPlatformProperty("browserHeightType", true);
        browserHeightTypeProperty.setPropertyValue(browserHeightType.name());
    }
    
}
