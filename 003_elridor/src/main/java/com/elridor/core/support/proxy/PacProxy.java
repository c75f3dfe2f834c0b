/*
 * Picks a proxy for a target URL by running a PAC script. The ProxyConfig argument gives the
 * script's URL, PacProxySupport builds a selector from it, and the first proxy the selector
 * returns is used after ProxySupport sets up HTTP proxy authentication. Messages go to the run's
 * test logger when there is one, else to the class logger.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IProxy;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.MessageSupport;

import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The proxy of the PAC type: the first proxy that the PAC script of the ProxyConfig names for the
 * target URL. Any failure gives a direct connection.
 */
public class PacProxy implements IProxy {

    private static final Logger logger = Logger.getLogger(PacProxy.class.getName());

    @Override
    public Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, Object proxyConfig, String targetUrl) {
        Logger testLogger = runtimeConfiguration != null && runtimeConfiguration.getTestLogger() != null ? runtimeConfiguration.getTestLogger() : logger;
        try {
            String pacUrl = ((ProxyConfig) proxyConfig).getPacProxyUrl();
            // A malformed PAC URL or target URI throws here and ends in the catch, as does a
            // proxyConfig that is not a ProxyConfig.
            List<Proxy> proxies = PacProxySupport.getProxyPac(runtimeConfiguration, new URL(pacUrl)).select(new URI(targetUrl));
            if (proxies == null || proxies.isEmpty()) {
                return Proxy.NO_PROXY;
            }
            if (ProxySupport.isLoggingEnabled()) {
                testLogger.log(Level.INFO, "Got PAC proxy. Proxy Details: PAC url: " + pacUrl + ", Proxy: " + proxies.get(0));
            }
            // Authentication is set up only when a proxy was found, and always for the HTTP type,
            // whatever type the selector returned.
            ProxySupport.setAuthentication(runtimeConfiguration, Proxy.Type.HTTP);
            return proxies.get(0);
        } catch (Exception e) {
            testLogger.log(Level.SEVERE, "Failed to get PAC proxy details, returning direct connection: " + MessageSupport.getExceptionClassesAndMessages(e));
            return Proxy.NO_PROXY;
        }
    }
}
