/*
 * Extends the runtime configuration with browser-UI settings: a selected browser configuration,
 * Selenium and Chrome paths, an extension connect URL, three long timeouts, the available Chrome
 * profiles, a browser tooling manager and the selected test environment name.
 */
package com.elridor.core.model.base.api;

import java.util.Set;

public interface IUiRuntimeConfiguration extends IRuntimeConfiguration {

    @Override
    Object getIUiScreenMappingManager();

    ISelectedBrowserConfiguration getSelectedBrowserConfiguration();

    String getSeleniumLibPath();

    String getChromeExecutablePath();

    String getChromeExtensionPath();

    String getTableMappingExtensionPath();

    String getChromeExtensionConnectUrl();

    long getPageLoadTimeoutMs();

    long getScriptTimeoutMs();

    long getDefaultWaitTimeoutMs();

    Set<String> getAvailableChromeProfiles();

    IBrowserToolingManager getBrowserToolingManager();

    String getSelectedTestEnvironmentName();
}
