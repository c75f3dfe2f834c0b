/*
 * Holds one browser/device profile for tests. The name and platform live in fields and are
 * serialized as attributes, while most other settings (device type, browser type, touch and
 * orientation flags, width and height with their dimension types, pixel ratio, user agent) are
 * kept as string-valued browser platform properties under fixed keys. Getters look a key up
 * without the create flag and parse the text back, falling back to null, false or 0 when nothing
 * is stored. Setters fetch with the create flag and write the text form. Width and height are
 * written only once their dimension type is Pixels, so the type must be set before the size.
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
    private String name;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String value) {
        // The old value is captured before the field is overwritten so the change event can carry
        // both the previous and the new name.
        String name = this.name;
        this.name = value;

        firePropertyChange("name", name, value);
    }

    private DevicePlatform devicePlatform;

    @Override
    public DevicePlatform getDevicePlatform() {
        return this.devicePlatform;
    }

    @Override
    public void setDevicePlatform(DevicePlatform value) {
        // Same pattern as setName: the previous platform is kept so the change event reports old
        // and new values.
        DevicePlatform devicePlatform = this.devicePlatform;
        this.devicePlatform = value;

        firePropertyChange("devicePlatform", devicePlatform, value);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Deserialization assigns the fields directly, so no property change events fire here.
        // Field ids 1 and 2 and the tags must match those written in toPortable for a round trip
        // to restore the same values.
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);

        String devicePlatformString = serializer.<String>getString(2, "platform", IPortable.FieldPlacement.AsAttribute, null);
        // The platform is stored by enum constant name. A missing attribute gives null, while text
        // that names no DevicePlatform constant makes valueOf throw IllegalArgumentException.
        devicePlatform = devicePlatformString == null? null: DevicePlatform.valueOf(devicePlatformString);

        // The own fields are read before the call is delegated to the base class, in the same
        // order toPortable writes them.
        super.fromPortable(serializer);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.<String>put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        // A null platform is written as null, and fromPortable maps that back to null.
        serializer.<String>put(devicePlatform == null? null: devicePlatform.name(), 2, "platform", IPortable.FieldPlacement.AsAttribute, null);

        super.toPortable(serializer);
    }

    @Override
    public DeviceType getDeviceType(){
        // Reads and removals pass false. Only the branches that are about to write a value pass
        // true.
        IBrowserPlatformProperty deviceTypeProperty = getBrowserPlatformProperty("deviceType", false);
        if(deviceTypeProperty != null && deviceTypeProperty.getPropertyValue() != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the exact name of
            // a DeviceType constant.
            return DeviceType.valueOf(deviceTypeProperty.getPropertyValue());
        }

        return null;
    }

    @Override
    public void setDeviceType(DeviceType deviceType) {

        // A null argument clears the setting by removing the property rather than storing empty
        // text, so getDeviceType returns null afterward.
        if(deviceType == null) {
            IBrowserPlatformProperty deviceTypeProperty = getBrowserPlatformProperty("deviceType", false);
            if(deviceTypeProperty != null) {
                removeBrowserPlatformProperty(deviceTypeProperty);
            }
        } else {
            // The value is written without a null check, so this relies on the lookup with the
            // create flag returning a property even when none was stored before.
            IBrowserPlatformProperty deviceTypeProperty = getBrowserPlatformProperty("deviceType", true);
            deviceTypeProperty.setPropertyValue(deviceType.name()); 
        }

    }

    @Override
    public boolean isAdjustBrowserWidthForChromeIde(){

        IBrowserPlatformProperty adjustBrowserWidthForChromeIdeProperty = getBrowserPlatformProperty("adjustBrowserWidthForChromeIde", false);
        if(adjustBrowserWidthForChromeIdeProperty != null && adjustBrowserWidthForChromeIdeProperty.getPropertyValue() != null) {
            // Boolean.valueOf yields true only for the text "true" in any letter case. Any other
            // stored text reads as false, as does a missing property.
            return Boolean.valueOf(adjustBrowserWidthForChromeIdeProperty.getPropertyValue());
        }

        return false;
    }

    @Override
    public void setAdjustBrowserWidthForChromeIde(boolean value) {

        if(String.valueOf(value) == null) {
            IBrowserPlatformProperty adjustBrowserWidthForChromeIdeProperty = getBrowserPlatformProperty("adjustBrowserWidthForChromeIde", false);
            if(adjustBrowserWidthForChromeIdeProperty != null) {
                removeBrowserPlatformProperty(adjustBrowserWidthForChromeIdeProperty);
            }
        } else {
            IBrowserPlatformProperty adjustBrowserWidthForChromeIdeProperty = getBrowserPlatformProperty("adjustBrowserWidthForChromeIde", true);
            // The flag is stored as the text "true" or "false", which
            // isAdjustBrowserWidthForChromeIde parses back with Boolean.valueOf.
            adjustBrowserWidthForChromeIdeProperty.setPropertyValue(String.valueOf(value));
        }
    }

 

    @Override
    public boolean isTouch() {

        // The key is "supportsTouch" rather than the method name, and setTouch must use the same
        // string for the value to be found.
        IBrowserPlatformProperty touchButtonProperty = getBrowserPlatformProperty("supportsTouch", false);
        if(touchButtonProperty != null && touchButtonProperty.getPropertyValue() != null) {
            return Boolean.valueOf(touchButtonProperty.getPropertyValue());
        }

        return false;
    }

    @Override
    public void setTouch(boolean value) {

        if(String.valueOf(value) == null) {
            IBrowserPlatformProperty touchButtonProperty = getBrowserPlatformProperty("supportsTouch", false);
            if(touchButtonProperty != null) {
                removeBrowserPlatformProperty(touchButtonProperty);
            }
        } else {
            IBrowserPlatformProperty touchButtonProperty = getBrowserPlatformProperty("supportsTouch", true);
            // Stores "true" or "false" under the same key that isTouch reads.
            touchButtonProperty.setPropertyValue(String.valueOf(value));
        }
    }

    @Override
    public boolean isPortrait() {

        // Reads the "supportsPortrait" key. A missing or non-"true" value gives false.
        IBrowserPlatformProperty portraitButtonProperty = getBrowserPlatformProperty("supportsPortrait", false);
        if(portraitButtonProperty != null && portraitButtonProperty.getPropertyValue() != null) {
            return Boolean.valueOf(portraitButtonProperty.getPropertyValue());
        }

        return false;
    }

    @Override
    public void setPortrait(boolean value) {
        if(String.valueOf(value) == null) {
            IBrowserPlatformProperty portraitButtonProperty = getBrowserPlatformProperty("supportsPortrait", false);
            if(portraitButtonProperty != null) {
                removeBrowserPlatformProperty(portraitButtonProperty);
            }
        } else {
            IBrowserPlatformProperty portraitButtonProperty = getBrowserPlatformProperty("supportsPortrait", true);
            portraitButtonProperty.setPropertyValue(String.valueOf(value));
        }
    }

    @Override
    public boolean isLandscape() {
        // Reads the "supportsLandscape" key, which is independent of the portrait flag, so both
        // can be true or both false.
        IBrowserPlatformProperty landScapeButtonProperty = getBrowserPlatformProperty("supportsLandscape", false);
        if(landScapeButtonProperty != null && landScapeButtonProperty.getPropertyValue() != null) {
            return Boolean.valueOf(landScapeButtonProperty.getPropertyValue());
        }

        return false;
    }

    @Override
    public void setLandscape(boolean value) {
        if(String.valueOf(value) == null) {
            IBrowserPlatformProperty landScapeButtonProperty = getBrowserPlatformProperty("supportsLandscape", false);
            if(landScapeButtonProperty != null) {
                removeBrowserPlatformProperty(landScapeButtonProperty);
            }
        } else {
            IBrowserPlatformProperty landScapeButtonProperty = getBrowserPlatformProperty("supportsLandscape", true);
            landScapeButtonProperty.setPropertyValue(String.valueOf(value));
        }
    }


    @Override
    public WebBrowserType getWebBrowserType(){
        IBrowserPlatformProperty webBrowserTypeProperty = getBrowserPlatformProperty("webBrowserType", false);
        if(webBrowserTypeProperty != null && webBrowserTypeProperty.getPropertyValue() != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a WebBrowserType
            // constant name.
            return WebBrowserType.valueOf(webBrowserTypeProperty.getPropertyValue());
        }

        return null;
    }

    @Override
    public void setWebBrowserType(WebBrowserType webBrowserType){

        // As with setDeviceType, null removes the property, so the getter returns null afterward.
        if(webBrowserType == null) {
            IBrowserPlatformProperty webBrowserTypeProperty = getBrowserPlatformProperty("webBrowserType", false);
            if(webBrowserTypeProperty != null) {
                removeBrowserPlatformProperty(webBrowserTypeProperty);
            }
        } else {
            IBrowserPlatformProperty webBrowserTypeProperty = getBrowserPlatformProperty("webBrowserType", true);
            webBrowserTypeProperty.setPropertyValue(webBrowserType.name()); 
        }
    }

    @Override
    public int getBrowserHeight(){

        IBrowserPlatformProperty browserHeight = getBrowserPlatformProperty("browserHeight", false);
        if(browserHeight != null && browserHeight.getPropertyValue() != null) {
            // parseInt throws NumberFormatException if the stored text is not a whole number. A
            // missing property reads as 0.
            return Integer.parseInt(browserHeight.getPropertyValue());
        }
        return 0;
    }

    @Override
    public void setBrowserHeight(int browserHeight) {

        // The height is written only when the height type is Pixels. For Full or an unset type the
        // call does nothing, so setBrowserHeightType(Pixels) must come first. Example: with no
        // type set, setBrowserHeight(800) stores nothing and getBrowserHeight still returns 0.
        BrowserDimensionType browserHeightType = getBrowserHeightType();
        if(browserHeightType != null && browserHeightType.name().equals("Pixels")) {  
            IBrowserPlatformProperty browserHeightProperty = getBrowserPlatformProperty("browserHeight", true);
            browserHeightProperty.setPropertyValue(String.valueOf(browserHeight));
        }

    }

    @Override
public int getBrowserWidth(){

    IBrowserPlatformProperty browserWidth = getBrowserPlatformProperty("browserWidth", false);
    if(browserWidth != null && browserWidth.getPropertyValue() != null) {
        // parseInt throws NumberFormatException on non-numeric text. A missing width reads as 0.
        return Integer.parseInt(browserWidth.getPropertyValue());
    }
    return 0;
}


    
    @Override
    public void setBrowserWidth(int browserWidth) {

        BrowserDimensionType browserWidthType = getBrowserWidthType();
        // Mirrors setBrowserHeight: the width is stored only when the width type is Pixels,
        // otherwise the call has no effect.
        if(browserWidthType != null && browserWidthType.name().equals("Pixels")) {  
        IBrowserPlatformProperty browserWidthProperty = getBrowserPlatformProperty("browserWidth", true);
        browserWidthProperty.setPropertyValue(String.valueOf(browserWidth));
    }
}

    @Override
    public DeviceOrientation getDeviceOrientation() {
    
        return null;
    }

 
    @Override
    public void setDeviceOrientation(DeviceOrientation value){

    }

    @Override
    public BrowserDimensionType getBrowserWidthType() {
        // Reads the type by constant name. The result is null when unset, and an unknown name
        // throws IllegalArgumentException.
        IBrowserPlatformProperty browserWidthType = getBrowserPlatformProperty("browserWidthType", false);
        if(browserWidthType != null && browserWidthType.getPropertyValue() != null) {
            return BrowserDimensionType.valueOf(browserWidthType.getPropertyValue());
        }
        return null;
    }

    @Override
    public void setBrowserWidthType(BrowserDimensionType browserWidthType) {
        // The old type entry is removed first and a new one is fetched with the create flag at the
        // end. The argument is expected to be non-null, since name() is called on it below.
        IBrowserPlatformProperty browserWidthTypeProperty = getBrowserPlatformProperty("browserWidthType", false);
        if(browserWidthTypeProperty != null) {
            removeBrowserPlatformProperty(browserWidthTypeProperty);
        }

        IBrowserPlatformProperty browserWidth = getBrowserPlatformProperty("browserWidth", false);
        // Switching to Full also discards any stored pixel width, so getBrowserWidth returns 0
        // afterward. Switching to Pixels keeps a width stored earlier. Example: width 1024 stored,
        // then setBrowserWidthType(Full) leaves no width, and a later switch to Pixels still reads
        // 0 until setBrowserWidth is called.
        if(browserWidthType.name().equals("Full")) {
            // Full mode has no pixel width, so the stored pixel property is dropped
            browserWidth = getBrowserPlatformProperty("browserWidth", false);
            if (browserWidth != null) removeBrowserPlatformProperty(browserWidth);
        }

        browserWidthTypeProperty = getBrowserPlatformProperty("browserWidthType", true);
        browserWidthTypeProperty.setPropertyValue(browserWidthType.name());
    }

    @Override
    public BrowserDimensionType getBrowserHeightType() {
        IBrowserPlatformProperty browserHeightType = getBrowserPlatformProperty("browserHeightType", false);
        if(browserHeightType != null && browserHeightType.getPropertyValue() != null) {
            return BrowserDimensionType.valueOf(browserHeightType.getPropertyValue());
        }
        return null;
    }

    @Override
    public void setBrowserHeightType(BrowserDimensionType browserHeightType) {
        // Same sequence as setBrowserWidthType: drop the old type entry, clear the pixel height
        // when switching to Full, then write the new type name.
        IBrowserPlatformProperty browserHeightTypeProperty = getBrowserPlatformProperty("browserHeightType", false);
        if(browserHeightTypeProperty != null) {
            removeBrowserPlatformProperty(browserHeightTypeProperty);
        }

        // A null argument cannot reach the type write, because name() is called on it here first.
        if(browserHeightType.name().equals("Full")) {
            // Full mode has no pixel height, so the stored pixel property is dropped
            IBrowserPlatformProperty browserHeight = getBrowserPlatformProperty("browserHeight", false);
            if (browserHeight != null) removeBrowserPlatformProperty(browserHeight);
        }

        browserHeightTypeProperty = getBrowserPlatformProperty("browserHeightType", true);
        browserHeightTypeProperty.setPropertyValue(browserHeightType.name());
    }

    @Override
    public int getDevicePixelRatio(){

        // The ratio is kept as integer text. A missing property reads as 0, and non-numeric text
        // makes parseInt throw NumberFormatException.
        IBrowserPlatformProperty devicePixelSpinnerProperty = getBrowserPlatformProperty("devicePixelRatio", false);
        if(devicePixelSpinnerProperty != null && devicePixelSpinnerProperty.getPropertyValue() != null) {
            return Integer.parseInt(devicePixelSpinnerProperty.getPropertyValue());
        }

        return 0;

    }

    @Override
    public void setDevicePixelRatio(int devicePixelRatio) {
        // Unlike the width and height setters, the ratio is written without any condition on other
        // settings.
        IBrowserPlatformProperty devicePixelRatioProperty = getBrowserPlatformProperty("devicePixelRatio", true);
        devicePixelRatioProperty.setPropertyValue(String.valueOf(devicePixelRatio));
    }


    @Override
    public String getUserAgentText(){

        // The stored text is returned as is. A missing property gives null.
        IBrowserPlatformProperty userAgentStringProperty = getBrowserPlatformProperty("userAgentText", false);
        if(userAgentStringProperty != null && userAgentStringProperty.getPropertyValue() != null) {
            return userAgentStringProperty.getPropertyValue();
        }

        return null;
    }

    @Override
    public void setUserAgentText(String userAgentText) {
        // Unlike setDeviceType, a null argument does not remove the property; the value is handed
        // to setPropertyValue unchanged.
        IBrowserPlatformProperty userAgentStringProperty = getBrowserPlatformProperty("userAgentText", true);
        userAgentStringProperty.setPropertyValue(userAgentText);
    }

}
