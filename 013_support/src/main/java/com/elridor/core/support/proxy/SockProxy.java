/*
 * Builds a SOCKS proxy for a target from a ProxyConfig object, and also publishes its host and
 * port as JVM-wide system properties. It optionally logs the details and registers SOCKS
 * authentication through ProxySupport. If no ProxyConfig is supplied, those properties are cleared
 * and a direct connection is returned.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IProxy;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.StringSupport;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SockProxy implements IProxy {
	private static final Logger logger = Logger.getLogger(SockProxy.class.getName());
	@Override
	public Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, Object proxyConfig, String targetUrl) {
		// Uses the runtime's test logger when one is available, otherwise this class's own logger.
		Logger testLogger = runtimeConfiguration != null && runtimeConfiguration.getTestLogger() != null ? runtimeConfiguration.getTestLogger() : logger;
		ProxyConfig sockProxyConfiguration = null;
		// A null or differently typed config leaves this null, so the first getter below throws
		// and the catch path is taken.
		if(proxyConfig instanceof ProxyConfig)
			sockProxyConfiguration = (ProxyConfig)proxyConfig;

		try {
			String socksHost = sockProxyConfiguration.getProvarSockProxyHost();
			// A null or empty port becomes 0, while a value such as "1080" parses to 1080.
			int socksPort = StringSupport.isNullOrEmpty(sockProxyConfiguration .getProvarSockProxyPort()) ? 0 : Integer.parseInt(sockProxyConfiguration.getProvarSockProxyPort());
			SocketAddress address = new InetSocketAddress(socksHost, socksPort);
			
			// These properties apply to every socket the JVM opens, not only to the returned
			// proxy.
			System.setProperty("socksProxyHost", socksHost);
			System.setProperty("socksProxyPort", String.valueOf(socksPort));
			
			if(ProxySupport.isLoggingEnabled()) {
				testLogger.log(Level.INFO, new StringBuilder("Got http proxy.").append("Proxy Details:").append(", Host: ").append(socksHost).append("and Port: ").append(socksPort).toString());
			}
			ProxySupport.setAuthentication(runtimeConfiguration, Proxy.Type.SOCKS);
			
			return new Proxy(Proxy.Type.SOCKS, address);
		} catch (NullPointerException e) {
			// No usable SOCKS configuration was supplied
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
			// Clearing the properties first stops a host and port set by an earlier call from
			// still routing later connections.
			return Proxy.NO_PROXY;
		}	
	}
}
