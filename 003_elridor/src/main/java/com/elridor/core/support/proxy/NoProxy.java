package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IProxy;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.net.Proxy;

/**
 * The proxy of the NoProxy type: a direct connection.
 */
public class NoProxy implements IProxy {

    @Override
    public Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, Object proxyConfig, String targetUrl) {
        return Proxy.NO_PROXY;
    }
}
