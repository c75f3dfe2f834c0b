package com.elridor.core.model.base.api;

import java.util.Set;

/**
 * UI specific Run time configuration parameters for a test execution or debug session.
 * 
 * This is passed to the execute method of test method implementations
 * 
 *
 */
public interface IUiRuntimeConfiguration extends IRuntimeConfiguration {
    /**
     * Redeclared for UI configurations; it still returns Object to avoid a cyclic dependency.
     */
    @Override
    Object getIUiScreenMappingManager();

    ISelectedBrowserConfiguration getSelectedBrowserConfiguration();

    String getSeleniumLibPath();

    String getChromeExecutablePath();

    String getChromeExtensionPath();

    String getTableMappingExtensionPath();

    String getChromeExtensionConnectUrl();

    /**
     * All timeouts in this interface are in milliseconds.
     */
    long getPageLoadTimeoutMs();

    long getScriptTimeoutMs();

    long getDefaultWaitTimeoutMs();

    Set<String> getAvailableChromeProfiles();

    IBrowserToolingManager getBrowserToolingManager();

}
