package com.elridor.core.model.base.api;

import java.net.Proxy;

/**
 * Source of java.net.Proxy instances for requesting objects; callers must handle a null result.
 */
public interface IProxy {
	/**
	 * Return a java.net.Proxy for the supplied target URL.
	 * 
	 * @param runTimeConfiguration the current run time configuration
	 * @param proxyConfig the proxy configuration to apply
	 * @param targetUrl the URL to be reached through the proxy
	 * @return either null or a java.net.Proxy representing the proxy to use
	 */
	Proxy getProxy(IRuntimeConfiguration runTimeConfiguration, Object proxyConfig,  String targetUrl);
}
