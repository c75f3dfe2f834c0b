/*
 * Applies the run's proxy settings to Internet Explorer, Firefox and Chrome driver setups. Each
 * configure method prefers a PAC URL from ProxySupport. Without one, it asks ProxyFactory for the
 * proxy of the base URL and uses it only when it is an HTTP proxy with an address. Firefox gets
 * profile preferences, IE gets a Selenium Proxy capability, and Chrome gets command-line switches
 * when ChromeOptions are supplied or a capability otherwise. A system property decides whether
 * local addresses bypass the proxy for Firefox and Chrome.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.support.proxy.ProxySupport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;

public class BrowserProxySupport {
	
	public static void configureProxyForInternetExplorer(IRuntimeConfiguration runtimeConfiguration, DesiredCapabilities capabilities, String baseUrl) {
		String pacUrl = ProxySupport.getPACProxyUrl(); // can be null
		if (!StringSupport.isNullOrEmpty(pacUrl)) {
			capabilities.setCapability(CapabilityType.PROXY, getPACProxy(pacUrl));
			runtimeConfiguration.getTestLogger().info("Added IE capability for pac proxy: " + pacUrl);
		} else {
			// The fixed proxy is MANUAL when ProxyFactory yields an HTTP proxy and DIRECT
			// otherwise. The logged value goes through withoutCredentials.
			Proxy proxy = getProxy(runtimeConfiguration, baseUrl);
			capabilities.setCapability(CapabilityType.PROXY, proxy);
			runtimeConfiguration.getTestLogger().info("Added IE capability for fixed proxy: " + withoutCredentials(proxy.getHttpProxy()));
		}
	}

	public static void configureProxyForFirefox(IRuntimeConfiguration runtimeConfiguration, FirefoxProfile profile, String baseUrl) {
		String pacUrl = ProxySupport.getPACProxyUrl(); // can be null
		if (!StringSupport.isNullOrEmpty(pacUrl)) {
			// Firefox's network.proxy.type preference takes a number, supplied here as the ordinal
			// of Selenium's ProxyType enum, so the value follows that enum's order.
			profile.setPreference("network.proxy.type", Proxy.ProxyType.PAC.ordinal());
			profile.setPreference("network.proxy.autoconfig_url", pacUrl);
			runtimeConfiguration.getTestLogger().info("Added firefox capability for pac proxy: " + pacUrl);
		} else {
			String httpProxyHost = null;
			int httpProxyPort = 0;
			
			// This is the same lookup as getBrowserProxyArgument, but host and port go into
			// separate preferences and no credentials are added.
			java.net.Proxy provarProxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, baseUrl);
			if (provarProxy != null && provarProxy.address() != null && java.net.Proxy.Type.HTTP == provarProxy.type()) {
				InetSocketAddress proxyAddress = (InetSocketAddress)provarProxy.address();
				httpProxyHost = proxyAddress.getHostName();
				httpProxyPort = proxyAddress.getPort();
			}
			// With no HTTP proxy nothing is written here, and the profile keeps whatever proxy
			// type it already had.
			if (!StringSupport.isNullOrEmpty(httpProxyHost)) {
				profile.setPreference("network.proxy.type", Proxy.ProxyType.MANUAL.ordinal());
				profile.setPreference("network.proxy.http", httpProxyHost);
				profile.setPreference("network.proxy.ssl", httpProxyHost);
				// SSL traffic uses the same host, and the port preferences are written only for a
				// positive port.
				if (httpProxyPort > 0) {
					profile.setPreference("network.proxy.http_port", httpProxyPort);
					profile.setPreference("network.proxy.ssl_port", httpProxyPort);
				}
				runtimeConfiguration.getTestLogger().info("Added firefox capability for browser proxy: " + httpProxyHost + ":" + httpProxyPort);
			}
		}
		
		// The bypass list is written for PAC, manual and no-proxy cases alike, whenever the system
		// property allows it.
		if (setNoProxyForLocalHost()) {
			profile.setPreference("network.proxy.no_proxies_on", getNoProxyList(runtimeConfiguration));
		}
	}

	public static void configureProxyForChrome(IRuntimeConfiguration runtimeConfiguration, DesiredCapabilities capabilities, ChromeOptions chromeOptions, String baseUrl) {
		String pacUrl = ProxySupport.getPACProxyUrl(); // can be null
		boolean setNoProxyForLocalhost = BrowserProxySupport.setNoProxyForLocalHost(); 
		
		// With a PAC URL, ChromeOptions take precedence as command-line switches. The capability
		// route is used only when no options object is passed.
		if (!StringSupport.isNullOrEmpty(pacUrl)) {
			if (chromeOptions != null) {
				String proxyArg = "--proxy-pac-url=" + pacUrl;
				chromeOptions.addArguments(proxyArg);
				runtimeConfiguration.getTestLogger().info("Added Chrome command line switch for pac proxy: " + proxyArg);
				if (setNoProxyForLocalhost) {
					addNoProxyListInChromeOptions(runtimeConfiguration, chromeOptions);
				}
			} else {
				Proxy proxy = getPACProxy(pacUrl);
				capabilities.setCapability(CapabilityType.PROXY, proxy);
				runtimeConfiguration.getTestLogger().info("Added Desired Capability for pac proxy: " + pacUrl);
				if (setNoProxyForLocalhost) {
					addNoProxyList(runtimeConfiguration, proxy);
				}
			}
		} else {
			Proxy proxy = getProxy(runtimeConfiguration, baseUrl);

			// Outside the PAC case the capability is always set, and bypass entries are added only
			// when the proxy type is not AUTODETECT.
			capabilities.setCapability(CapabilityType.PROXY, proxy);
			if (proxy.getProxyType() != Proxy.ProxyType.AUTODETECT) {
				if (setNoProxyForLocalhost) {
					if (chromeOptions != null) {
						addNoProxyListInChromeOptions(runtimeConfiguration, chromeOptions);
					} else {
						addNoProxyList(runtimeConfiguration, proxy);
					}
				}
				runtimeConfiguration.getTestLogger().info("Added Desired Capability for chrome browser proxy: " + withoutCredentials(proxy.getHttpProxy()));
			} else {
				runtimeConfiguration.getTestLogger().info("Autodetect proxy is set to true for chrome.");
			}
		}
	}

	/**
	 * Builds a MANUAL proxy that uses one host[:port] value for HTTP, FTP and SSL, or a DIRECT
	 * proxy when no HTTP proxy is found.
	 */
	private static Proxy getProxy(IRuntimeConfiguration runtimeConfiguration, String baseUrl) {
		Proxy proxy = new Proxy();
		String proxyArgValue = getBrowserProxyArgument(runtimeConfiguration, baseUrl);
		if (!StringSupport.isNullOrEmpty(proxyArgValue)) {
			proxy
				.setProxyType(Proxy.ProxyType.MANUAL)
				.setHttpProxy(proxyArgValue)
				.setFtpProxy(proxyArgValue)
				.setSslProxy(proxyArgValue)
				;
		} else {
			proxy.setProxyType(Proxy.ProxyType.DIRECT);
		}
		return proxy;
	}

	public static Proxy getAutodetectProxy() {
		// TODO: return cached object
		Proxy proxy = new Proxy();
		proxy.setProxyType(Proxy.ProxyType.AUTODETECT);
		return proxy;
	}

	/**
	 * Builds host[:port] from ProxyFactory's HTTP proxy, e.g. host proxy.local and port 8080 give
	 * "proxy.local:8080". A port of 0 or less is omitted, and a non-HTTP or address-less proxy
	 * yields null.
	 */
	private static String getBrowserProxyArgument(IRuntimeConfiguration runtimeConfiguration, String baseUrl) {
		String httpProxyHost = null;
		int httpProxyPort = 0;
		java.net.Proxy provarProxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, baseUrl);
		if (provarProxy != null && provarProxy.address() != null && java.net.Proxy.Type.HTTP == provarProxy.type()) {
			InetSocketAddress proxyAddress = (InetSocketAddress)provarProxy.address();
			httpProxyHost = proxyAddress.getHostName();
			httpProxyPort = proxyAddress.getPort();
		}
		String proxyArgValue = null;
		if (!StringSupport.isNullOrEmpty(httpProxyHost)) {
			proxyArgValue = httpProxyHost;
			if (httpProxyPort > 0) {
				proxyArgValue += ":" + String.valueOf(httpProxyPort);
			}
			String proxyUser = ProxySupport.getProxyUseName();
			String proxyPassword = ProxySupport.getProxyPassword();
			if (!StringSupport.isNullOrEmpty(proxyUser) && !StringSupport.isNullOrEmpty(proxyPassword)) {
				int slashPos = proxyArgValue.indexOf("//");
				if (slashPos >= 0) {
					proxyArgValue = proxyArgValue.substring(0, slashPos + 1) + proxyUser + ":" + proxyPassword + "@" + proxyArgValue.substring(slashPos + 2);
				} else {
					proxyArgValue = proxyUser + ":" + proxyPassword + "@" + proxyArgValue;
				}
			}
		}
		return proxyArgValue;
	}

	// Strips any "user:password@" part so proxy credentials are not logged
	private static String withoutCredentials(String proxyArgValue) {
		if (proxyArgValue == null) {
			return null;
		}
		int atPos = proxyArgValue.lastIndexOf('@');
		return atPos >= 0 ? proxyArgValue.substring(atPos + 1) : proxyArgValue;
	}

	private static Proxy getPACProxy(String pacUrl) {
		Proxy proxy = new Proxy();
		proxy.setProxyType(Proxy.ProxyType.PAC);
		proxy.setProxyAutoconfigUrl(pacUrl);
		return proxy;
	}

	private static boolean setNoProxyForLocalHost() {
		// Boolean.valueOf is true only for "true", ignoring case, and a missing property defaults
		// to "true", so any other value turns the bypass off.
		return Boolean.valueOf(System.getProperty("com.elridor.proxy.bypass.local", "true")).booleanValue();
	}

	private static String getNoProxyList(IRuntimeConfiguration runtimeConfiguration) {
		String noProxyList = "localhost,127.0.0.1";
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			noProxyList += "," + localHost.getHostAddress();
		} catch (UnknownHostException e) {
			runtimeConfiguration.getTestLogger().severe("Failed to get localHost from InetAddress:" +
					MessageSupport.getExceptionClassesAndMessages(e));
		}
		return noProxyList;
	}

	/**
	 * The list is stored on the Selenium Proxy object, so it travels with the capability that
	 * already holds that object.
	 */
	private static void addNoProxyList(IRuntimeConfiguration runtimeConfiguration, Proxy proxy) {
		String noProxyList = getNoProxyList(runtimeConfiguration);
		proxy.setNoProxy(noProxyList);
		runtimeConfiguration.getTestLogger().info("Bypassing " + proxy.getProxyType() + " proxy for local addresses: " + noProxyList);
	}

	@SuppressWarnings("deprecation")
	private static void addNoProxyListInChromeOptions(IRuntimeConfiguration runtimeConfiguration, ChromeOptions chromeOptions) {
		String noProxyForLocalHostArg = "--proxy-bypass-list=" + getNoProxyList(runtimeConfiguration);
		chromeOptions.addArguments(noProxyForLocalHostArg);
		runtimeConfiguration.getTestLogger().info("Added Chrome command line switch to bypass proxy for local addresses: " + noProxyForLocalHostArg);
	}

}
