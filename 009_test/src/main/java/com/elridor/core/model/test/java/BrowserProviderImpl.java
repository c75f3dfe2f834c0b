/*
 * Models a browser provider with a name, a type name, a list of devices and inherited
 * browser-platform properties, all serialized except the linked test project.
 * getSelectedBrowserConfiguration builds a configuration for one device by name. It fills in
 * defaults, copies the device's typed settings, and then applies the provider's properties
 * followed by the device's. Each property is kept only when it fits the active platform and test
 * environment. Dimension entries that reach the result's properties replace the typed values
 * copied earlier.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.SelectedBrowserConfigurationImpl;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.model.test.api.IBrowserProvider;
import com.elridor.core.model.test.api.IBrowserProviderDevice;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.ArrayList;
import java.util.List;

public class BrowserProviderImpl extends HasBrowserPlatformPropertiesBase implements IBrowserProvider {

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
        final String oldValue = name;
        name = value;
        firePropertyChange("name", oldValue, value);
    }

    @Override
    /// <summary>
    /// Serialization support
    /// </summary>
    public Object fromPortable(IPortableSerializer serializer) {
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        // Reads ids 1, 2 and 21 as written by toPortable. The device list replaces the field
        // reference, and the base class reads the inherited properties last.
        browserProviderTypeName = serializer.getString(2, "type", IPortable.FieldPlacement.AsAttribute, null);
        browserProviderDevices = (List) serializer.getList(21, "devices", IPortable.FieldPlacement.AsElement, null);
        super.fromPortable(serializer);
        return this;
    }

    @Override
    /// <summary>
    /// Serialization support
    /// </summary>
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(browserProviderTypeName, 2, "type", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(browserProviderDevices, 21, "devices", IPortable.FieldPlacement.AsElement, null);
        super.toPortable(serializer);
    }

    //
    // Attribute 'browserProviderTypeName'
    //
    private String browserProviderTypeName;
    @Override
    public String getBrowserProviderTypeName() {
        return browserProviderTypeName;
    }
    @Override
    public void setBrowserProviderTypeName(String value) {
        final String oldValue = browserProviderTypeName;
        browserProviderTypeName = value;
        firePropertyChange("browserProviderTypeName", oldValue, value);
    }

    //
    // Attribute 'browserProviderDevices'
    // // List:child element
    //
    private List<IBrowserProviderDevice> browserProviderDevices;
    /**
     * Not part of fromPortable or toPortable, so after loading it stays null until setTestProject
     * is called.
     */
    private ITestProject testProject;
    @Override
    public List<IBrowserProviderDevice> getBrowserProviderDevices() {
        // Returns the stored list itself, which is null until a list is set, loaded or a device is
        // added. Edits made through it fire no change events.
        return browserProviderDevices;
    }
    
    @Override
    public ITestProject getTestProject() {
    	return testProject;
    }
    
    @Override
    public void setTestProject(ITestProject testProject) {
    	this.testProject = testProject;
    }
    
    @Override
    public IBrowserProviderDevice getBrowserProviderDevice(String withName) {
    	// Returns the first device whose name equals the argument, so a later device with the same
    	// name is never found. A null name gives null.
    	if(withName == null) {
    		return null;
    	}
    	for(IBrowserProviderDevice device : CollectionSupport.safeIterable(browserProviderDevices)) {
    		if(withName.equals(device.getName())) {
    			return device;
    		}
    	}
    	return null;
    }    

    @Override
    public void setBrowserProviderDevices(List<IBrowserProviderDevice> value) {
        final List<IBrowserProviderDevice> oldValue = browserProviderDevices;
        browserProviderDevices = value;
        firePropertyChange("browserProviderDevices", oldValue, value);
    }

    @Override
    public void addBrowserProviderDevice(IBrowserProviderDevice value) {
        if(browserProviderDevices == null) {
            // The list is created on first add. The index is read before adding, so it equals the
            // new element's position; with two devices already present the event reports index 2.
            browserProviderDevices = new ArrayList<IBrowserProviderDevice>();
        }
        int atIndex = browserProviderDevices.size();
        browserProviderDevices.add(value);
        firePropertyChange("browserProviderDevices", atIndex, null, value);
    }

    @Override
    public void removeBrowserProviderDevice(IBrowserProviderDevice value) {
        if(browserProviderDevices == null) {
            return;
        }
        // indexOf compares with equals and only the first match is removed. No event fires when
        // the device is absent.
        int atIndex = browserProviderDevices.indexOf(value);
        if(atIndex >=0) {
            browserProviderDevices.remove(atIndex);
            firePropertyChange("browserProviderDevices", atIndex, value, null);
        }
    }
    
    @Override
    public ISelectedBrowserConfiguration getSelectedBrowserConfiguration(ITestProject testProject, String selectedBrowserProviderDeviceName) {
    	SelectedBrowserConfigurationImpl result = new SelectedBrowserConfigurationImpl();
    	IBrowserProviderDevice selectedBrowserProviderDevice = getBrowserProviderDevice(selectedBrowserProviderDeviceName);
    	
    	result.setBrowserProviderName(getName());
    	result.setBrowserProviderDeviceName(selectedBrowserProviderDeviceName);
    	
    	// Falls back to Chrome when the project has no browser selected, and to DESKTOP when no
    	// device matches or the device has no type.
    	result.setWebBrowserType((testProject.getSelectedWebBrowserType() == null ? WebBrowserType.Chrome : testProject.getSelectedWebBrowserType()));
    	result.setDeviceType((selectedBrowserProviderDevice == null || selectedBrowserProviderDevice.getDeviceType() == null ? DeviceType.DESKTOP : selectedBrowserProviderDevice.getDeviceType()));
    	// Orientation, sizes and the Chrome flag are copied only when the device exists; otherwise
    	// the result keeps whatever its own defaults are.
    	if(selectedBrowserProviderDevice != null) {
    		result.setDeviceOrientation(selectedBrowserProviderDevice.getDeviceOrientation());
    		result.setBrowserWidthType(selectedBrowserProviderDevice.getBrowserWidthType());
    		result.setBrowserWidth(selectedBrowserProviderDevice.getBrowserWidth());
    		result.setBrowserHeightType(selectedBrowserProviderDevice.getBrowserHeightType());
    		result.setBrowserHeight(selectedBrowserProviderDevice.getBrowserHeight());
    		result.setAdjustBrowserWidthForChromeIde(selectedBrowserProviderDevice.isAdjustBrowserWidthForChromeIde());
    	}
    	// Platform defaults to DESKTOP. The same value filters both property passes below.
    	DevicePlatform devicePlatform = DevicePlatform.DESKTOP;
    	if(selectedBrowserProviderDevice != null && selectedBrowserProviderDevice.getDevicePlatform() != null) {
    		devicePlatform = selectedBrowserProviderDevice.getDevicePlatform();
    	}
    	result.setDevicePlatform(devicePlatform);
    	result.setBrowserConfigurationType(getBrowserProviderTypeName());
    	    	
    	// Provider-level properties are applied first and device properties second, so a device
    	// entry with the same name is written later. The environment comes from the testProject
    	// argument, not the stored field. Each entry goes either to desired capabilities or to
    	// plain properties according to its flag.
    	for(IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(this.getBrowserPlatformProperties())) {
    		if(testDevicePlatform(this.getBrowserPlatformProperties(), bpp, devicePlatform)) {
    			if(testTestEnvironment(this.getBrowserPlatformProperties(), bpp, testProject.getSelectedTestEnvironmentName())) {        			
    				if(bpp.isDesiredCapability()) {
    					result.setDesiredCapability(bpp.getPropertyName(), bpp.getPropertyValue());
    				} else {
    					result.setProperty(bpp.getPropertyName(), bpp.getPropertyValue());
    				}
    			}
    		}
    	}
    	
    	if(selectedBrowserProviderDevice != null) {
    		for(IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(selectedBrowserProviderDevice.getBrowserPlatformProperties())) {
    			if(testDevicePlatform(selectedBrowserProviderDevice.getBrowserPlatformProperties(), bpp, devicePlatform)) {
    				if(testTestEnvironment(selectedBrowserProviderDevice.getBrowserPlatformProperties(), bpp, testProject.getSelectedTestEnvironmentName())) {        			
    					if(bpp.isDesiredCapability()) {
    						result.setDesiredCapability(bpp.getPropertyName(), bpp.getPropertyValue());
    					} else {
    						result.setProperty(bpp.getPropertyName(), bpp.getPropertyValue());
    					}
    				}
    			}
        	}
    	}
    	
    	// The device setters store sizes under these same names. Such entries that reach the
    	// result's properties, including provider-level ones, override the values copied above.
    	// For example, a "browserWidth" of "1280" gives setBrowserWidth(1280).
    	if(!CollectionSupport.isNullOrEmpty(result.getProperties())) {
    		final String browserWidthTypeProp = result.getPropertyValue("browserWidthType", null);
    		if(!StringSupport.isNullOrEmpty(browserWidthTypeProp)) {
    			result.setBrowserWidthType(BrowserDimensionType.valueOf(browserWidthTypeProp));
    		}
    	
        	final String browserWidth = result.getPropertyValue("browserWidth", null);
        	if(!StringSupport.isNullOrEmpty(browserWidth)) {
        		result.setBrowserWidth(Integer.valueOf(browserWidth));
        	}
        	
        	final String browserHeightTypeProp = result.getPropertyValue("browserHeightType", null);
        	if(!StringSupport.isNullOrEmpty(browserHeightTypeProp)) {
        		result.setBrowserHeightType(BrowserDimensionType.valueOf(browserHeightTypeProp));
        	}
        	
        	final String browserHeight = result.getPropertyValue("browserHeight", null);
        	if(!StringSupport.isNullOrEmpty(browserHeight)) {
        		result.setBrowserHeight(Integer.valueOf(browserHeight));
        	}
        	
        	final String adjustBrowserWidthForChromeIde = result.getPropertyValue("adjustBrowserWidthForChromeIde", null);
        	if(!StringSupport.isNullOrEmpty(adjustBrowserWidthForChromeIde)) {
        		result.setAdjustBrowserWidthForChromeIde(Boolean.valueOf(adjustBrowserWidthForChromeIde));
        	}        	
    	}
    	
    	return result;
    }

	/**
	 * A property tied to a platform passes only for that platform. A generic one passes unless the
	 * same list holds a variant with the same name for the active platform. With DESKTOP active
	 * and two "x" entries, one generic and one DESKTOP, only the DESKTOP entry is kept.
	 */
	private boolean testDevicePlatform(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, DevicePlatform devicePlatform) {
		if(browserPlatformProperty.getDevicePlatform() != null) {
			if(devicePlatform == browserPlatformProperty.getDevicePlatform()) {
				return true;
			} else {
				return false;
			}
		}
		for(IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties)) {
			if(bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())) {
				if(bpp.getDevicePlatform() == devicePlatform) {
					return false;
				}
			}
		}
		return true;		
	}

	/**
	 * With no selected environment every property passes, including environment-specific ones.
	 * Otherwise the same rule as testDevicePlatform applies. With "qa" active and "url" entries
	 * for no environment and for "qa", only the "qa" entry passes.
	 */
	private boolean testTestEnvironment(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, String testEnvironmentName) {
		if(testEnvironmentName == null) {
			return true;
		}
		
		if(browserPlatformProperty.getTestEnvironment() != null) {
			return browserPlatformProperty.getTestEnvironment().equals(testEnvironmentName);
		}
		
		if(browserPlatformProperty.getTestEnvironment() == null) {
			for(IBrowserPlatformProperty bpp : browserPlatformProperties) {
				if(bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())) {
					if(testEnvironmentName.equals(bpp.getTestEnvironment())) {
						return false;
					}
				}
			}					
		}
		return true;
	}

}
