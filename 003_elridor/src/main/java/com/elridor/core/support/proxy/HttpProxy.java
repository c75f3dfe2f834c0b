package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IProxy;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * HttpProxy class is used to provide an HTTP proxy for test execution. Configuration is provided as part of ProxyConfig.
 */

public class HttpProxy implements IProxy{
    
    private static final Logger logger = Logger.getLogger(HttpProxy.class.getName());

    @Override
    public Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, Object proxyConfig, final String targetUrl) {
        // Logs to the test logger when the runtime configuration supplies one, otherwise to this
        // class's logger.
        Logger testLogger = runtimeConfiguration != null && runtimeConfiguration.getTestLogger() != null ? runtimeConfiguration.getTestLogger() : logger;
        final boolean isLocalHost = isLocalHost(targetUrl);
        
        // Local targets return before any configuration is read, so no system properties are set
        // for them.
        if (isLocalHost) return Proxy.NO_PROXY;

        ProxyConfig httpProxyConfiguration = null;
        // Any other config type leaves this null, and the catch below turns that into NO_PROXY.
        if (proxyConfig instanceof ProxyConfig)
        {
            httpProxyConfiguration = (ProxyConfig)proxyConfig;
        }
            try {
                String httpHost = httpProxyConfiguration.getProvarHttpProxyHost();
                // An empty port becomes 0; a non-numeric port gives NO_PROXY.
                int httpPort = StringUtils.isEmpty(httpProxyConfiguration.getProvarHttpProxyPort()) ? 0
                        : Integer.parseInt(httpProxyConfiguration.getProvarHttpProxyPort());
                SocketAddress address = new InetSocketAddress(httpHost, httpPort);
                // These properties are JVM-wide and stay set for later HTTP connections. They are
                // written only after the address has been built.
                System.setProperty("http.proxyHost", httpHost);
                System.setProperty("http.proxyPort", String.valueOf(httpPort));

                if(ProxySupport.isLoggingEnabled())
                {
                    testLogger.log(Level.INFO,"Got http proxy."+
                                             "Proxy Details: Host: "+ httpHost + "and Port: "+ 
                                             httpPort);
                }
                ProxySupport.setAuthentication(runtimeConfiguration, Proxy.Type.HTTP);
                ProxySupport.setHttpsAuthProxyTunnelingParams();
    
                return new Proxy(Proxy.Type.HTTP, address);
            }
            catch(NullPointerException | IllegalArgumentException npe)
            {
                // missing proxy configuration or host means no proxy
                return Proxy.NO_PROXY;
            }
    }
    
    /**
     * Checks whether the target URL points to localhost or 127.0.0.1 over http or https.
     */
    private boolean isLocalHost(final String targetUrl) {
        if (targetUrl == null) return false;
        final String lowerCase = targetUrl.toLowerCase();
        // Requiring ':' or '/' after the host keeps names such as "localhost.example" from
        // matching. A null URL is never treated as local.
        if (lowerCase.equals("http://localhost") || lowerCase.startsWith("http://localhost:") || lowerCase.startsWith("http://localhost/")) return true;
        if (lowerCase.equals("http://127.0.0.1") || lowerCase.startsWith("http://127.0.0.1:") || lowerCase.startsWith("http://127.0.0.1/")) return true;
        if (lowerCase.equals("https://localhost") || lowerCase.startsWith("https://localhost:") || lowerCase.startsWith("https://localhost/")) return true;
        if (lowerCase.equals("https://127.0.0.1") || lowerCase.startsWith("https://127.0.0.1:") || lowerCase.startsWith("https://127.0.0.1/")) return true;
        return false;
    }
}
