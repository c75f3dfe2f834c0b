/*
 * Holds one browser provider's settings (a name, a provider type name, a list of devices and an
 * optional secure-storage node) and turns them into a selected browser configuration for a test
 * run. getSelectedBrowserConfiguration looks up the named device and adds secret values from
 * secure storage, system properties or environment variables. It then copies the device's own
 * fields and applies the provider's platform properties followed by the device's. Both property
 * sets are filtered first by the project's selected test environment and then by device platform.
 * When devices are added, removed or replaced, whatever getTestProject returns at that moment is
 * attached or detached as a listener on each device, so the project is best set before the device
 * list changes. fromPortable and toPortable move the fields through the portable serializer, and
 * the base class handles the inherited platform properties.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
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
import com.elridor.core.support.java.SecureStorageSupport;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements {@link IBrowserProvider}.
 *
 * @see IBrowserProvider
 */
public class BrowserProviderImpl extends HasBrowserPlatformPropertiesBase implements IBrowserProvider {

  private String name;

  /**
   * Serialized as the "type" attribute. The value "BrowserStackDesktop" turns on the extra
   * user-name, security-token and local-identifier handling below.
   */
  private String browserProviderTypeName;
  private ITestProject testProject;

  /**
   * Names the secure-storage node that holds this provider's password, access key and security
   * token. A null or empty value means no secure-storage lookup is made.
   */
  private String secureStorageNodeId;

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(String value) {
    String oldValue = this.name;
    this.name = value;
    firePropertyChange("name", oldValue, value);
  }

  @Override
  public String getSecureStorageNodeId() {
    return this.secureStorageNodeId;
  }

  @Override
  public void setSecureStorageNodeId(String nodeId) {
    String oldValue = this.secureStorageNodeId;
    this.secureStorageNodeId = nodeId;
    firePropertyChange("secureStorageNodeId", oldValue, nodeId);
  }

