package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import java.net.ProxySelector;
import java.net.URL;

/**
 * Proxy selection by a PAC (proxy auto-config) script.
 */
public class PacProxySupport {

    /**
     * A selector that runs the PAC script loaded from the URL (http, https or file) for each URI.
     */
    public static ProxySelector getProxyPac(IRuntimeConfiguration runtimeConfiguration, URL pacUrl) {
        return new PacProxySelector(new UrlPacScriptSource(pacUrl.toString()));
    }
}
