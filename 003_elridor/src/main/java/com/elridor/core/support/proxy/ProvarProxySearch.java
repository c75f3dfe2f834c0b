package com.elridor.core.support.proxy;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.ProxySelector;

/**
 * Finds the proxy settings of the system (Java properties, desktop or OS settings, environment
 * variables, and the PAC scripts they name).
 */
public class ProvarProxySearch {

    private final ProxySearch proxySearch;

    private ProvarProxySearch(ProxySearch proxySearch) {
        this.proxySearch = proxySearch;
    }

    public static ProvarProxySearch getDefaultProxySearch() {
        return new ProvarProxySearch(ProxySearch.getDefaultProxySearch());
    }

    /**
     * @return the selector of the first setting found, or null when there is none
     */
    public ProxySelector getProxySelector() {
        return proxySearch.getProxySelector();
    }
}
