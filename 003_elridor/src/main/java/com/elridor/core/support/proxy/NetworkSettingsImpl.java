/*
 * Resolves the java.net.Proxy for one target URL under a runtime configuration, taking either the
 * shared ProxyFactory default or a proxy configuration looked up by name and dispatched on its
 * type.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.INetworkSettings;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.net.Proxy;

import org.apache.commons.lang3.StringUtils;

/**
 * Provar's internal Network Settings.
 */
public class NetworkSettingsImpl implements INetworkSettings{

    private IRuntimeConfiguration runtimeConfiguration;
    private String targetUrl;
    
    public NetworkSettingsImpl(IRuntimeConfiguration runtimeConfiguration, String targetUrl) {
        this.runtimeConfiguration = runtimeConfiguration;
        this.targetUrl = targetUrl;
    }

    /**
     * Without a Network Settings name the proxy is taken from ProxyFactory;
     * otherwise the named proxy configuration is looked up and resolved by its type.
     */
    @Override
    public Proxy getNetworkProxy(final String selectedNetworkSettingsName) {
    	
        // StringUtils.isEmpty treats a null or zero-length name alike, so both fall back to the
        // default proxy.
        if(StringUtils.isEmpty(selectedNetworkSettingsName))
        {	
        	return ProxyFactory.getInstance().getProxy(runtimeConfiguration, targetUrl);
        }
        else
        {
	        // Each typed branch builds a fresh resolver and passes it this config plus the stored
	        // configuration and URL.
	        ProxyConfig config = ProxySupport.getProxyByName(selectedNetworkSettingsName);
	        if (config.getProxyType() == ProxyConfig.ProxyType.HTTP){
	            return new HttpProxy().getProxy(runtimeConfiguration, config, targetUrl);
	        } else if (config.getProxyType() == ProxyConfig.ProxyType.SOCKS){
	            return new SockProxy().getProxy(runtimeConfiguration, config, targetUrl);
	        } else if (config.getProxyType() == ProxyConfig.ProxyType.PAC) {
	            return new PacProxy().getProxy(runtimeConfiguration, config, targetUrl);
	        } else {
				// A type matching none of the three, including a null type, yields a direct
				// connection rather than an error.
				return Proxy.NO_PROXY;
			}
        }
    }

    
}
