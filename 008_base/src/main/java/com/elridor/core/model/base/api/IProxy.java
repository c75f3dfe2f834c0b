package com.elridor.core.model.base.api;

import java.net.Proxy;

/**
 * Source of java.net.Proxy instances for requesting objects; callers must handle a null result.
 */
public interface IProxy {
	/**
	 * Return a java.net.Proxy based on the supplied id.
	 * 
	 * @param runTimeConfiguration the current run time configuration
	 * @param owner the object requesting the proxy
	 * @param proxyParameterId if present, this should be the id of an IProxyParam value, else null
	 * @return either null or a java.net.Proxy representing the proxy to use
	 */
	Proxy getProxy(IRuntimeConfiguration runTimeConfiguration, Object owner,  String proxyParameterId);
}
