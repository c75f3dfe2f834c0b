/*
 * Picks the java.net.Proxy to use for a target URL, with one shared instance returned by
 * getInstance. For named and environment configurations, the configuration's ProxyType is mapped
 * by name to a ProxyImpl constant, whose IProxy builds the Proxy. The legacy helpers also write
 * the chosen host and port into the standard JVM proxy system properties and register
 * authentication. The system lookup caches the selector found by the proxy search on the shared
 * instance. Loading the class replaces the JVM-wide default ProxySelector.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IProxy;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ProxyFactory {
	
	 /**
	  * Constant names are matched to ProxyConfig.ProxyType names by text.
	  */
	 enum ProxyImpl {
		
		/**
		 * ProxyImpl.valueOf(type.toString()) needs a constant here for each of the five ProxyType
		 * names. A ProxyType added without a matching constant would make that valueOf throw
		 * IllegalArgumentException. Each call builds a new provider.
		 */
		HTTP {
			@Override
			IProxy getProxy() { return new HttpProxy();	}
		},
		
		SOCKS {
			@Override
			IProxy getProxy() {	return new SockProxy();	}
		},
		
		PAC {
			@Override
			IProxy getProxy() {	return new PacProxy(); }
		}, 
		
		NoProxy { 
			@Override
			IProxy getProxy() {	return new NoProxy();}
		},

		/**
		 * Ignores the passed ProxyConfig and delegates to the shared instance's system lookup, so
		 * it uses the same cached selector as the fallback branch of getProxy.
		 */
		UseSystemProxies {
			@Override
			IProxy getProxy() { return (runtimeConfiguration, proxyConfig, targetUrl) -> getInstance().getSystemProvidedProxy(runtimeConfiguration, targetUrl); }
		};
		
		/**
		 * Base version only. All five constants override it, so none of them returns null from
		 * here.
		 */
		IProxy getProxy() { return null; }
	}
	
    /**
     * Created on the first getInstance call and reused on every later call.
     */
    private static ProxyFactory proxyFactory = null;
	/**
	 * Set the first time the proxy search returns a non-null selector, then reused for every later
	 * system lookup. A null search result is retried on the next call.
	 */
	private ProxySelector proxySelector;
	private final static Logger logger= Logger.getLogger(ProxyFactory.class.getName());
    /**
     * Read once when the class loads, so this class never sees later changes to the logging
     * setting.
     */
    private static boolean isLoggingEnabled=ProxySupport.isLoggingEnabled();
	private final String PAC_PROXY_URL   = "com.elridor.pac.url";
	
	// Install Provar's proxy selector as the JVM default.
	static {
		ProxySelector.setDefault(ProvarProxySelector.getInstance());
	}
	
	public static ProxyFactory getInstance(){
		if(proxyFactory == null){
			proxyFactory = new ProxyFactory();
		}
		return proxyFactory;
	}
	
	/*
	 * Provides the Proxy object by reading from the proxy configuration.
	 * Priority:
	 * 	1. legacy system properties (if com.elridor.proxy.legacy is true)
	 * 	2. active proxy configuration name
	 * 	3. environment variables (if the proxy is set active there)
	 * 	4. system proxy
	 * Returns null if the environment proxy configuration is incomplete.
	 */
	
    public Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, String targetUrl)
    {
    	// Falls back to the class logger when there is no runtime configuration or it has no test
    	// logger.
    	final Logger testLogger = runtimeConfiguration!=null &&  runtimeConfiguration.getTestLogger() !=null ? runtimeConfiguration.getTestLogger() : logger;

		Proxy proxy;

		//	Check whether legacy proxy system properties are set first
		String useLegacyProxy = System.getProperty("com.elridor.proxy.legacy","false");
		// Boolean.valueOf enables the legacy path only for "true" in any letter case. Values such
		// as "yes" or "1" fall through to the named configuration.
		if(Boolean.valueOf(useLegacyProxy)){
	        if (isLoggingEnabled) {
	            testLogger.log(Level.INFO, "Using legacy was of resolving proxy.");
	        }
	        proxy = getProxyFromLegacy(runtimeConfiguration, testLogger, targetUrl);
	        // address() is null for DIRECT, so the type check has to come first in this condition.
	        if (proxy.type() != Proxy.Type.DIRECT && isLoggingEnabled) {
        		testLogger.log(Level.INFO, proxy.type().name()+" proxy found, "+"Proxy: " + proxy.address().toString());
	        }
	        return proxy;
		}

    	//	Check if an active configured proxy exists
    	String activeProxyName = ProxySupport.getActiveProxyName();
    	
    	// A null or empty name moves on to the environment check. The configuration found by name,
    	// and its type, must be non-null, because toString is called on the type.
    	if(!StringUtils.isEmpty(activeProxyName)) 
    	{
    		if(isLoggingEnabled) {
        		testLogger.log(Level.INFO, "Active proxy configuration name: "+activeProxyName);
    		}
    		ProxyConfig proxyConfig = ProxySupport.getProxyByName(activeProxyName);
			IProxy proxyProvider = ProxyImpl.valueOf(proxyConfig.getProxyType().toString()).getProxy();
    		proxy = proxyProvider.getProxy(runtimeConfiguration, proxyConfig, targetUrl);
    	}
    	//	Check if active proxy is set on, with all environment variables set
		else if(ProxySupport.getActiveProxyValueFromEnvironment()) {
    		if(isLoggingEnabled) {
        		testLogger.log(Level.INFO, "Getting proxy config from environment variables");
    		}
    		ProxyConfig proxyConfig = ProxySupport.getProxyFromEnvironmentVariables();
    		if(proxyConfig == null) {
    			if(isLoggingEnabled) {
            		testLogger.log(Level.WARNING, "Please provide the required parameters for the proxy in environment variable.");
    			}
    			return null;
    		}
			IProxy proxyProvider = ProxyImpl.valueOf(proxyConfig.getProxyType().toString()).getProxy();
    		proxy = proxyProvider.getProxy(runtimeConfiguration, proxyConfig, targetUrl);
    	}
    	else
    	{
	        if (isLoggingEnabled) {
        		testLogger.log(Level.INFO, "No active proxy configuration selected, using system proxy");
	        }
			proxy = getSystemProvidedProxy(runtimeConfiguration, targetUrl);
    	}
        return proxy;
    }
	//Returns proxy from System Proxy Settings
	private Proxy getSystemProvidedProxy(IRuntimeConfiguration runtimeConfiguration, String targetUrl) 
	{
		// The default selector is swapped in while searching and restored afterwards
		try {
			// The search object is obtained before the swap. getProxySelector and select both run
			// while the ProxySupport selector is the default. The finally block restores the
			// previous default on every exit, including the early NO_PROXY return and any
			// exception.
			ProvarProxySearch proxySearch = ProvarProxySearch.getDefaultProxySearch();
			ProxySelector tempProxySelectorHolder = ProxySelector.getDefault();
			ProxySelector.setDefault(ProxySupport.getDefaultProxySelector());
			try {
				if(proxySelector == null){
					proxySelector = proxySearch.getProxySelector();
				}
				if(proxySelector == null)
				{			
					return Proxy.NO_PROXY;
				}
				// Only the first candidate is used. For example, a list of an HTTP proxy followed
				// by DIRECT yields the HTTP proxy. A null or empty list falls through to the
				// NO_PROXY at the end.
				List<Proxy> list = proxySelector.select(new URI(targetUrl));
				if(!CollectionSupport.isNullOrEmpty(list)){
					return list.get(0);
				}
			} finally {
				ProxySelector.setDefault(tempProxySelectorHolder);
			}
		} catch (URISyntaxException e) {
			return Proxy.NO_PROXY;		
		}catch (NullPointerException e) {
			return Proxy.NO_PROXY;		
		}
		return Proxy.NO_PROXY;			
	}
	//Provide the proxy details when older implementation of setting system proxy settings has been used.
	private Proxy getProxyFromLegacy(IRuntimeConfiguration runtimeConfiguration, Logger testLogger, String targetUrl)
	{
		//get proxy object using earlier setting of http proxy
		Proxy proxy = getHttpProxyFromLegacy(runtimeConfiguration, testLogger);
		// Each step stops at the first result that is not DIRECT, so HTTP settings win over SOCKS
		// and PAC settings even when those are also present.
		if (proxy.type() != Proxy.Type.DIRECT) {
			return proxy;
		}

		if(isLoggingEnabled) {
			testLogger.log(Level.INFO, "HTTP Proxy not found, checking for SOCKS proxy.");
		}
		//get proxy object using earlier setting of sock proxy
		proxy = getSocksProxyFromLegacy(runtimeConfiguration, testLogger);
		if (proxy.type() != Proxy.Type.DIRECT) {
			return proxy;
		}

		if(isLoggingEnabled) {
			testLogger.log(Level.INFO, "SOCKS Proxy not found, checking for PAC proxy.");
		}
		//get proxy object using earlier setting of pac proxy
		proxy = getPacProxyFromLegacy(runtimeConfiguration, testLogger, targetUrl);
		if (proxy.type() != Proxy.Type.DIRECT) {
			return proxy;
		}

		if(isLoggingEnabled) {
			testLogger.log(Level.INFO, "No Proxy details found, using direct connection.");
		}
		// Here proxy is whatever the PAC step returned: NO_PROXY, or a DIRECT first entry from the
		// PAC list.
		return proxy;
	}
	
    /*
     * Get HTTP Proxy Details
     */
    private Proxy getHttpProxyFromLegacy(IRuntimeConfiguration runtimeConfiguration, Logger testLogger)
    {

    	// The com.elridor keys are tried before the standard http.proxyHost and http.proxyPort.
    	// Host and port are chosen separately, so the host may come from one key and the port from
    	// the other.
    	String httpProxyHost = StringSupport.firstNotNullOrEmpty(System.getProperty("com.elridor.proxy.host"), System.getProperty("http.proxyHost"));
    	String httpProxyPort = StringSupport.firstNotNullOrEmpty(System.getProperty("com.elridor.proxy.port"),System.getProperty("http.proxyPort"));
    	
        if(!StringUtils.isEmpty(httpProxyHost))
        {
        	SocketAddress proxyAddress = null;

        	if(StringUtils.isEmpty(httpProxyPort)) {
        		// With no port, the returned address uses port 0, and http.proxyPort is left
        		// unchanged below.
        		proxyAddress = new InetSocketAddress(httpProxyHost, 0);
        	}
        	else {
        		// A non-numeric port gives no HTTP proxy, so the SOCKS and PAC settings are
        		// checked next. A port outside 0 to 65535 makes InetSocketAddress throw
        		// IllegalArgumentException.
        		try {
        			proxyAddress = new InetSocketAddress(httpProxyHost, Integer.parseInt(httpProxyPort));
        		} catch (NumberFormatException e) {
        			if (isLoggingEnabled) {
        				testLogger.log(Level.WARNING, "Legacy HTTP proxy port is not a number: " + httpProxyPort);
        			}
        			return Proxy.NO_PROXY;
        		}
        	}

        	// http.proxyHost and http.proxyPort are the JVM's standard HTTP proxy properties.
        	// Setting them makes connections opened without an explicit Proxy use this host too,
        	// and they stay set after the call returns.
        	System.setProperty("http.proxyHost", httpProxyHost);
        	if(!StringUtils.isEmpty(httpProxyPort)) {
            	System.setProperty("http.proxyPort", httpProxyPort);
            }
            if (isLoggingEnabled) {
        		testLogger.log(Level.INFO, "Got http proxy from legacy."+"Proxy Details: Type: HTTP, Host: "+httpProxyHost+ "and Port: "+httpProxyPort);
            }
            // Reached only when an HTTP proxy is about to be returned, after the properties have
            // been written.
            ProxySupport.setAuthentication(runtimeConfiguration, Proxy.Type.HTTP);
            return new Proxy(Proxy.Type.HTTP, proxyAddress);
        }
        else
        {
        	return Proxy.NO_PROXY;
        }
    }

    /*
     * Get Sock Proxy Details.
     */
    private Proxy getSocksProxyFromLegacy(IRuntimeConfiguration runtimeConfiguration, Logger testLogger)
    {
        // Resolves host and port the same way as the HTTP case, with the com.elridor SOCKS keys
        // ahead of the standard socksProxyHost and socksProxyPort.
        String sockProxyHost = StringSupport.firstNotNullOrEmpty(System.getProperty("com.elridor.socks.proxy.host"), System.getProperty("socksProxyHost"));
        String sockProxyPort = StringSupport.firstNotNullOrEmpty(System.getProperty("com.elridor.socks.proxy.port"), System.getProperty("socksProxyPort"));

        if(!StringUtils.isEmpty(sockProxyHost))
        {
        	SocketAddress proxyAddress = null;
        	
        	if(StringUtils.isEmpty(sockProxyPort)){
        		proxyAddress = new InetSocketAddress(sockProxyHost, 0);
        	}
        	else {
        		// A non-numeric port gives no SOCKS proxy, so the PAC settings are checked next.
        		try {
        			// As in the HTTP case, a port outside 0 to 65535 makes InetSocketAddress throw
        			// IllegalArgumentException out of this method.
        			proxyAddress = new InetSocketAddress(sockProxyHost, Integer.parseInt(sockProxyPort));
        		} catch (NumberFormatException e) {
        			if (isLoggingEnabled) {
        				testLogger.log(Level.WARNING, "Legacy SOCKS proxy port is not a number: " + sockProxyPort);
        			}
        			return Proxy.NO_PROXY;
        		}
        	}
            // socksProxyHost and socksProxyPort are the JVM's standard SOCKS properties, so
            // sockets created without an explicit Proxy pick them up.
            System.setProperty("socksProxyHost", sockProxyHost);
            if(!StringUtils.isEmpty(sockProxyPort)) {
                System.setProperty("socksProxyPort", sockProxyPort);
            }
            if (isLoggingEnabled) {
				testLogger.log(Level.INFO, "Got sock proxy."+"Proxy Details: Type: SOCKS, Host: " + sockProxyHost 
								+ "and Port: " + sockProxyPort);
            }
            ProxySupport.setAuthentication(runtimeConfiguration, Proxy.Type.SOCKS);
            return new Proxy(Proxy.Type.SOCKS, proxyAddress);
        }
        else
        {
        	return Proxy.NO_PROXY;
        }
    }

    private Proxy getPacProxyFromLegacy(IRuntimeConfiguration runtimeConfiguration, Logger testLogger, String targetUrl) {

        if(isLoggingEnabled) {
    		logger.log(Level.INFO, "Getting PAC proxy details from legacy");
        }
        
        // Only this one system property is read. Unlike the HTTP and SOCKS cases, there is no
        // fallback to a standard key and nothing is written back.
        String pacUrl = System.getProperty(PAC_PROXY_URL);
        
        if(StringUtils.isEmpty(pacUrl)) {
            if(isLoggingEnabled) {
        		logger.log(Level.INFO, "PAC proxy url not found.");
            }
            return Proxy.NO_PROXY;
        }
        
        if(isLoggingEnabled) {
    		logger.log(Level.INFO, "Found PAC proxy url: "+pacUrl);
        }
        
        try {
			
			// A malformed PAC or target URL, a failing PAC load or a null selector all reach the
			// catch below and give NO_PROXY.
			URL pac = new URL(pacUrl);
	        URL url = new URL(targetUrl);
	        ProxySelector ps = PacProxySupport.getProxyPac(runtimeConfiguration, pac);
	        List<Proxy> proxies = ps.select(url.toURI());
	        if(proxies == null || proxies.isEmpty()) {
	        	return Proxy.NO_PROXY;
	        }
	        // Registers authentication with type HTTP for any non-empty PAC result, whatever the
	        // type of the first entry.
	        ProxySupport.setAuthentication(runtimeConfiguration, Proxy.Type.HTTP);
	        
	        if(isLoggingEnabled) {
	        	logger.log(Level.INFO, "ProxySelector size: "+proxies.size());
	        }
			return proxies.get(0);
			
		} catch (Exception e) {
    		// Logged at SEVERE whatever isLoggingEnabled says, unlike the other messages in this
    		// method.
    		logger.log(Level.SEVERE, "Failed to get PAC proxy details, returning direct connection: "+MessageSupport.getExceptionClassesAndMessages(e));
			return Proxy.NO_PROXY;
		}
    }
}
