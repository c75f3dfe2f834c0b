/*
 * Holds one named property value together with optional qualifiers: test environment, browser
 * provider, device platform, browser type and a property kind. Each setter fires a change event
 * with the old and new values. Serialization stores every field as an attribute, with enums
 * written by constant name, and reading assigns the fields directly without events. toString
 * renders the name and value followed by the set qualifiers in parentheses.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class BrowserPlatformPropertyImpl extends PropertyChangeBase implements IBrowserPlatformProperty {

    private String testEnvironment;
    private String browserProviderName;
    private DevicePlatform devicePlatform;
    private WebBrowserType webBrowserType;
    /**
     * Compared by isDesiredCapability; also serialized under the attribute name "type".
     */
    private PropertyType propertyType;
    private String propertyName;
    private String propertyValue;

    @Override
    public String getTestEnvironment() {
        return testEnvironment;
    }

    @Override
    public void setTestEnvironment(String value) {
        String oldProperty = testEnvironment;
        testEnvironment = value;
        firePropertyChange("testEnvironment", oldProperty, value);
    }

    @Override
    public String getBrowserProviderName() {
        return browserProviderName;
    }

    public void setBrowserProviderName(String value) {
        String oldProperty = browserProviderName;
        browserProviderName = value;
        firePropertyChange("browserProviderName", oldProperty, value);
    }

    @Override
    public DevicePlatform getDevicePlatform() {
        return devicePlatform;
    }

    @Override
    public void setDevicePlatform(DevicePlatform value) {
        DevicePlatform oldProperty = devicePlatform;
        devicePlatform = value;
        firePropertyChange("devicePlatform", oldProperty, value);
    }

    @Override
    public WebBrowserType getWebBrowserType() {
        return webBrowserType;
    }

    @Override
    public void setWebBrowserType(WebBrowserType value) {
        WebBrowserType oldProperty = webBrowserType;
        webBrowserType = value;
        firePropertyChange("webBrowserType", oldProperty, value);
    }

    @Override
    public PropertyType getPropertyType() {
        return propertyType;
    }

    @Override
    public void setPropertyType(PropertyType value) {
        PropertyType oldProperty = propertyType;
        propertyType = value;
        firePropertyChange("propertyType", oldProperty, value);
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public void setPropertyName(String value) {
        String oldProperty = propertyName;
        propertyName = value;
        firePropertyChange("propertyName", oldProperty, value);
    }

    @Override
    public String getPropertyValue() {
        return propertyValue;
    }

    @Override
    public void setPropertyValue(String value) {
        String oldProperty = propertyValue;
        propertyValue = value;
        firePropertyChange("propertyValue", oldProperty, value);
    }

    /**
     * Field numbers 1 to 7 must match toPortable. An absent enum attribute becomes null, while an
     * unrecognised name makes valueOf throw IllegalArgumentException.
     */
    public Object fromPortable(IPortableSerializer serializer) {
        testEnvironment = serializer.getString(1, "environment", IPortable.FieldPlacement.AsAttribute, null);
        browserProviderName = serializer.getString(2, "provider", IPortable.FieldPlacement.AsAttribute, null);
        String devicePlatformString = serializer.getString(3, "platform", IPortable.FieldPlacement.AsAttribute, null);
        devicePlatform = devicePlatformString == null ? null : DevicePlatform.valueOf(devicePlatformString);
        String webBrowserTypeString = serializer.getString(4, "webBrowser", IPortable.FieldPlacement.AsAttribute, null);
        webBrowserType = webBrowserTypeString == null ? null : WebBrowserType.valueOf(webBrowserTypeString);
        String propertyTypeString = serializer.getString(5, "type", IPortable.FieldPlacement.AsAttribute, null);
        propertyType = propertyTypeString == null ? null : PropertyType.valueOf(propertyTypeString);
        propertyName = serializer.getString(6, "name", IPortable.FieldPlacement.AsAttribute, null);
        propertyValue = serializer.getString(7, "value", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    /**
     * Null enums are written as null, so they read back as null.
     */
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(testEnvironment, 1, "environment", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(browserProviderName, 2, "provider", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(devicePlatform == null ? null : devicePlatform.name(), 3, "platform", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(webBrowserType == null ? null : webBrowserType.name(), 4, "webBrowser", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(propertyType == null ? null : propertyType.name(), 5, "type", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(propertyName, 6, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(propertyValue, 7, "value", IPortable.FieldPlacement.AsAttribute, null);
    }

    /**
     * True only for DesiredCapability; a null property type gives false.
     */
    @Override
    public boolean isDesiredCapability() {
        if (propertyType == PropertyType.DesiredCapability) {
            return true;
        }
        return false;
    }

    /**
     * The opened flag records whether " (" has been written, so the first qualifier opens the
     * parentheses and later ones are joined with ", ". For example, name x, value 1, environment
     * qa and a browser type give "x=1 (env=qa, browser=<title>)", and with no qualifiers just
     * "x=1". The provider and property type are not shown, and a null name prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(propertyName).append('=').append(propertyValue);
        boolean opened = false;
        if (testEnvironment != null) {
            builder.append(" (env=").append(testEnvironment);
            opened = true;
        }
        if (devicePlatform != null) {
            if (opened) {
                builder.append(", ");
            } else {
                builder.append(" (");
                opened = true;
            }
            builder.append("platform=").append(devicePlatform.getTitle());
        }
        if (webBrowserType != null) {
            if (opened) {
                builder.append(", ");
            } else {
                builder.append(" (");
                opened = true;
            }
            builder.append("browser=").append(webBrowserType.getTitle());
        }
        if (opened) {
            builder.append(")");
        }
        return builder.toString();
    }
}
