package com.elridor.core.model.base.api;

import com.elridor.core.model.base.lockmanager.api.ILockManager;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface IRuntimeConfiguration {
    
    /**
     * Prefixes marking assertion results and debug pauses in test log messages.
     */
    public final static String LOGPREFIX_ASSERTION_FAILED = "{ASSERTION_FAILED}";      
    public final static String LOGPREFIX_ASSERTION_OK     = "{ASSERTION_OK}";      
    public final static String LOGPREFIX_DEBUG_PAUSE      = "{DEBUG_PAUSE}";
    
    /**
     * WARNING is 900, so this level is 901. A logger set to WARNING still shows summary lines,
     * while one set to SEVERE (1000) hides them. The trailing braces subclass Level because its
     * constructor is protected.
     */
    public static final Level SUMMARY_LEVEL               = new Level("Summary", Level.WARNING.intValue()+1) {}; // Log level for the test summary section, just above WARNING
    

    public String getTestProjectName();
    public String getTestProjectPath();
    public String getCoreBundlePath();
    public java.util.logging.Logger getTestLogger();
    public Object getIUiScreenMappingManager();
    public Object getIConnectionDetailsProvider();
    
    public String getTestProjectCachePath();

    public boolean isExpressionSupportAvailable();
    
    // For access to the scoped variable manager for script expressions that reference variables 
    public IEffectiveTestVariableProvider getTestVariableProvider();

    public IResourceUrlProvider getResourceUrlProvider();

    // Retrieve the effective runtime configuration settings
    public Map<String,String> getRunTimeConfigurationProperties();
    
    // Obtain the selected test cycle folder path if available
    public String getSelectedTestCycleFolderPath() throws Exception;
    
    // Obtain a handle to the lock manager
    public ILockManager getLockManager();
    
    /**
     * Settings are chosen per target URL.
     */
    public INetworkSettingsProvider getNetworkSettingsProvider(String targetUrl);

    // For secret password management
    public abstract ISecretsPasswordProvider getSecretsPasswordProvider();

    
}
