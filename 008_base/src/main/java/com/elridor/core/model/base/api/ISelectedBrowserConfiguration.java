package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.util.List;

/**
 * The Selected Browser Configuration. Holds the "selected browser" connection details for default connections.
 * 
 *
 */
public interface ISelectedBrowserConfiguration extends IPortable {
    
/**
 * Tag for the portable form of a selected browser configuration; keep it stable so stored
 * configurations still load.
 */
String PORTABLE_TAG="selectedBrowserConfiguration";
    
    /**
     * Name of the gridUrl property.
     */
    String PROPERTY_GRID_URL = "gridUrl";

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the webdriver service name
     */
    String getBrowserProviderName();

    /**
     * Pairs with getBrowserProviderName, the name of the webdriver service to use.
     */
    void setBrowserProviderName(String browserProviderName);

    /**
     * @return the device name specified in a background browser configuration
     */
    String getBrowserProviderDeviceName();

    /**
     * Only meaningful for background browser configurations, where a device name is given.
     */
    void setBrowserProviderDeviceName(String browserProviderDeviceName);
	
	/**
	 * @return the WebBrowserType
	 */
	WebBrowserType getWebBrowserType();

	/**
	 * @return the deviceType
	 */
	DeviceType getDeviceType();

	/**
	 * @return the deviceOrientation
	 */
	DeviceOrientation getDeviceOrientation();
	
	/**
	 * @return the BrowserDimensionType
	 */
	BrowserDimensionType getBrowserWidthType();

	/**
	 * @return the BrowserWidth
	 */
	int getBrowserWidth();
	
	/**
	 * @return the BrowserDimensionType
	 */
	BrowserDimensionType getBrowserHeightType();

	/**
	 * @return the BrowserHeight
	 */
	int getBrowserHeight();
	

	/**
	 * @return the adjustBrowserWidthForChromeIde
	 */
	boolean isAdjustBrowserWidthForChromeIde();
	
	/**
	 * The web browser type is the only browser setting with a setter here; size, device and
	 * orientation are read-only through this interface.
	 */
	void setWebBrowserType(WebBrowserType webBrowserType);
	
    /**
     * @return the value of the connection type for background browser configurations
     */
    String getBrowserConfigurationType();
    
    /**
     * @return the connection details for a service provider, specifically used to hold the username and security key
     * for BrowserStack and SauceLabs. Only the username and password fields are valid.
     */
    IConnectionDetails getServiceProviderConnectionDetails();
    
    /**
     * Set the connection details used to hold the username and security key
     * for BrowserStack and SauceLabs.
     */
    void setServiceProviderConnectionDetails(IConnectionDetails value);
    
    /**
     * Get the properties map for a browser configuration. This could hold service provider configuration specifics.
     */
    List<INameAndValue> getProperties();

    /**
     * Reads one entry of getProperties; defaultValue is the fallback for a name with no entry.
     */
    String getPropertyValue(String name, String defaultValue);

    /**
     * Set the properties for a browser configuration. This could include service provider configuration specifics.
     */
    void setProperty(String name, String value);
    
    /**
     * Get the desired capabilities map for a browser configuration. This could hold service provider configuration specifics.
     * Where an attribute does not look like a capability, it is added to a new map within the desired capabilities attribute
     * which is called rootProperties.
     * Thus for example a service provider would use: desiredCapabilityName and for a custom host, the
     * rootProperties are excluded from Capability lookup to get host, port and protocol.
     */
    List<INameAndValue> getDesiredCapabilities();
    
    void setDesiredCapability(String name, String value);
    
    /**
     * Lookup in getDesiredCapabilities with defaultValue as the fallback; see that method for how
     * rootProperties are kept apart.
     */
    String getDesiredCapabilityValue(String name, String defaultValue);
    
    /**
     * Get the required capabilities map for a browser configuration. This is a Provar only extension to hold
     * additional requirements such as the browser version. This could hold service provider configuration specifics.
     */
    List<INameAndValue> getRequiredCapabilities();

    /**
     * Required capabilities have no setter in this interface.
     */
    String getRequiredCapabilityValue(String name, String defaultValue);
    
    DevicePlatform getDevicePlatform();
}
