/*
 * Holds a name/value property that can be narrowed to a test environment, browser provider, device
 * platform and web browser, plus a property type that isDesiredCapability checks. Every setter
 * fires a property change with the old and new value. fromPortable and toPortable map the seven
 * fields to attributes numbered 1 to 7 and store enums by their constant names. toString renders
 * the name=value pair followed by the qualifiers that are set, in parentheses.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class BrowserPlatformPropertyImpl extends PropertyChangeBase implements IBrowserPlatformProperty
{
	/**
	 * Every field starts as null, and nothing gets a default.
	 */
	private String testEnvironment;
	private String browserProviderName;
	private DevicePlatform devicePlatform;
	private WebBrowserType webBrowserType;
	private PropertyType propertyType;
	private String propertyName;
	private String propertyValue;
	
	
	/**
	 * The public no-argument constructor leaves all fields null for fromPortable or the setters to
	 * fill.
	 */
	public BrowserPlatformPropertyImpl()
	{
	}

	@Override
	public String getTestEnvironment()
	{
		return testEnvironment;
	}

	@Override
	public void setTestEnvironment(String value)
	{
		final String oldValue = testEnvironment;
		this.testEnvironment = value;
		// Each setter captures the old value, assigns the new one, then fires the event, so
		// listeners already read the updated field.
		firePropertyChange("testEnvironment", oldValue, value);
	}

	@Override
	public String getBrowserProviderName()
	{
		return browserProviderName;
	}
	
	@Override
	public void setBrowserProviderName(String value)
	{
		final String oldValue = browserProviderName;
		this.browserProviderName = value;
		firePropertyChange("browserProviderName", oldValue, value);
	}

	@Override
	public DevicePlatform getDevicePlatform()
	{
		return devicePlatform;
	}

	@Override
	public void setDevicePlatform(DevicePlatform value)
	{
		final DevicePlatform oldValue = devicePlatform;
		this.devicePlatform = value;
		firePropertyChange("devicePlatform", oldValue, value);
	}

	@Override
	public WebBrowserType getWebBrowserType()
	{
		return webBrowserType;
	}

	@Override
	public void setWebBrowserType(WebBrowserType value)
	{
		final WebBrowserType oldValue = webBrowserType;
		this.webBrowserType = value;
		firePropertyChange("webBrowserType", oldValue, value);
	}

	@Override
	public PropertyType getPropertyType()
	{
		return propertyType;
	}

	@Override
	public void setPropertyType(PropertyType value)
	{
		final PropertyType oldValue = propertyType;
		this.propertyType = value;
		firePropertyChange("propertyType", oldValue, value);
	}

	@Override
	public String getPropertyName()
	{
		return propertyName;
	}

	@Override
	public void setPropertyName(String value)
	{
		final String oldValue = propertyName;
		this.propertyName = value;
		firePropertyChange("propertyName", oldValue, value);
	}

	@Override
	public String getPropertyValue()
	{
		return propertyValue;
	}

	@Override
	public void setPropertyValue(String value)
	{
		final String oldValue = propertyValue;
		this.propertyValue = value;
		firePropertyChange("propertyValue", oldValue, value);
	}

	@Override
	public Object fromPortable(IPortableSerializer portableSerializer)
	{
		// The attribute names (environment, platform, webBrowser, type, name, value) differ from
		// the field names and must match toPortable. Fields are assigned directly, so loading
		// fires no events.
		testEnvironment = portableSerializer.getString(1, "environment", IPortable.FieldPlacement.AsAttribute, null);
		browserProviderName = portableSerializer.getString(2, "browserProviderName", IPortable.FieldPlacement.AsAttribute, null);
		
		final String devicePlatformString = portableSerializer.getString(3, "platform", IPortable.FieldPlacement.AsAttribute, null);
		// A missing attribute leaves the enum null. A string that matches no constant makes
		// valueOf throw IllegalArgumentException. The same holds for the browser and type fields
		// below.
		devicePlatform = devicePlatformString == null ? null : DevicePlatform.valueOf(devicePlatformString);
		
		final String webBrowserTypeString = portableSerializer.getString(4, "webBrowser", IPortable.FieldPlacement.AsAttribute, null);
		webBrowserType = webBrowserTypeString == null ? null : WebBrowserType.valueOf(webBrowserTypeString);
		
		final String propertyTypeString = portableSerializer.getString(5, "type", IPortable.FieldPlacement.AsAttribute, null);
		propertyType = propertyTypeString == null ? null : PropertyType.valueOf(propertyTypeString);
		
		propertyName = portableSerializer.getString(6, "name", IPortable.FieldPlacement.AsAttribute, null);
		propertyValue = portableSerializer.getString(7, "value", IPortable.FieldPlacement.AsAttribute, null);
		
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer portableSerializer)
	{
		portableSerializer.put(testEnvironment, 1, "environment", IPortable.FieldPlacement.AsAttribute, null);
		portableSerializer.put(browserProviderName, 2, "browserProviderName", IPortable.FieldPlacement.AsAttribute, null);
		// Enums are written with name() so that valueOf in fromPortable can read them back; null
		// fields are passed as null.
		portableSerializer.put(devicePlatform == null ? null : devicePlatform.name(), 3, "platform", IPortable.FieldPlacement.AsAttribute, null);
		portableSerializer.put(webBrowserType == null ? null : webBrowserType.name(), 4, "webBrowser", IPortable.FieldPlacement.AsAttribute, null);
		portableSerializer.put(propertyType == null ? null : propertyType.name(), 5, "type", IPortable.FieldPlacement.AsAttribute, null);
		portableSerializer.put(propertyName, 6, "name", IPortable.FieldPlacement.AsAttribute, null);
		portableSerializer.put(propertyValue, 7, "value", IPortable.FieldPlacement.AsAttribute, null);
	}


	@Override
	public boolean isDesiredCapability()
	{
		// Only DesiredCapability gives true; a null type gives false.
		if (propertyType == PropertyType.DesiredCapability)
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		
		// A null name or value is appended as the text "null".
		sb.append(propertyName).append('=').append(propertyValue);
		
		// firstAdded records whether the opening parenthesis has been written, so the first
		// qualifier opens it and later ones get a comma. For example, environment X and a browser
		// titled Y with no platform give "name=value (env=X, browser=Y)". The provider name and
		// property type are never shown.
		boolean firstAdded = false;
		if(testEnvironment != null)
		{
			sb.append(" (env=").append(testEnvironment);
			firstAdded = true;
		}
		
		if(devicePlatform != null)
		{
			if(firstAdded)
				sb.append(", ");
			else
			{
				sb.append(" (");
				firstAdded = true;
			}
			// Platform and browser appear by their titles, not their constant names.
			sb.append("platform=").append(devicePlatform.getTitle());
		}
		
		if(webBrowserType != null)
		{
			if(firstAdded)
				sb.append(", ");
			else
			{
				sb.append(" (");
				firstAdded = true;
			}
			sb.append("browser=").append(webBrowserType.getTitle());
		}
		
		// The parenthesis is closed only if a qualifier was written, so with no qualifiers the
		// result is just name=value.
		if(firstAdded)
			sb.append(")");
		
		return sb.toString();
	}
}
