/*
 * Describes one browser setup chosen in a project: browser type, device, orientation, window width
 * and height with how each is measured, provider names and connection details. It also holds named
 * properties and desired and required capabilities as name-value lists, read by name with a
 * fallback value that the caller passes.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.util.List;

/**
 * A browser configuration within a project
 * 
 */
public interface ISelectedBrowserConfiguration extends IPortable {

    String PORTABLE_TAG = "selectedBrowserConfiguration";

    /**
     * Property name under which the grid URL is stored, for use with getPropertyValue and
     * setProperty.
     */
    String PROPERTY_GRID_URL = "gridUrl";
    
    String getName();
    
    String getBrowserProviderName();
    void setBrowserProviderName(String browserProviderName);

    String getBrowserProviderDeviceName();
    void setBrowserProviderDeviceName(String deviceName);

    WebBrowserType getWebBrowserType();
    DeviceType getDeviceType();
    DeviceOrientation getDeviceOrientation();

    /**
     * Each dimension pairs a BrowserDimensionType with an int value.
     */
    BrowserDimensionType getBrowserWidthType();
    int getBrowserWidth();
    BrowserDimensionType getBrowserHeightType();
    int getBrowserHeight();
    boolean isAdjustBrowserWidthForChromeIde();
    
    void setWebBrowserType(WebBrowserType webBrowserType);
    String getBrowserConfigurationType();

    IConnectionDetails getServiceProviderConnectionDetails();
    void setServiceProviderConnectionDetails(IConnectionDetails serviceProviderConnectionDetails);

    List<INameAndValue> getProperties();
    String getPropertyValue(String propertyName, String defaultValue);
    void setProperty(String propertyName, String propertyValue);

    List<INameAndValue> getDesiredCapabilities();
    void setDesiredCapability(String capabilityName, String capabilityValue);
    String getDesiredCapabilityValue(String capabilityName, String defaultValue);

    List<INameAndValue> getRequiredCapabilities();
    String getRequiredCapabilityValue(String capabilityName, String defaultValue);
    
    DevicePlatform getDevicePlatform();
    boolean isIOSplatform();
    boolean isAndroidPlatform();
    
}
