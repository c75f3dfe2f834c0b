package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.model.test.api.IHasBrowserPlatformProperties;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class HasBrowserPlatformPropertiesBase extends PropertyChangeBase implements IHasBrowserPlatformProperties, IPortable {
    private List<IBrowserPlatformProperty> browserPlatformProperties  = null;


    @Override
    public List<IBrowserPlatformProperty> getBrowserPlatformProperties() {
        return browserPlatformProperties;
    }

    @Override
    public void setBrowserPlatformProperties(List<IBrowserPlatformProperty> value) {
        List<IBrowserPlatformProperty> oldBrowserPlatformProperties = browserPlatformProperties;
        browserPlatformProperties = value;
        firePropertyChange("browserPlatformProperties", oldBrowserPlatformProperties, value);
    }

    @Override
    public void addBrowserPlatformProperty(IBrowserPlatformProperty value) {
        if(browserPlatformProperties == null) {
            browserPlatformProperties = new ArrayList<IBrowserPlatformProperty>();
        }
        // The size before adding is the index the new element gets, and the event reports that
        // index.
        int atIndex = browserPlatformProperties.size();
        browserPlatformProperties.add(value);
        firePropertyChange("browserPlatformProperties", atIndex, null, value);
    }

    @Override
    public void removeBrowserPlatformProperty(IBrowserPlatformProperty value) {
        if(browserPlatformProperties == null) {
            return;
        }
        // Nothing is fired when the list is missing or the value is absent; the event carries the
        // index the value had before removal.
        int atIndex = browserPlatformProperties.indexOf(value);
        if(atIndex < 0) {
            return;
        }
        browserPlatformProperties.remove(atIndex);
        firePropertyChange("browserPlatformProperties", atIndex, value, null);
    }

    public Object fromPortable(IPortableSerializer serializer) {
        // Assigned directly, so loading fires no change event.
        browserPlatformProperties = (List<IBrowserPlatformProperty>)serializer.getList(51, "properties", IPortable.FieldPlacement.AsElement, null);
        return this;
    }

    public void toPortable(IPortableSerializer serializer) {
        serializer.put(browserPlatformProperties, 51, "properties", IPortable.FieldPlacement.AsElement, null);
    }

    /**
     * Update an ISelectedBrowserConfiguration based on the test environment, browser name and device platform
     * @param browserConfiguration - The configuration to be modified
     * @param testEnvironmentName - Name of the test environment in which the test is run
     * @param devicePlatform - The device platform on which the test is run
     * @param webBrowser - The type of web browser in which the test is run
     */
    @Override
    public void enrichSelectedBrowserConfiguration(ISelectedBrowserConfiguration browserConfiguration, String testEnvironmentName, DevicePlatform devicePlatform, WebBrowserType webBrowser) {
        // Entries that an earlier filter rejected must not mask entries in a later one
        List<IBrowserPlatformProperty> environmentMatches = new ArrayList<IBrowserPlatformProperty>();
        for(IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties)) {
            if(testTestEnvironment(browserPlatformProperties, bpp, testEnvironmentName)) {
                environmentMatches.add(bpp);
            }
        }
        List<IBrowserPlatformProperty> platformMatches = new ArrayList<IBrowserPlatformProperty>();
        for(IBrowserPlatformProperty bpp : environmentMatches) {
            if(testDevicePlatform(environmentMatches, bpp, devicePlatform)) {
                platformMatches.add(bpp);
            }
        }

        // Go through each property and see if it qualifies, based upon the test environment, device platform, web browser and browser provider
        for(IBrowserPlatformProperty browserPlatformProperty : CollectionSupport.safeIterable(browserPlatformProperties)) {

            // A property is applied only if it passes every filter. An empty provider name matches
            // any provider; a set one must equal the configuration's provider exactly.
            if(!testTestEnvironment(browserPlatformProperties, browserPlatformProperty, testEnvironmentName) ||
                    !testDevicePlatform(environmentMatches, browserPlatformProperty, devicePlatform) ||
                    !testWebBrowser(platformMatches, browserPlatformProperty, webBrowser) ||
                    (!StringUtils.isEmpty(browserPlatformProperty.getBrowserProviderName()) && !browserPlatformProperty.getBrowserProviderName().equals(browserConfiguration.getBrowserProviderName())) ) {
                continue;
            }

            // If still here, add the property
            if(browserPlatformProperty.isDesiredCapability()) {
                browserConfiguration.setDesiredCapability(browserPlatformProperty.getPropertyName(), browserPlatformProperty.getPropertyValue());
            } else {
                browserConfiguration.setProperty(browserPlatformProperty.getPropertyName(), browserPlatformProperty.getPropertyValue());
            }

        }

    }

    @Override
    public IBrowserPlatformProperty getBrowserPlatformProperty(String withName, boolean createIfNotFound) {
        return getBrowserPlatformProperty(withName, createIfNotFound, null);
    }

    @Override
    public IBrowserPlatformProperty getBrowserPlatformProperty(String withName, boolean createIfNotFound, IBrowserPlatformProperty.PropertyType propertyType) {
        return getBrowserPlatformProperty(withName, createIfNotFound, propertyType, null);
    }

    @Override
    public IBrowserPlatformProperty getBrowserPlatformProperty(String withName, boolean createIfNotFound, IBrowserPlatformProperty.PropertyType propertyType, String withBrowserProviderName) {
        // Look up all names in existing properties and return if found
        for(IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties)) {
            if(!StringSupport.equals(withName, bpp.getPropertyName())) {
                continue;
            }

            if(!StringSupport.equals(withBrowserProviderName, bpp.getBrowserProviderName())) {
                continue;
            }

            return bpp;
        }

        // Not found, but if create required, then do so
        if(createIfNotFound) {
            IBrowserPlatformProperty result = new BrowserPlatformPropertyImpl();
            result.setPropertyName(withName);
            result.setPropertyType(propertyType);
            // An empty provider name is left unset, so the new property matches every provider
            // when enriching.
            if(!StringUtils.isEmpty(withBrowserProviderName)) {
                result.setBrowserProviderName(withBrowserProviderName);
            }
            // Goes through addBrowserPlatformProperty so listeners get an indexed add event and a
            // null list is created first.
            addBrowserPlatformProperty(result);
            return result;
        }

        // Here, not found and not created
        return null;
    }

    /**
     * Return a list of all configuration properties in effect for the given test environment
     * @param testEnvironmentName - If not null, then only return properties for the specified test environment, and ignore any with a different test environment
     * @param devicePlatform - Not used for filtering
     * @return - List of all configuration properties in effect
     */
    @Override
    public List<IBrowserPlatformProperty> getEffectiveProperties(String testEnvironmentName, DevicePlatform devicePlatform) {
        List<IBrowserPlatformProperty> result = new ArrayList<IBrowserPlatformProperty>();
        // Go through each property and see if it qualifies, based upon the test environment
        for(IBrowserPlatformProperty browserPlatformProperty : CollectionSupport.safeIterable(browserPlatformProperties)) {
            if(!testTestEnvironment(browserPlatformProperties, browserPlatformProperty, testEnvironmentName)) {
                continue;
            }
            result.add(browserPlatformProperty);

        }
        return result;
    }

    /**
     * Return True if this BPP qualifies under the test environment rules (i.e. it has the same test environment or no test environment and no other BPP of the same name with the test environment)
     * @param browserPlatformProperties - All properties for this entire browser configuration, to rule out conditions in which there are multiple for the same test environment, where some of them have a test environment and some of them do not
     * @param browserPlatformProperty - BPP to be tested for qualification
     * @param testEnvironmentName - Name of the test environment to be used
     * @return - True if the property is effective within the test environment
     */
    private boolean testTestEnvironment(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, String testEnvironmentName) {

        // If no test environment specified, everything qualifies
        if(testEnvironmentName == null) {
            return true;
        }

        // If the BPP has a specific test environment, it qualifies only if it matches the current test environment
        if(browserPlatformProperty.getTestEnvironment() != null) {
            return browserPlatformProperty.getTestEnvironment().equals(testEnvironmentName);
        }

        // If the BPP is for All Test Environments, then test whether any other BPP of the same name is for the current test environment
        if(browserPlatformProperty.getTestEnvironment() == null) {
            for(IBrowserPlatformProperty bpp : browserPlatformProperties) {
                if(!bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())) {
                    continue;
                }
                if(!testEnvironmentName.equals(bpp.getTestEnvironment())) {
                    continue;
                }
                // If here, the BPP has the same name and same test environment, so false
                return false;
            }
        }

        // If here, no other BPP masks this one
        return true;
    }


    /**
     * Return True if this BPP qualifies under the device platform rules (i.e. it has the same device platform or no device platform and no other BPP of the same name with the device platform)
     * @param browserPlatformProperties - All properties for this entire browser configuration, to rule out conditions in which there are multiple for the same device platform, where some of them have a device platform and some of them do not
     * @param browserPlatformProperty - BPP to be tested for qualification
     * @param devicePlatform - The device platform to be used
     * @return - True if the property is effective within the device platform
     */
    private boolean testDevicePlatform(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, DevicePlatform devicePlatform) {
        // If the BPP has a specific device platform and it matches the current device platform, return true
        if(browserPlatformProperty.getDevicePlatform() != null) {
            if(devicePlatform == browserPlatformProperty.getDevicePlatform()) {
                return true;
            }
            return false;
        }

        // If the BPP is for All Platforms, then test whether any other BPP of the same name is for the current device platform
        for(IBrowserPlatformProperty bpp : browserPlatformProperties) {
            if(bpp == browserPlatformProperty) {
                // Self is not masked
                continue;
            }
            if(!bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())) {
                continue;
            }
            if(bpp.getDevicePlatform() != devicePlatform) {
                continue;
            }
            // If here, the BPP has the same name and same device platform, so fail
            return false;
        }

        // If here, no other BPP masks this one
        return true;
    }

    /**
     * Return True if this BPP qualifies under the WebBrowserType rules (i.e. it has the same WebBrowserType or no WebBrowserType and no other BPP of the same name with the WebBrowserType)
     * @param browserPlatformProperties - All properties for this entire browser configuration, to rule out conditions in which there are multiple for the same web browser type, where some of them have a web browser type and some of them do not
     * @param browserPlatformProperty - BPP to be tested for qualification
     * @param webBrowser - The web browser type to be used
     * @return - True if the property is effective within the web browser type
     */
    private boolean testWebBrowser(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, WebBrowserType webBrowser) {
        // If the BPP has a specific web browser type and it matches the current web browser type, return true
        if(browserPlatformProperty.getWebBrowserType() != null) {
            if(webBrowser == browserPlatformProperty.getWebBrowserType()) {
                return true;
            }
            return false;
        }

        // If the BPP is for All Browsers, then test whether any other BPP of the same name is for the current web browser type
        for(IBrowserPlatformProperty bpp : browserPlatformProperties) {
            if(bpp == browserPlatformProperty) {
                // Self is not masked
                continue;
            }
            if(!bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())) {
                continue;
            }
            if(bpp.getWebBrowserType() != webBrowser) {
                continue;
            }
            // If here, the BPP has the same name and same web browser type, so fail
            return false;
        }

        // If here, no other BPP masks this one
        return true;
    }

}
