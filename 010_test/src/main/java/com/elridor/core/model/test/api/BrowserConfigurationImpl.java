/*
 * Holds one named browser configuration: sizing, browser, device and provider settings, plus a
 * list of per-environment values. Every setter stores the new value and then reports the old and
 * new values through firePropertyChange. The object also listens to each entry in its values list
 * and re-announces their changes as a "values" change. fromPortable and toPortable read and write
 * the same field ids, names and defaults. getEffectiveValue picks the value for the project's
 * selected test environment. getSelectedBrowserConfiguration flattens this configuration, its
 * browser provider and that provider's device into a single SelectedBrowserConfigurationImpl
 * snapshot.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DeviceOrientation;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.SelectedBrowserConfigurationImpl;
import com.elridor.core.model.test.java.ConfigurationVariableBase;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrowserConfigurationImpl extends ConfigurationVariableBase implements IBrowserConfiguration, PropertyChangeListener {

	private String name;
	private IFormattedContent summary;
	private IFormattedContent remarks;
	private String documentationUrl;
	private IValueType valueType;
	/**
	 * Per-environment values. setValues, addValue and removeValue keep this object registered as a
	 * listener on exactly the entries they add and unregister it from the entries they drop.
	 */
	private List<IBrowserConfigurationValue> values;
	/**
	 * Null means no browser type is fixed here; getSelectedBrowserConfiguration then uses the type
	 * the caller passes instead.
	 */
	private WebBrowserType webBrowserType = null;
	private BrowserDimensionType browserWidthType = null;
	private int browserWidth = 0;
	private BrowserDimensionType browserHeightType = null;
	private int browserHeight = 0;
	private boolean adjustBrowserWidthForChromeIde = false;
	private String browserDescription;
	private DeviceType deviceType;
	private DeviceOrientation deviceOrientation;
	private String browserConfigurationType;
	private String serviceProviderConnectionName;
	private List<INameAndValue> properties;
	private List<INameAndValue> desiredCapabilities;
	private List<INameAndValue> requiredCapabilities;

	/**
	 * Name looked up through ITestProject.getBrowserProvider. When set and found, the provider's
	 * data replaces this object's own type, properties and capabilities in the selected
	 * configuration.
	 */
	private String browserProviderName;
	/**
	 * Only used when a browser provider is resolved; it picks one device from that provider.
	 */
	private String browserDeviceName;
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}
	
	@Override
	public IValueType getValueType() {
		return valueType;
	}

	@Override
	public void setValueType(IValueType valueType) {
		IValueType oldValueType = this.valueType;
		this.valueType = valueType;
		firePropertyChange("valueTypeName", oldValueType, valueType);
	}
	
	@Override
	public List<IBrowserConfigurationValue> getValues() {
		return values;
	}
	
	@Override
	public void setValues(List<IBrowserConfigurationValue> values) {
		// Detaching from the old entries before swapping the list stops a dropped entry from still
		// firing "values" events on this object.
		List<IBrowserConfigurationValue> existingValues = this.values;
		if (this.values != null) {
			for (IBrowserConfigurationValue variableValue : this.values) {
				variableValue.removePropertyChangeListener(this);
			}
		}
		this.values = values;
		if (this.values != null) {
			for (IBrowserConfigurationValue variableValue : this.values) {
				variableValue.addPropertyChangeListener(this);
			}
		}
		firePropertyChange("values", existingValues, this.values);
	}
	
	@Override
	public void addValue(IBrowserConfigurationValue value) {
		if (this.values == null) {
			this.values = new ArrayList<>();
		}
		// The size before the add is the index the new entry gets. The indexed change event uses
		// it; for example, adding to a list of 2 reports index 2.
		int atIndex = this.values.size();
		this.values.add(value);
		value.addPropertyChangeListener(this);
		firePropertyChange("values", atIndex, null, value);
	}
	
	@Override
	public void removeValue(IBrowserConfigurationValue value) {
		// The listener is removed before any check, so even an entry not in the list is detached.
		value.removePropertyChangeListener(this);
		if (this.values == null) {
			return;
		}
		// indexOf matches by equals, so only the first equal entry is removed and reported with
		// its former index.
		int atIndex = this.values.indexOf(value);
		if (atIndex < 0) {
			return;
		}
		this.values.remove(atIndex);
		firePropertyChange("values", atIndex, value, null);
	}
	
	@Override
	public String getBrowserConfigurationType() {
		return browserConfigurationType;
	}
	
	@Override
	public void setBrowserConfigurationType(String value) {
		String browserConfigurationType = this.browserConfigurationType;
		this.browserConfigurationType = value;
		firePropertyChange("browserConfigurationType", browserConfigurationType, value);
	}
	
	@Override
	public String getServiceProviderConnectionName() {
		return serviceProviderConnectionName;
	}
	
	@Override
	public void setServiceProviderConnectionName(String value) {
		String serviceProviderConnectionName = this.serviceProviderConnectionName;
		this.serviceProviderConnectionName = value;
		firePropertyChange("serviceProviderConnectionName", serviceProviderConnectionName, value);
	}
	
	@Override
	public List<INameAndValue> getProperties() {
		return properties;
	}
	
	@Override
	public void setProperties(List<INameAndValue> value) {
		List properties = this.properties;
		this.properties = value;
		firePropertyChange("properties", properties, value);
	}
	
	@Override
	public List<INameAndValue> getDesiredCapabilities() {
		return desiredCapabilities;
	}

	@Override
	public void setDesiredCapabilities(List<INameAndValue> value) {
		List desiredCapabilities = this.desiredCapabilities;
		this.desiredCapabilities = value;
		firePropertyChange("desiredCapabilities", desiredCapabilities, value);
	}

	@Override
	public List<INameAndValue> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	@Override
	public void setRequiredCapabilities(List<INameAndValue> value) {
		List requiredCapabilities = this.requiredCapabilities;
		this.requiredCapabilities = value;
		firePropertyChange("requiredCapabilities", requiredCapabilities, value);
	}
	
	@Override
	public String getBrowserProviderName() {
		return browserProviderName;
	}
	
	@Override
	public void setBrowserProviderName(String value) {
		String browserProviderName = this.browserProviderName;
		this.browserProviderName = value;
		firePropertyChange("browserProviderName", browserProviderName, value);
	}
	
	@Override
	public String getBrowserDeviceName() {
		return browserDeviceName;
	}
	
	@Override
	public void setBrowserDeviceName(String value) {
		String browserDeviceName = this.browserDeviceName;
		this.browserDeviceName = value;
		firePropertyChange("browserDeviceName", browserDeviceName, value);
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// The base class reads its own fields first. This method then reads ids 10 to 43, which
		// must stay aligned with toPortable's ids, names and defaults.
		super.fromPortable(serializer);
		// Name and valueType go through their setters, so they fire change events while loading.
		// Summary, remarks and the other fields below are assigned directly and fire none.
		setName(serializer.getString(10, "name", IPortable.FieldPlacement.AsAttribute, null));
		setValueType((IValueType) serializer.get(11, "valueType", IPortable.FieldPlacement.AsElement, null, "class"));
		this.summary = (IFormattedContent) serializer.getPortable(12, "summary", "content", IPortable.FieldPlacement.AsElement, null);
		this.remarks = (IFormattedContent) serializer.getPortable(13, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
		this.documentationUrl = serializer.getString(14, "docUrl", IPortable.FieldPlacement.AsElement, null);
		// When the attribute is absent, "Selenium" is used, matching the default that toPortable
		// passes for this field.
		this.browserConfigurationType = serializer.getString(15, "browserConfigurationType", IPortable.FieldPlacement.AsAttribute, "Selenium");
		this.browserProviderName = serializer.getString(16, "provider", IPortable.FieldPlacement.AsAttribute, null);
		this.browserDeviceName = serializer.getString(17, "device", IPortable.FieldPlacement.AsAttribute, null);
		setChildConfigurationVariables(serializer.getList(20, "childVariables", IPortable.FieldPlacement.AsElement, null));
		// Values must be loaded through setValues so that this object is attached as a listener to
		// each loaded entry.
		setValues(serializer.getList(21, "values", IPortable.FieldPlacement.AsElement, null));
		
		setValue((IValue) serializer.getPortable(30, "value", null, IPortable.FieldPlacement.AsElement, null));
		// A missing attribute gives Full. A stored text that is not a BrowserDimensionType
		// constant makes valueOf throw IllegalArgumentException and stops the load.
		this.browserWidthType = BrowserDimensionType.valueOf(serializer.getString(31, "browserWidthType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name()));
		// Absent width and height fall back to 800 and 600, the same defaults toPortable is given.
		this.browserWidth = serializer.getInt(32, "browserWidth", IPortable.FieldPlacement.AsAttribute, 800);
		this.browserHeightType = BrowserDimensionType.valueOf(serializer.getString(33, "browserHeightType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name()));
		this.browserHeight = serializer.getInt(34, "browserHeight", IPortable.FieldPlacement.AsAttribute, 600);
		this.adjustBrowserWidthForChromeIde = serializer.getBoolean(35, "adjustBrowserWidthForChromeIde", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		
		String webBrowserTypeString = serializer.getString(36, "webBrowserType", IPortable.FieldPlacement.AsAttribute, null);
		// The enum is only parsed when text is present, so a missing attribute leaves
		// webBrowserType null rather than failing in valueOf.
		this.webBrowserType = webBrowserTypeString == null ? null : WebBrowserType.valueOf(webBrowserTypeString);
		
		// Device type defaults to DESKTOP, so an old file without the attribute loads as a desktop
		// device.
		String deviceTypeString = serializer.getString(37, "deviceType", IPortable.FieldPlacement.AsAttribute, DeviceType.DESKTOP.name());
		this.deviceType = deviceTypeString == null ? null : DeviceType.valueOf(deviceTypeString);
		
		String deviceOrientationString = serializer.getString(38, "deviceOrientation", IPortable.FieldPlacement.AsAttribute, null);
		this.deviceOrientation = deviceOrientationString == null ? null : DeviceOrientation.valueOf(deviceOrientationString);

		// The three name/value lists are assigned directly, without firing change events.
		this.properties = serializer.getList(41, "properties", IPortable.FieldPlacement.AsElement, null);
		this.desiredCapabilities = serializer.getList(42, "desiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		this.requiredCapabilities = serializer.getList(43, "requiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		
		return this;
	}
	
	@Override
	public void toPortable(IPortableSerializer serializer) {
		// Each put passes the same default that fromPortable uses for its field.
		serializer.put(name, 10, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(valueType, 11, "valueType", IPortable.FieldPlacement.AsElement, null, "class");  //$NON-NLS-1$//$NON-NLS-2$
		serializer.put(summary, 12, "summary", IPortable.FieldPlacement.AsElement, null);
		serializer.put(remarks, 13, "remarks", IPortable.FieldPlacement.AsElement, null);
		serializer.put(documentationUrl, 14, "docUrl", IPortable.FieldPlacement.AsElement, null);
		serializer.put(browserConfigurationType, 15, "browserConfigurationType", IPortable.FieldPlacement.AsAttribute, "Selenium");
		serializer.put(browserProviderName, 16, "provider", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(browserDeviceName, 17, "device", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(childConfigurationVariables, 20, "childVariables", IPortable.FieldPlacement.AsElement, null);
		serializer.put(values, 21, "values", IPortable.FieldPlacement.AsElement, null);

		serializer.put(value, 30, "value", IPortable.FieldPlacement.AsElement, null);
		// Enums are written by name and nulls stay null, so fromPortable can rebuild them with
		// valueOf.
		serializer.put(browserWidthType == null ? null : browserWidthType.name(), 31, "browserWidthType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name());
		// The int and boolean fields are boxed because put takes objects. 800, 600 and FALSE are
		// the matching defaults.
		serializer.put(Integer.valueOf(browserWidth), 32, "browserWidth", IPortable.FieldPlacement.AsAttribute, Integer.valueOf(800));
		serializer.put(browserHeightType == null ? null : browserHeightType.name(), 33, "browserHeightType", IPortable.FieldPlacement.AsAttribute, BrowserDimensionType.Full.name());
		serializer.put(Integer.valueOf(browserHeight), 34, "browserHeight", IPortable.FieldPlacement.AsAttribute, Integer.valueOf(600));
		serializer.put(Boolean.valueOf(adjustBrowserWidthForChromeIde), 35, "adjustBrowserWidthForChromeIde", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(webBrowserType == null ? null : webBrowserType.name(), 36, "webBrowserType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(deviceType == null ? null : deviceType.name(), 37, "deviceType", IPortable.FieldPlacement.AsAttribute, DeviceType.DESKTOP.name());
		serializer.put(deviceOrientation == null ? null : deviceOrientation.name(), 38, "deviceOrientation", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(properties, 41, "properties", IPortable.FieldPlacement.AsElement, null);
		serializer.put(desiredCapabilities, 42, "desiredCapabilities", IPortable.FieldPlacement.AsElement, null);
		serializer.put(requiredCapabilities, 43, "requiredCapabilities", IPortable.FieldPlacement.AsElement, null);
	}
	

	@Override
	public String getTestApplicationName() {
		return "-";
	}

	@Override
	public String getTestEnvironmentName() {
		return "-";
	}
	
	@Override
	public IValue getEffectiveValue() {
		// With no value list at all there is nothing to choose from, so the result is null.
		if (values == null) {
			return null;
		}
		// The selected environment name comes from the project held by the base class; null stands
		// for the Unspecified environment.
		String envName = testProject.getSelectedTestEnvironmentName();
		IBrowserConfigurationValue defaultValue = null;
		IBrowserConfigurationValue matchedValue = null;
		// The loop stops at the first exact environment match. Until then it keeps overwriting
		// defaultValue, so the fallback is the last null-environment entry before the stop.
		// Example: selected "QA", entries [null→A, "QA"→B] gives B. Selected "Prod", entries
		// [null→A, null→C] gives C. Selected null, entries [null→A, null→C] gives A.
		for (IBrowserConfigurationValue variableValue : values) {
			if (variableValue.getTestEnvironmentName() == null) {
				defaultValue = variableValue;
			}
			/*
			* For null (Unspecified): exactly match null
			* For non-null values exactly match String
			* and prefer to match non-null as they are more specific
			*/
			if (envName == null && variableValue.getTestEnvironmentName() == null) {
				// This value is explicitly defined against Unspecified (null) Environment
				matchedValue = variableValue;
				break;
			} else if (envName != null && envName.equals(variableValue.getTestEnvironmentName())) {
				// This value is explicitly defined against the current Environment
				matchedValue = variableValue;
				break;
			}
		}
		
		if (matchedValue != null) {
			return matchedValue.getValue();
		}
		// If there is no exact match, the entry with no environment acts as the default for every
		// environment.
		if (defaultValue != null) {
			return defaultValue.getValue();
		}
		return null;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// A change inside any child value is re-announced as a change of the whole "values"
		// property. Old is null and new is the current list, so the event names no single entry.
		// Events from any other source go to the base class handler.
		if (evt.getSource() instanceof IBrowserConfigurationValue) {
			firePropertyChange("values", null, this.values);
		} else {
			super.propertyChange(evt);
		}
	}
	
	@Override
	public IFormattedContent getSummary() {
		return summary;
	}

	@Override
	public void setSummary(IFormattedContent summary) {
		IFormattedContent oldSummary = this.summary;
		this.summary = summary;
		firePropertyChange("summary", oldSummary, summary);
	}

	public IFormattedContent getRemarks() {
		return remarks;
	}

	public void setRemarks(IFormattedContent remarks) {
		IFormattedContent oldRemarks = this.remarks;
		this.remarks = remarks;
		firePropertyChange("remarks", oldRemarks, remarks);
	}

	public String getDocumentationUrlString() {
		return this.documentationUrl;
	}

	public void setDocumentationUrlString(String documentationUrl) {
		String oldDocumentationUrl = this.documentationUrl;
		this.documentationUrl = documentationUrl;
		firePropertyChange("documentationUrl", oldDocumentationUrl, documentationUrl);
	}
	
	public String getTitle() {
		// Built on each call from the current name; a null name yields "Environment Variable
		// null".
		return new StringBuilder("Environment Variable ").append(this.name).toString();
	}
	
	public void setTitle(String title) {
		throw new IllegalArgumentException("setTitle() is not implemented.");
	}
	
	@Override
	public WebBrowserType getWebBrowserType() {
		return webBrowserType;
	}

	@Override
	public void setWebBrowserType(WebBrowserType webBrowserType) {
		WebBrowserType oldWebBrowserType = this.webBrowserType;
		this.webBrowserType = webBrowserType;
		firePropertyChange("webBrowserType", oldWebBrowserType, webBrowserType);
	}
	
	@Override
	public int getBrowserWidth() {
		return browserWidth;
	}

	@Override
	public void setBrowserWidth(int browserWidth) {
		// The int is boxed into an Integer because firePropertyChange takes objects. Height and
		// the boolean below follow the same pattern.
		Integer oldWidth = this.browserWidth;
		this.browserWidth = browserWidth;
		firePropertyChange("browserWidth", oldWidth, Integer.valueOf(browserWidth));
	}
	
	@Override
	public int getBrowserHeight() {
		return browserHeight;
	}

	@Override
	public void setBrowserHeight(int browserHeight) {
		Integer oldHeight = this.browserHeight;
		this.browserHeight = browserHeight;
		firePropertyChange("browserHeight", oldHeight, Integer.valueOf(browserHeight));
	}
	
	@Override
	public String getBrowserDescription() {
		return browserDescription;
	}

	public void setBrowserDescription(String browserDescription) {
		String oldBrowserDescription = this.browserDescription;
		this.browserDescription = browserDescription;
		firePropertyChange("browserDescription", oldBrowserDescription, browserDescription);
	}
	
	@Override
	public boolean isAdjustBrowserWidthForChromeIde() {
		return adjustBrowserWidthForChromeIde;
	}

	@Override
	public void setAdjustBrowserWidthForChromeIde(boolean adjustBrowserWidthForChromeIde) {
		Boolean oldValue = this.adjustBrowserWidthForChromeIde;
		this.adjustBrowserWidthForChromeIde = adjustBrowserWidthForChromeIde;
		firePropertyChange("adjustBrowserWidthForChromeIde", oldValue, Boolean.valueOf(adjustBrowserWidthForChromeIde));
	}
	
	@Override
	public BrowserDimensionType getBrowserWidthType() {
		return browserWidthType;
	}

	@Override
	public void setBrowserWidthType(BrowserDimensionType browserWidthType) {
		BrowserDimensionType oldBrowserWidthType = this.browserWidthType;
		this.browserWidthType = browserWidthType;
		firePropertyChange("browserWidthType", oldBrowserWidthType, browserWidthType);
	}
	
	@Override
	public BrowserDimensionType getBrowserHeightType() {
		return browserHeightType;
	}

	@Override
	public void setBrowserHeightType(BrowserDimensionType browserHeightType) {
		BrowserDimensionType oldBrowserHeightType = this.browserHeightType;
		this.browserHeightType = browserHeightType;
		firePropertyChange("browserHeightType", oldBrowserHeightType, browserHeightType);
	}
	
	@Override
	public DeviceType getDeviceType() {
		return deviceType;
	}
	
	@Override
	public void setDeviceType(DeviceType value) {
		DeviceType deviceType = this.deviceType;
		this.deviceType = value;
		firePropertyChange("deviceType", deviceType, value);
	}
	
	@Override
	public DeviceOrientation getDeviceOrientation() {
		return deviceOrientation;
	}
	
	@Override
	public void setDeviceOrientation(DeviceOrientation value) {
		DeviceOrientation deviceOrientation = this.deviceOrientation;
		this.deviceOrientation = value;
		firePropertyChange("deviceOrientation", deviceOrientation, value);
	}
	
	@Override
	public ISelectedBrowserConfiguration getSelectedBrowserConfiguration(ITestProject testProject, WebBrowserType selectedWebBrowserType) {
		// Starts with a snapshot of this object's own settings. Provider data, device data and the
		// dimension properties below may then replace parts of it.
		SelectedBrowserConfigurationImpl result = new SelectedBrowserConfigurationImpl();
		result.setName(getName());
		// A non-null browser type from the caller takes priority over the stored one.
		result.setWebBrowserType(selectedWebBrowserType == null ? this.webBrowserType : selectedWebBrowserType);
		result.setDeviceType(getDeviceType());
		result.setDeviceOrientation(getDeviceOrientation());
		
		result.setBrowserWidthType(getBrowserWidthType());
		result.setBrowserWidth(getBrowserWidth());
		result.setBrowserHeightType(getBrowserHeightType());
		result.setBrowserHeight(getBrowserHeight());
		result.setAdjustBrowserWidthForChromeIde(isAdjustBrowserWidthForChromeIde());
		
		IBrowserProvider browserProvider = null;
		if (getBrowserProviderName() != null) {
			// A provider name that the project cannot resolve gives null. The method then behaves
			// as if no provider were named and uses this object's own properties.
			browserProvider = testProject.getBrowserProvider(getBrowserProviderName());
		}
		IBrowserProviderDevice browserProviderDevice = null;
		if (browserProvider != null) {
			if (getBrowserDeviceName() != null) {
				browserProviderDevice = browserProvider.getBrowserProviderDevice(getBrowserDeviceName());
			}
		}
		// The platform stays DESKTOP unless a resolved device reports its own platform. It decides
		// which platform-bound properties apply below.
		DevicePlatform devicePlatform = DevicePlatform.DESKTOP;
		if (browserProviderDevice != null && browserProviderDevice.getDevicePlatform() != null) {
			devicePlatform = browserProviderDevice.getDevicePlatform();
		}
		result.setDevicePlatform(devicePlatform);
		if (browserProvider != null) {
			// With a provider, its type name replaces this object's browserConfigurationType. This
			// object's own properties and capabilities are not copied in this branch.
			result.setBrowserConfigurationType(browserProvider.getBrowserProviderTypeName());
			// Each provider property is kept only if it passes both the platform test and the
			// environment test. It is then stored as a desired capability or as a plain property,
			// as it is flagged.
			for (IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserProvider.getBrowserPlatformProperties())) {
				if (! this.testDevicePlatform(browserProvider.getBrowserPlatformProperties(), bpp, devicePlatform)) {
					continue;
				}
				if (! this.testTestEnvironment(browserProvider.getBrowserPlatformProperties(), bpp, testProject.getSelectedTestEnvironmentName())) {
					continue;
				}
				if (bpp.isDesiredCapability()) {
					result.setDesiredCapability(bpp.getPropertyName(), bpp.getPropertyValue());
				} else {
					result.setProperty(bpp.getPropertyName(), bpp.getPropertyValue());
				}
			}
			// Device properties are applied after the provider's and filtered by the same two
			// tests against the device's own list.
			if (browserProviderDevice != null) {
				for (IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserProviderDevice.getBrowserPlatformProperties())) {
					if (! this.testDevicePlatform(browserProviderDevice.getBrowserPlatformProperties(), bpp, devicePlatform)) {
						continue;
					}
					if (! this.testTestEnvironment(browserProviderDevice.getBrowserPlatformProperties(), bpp, testProject.getSelectedTestEnvironmentName())) {
						continue;
					}
					if (bpp.isDesiredCapability()) {
						result.setDesiredCapability(bpp.getPropertyName(), bpp.getPropertyValue());
					} else {
						result.setProperty(bpp.getPropertyName(), bpp.getPropertyValue());
					}
				}
			}
		} else {
			// With no resolved provider, the configuration's own type, properties and capabilities
			// are copied as they are.
			result.setBrowserConfigurationType(getBrowserConfigurationType());
			result.setProperties(getProperties());
			result.setDesiredCapabilities(getDesiredCapabilities());
			result.setRequiredCapabilities(getRequiredCapabilities());
		}

        // Properties named like the sizing fields override them, whichever branch supplied the
        // properties. Example: a browserWidth property "1024" replaces a stored width of 800. A
        // non-numeric width makes Integer.valueOf throw NumberFormatException. An unknown
        // dimension name makes valueOf throw IllegalArgumentException. Any text other than "true"
        // (in any case) sets the Chrome IDE flag to false.
        if (! CollectionSupport.isNullOrEmpty(result.getProperties())) {
            String browserWidthTypeProp = result.getPropertyValue("browserWidthType", null);
            if (! StringUtils.isEmpty(browserWidthTypeProp)) {
                result.setBrowserWidthType(BrowserDimensionType.valueOf(browserWidthTypeProp));
            }
            String browserWidth = result.getPropertyValue("browserWidth", null);
            if (! StringUtils.isEmpty(browserWidth)) {
                result.setBrowserWidth(Integer.valueOf(browserWidth));
            }
            String browserHeightTypeProp = result.getPropertyValue("browserHeightType", null);
            if (! StringUtils.isEmpty(browserHeightTypeProp)) {
                result.setBrowserHeightType(BrowserDimensionType.valueOf(browserHeightTypeProp));
            }
            String browserHeight = result.getPropertyValue("browserHeight", null);
            if (! StringUtils.isEmpty(browserHeight)) {
                result.setBrowserHeight(Integer.valueOf(browserHeight));
            }
            String adjustBrowserWidthForChromeIde = result.getPropertyValue("adjustBrowserWidthForChromeIde", null);
            if (! StringUtils.isEmpty(adjustBrowserWidthForChromeIde)) {
                result.setAdjustBrowserWidthForChromeIde(Boolean.valueOf(adjustBrowserWidthForChromeIde));
            }
        }
		
		// The connection is looked up through the project held by this object, not the testProject
		// parameter. That project is cast to IConnectionDetailsProvider, so a project of another
		// type throws ClassCastException.
		if (this.serviceProviderConnectionName != null) {
			IConnectionDetails connectionDetails = ((IConnectionDetailsProvider)this.getTestProject()).getConnectionDetails(serviceProviderConnectionName, false);
			result.setServiceProviderConnectionDetails(connectionDetails);
		}
		return result;
	}

	/**
	 * A property bound to a platform applies only on that platform. An unbound property applies
	 * unless another entry with the same name in the list is bound to the current platform.
	 * Example: entries "x"(no platform) and "x"(ANDROID) on ANDROID keep only the ANDROID entry;
	 * on DESKTOP they keep only the unbound one.
	 */
	private boolean testDevicePlatform(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, DevicePlatform devicePlatform) {
		if (browserPlatformProperty.getDevicePlatform() != null) {
			if (devicePlatform == browserPlatformProperty.getDevicePlatform()) {
				return true;
			}
			return false;
		}
		for (IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties)) {
			// Property names are compared with equals on the listed entry's name, so every entry
			// in the list must have a non-null name.
			if (bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())) {
				if (bpp.getDevicePlatform() == devicePlatform) {
					// There is a more precise condition where this property value applies, so exclude general case
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Works like testDevicePlatform but for the test environment. An environment-bound property
	 * applies only when its environment equals the selected one. An unbound property applies
	 * unless a same-named entry is bound to the selected environment.
	 */
	private boolean testTestEnvironment(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, String testEnvironmentName) {
		// Because this returns true before any binding is checked, with no environment selected
		// both environment-bound and unbound entries pass. Both may then be applied in list order.
		if (testEnvironmentName == null) {
			// No environment selected, so the property is always included
			return true;
		}
		if (browserPlatformProperty.getTestEnvironment() != null) {
			return browserPlatformProperty.getTestEnvironment().equals(testEnvironmentName);
		}
		if (browserPlatformProperty.getTestEnvironment() == null) {
			// The list is iterated directly, unlike in testDevicePlatform. A null list therefore
			// throws NullPointerException here whenever the property itself has no environment.
			for (IBrowserPlatformProperty bpp : browserPlatformProperties) {
				if (bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())) {
					if (testEnvironmentName.equals(bpp.getTestEnvironment())) {
						// There is a more precise condition where this property value applies, so exclude general case
						return false;
					}
				}
			}
		}
		return true;
	}

}
