/*
 * Holds one named property with a string value, optionally scoped to a test environment, a device
 * platform and a web browser type, along with a browser provider name and a property type. Each
 * setter fires a property change carrying the old and new value. fromPortable and toPortable map
 * the seven fields to attributes numbered 1 to 7, storing enums by their constant names. toString
 * renders a name=value line, with any scope qualifiers in parentheses.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class BrowserPlatformPropertyImpl extends PropertyChangeBase implements IBrowserPlatformProperty {

	@Override
	public String getTestEnvironment() {
		return testEnvironment;
	}

	@Override
	public void setTestEnvironment(final String testEnvironment) {
		String existingEnv = this.testEnvironment;
		this.testEnvironment = testEnvironment;
		firePropertyChange("testEnvironment", existingEnv, testEnvironment);
	}

	@Override
	public String getBrowserProviderName() {
		return browserProviderName;
	}

	@Override
	public void setBrowserProviderName(final String browserProviderName) {
		String existingProvider = this.browserProviderName;
		this.browserProviderName = browserProviderName;
		firePropertyChange("browserProviderName", existingProvider, browserProviderName);
	}

	@Override
	public DevicePlatform getDevicePlatform() {
		return devicePlatform;
	}

	@Override
	public void setDevicePlatform(final DevicePlatform platform) {
		DevicePlatform existingPlatform = this.devicePlatform;
		this.devicePlatform = platform;
		firePropertyChange("devicePlatform", existingPlatform, platform);
	}

	@Override
	public WebBrowserType getWebBrowserType() {
		return webBrowserType;
	}

	@Override
	public void setWebBrowserType(final WebBrowserType webBrowserType) {
		WebBrowserType existingBrowser = this.webBrowserType;
		this.webBrowserType = webBrowserType;
		firePropertyChange("webBrowserType", existingBrowser, webBrowserType);
	}

	@Override
	public PropertyType getPropertyType() {
		return propertyType;
	}

	@Override
	public void setPropertyType(final PropertyType propertyType) {
		PropertyType existingType = this.propertyType;
		this.propertyType = propertyType;
		firePropertyChange("propertyType", existingType, propertyType);
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	@Override
	public void setPropertyName(final String key) {
		String existingKey = this.propertyName;
		this.propertyName = key;
		firePropertyChange("propertyName", existingKey, key);
	}

	@Override
	public String getPropertyValue() {
		return propertyValue;
	}

	@Override
	public void setPropertyValue(final String value) {
		String existingValue = this.propertyValue;
		this.propertyValue = value;
		firePropertyChange("propertyValue", existingValue, value);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Numbers and attribute names must match toPortable. Note that the environment is stored
		// as "environment" and the property name and value as "name" and "value".
		this.testEnvironment = serializer.getString(1, "environment", IPortable.FieldPlacement.AsAttribute, null);
		this.browserProviderName = serializer.getString(2, "browserProviderName", IPortable.FieldPlacement.AsAttribute, null);
		String platformString = serializer.getString(3, "platform", IPortable.FieldPlacement.AsAttribute, null);
		// Each enum field reads as null when its attribute is absent. A present name that matches
		// no constant makes valueOf throw IllegalArgumentException.
		this.devicePlatform = platformString == null ? null : DevicePlatform.valueOf(platformString);
		String webBrowserTypeString = serializer.getString(4, "webBrowser", IPortable.FieldPlacement.AsAttribute, null);
		this.webBrowserType = webBrowserTypeString == null ? null : WebBrowserType.valueOf(webBrowserTypeString);
		String typeString = serializer.getString(5, "type", IPortable.FieldPlacement.AsAttribute, null);
		this.propertyType = typeString == null ? null : PropertyType.valueOf(typeString);
		this.propertyName = serializer.getString(6, "name", IPortable.FieldPlacement.AsAttribute, null);
		this.propertyValue = serializer.getString(7, "value", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(testEnvironment, 1, "environment", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(browserProviderName, 2, "browserProviderName", IPortable.FieldPlacement.AsAttribute, null);
		// Enums are written with name() so that valueOf in fromPortable can read them back;
		// renaming a constant makes previously stored names unreadable.
		serializer.put(devicePlatform == null ? null : devicePlatform.name(), 3, "platform", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(webBrowserType == null ? null : webBrowserType.name(), 4, "webBrowser", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(propertyType == null ? null : propertyType.name(), 5, "type", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(propertyName, 6, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(propertyValue, 7, "value", IPortable.FieldPlacement.AsAttribute, null);
	}

	@Override
	public boolean isDesiredCapability() {
		// True only for DesiredCapability; a null property type yields false.
		if (propertyType == PropertyType.DesiredCapability) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null name or value is printed as "null". browserProviderName and propertyType never
		// appear in this text.
		sb.append(propertyName).append('=').append(propertyValue);
		// The flag opens the parenthesis before the first qualifier present and separates later
		// ones with commas. For example, name "timeout", value "30", only a platform set gives
		// "timeout=30 (platform=" followed by its title and ")"; with no qualifiers the result is
		// just "timeout=30".
		boolean any = false;
		if (testEnvironment != null) {
			sb.append(" (env=").append(testEnvironment);
			any = true;
		}
		if (devicePlatform != null) {
			if (any) {
				sb.append(", ");
			} else {
				sb.append(" (");
				any = true;
			}
			sb.append("platform=").append(devicePlatform.getTitle());
		}
		if (webBrowserType != null) {
			if (any) {
				sb.append(", ");
			} else {
				sb.append(" (");
				any = true;
			}
			sb.append("browser=").append(webBrowserType.getTitle());
		}
		if (any) {
			sb.append(")");
		}
		return sb.toString();
	}

	private String testEnvironment;
	private String browserProviderName;
	private DevicePlatform devicePlatform;
	private WebBrowserType webBrowserType;
	private PropertyType propertyType;
	private String propertyName;
	private String propertyValue;

}
