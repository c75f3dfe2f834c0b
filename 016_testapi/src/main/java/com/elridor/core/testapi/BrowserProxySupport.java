package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.support.proxy.ProxySupport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.Proxy.ProxyType;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * class to share browser proxy operations between mutliple locations.
 * 
 */
public class BrowserProxySupport {

	/**
	 * Message key shared by the PAC branches for IE, Firefox and Chrome; the first argument is the
	 * browser title.
	 */
	private static final String ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY = "test.def.sf.conn.inProgress.addBrowserCapabilityPacProxy";

	/**
	 * Internet explorer capability using PAC if specified, otherwise using Provar reference to fixed proxy if
	 * set.
	 *
	 * @param runtimeConfiguration to log
	 * @param capabilities the capabilities object to receive the change
	 * @param baseUrl for the start page to be used to choose a proxy from
	 * @param desiredCapLogRecordSeqNumber pending sequence number for logging.
	 */
	public static void configureProxyForInternetExplorer(IRuntimeConfiguration runtimeConfiguration,
			DesiredCapabilities capabilities, String baseUrl, long desiredCapLogRecordSeqNumber) {
		// A non-empty PAC URL always takes precedence over any fixed proxy found for the base URL.
		String pacUrl = ProxySupport.getPACProxyUrl();
		if (!StringUtils.isEmpty(pacUrl)) {
			capabilities.setCapability(CapabilityType.PROXY, getPACProxy(pacUrl));
			LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber,
					ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY,
					new Object[] { WebBrowserType.IE.getTitle(), pacUrl });

		} else {
			// getProxy never returns null: with no HTTP proxy it yields a DIRECT proxy, so
			// proxy.getHttpProxy() below may be null and is logged as "Null".
			Proxy proxy = getProxy(runtimeConfiguration, baseUrl);
			capabilities.setCapability(CapabilityType.PROXY, proxy);
			LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber,
					"test.def.sf.conn.inProgress.addIECapabilityFixedProxy",
					new Object[] { getLoggableHttpProxyDetails(proxy.getHttpProxy()) });
		}

	}

	/**
	 * Configure Firefox profile with PAC or fixed proxy if a Provar fixed proxy reference is set. 
	 *
	 * @param runtimeConfiguration to log
	 * @param profile the browser profile object to receive the change
	 * @param baseUrl for the start page to be used to choose a proxy from
	 * @param desiredCapLogRecordSeqNumber pending sequence number for logging.
	 */
	public static void configureProxyForFirefox(IRuntimeConfiguration runtimeConfiguration, FirefoxProfile profile,
			String baseUrl, long desiredCapLogRecordSeqNumber) {
		String pacUrl = ProxySupport.getPACProxyUrl();
		if (!StringUtils.isEmpty(pacUrl)) {
			// The value written is the ordinal of Selenium's ProxyType enum, so it depends on that
			// enum's declaration order.
			profile.setPreference("network.proxy.type", Proxy.ProxyType.PAC.ordinal());
			profile.setPreference("network.proxy.autoconfig_url", pacUrl);
			LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber,
					ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY,
					new Object[] { WebBrowserType.Firefox.getTitle(), pacUrl });
		} else {
			String httpProxyHost = null;
			int httpProxyPort = 0;
			java.net.Proxy proxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, baseUrl);
			// Only an HTTP proxy with an address is used; a SOCKS or DIRECT result leaves the host
			// null, and the Firefox proxy preferences are then left unchanged.
			if (proxy != null && proxy.address() != null) {
				if (java.net.Proxy.Type.HTTP == proxy.type()) {
					InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
					httpProxyHost = proxyAddress.getHostName();
					httpProxyPort = proxyAddress.getPort();
				}	
			}
			if (!StringUtils.isEmpty(httpProxyHost)) {
				profile.setPreference("network.proxy.type",
						Proxy.ProxyType.MANUAL.ordinal());

				profile.setPreference("network.proxy.http", httpProxyHost);
				profile.setPreference("network.proxy.ssl", httpProxyHost);
				// A port of zero or less is not written, so the profile keeps whatever port
				// preference it already has.
				if (httpProxyPort > 0){
					profile.setPreference("network.proxy.http_port", httpProxyPort);
					profile.setPreference("network.proxy.ssl_port", httpProxyPort);
				}

				LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber,
						"test.def.sf.conn.inProgress.addFirefoxCapabilityBrowserProxy",
						new Object[] { httpProxyHost, httpProxyPort });

			}
		}

		// Runs after either branch, so the local bypass list is also set when a PAC URL is used.
		if (setNoProxyForLocalHost()) {
			profile.setPreference("network.proxy.no_proxies_on", getNoProxyList(runtimeConfiguration));
		}

	}

	/**
	 * Configure Chrome proxy settings either using PAC or fixed proxy if a Provar
	 * fixed proxy reference is set.
	 *
	 * @param runtimeConfiguration
	 * @param capabilities
	 * @param chromeOptions
	 * @param baseUrl
	 * @param desiredCapLogRecordSeqNumber
	 */
	public static void configureProxyForChrome(IRuntimeConfiguration runtimeConfiguration, DesiredCapabilities capabilities,
			ChromeOptions chromeOptions, String baseUrl, long desiredCapLogRecordSeqNumber) {

		String pacUrl = ProxySupport.getPACProxyUrl();
		// Read once so the PAC and fixed-proxy branches see the same setting.
		boolean setNoProxyForLocalhost = setNoProxyForLocalHost();
		if (!StringUtils.isEmpty(pacUrl)) {
			// When options are given, PAC goes in as a command-line switch and no bypass list is
			// added on this path.
			if (chromeOptions != null) {
				String proxyArg = "--proxy-pac-url=" + pacUrl;
				chromeOptions.addArguments(proxyArg);
				LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber, "test.def.sf.conn.inProgress.addCommandLineSwitch", new Object[] { proxyArg });
			} else {
				Proxy proxy = getPACProxy(pacUrl);
				capabilities.setCapability(CapabilityType.PROXY, proxy);
				LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber, ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY,
						new Object[] { WebBrowserType.Chrome.getTitle(), pacUrl });
				if (setNoProxyForLocalhost) {
					addNoProxyList(runtimeConfiguration, proxy, desiredCapLogRecordSeqNumber);
				}
			}
		} else {
			Proxy proxy = getProxy(runtimeConfiguration, baseUrl);
			capabilities.setCapability(CapabilityType.PROXY, proxy);
			
			// getProxy gets the provar simple proxy from runtime config and returns a selenium proxy;
			// the local bypass list goes into the chrome options when they are given, otherwise into the proxy.
			
			if (proxy.getProxyType() != ProxyType.AUTODETECT) {
				// Reached for both MANUAL and DIRECT proxies; the bypass list goes into the
				// options when they exist, otherwise into the proxy capability.
				if (setNoProxyForLocalhost) {
					if (chromeOptions != null) {
						addNoProxyListInChromeOptions(runtimeConfiguration, chromeOptions, desiredCapLogRecordSeqNumber);
					} else {
						addNoProxyList(runtimeConfiguration, proxy, desiredCapLogRecordSeqNumber);
					}
				}
			
				LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber, "test.def.sf.conn.inProgress.addChromeDesiredCapability",
						new Object[] { getLoggableHttpProxyDetails(proxy.getHttpProxy()) });
			} else {
				LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber, "test.def.sf.conn.inProgress.autodetectProxy", new Object[0]);
			}
		}
	}
	
	/**
	 * Masks the password in a user:password@host string for logging; an empty or null input yields
	 * the literal "Null".
	 */
	private static String getLoggableHttpProxyDetails(String httpProxy) {
		if (StringUtils.isEmpty(httpProxy)){
			return "Null";
		}
		// Replaces from the first colon up to the last '@', so "u:p@w@host:8080" becomes
		// "u:{Password}@host:8080"; without '@' the string is unchanged.
		return httpProxy.replaceFirst(":.*?@(?!.*@)",":{Password}@");
	}

	/**
	 * MANUAL uses the same host string for HTTP, FTP and SSL; with no HTTP proxy found the result
	 * is DIRECT.
	 */
	private static Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, String baseUrl) {
		Proxy proxy = new Proxy();
		String proxyArgValue = getBrowserProxyArgument(runtimeConfiguration, baseUrl);
		if (!StringUtils.isEmpty(proxyArgValue)) {
			proxy.setProxyType(ProxyType.MANUAL).setHttpProxy(proxyArgValue).setFtpProxy(proxyArgValue)
					.setSslProxy(proxyArgValue);
		} else {
			proxy.setProxyType(ProxyType.DIRECT);
		}
		return proxy;
	}

	/**
	 * @return get Selenium Proxy object set to autodetect
	 */
	public static Proxy getAutodetectProxy(){
		Proxy proxy = new Proxy();
		proxy.setProxyType(ProxyType.AUTODETECT);
		return proxy;
	}

	/**
	 * Get a Proxy string in the form user:password@host which can be used directly
	 * as a capability
	 *
	 * @param runtimeConfiguration
	 * @param baseUrl
	 *
	 * @return the proxy string
	 */
	private static String getBrowserProxyArgument(IRuntimeConfiguration runtimeConfiguration, String baseUrl) {
 
		// Only an HTTP-type proxy contributes a host; for any other type, or a null proxy or
		// address, this method returns null.
		String httpProxyHost = null;
		int httpProxyPort = 0;
		
		java.net.Proxy provarProxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, baseUrl);
		if (provarProxy != null && provarProxy.address() != null) {
			if (java.net.Proxy.Type.HTTP == provarProxy.type()) {
				InetSocketAddress proxyAddress = (InetSocketAddress) provarProxy.address();
				httpProxyHost = proxyAddress.getHostName();
				httpProxyPort = proxyAddress.getPort();
			}	
		}
		
		String proxyArgValue = null;
		if (!StringUtils.isEmpty(httpProxyHost)) {
			proxyArgValue = httpProxyHost;
			// A port of 0 is omitted, giving just the host name.
			if (httpProxyPort > 0) {
				proxyArgValue = proxyArgValue + ':' + String.valueOf(httpProxyPort);
			}
			String proxyUser = ProxySupport.getProxyUseName();
			String proxyPassword = ProxySupport.getProxyPassword();
			if (!StringUtils.isEmpty(proxyUser) && !StringUtils.isEmpty(proxyPassword)) {
				int slashPos = proxyArgValue.indexOf("//");
				if (slashPos >= 0) {
					proxyArgValue = proxyArgValue.substring(0, slashPos + 1) + proxyUser + ':' + proxyPassword + '@' + proxyArgValue.substring(slashPos + 2);
				} else {
					proxyArgValue = proxyUser + ':' + proxyPassword + '@' + proxyArgValue;
				}
			}
		}
		return proxyArgValue;
	}

	/**
	 * @param pacUrl pac url
	 * @return proxy object for the pac url set
	 */
	private static Proxy getPACProxy(String pacUrl) {
		Proxy proxy = new Proxy();
		proxy.setProxyType(ProxyType.PAC).setProxyAutoconfigUrl(pacUrl);
		return proxy;
	}

	private static boolean setNoProxyForLocalHost() {
		// Defaults to true when the property is unset; any value other than "true", ignoring case,
		// turns the bypass off.
		return Boolean.valueOf(System.getProperty("com.elridor.proxy.bypass.local", "true"));
	}

	/**
	 * Build a comma separated list of host and ip address for local host. Should 
	 * be the same format as browser 'proxyBypassList' as an exclude locals setting.
	 *
	 * @param runtimeConfiguration
	 * @return string list
	 */
	private static String getNoProxyList(IRuntimeConfiguration runtimeConfiguration){
		StringBuilder noProxiesList = new StringBuilder();
		noProxiesList.append("localhost");
		noProxiesList.append(",127.0.0.1");

		// If the local host cannot be resolved, the error is logged and the list keeps only the
		// two fixed entries.
		try {
			noProxiesList.append(",").append(InetAddress.getLocalHost().getHostAddress()); // Get the current hosts IP
		} catch (UnknownHostException e) {
			runtimeConfiguration.getTestLogger().severe("Failed to get localHost from InetAddress:" + MessageSupport.getExceptionClassesAndMessages(e));
		}
		return noProxiesList.toString();
	}

	/**
	 * For capabilities
 	 * @param runtimeConfiguration 
 	 * @param proxy Selenium proxy object
	 * @param desiredCapLogRecordSeqNumber pending log record sequence number
	 */
	private static void addNoProxyList(IRuntimeConfiguration runtimeConfiguration, Proxy proxy, long desiredCapLogRecordSeqNumber) {
		String noProxies = getNoProxyList(runtimeConfiguration);
		proxy.setNoProxy(noProxies);
		LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber,
				"test.def.sf.conn.inProgress.bypassProxyTypeAndLocalAdd",
				new Object[] { proxy.getProxyType(), noProxies });
	}

	/**
	 * @param runtimeConfiguration 
	 * @param chromeOptions chrome capabilities
	 * @param desiredCapLogRecordSeqNumber pending sequence number
	 */
	private static void addNoProxyListInChromeOptions(IRuntimeConfiguration runtimeConfiguration, ChromeOptions chromeOptions, long desiredCapLogRecordSeqNumber) {
		// Uses the same list as the capability path, passed as a Chrome command-line switch.
		String noProxyForLocalHostArg = "--proxy-bypass-list=" + getNoProxyList(runtimeConfiguration);
		chromeOptions.addArguments(noProxyForLocalHostArg);
		LoggingSupport.logDiagnostic(runtimeConfiguration, desiredCapLogRecordSeqNumber, "test.def.sf.conn.inProgress.switchToBypassProxy", new Object[] { noProxyForLocalHostArg });

	}
}
