/*
 * Hands out network-settings objects that share the runtime configuration and target URL fixed at
 * construction, so callers can resolve proxies for that one URL.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.INetworkSettings;
import com.elridor.core.model.base.api.INetworkSettingsProvider;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

/**
 * Provides NetworkSettingsImpl instances bound to the given runtime configuration and target URL.
 */
public class NetworkSettingProviderImpl implements INetworkSettingsProvider{

    private IRuntimeConfiguration runtimeConfiguration;
    private String targetUrl;
    
    public NetworkSettingProviderImpl(IRuntimeConfiguration runtimeConfiguration, String targetUrl) {
        this.runtimeConfiguration = runtimeConfiguration;
        this.targetUrl = targetUrl;
    }

    @Override
    public INetworkSettings getNetworkSettings(final String selectedNetworkSettingsName) {
        // Each call returns a new NetworkSettingsImpl over the same two stored values; choosing a
        // proxy by name is left to its getNetworkProxy.
        return new NetworkSettingsImpl(runtimeConfiguration, targetUrl);
    }
}