  /**
   * Reads fields by serializer index and name (1 name, 2 type, 21 devices, 31 secure-storage
   * node), then lets the base class read its platform properties. The device list is assigned
   * directly, so no property-change listeners are attached to devices read here.
   */
  @Override
  public Object fromPortable(IPortableSerializer serializer) {
    this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
    this.browserProviderTypeName =
        serializer.getString(2, "type", IPortable.FieldPlacement.AsAttribute, null);
    this.browserProviderDevices =
        serializer.getList(21, "devices", IPortable.FieldPlacement.AsElement, null);
    this.secureStorageNodeId =
        serializer.getString(31, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
    super.fromPortable(serializer);
    return this;
  }

  /**
   * Writes the same indexes and names that fromPortable reads, so the two methods must change
   * together.
   */
  @Override
  public void toPortable(IPortableSerializer serializer) {
    serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(
        this.browserProviderTypeName, 2, "type", IPortable.FieldPlacement.AsAttribute, null);

    serializer.put(
        this.browserProviderDevices, 21, "devices", IPortable.FieldPlacement.AsElement, null);
    serializer.put(
        this.secureStorageNodeId, 31, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
    super.toPortable(serializer);
  }

  @Override
  public String getBrowserProviderTypeName() {
    return this.browserProviderTypeName;
  }

  @Override
  public void setBrowserProviderTypeName(String value) {
    String oldValue = this.browserProviderTypeName;
    this.browserProviderTypeName = value;
    firePropertyChange("browserProviderTypeName", oldValue, value);
  }

  /**
   * Stays null until a device is added or a list is set. The lookup, remove and remove-all methods
   * treat null as an empty list.
   */
  private List<IBrowserProviderDevice> browserProviderDevices;

  @Override
  public List<IBrowserProviderDevice> getBrowserProviderDevices() {
    return this.browserProviderDevices;
  }

  @Override
  public ITestProject getTestProject() {
    return this.testProject;
  }

  @Override
  public void setTestProject(ITestProject testProject) {
    this.testProject = testProject;
  }

  /**
   * Does a linear search and returns the first device whose name equals withName. A null name, a
   * null list or no match gives null, and duplicate names resolve to the earliest entry.
   */
  @Override
  public IBrowserProviderDevice getBrowserProviderDevice(String withName) {
    if (withName == null) {
      return null;
    }

    for (IBrowserProviderDevice device : CollectionSupport.safeIterable(browserProviderDevices)) {
      if (withName.equals(device.getName())) {
        return device;
      }
    }

    return null;
  }

  /**
   * Moves the test-project listener from the old devices to the new ones, then fires one change
   * for the whole list, so devices dropped from the list stop notifying the project.
   */
  @Override
  public void setBrowserProviderDevices(List<IBrowserProviderDevice> value) {
    if (this.browserProviderDevices != null) {
      for (IBrowserProviderDevice provider : this.browserProviderDevices) {
        provider.removePropertyChangeListener((PropertyChangeListener) this.getTestProject());
      }
    }

    List<IBrowserProviderDevice> oldValues = this.browserProviderDevices;
    this.browserProviderDevices = value;
    if (this.browserProviderDevices != null) {
      for (IBrowserProviderDevice provider : this.browserProviderDevices) {
        provider.addPropertyChangeListener((PropertyChangeListener) this.getTestProject());
      }
    }

    firePropertyChange("browserProviderDevices", oldValues, this.browserProviderDevices);
  }

  /**
   * Appends the device and fires an indexed change whose index is the list size before the add.
   * For example, adding to a list of 2 devices reports index 2.
   */
  @Override
  public void addBrowserProviderDevice(IBrowserProviderDevice value) {
    if (this.browserProviderDevices == null) {
      this.browserProviderDevices = new ArrayList<>();
    }

    int atIndex = this.browserProviderDevices.size();

    this.browserProviderDevices.add(value);

    value.addPropertyChangeListener((PropertyChangeListener) this.getTestProject());

    firePropertyChange("browserProviderDevices", atIndex, null, value);
  }

  /**
   * Fires the indexed change only when the device is found. indexOf uses equals, so only the first
   * equal entry is detached and removed.
   */
  @Override
  public void removeBrowserProviderDevice(IBrowserProviderDevice value) {
    if (this.browserProviderDevices == null) {
      return;
    }

    int atIndex = this.browserProviderDevices.indexOf(value);

    if (atIndex >= 0) {
      value.removePropertyChangeListener((PropertyChangeListener) this.getTestProject());

      this.browserProviderDevices.remove(atIndex);

      firePropertyChange("browserProviderDevices", atIndex, value, null);
    }
  }

  /**
   * Builds the result in a fixed order: secrets, then device details, then provider properties,
   * then device properties, so device properties are applied after provider properties. Without a
   * matching device, only the secret capabilities are set. Finally, any dimension properties found
   * override the dimensions copied from the device.
   */
  @Override
  public ISelectedBrowserConfiguration getSelectedBrowserConfiguration(
          ITestProject testProject, String selectedBrowserProviderDeviceName) {
    SelectedBrowserConfigurationImpl result = new SelectedBrowserConfigurationImpl();

    IBrowserProviderDevice selectedBrowserProviderDevice =
            getBrowserProviderDevice(selectedBrowserProviderDeviceName);

    populatePasswordAndSecurityTokenAsDesiredCapability(result);

    if (selectedBrowserProviderDevice != null) {
      populateBrowserProviderDeviceDetails(result, selectedBrowserProviderDevice);

      // A device without a platform is treated as DESKTOP, and that is also the platform both
      // property filters match against.
      DevicePlatform devicePlatform =
              selectedBrowserProviderDevice.getDevicePlatform() != null
                      ? selectedBrowserProviderDevice.getDevicePlatform()
                      : DevicePlatform.DESKTOP;
      result.setDevicePlatform(devicePlatform);

      result.setBrowserConfigurationType(getBrowserProviderTypeName());

      populatePropertiesAndDesiredCapabilities(testProject, result, devicePlatform);
      populateCapabilitiesForSelectedBrowserProvider(testProject, result, devicePlatform, selectedBrowserProviderDevice);

    }

    // Values here must parse: valueOf throws IllegalArgumentException for a name that is not a
    // BrowserDimensionType constant, and parseInt throws NumberFormatException for text such as
    // "1024px".
    if (!CollectionSupport.isNullOrEmpty(result.getProperties())) {
      String browserWidthTypeProp = result.getPropertyValue("browserWidthType", null);
      if (!StringUtils.isEmpty(browserWidthTypeProp)) {
        result.setBrowserWidthType(BrowserDimensionType.valueOf(browserWidthTypeProp));
      }
      String browserWidth = result.getPropertyValue("browserWidth", null);
      if (!StringUtils.isEmpty(browserWidth)) {
        result.setBrowserWidth(Integer.parseInt(browserWidth));
      }
      String browserHeightTypeProp = result.getPropertyValue("browserHeightType", null);
      if (!StringUtils.isEmpty(browserHeightTypeProp)) {
        result.setBrowserHeightType(BrowserDimensionType.valueOf(browserHeightTypeProp));
      }
      String browserHeight = result.getPropertyValue("browserHeight", null);
      if (!StringUtils.isEmpty(browserHeight)) {
        result.setBrowserHeight(Integer.parseInt(browserHeight));
      }
      String adjustBrowserWidthForChromeIde = result.getPropertyValue("adjustBrowserWidthForChromeIde", null);
      if (!StringUtils.isEmpty(adjustBrowserWidthForChromeIde)) {
        result.setAdjustBrowserWidthForChromeIde(Boolean.valueOf(adjustBrowserWidthForChromeIde));
      }
    }

    return result;
  }

  /**
   * Applies the provider-level properties that pass both filters. Desired capabilities go to the
   * capability map, and a userName on the BrowserStackDesktop type may be replaced from a system
   * property or environment variable. Everything else becomes a plain property.
   */
  private void populatePropertiesAndDesiredCapabilities(ITestProject testProject, SelectedBrowserConfigurationImpl result, DevicePlatform devicePlatform) {
    List<IBrowserPlatformProperty> environmentMatches = environmentMatches(getBrowserPlatformProperties(), testProject.getSelectedTestEnvironmentName());
    for (IBrowserPlatformProperty bpp : environmentMatches) {
      if (testDevicePlatform(environmentMatches, bpp, devicePlatform)) {
        if (bpp.isDesiredCapability()) {
          setDesiredCapabilities(result, bpp);
        } else if (bpp.getPropertyName().equals("userName") && "BrowserStackDesktop".equals(this.browserProviderTypeName)) { // Check if PROVAR_ way to set userName
          setBrowserStackUserName(result, bpp);
        } else {
          result.setProperty(bpp.getPropertyName(), bpp.getPropertyValue());
        }
      }
    }
  }

  /**
   * Does the same pass over the device's own properties, but without the user-name or
   * local-identifier handling. It runs after the provider pass, so these entries are applied last.
   */
  private void populateCapabilitiesForSelectedBrowserProvider(ITestProject testProject, SelectedBrowserConfigurationImpl result, DevicePlatform devicePlatform, IBrowserProviderDevice selectedBrowserProviderDevice) {
    if (selectedBrowserProviderDevice == null) {
      return;
    }
    List<IBrowserPlatformProperty> environmentMatches = environmentMatches(selectedBrowserProviderDevice.getBrowserPlatformProperties(), testProject.getSelectedTestEnvironmentName());
    for (IBrowserPlatformProperty bpp : environmentMatches) {
      if (testDevicePlatform(environmentMatches, bpp, devicePlatform)) {


        if (bpp.isDesiredCapability()) {
          result.setDesiredCapability(bpp.getPropertyName(), bpp.getPropertyValue());
        } else {
          result.setProperty(bpp.getPropertyName(), bpp.getPropertyValue());
        }
      }
    }
  }

  /**
   * Sets the capability itself. On the BrowserStackDesktop type, any capability whose name
   * contains browserstack.local also sets browserstack.localIdentifier, first from the environment
   * variable and then from the system property, so the system property wins when both exist.
   */
  private void setDesiredCapabilities(SelectedBrowserConfigurationImpl result, IBrowserPlatformProperty bpp) {
    result.setDesiredCapability(bpp.getPropertyName(), bpp.getPropertyValue());
    if ("BrowserStackDesktop".equals(this.browserProviderTypeName) && bpp.getPropertyName().contains("browserstack.local") && System.getenv("PROVAR_BROWSERSTACK_LOCALIDENTIFIER") != null) {
      result.setDesiredCapability("browserstack.localIdentifier", System.getenv("PROVAR_BROWSERSTACK_LOCALIDENTIFIER"));
    }
    if ("BrowserStackDesktop".equals(this.browserProviderTypeName) && bpp.getPropertyName().contains("browserstack.local") && System.getProperty("provar.browserstack.localidentifier") != null) { // Check if PROVAR_ way to set local identifier
      result.setDesiredCapability("browserstack.localIdentifier", System.getProperty("provar.browserstack.localidentifier"));
    }
  }

  /**
   * Copies password and accessKey from secure storage into desired capabilities when a node id is
   * set. Otherwise the map stays empty, and setSecurityToken still runs so it can use a system
   * property or environment variable.
   */
  private void populatePasswordAndSecurityTokenAsDesiredCapability(SelectedBrowserConfigurationImpl result) {
    Map<String, String> secureProperties = new HashMap<>();
    if (!StringUtils.isEmpty(getSecureStorageNodeId())) {
      secureProperties = SecureStorageSupport.getSecureProperties(getTestProject(), null, getSecureStorageNodeId());
      if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
        if (secureProperties.containsKey(IConnectionUrlImplementation.StandardProperties.password.name())) {
          result.setDesiredCapability(IConnectionUrlImplementation.StandardProperties.password.name(), secureProperties.get(IConnectionUrlImplementation.StandardProperties.password.name()));
        }
        if (secureProperties.containsKey(IConnectionUrlImplementation.StandardProperties.accessKey.name())) {
          result.setDesiredCapability(IConnectionUrlImplementation.StandardProperties.accessKey.name(), secureProperties.get(IConnectionUrlImplementation.StandardProperties.accessKey.name()));
        }
      }
    }
    setSecurityToken(result, secureProperties);
  }

  private void populateBrowserProviderDeviceDetails(SelectedBrowserConfigurationImpl result, IBrowserProviderDevice selectedBrowserProviderDevice) {
    result.setBrowserProviderDeviceName(selectedBrowserProviderDevice.getName());
    result.setBrowserProviderName(this.getName());
    result.setWebBrowserType(testProject.getSelectedWebBrowserType() == null ? WebBrowserType.Chrome : testProject.getSelectedWebBrowserType());
    result.setDeviceType(selectedBrowserProviderDevice.getDeviceType() == null ? DeviceType.DESKTOP : selectedBrowserProviderDevice.getDeviceType());
    result.setDeviceOrientation(selectedBrowserProviderDevice.getDeviceOrientation());

    result.setBrowserWidthType(selectedBrowserProviderDevice.getBrowserWidthType());
    result.setBrowserWidth(selectedBrowserProviderDevice.getBrowserWidth());
    result.setBrowserHeightType(selectedBrowserProviderDevice.getBrowserHeightType());
    result.setBrowserHeight(selectedBrowserProviderDevice.getBrowserHeight());
    result.setAdjustBrowserWidthForChromeIde(selectedBrowserProviderDevice.isAdjustBrowserWidthForChromeIde());
  }

  /**
   * For the BrowserStackDesktop type, the security token comes from the system property, else the
   * environment variable, else secure storage; empty strings count as unset. Other types use only
   * secure storage, and only when its map is non-empty.
   */
  private void setSecurityToken(SelectedBrowserConfigurationImpl result, Map<String, String> secureProperties) {
    String accessKeyFromCommandLine = System.getProperty("provar.browserstack.accesskey");
    String accessKeyFromEnvironmentVariable = System.getenv("PROVAR_BROWSERSTACK_ACCESSKEY");
    if ("BrowserStackDesktop".equals(this.browserProviderTypeName)) {
      if (!StringUtils.isEmpty(accessKeyFromCommandLine)) {
        result.setDesiredCapability(IConnectionUrlImplementation.StandardProperties.securityToken.name(), accessKeyFromCommandLine);
        return;
      } else if (!StringUtils.isEmpty(accessKeyFromEnvironmentVariable)) {
        result.setDesiredCapability(IConnectionUrlImplementation.StandardProperties.securityToken.name(), accessKeyFromEnvironmentVariable);
        return;
      }
    }
    if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
      result.setDesiredCapability(IConnectionUrlImplementation.StandardProperties.securityToken.name(), secureProperties.get(IConnectionUrlImplementation.StandardProperties.securityToken.name()));
    }
  }

