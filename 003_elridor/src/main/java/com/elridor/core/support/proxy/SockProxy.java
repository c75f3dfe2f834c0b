/*
 * Implements IProxy for SOCKS: it reads host and port from a ProxyConfig, sets the JVM-wide
 * socksProxyHost and socksProxyPort properties, installs credentials through
 * ProxySupport.setAuthentication and returns a matching SOCKS Proxy. On bad input it clears those
 * two properties and returns Proxy.NO_PROXY.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IProxy;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class SockProxy implements IProxy {

    private static final Logger logger = Logger.getLogger(SockProxy.class.getName());

    /**
     * targetUrl is not used, so every target gets the same proxy.
     */
    @Override
    public Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, Object proxyConfig, String targetUrl) {

        // getting the test logger from IRuntimeConfiguration
        java.util.logging.Logger testLogger = runtimeConfiguration != null && runtimeConfiguration.getTestLogger() != null ? runtimeConfiguration.getTestLogger() : logger;

        ProxyConfig sockProxyConfiguration = null;
        // Any other argument type leaves this null; the first call on it below then throws a
        // NullPointerException, which the catch turns into NO_PROXY.
        if (proxyConfig instanceof ProxyConfig) {
            sockProxyConfiguration = (ProxyConfig) proxyConfig;
        }

        try {
            String socksHost = sockProxyConfiguration.getProvarSockProxyHost();
            // An empty port becomes 0. A non-numeric port throws NumberFormatException, an
            // IllegalArgumentException, and so do a port outside 0-65535 and a null host in
            // InetSocketAddress; all are caught below.
            int socksPort = StringUtils.isEmpty(sockProxyConfiguration.getProvarSockProxyPort()) ? 0 : Integer.parseInt(sockProxyConfiguration.getProvarSockProxyPort());
            SocketAddress address = new InetSocketAddress(socksHost, socksPort);
            // Enable proxy
            System.setProperty("socksProxyHost", socksHost);
            System.setProperty("socksProxyPort", String.valueOf(socksPort));
            if (ProxySupport.isLoggingEnabled()) {
                testLogger.log(Level.INFO, "Got http proxy." + "Proxy Details:" + ", Host: " + socksHost + "and Port: " + socksPort);
            }
            ProxySupport.setAuthentication(runtimeConfiguration, Proxy.Type.SOCKS);
            return new Proxy(Proxy.Type.SOCKS, address);

        } catch (NullPointerException | IllegalArgumentException npe) {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
            return Proxy.NO_PROXY;
        }
    }
}
