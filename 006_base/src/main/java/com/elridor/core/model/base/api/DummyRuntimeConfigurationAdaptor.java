/*
 * Builds a placeholder IRuntimeConfiguration whose only working member is a java.util.logging
 * Logger. Every other accessor returns null, or false for expression support, and none of them
 * throws. Each call to setupRuntimeConfiguration creates a new anonymous instance, so callers that
 * need one shared configuration must keep the returned object.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.lockmanager.api.ILockManager;

import java.util.Map;
import java.util.logging.Logger;

public class DummyRuntimeConfigurationAdaptor {

    
    /*
     * Generate a Dummy IRuntimeConfiguration
     */
    public static IRuntimeConfiguration setupRuntimeConfiguration() {
        
        IRuntimeConfiguration runtimeConfiguration = new IRuntimeConfiguration() {
            
            
            // Inside the anonymous class, this.getClass() names the anonymous class, so the logger
            // is registered under that nested class name rather than under IRuntimeConfiguration.
            Logger testLogger = Logger.getLogger(this.getClass().getName());

            @Override
            public Logger getTestLogger() {
                return testLogger;
            }

            @Override
            public String getSelectedTestCycleFolderPath() throws Exception {
                // Declares Exception to satisfy the interface but returns null without throwing.
                return null;
            }

            @Override
            public IResourceUrlProvider getResourceUrlProvider() {
                return null;
            }

            @Override
            public String getTestProjectCachePath() {
                return null;
            }

            @Override
            public boolean isExpressionSupportAvailable() {
                // Reports that no expression support is available, which fits the null variable
                // provider below.
                return false;
            }

            @Override
            public IEffectiveTestVariableProvider getTestVariableProvider() {
                return null;
            }

            @Override
            public Map<String, String> getRunTimeConfigurationProperties() {
                // Callers get null here, not an empty map, so code that iterates the properties
                // must check for null first.
                return null;
            }

            @Override
            public String getTestProjectName() {
                return null;
            }

            @Override
            public String getTestProjectPath() {
                return null;
            }

            @Override
            public ISecretsPasswordProvider getSecretsPasswordProvider() {
                return null;
            }

            @Override
            public INetworkSettingsProvider getNetworkSettingsProvider(String targetUrl) { return null; }

            @Override
            public ILockManager getLockManager() { return null; }

            @Override
            public Object getIUiScreenMappingManager() { return null;  }
            
            @Override
            public Object getIConnectionDetailsProvider() { return null;  }

            @Override
            public String getCoreBundlePath() { return null; }

        };
        
        
        return runtimeConfiguration;
    }

}