  /**
   * Takes the user name from the system property, then the environment variable, then the stored
   * property value, treating empty strings as unset.
   */
  private void setBrowserStackUserName(SelectedBrowserConfigurationImpl result, IBrowserPlatformProperty bpp) {
    String userNameFromCommandLine = System.getProperty("provar.browserstack.username");
    String userNameFromEnvironmentVariable = System.getenv("PROVAR_BROWSERSTACK_USERNAME");
    if (!StringUtils.isEmpty(userNameFromCommandLine)) {
      result.setProperty(bpp.getPropertyName(), userNameFromCommandLine);
    } else if (!StringUtils.isEmpty(userNameFromEnvironmentVariable)) {
      result.setProperty(bpp.getPropertyName(), userNameFromEnvironmentVariable);
    } else result.setProperty(bpp.getPropertyName(), bpp.getPropertyValue());
  }

  /**
   * A property tagged with a platform passes only on that exact platform. An untagged property
   * passes unless the list also holds a same-named property tagged for the current platform. For
   * example, with userName untagged and userName tagged DESKTOP, a DESKTOP device keeps only the
   * tagged entry, while any other platform keeps only the untagged one.
   */
  private boolean testDevicePlatform(
          List<IBrowserPlatformProperty> browserPlatformProperties,
          IBrowserPlatformProperty browserPlatformProperty,
          DevicePlatform devicePlatform) {
    if (browserPlatformProperty.getDevicePlatform() != null) {
      if (devicePlatform == browserPlatformProperty.getDevicePlatform()) {
        return true;
      } else {
        return false;
      }
    }

    for (IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties)) {
      if (bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())
              && bpp.getDevicePlatform() == devicePlatform) {
        return false;
      }
    }

    return true;
  }

  /**
   * The properties that pass the test-environment filter. The platform filter looks only at these,
   * so an entry for another environment does not hide a same-named entry for this one.
   */
  private List<IBrowserPlatformProperty> environmentMatches(List<IBrowserPlatformProperty> browserPlatformProperties, String testEnvironmentName) {
    List<IBrowserPlatformProperty> matches = new ArrayList<>();
    for (IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties)) {
      // Each property is judged against the full unfiltered list, so a same-named entry for the
      // selected environment hides an untagged one.
      if (testTestEnvironment(browserPlatformProperties, bpp, testEnvironmentName)) {
        matches.add(bpp);
      }
    }
    return matches;
  }

  /**
   * Works like the platform filter: with no selected environment, everything passes. A property
   * tagged with an environment passes only when its name equals the selected one. An untagged
   * property passes unless a same-named property is tagged for the selected environment.
   */
  private boolean testTestEnvironment(
          List<IBrowserPlatformProperty> browserPlatformProperties,
          IBrowserPlatformProperty browserPlatformProperty,
          String testEnvironmentName) {
    if (testEnvironmentName == null) {
      return true;
    }

    if (browserPlatformProperty.getTestEnvironment() != null) {
      return browserPlatformProperty.getTestEnvironment().equals(testEnvironmentName);
    }

    if (browserPlatformProperty.getTestEnvironment() == null) {
      for (IBrowserPlatformProperty bpp : browserPlatformProperties) {
        if (bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName())
                && testEnvironmentName.equals(bpp.getTestEnvironment())) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Removes the devices one at a time through removeBrowserProviderDevice, so each removal
   * detaches its listener and fires its own indexed event. Iterating a copy keeps the loop from
   * walking the list it is shrinking.
   */
  @Override
  public void removeAllBrowserProviderDevices() {
    if (this.browserProviderDevices == null) {
      return;
    }

    List<IBrowserProviderDevice> clonedBrowserDevicesList =
            new ArrayList<>(this.browserProviderDevices);
    for (IBrowserProviderDevice device : clonedBrowserDevicesList) {
      removeBrowserProviderDevice(device);
    }
  }
}
