package com.elridor.core.model.base.api;

import java.net.Proxy;

public interface INetworkSettings {
    /**
     * Proxy to use for the given host; the result can differ per host.
     */
    Proxy getNetworkProxy(String host);
}
