package com.elridor.core.model.base.api;

import java.net.Proxy;

public interface INetworkSettings {
    /**
     * Proxy to use under the named network settings; the result can differ per name.
     */
    Proxy getNetworkProxy(String selectedNetworkSettingsName);
}
