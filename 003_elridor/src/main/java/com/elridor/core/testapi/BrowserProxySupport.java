/*
 * Sets up the proxy for Internet Explorer, Firefox and Chrome sessions before they start. Each
 * configure method first asks ProxySupport for a PAC URL and uses it when it is non-empty;
 * otherwise it builds a fixed HTTP proxy from the address ProxyFactory resolves for the base URL.
 * Firefox gets profile preferences, while IE and Chrome get a Selenium Proxy capability or Chrome
 * command-line switches. Firefox and Chrome can also get a bypass list for the local machine,
 * controlled by a system property, and each choice is logged under the caller's diagnostic record
 * sequence number.
 */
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

public class BrowserProxySupport
{
	private static final String ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY = "test.def.sf.conn.inProgress.addBrowserCapabilityPacProxy";

	/**
	 * Configures the desired capabilities for a PAC proxy or fixed proxy for Internet Explorer.
	 *
	 * @param runtimeConfiguration The configuration
	 * @param capabilities the capabilities
	 * @param baseUrl the base url
	 */
	public static void configureProxyForInternetExplorer(
		IRuntimeConfiguration runtimeConfiguration,
		DesiredCapabilities capabilities,
		String baseUrl,
		long desiredCapLogRecordSeqNumber)
	{
		// A non-empty PAC URL takes priority over any fixed proxy; IE never gets a local bypass
		// list in either branch.
		String pacUrl = ProxySupport.getPACProxyUrl();
		if(!StringUtils.isEmpty(pacUrl))
		{
			capabilities.setCapability(CapabilityType.PROXY, getPACProxy(pacUrl));
			LoggingSupport.logDiagnostic(
				runtimeConfiguration,
				desiredCapLogRecordSeqNumber,
				ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY,
				WebBrowserType.IE.getTitle(),
				pacUrl);
		}
		else
		{
			// getProxy returns either a MANUAL proxy for host[:port] with optional credentials, or
			// DIRECT when no HTTP proxy is resolved, so the capability is always set.
			Proxy proxy = getProxy(runtimeConfiguration, baseUrl);
			capabilities.setCapability(CapabilityType.PROXY, proxy);
			LoggingSupport.logDiagnostic(
				runtimeConfiguration,
				desiredCapLogRecordSeqNumber,
				"test.def.sf.conn.inProgress.addIECapabilityFixedProxy",
				getLoggableHttpProxyDetails(proxy.getHttpProxy()));

		}
	}

	/**
	 * Configures the Firefox Profile using either a PAC proxy if a PAC proxy url is set, or an HTTP Proxy
	 *
	 * @param runtimeConfiguration The configuration
	 * @param profile the FirefoxProfile
	 * @param baseUrl the base url
	 */
	public static void configureProxyForFirefox(
		IRuntimeConfiguration runtimeConfiguration,
		FirefoxProfile profile,
		String baseUrl,
		long desiredCapLogRecordSeqNumber)
	{
		// These stay null and 0 unless an HTTP-type proxy with an address is resolved, which
		// leaves Firefox without manual proxy preferences.
		String proxyHost = null;
		int proxyPort = 0;
		String pacUrl = ProxySupport.getPACProxyUrl();
		if (!StringUtils.isEmpty(pacUrl))
		{
			// PAC proxy type
			profile.setPreference("network.proxy.type", ProxyType.PAC.ordinal());
			profile.setPreference("network.proxy.autoconfig_url", pacUrl);
			LoggingSupport.logDiagnostic(
				runtimeConfiguration,
				desiredCapLogRecordSeqNumber,
				ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY,
				WebBrowserType.Firefox.getTitle(),
				pacUrl);
		}
		else	// HTTP proxy type
		{
			java.net.Proxy provarProxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, baseUrl);
			if (provarProxy != null &&
					provarProxy.address() != null &&
					java.net.Proxy.Type.HTTP == provarProxy.type())
			{
				// The cast assumes the resolved proxy address is an InetSocketAddress.
				InetSocketAddress proxyAddress = (InetSocketAddress) provarProxy.address();
				proxyHost = proxyAddress.getHostName();
				proxyPort = proxyAddress.getPort();
			}
			if (!StringUtils.isEmpty(proxyHost))
			{
				// The same host and port serve both HTTP and SSL traffic; a port of 0 or less
				// leaves the port preferences unset.
				profile.setPreference("network.proxy.type", ProxyType.MANUAL.ordinal());
				profile.setPreference("network.proxy.http", proxyHost);
				profile.setPreference("network.proxy.ssl", proxyHost);
				if (proxyPort > 0)
				{
					profile.setPreference("network.proxy.http_port", proxyPort);
					profile.setPreference("network.proxy.ssl_port", proxyPort);
				}
				LoggingSupport.logDiagnostic(
					runtimeConfiguration,
					desiredCapLogRecordSeqNumber,
					"test.def.sf.conn.inProgress.addFirefoxCapabilityBrowserProxy",
					proxyHost,
					proxyPort);
			}
		}
		// Runs after either branch, so Firefox gets the local bypass list whether a PAC or manual
		// proxy was chosen.
		if(setNoProxyForLocalHost())
		{
			profile.setPreference("network.proxy.no_proxies_on", getNoProxyList(runtimeConfiguration));
		}
	}

	public static void configureProxyForChrome(
		IRuntimeConfiguration runtimeConfiguration,
		DesiredCapabilities capabilities,
		ChromeOptions chromeOptions,
		String baseUrl,
		long desiredCapLogRecordSeqNumber)
	{
		boolean setNoProxyForLocalhost;
		String pacUrl = ProxySupport.getPACProxyUrl();
		// Read once up front, because both the PAC and fixed-proxy branches decide on it.
		setNoProxyForLocalhost = setNoProxyForLocalHost();
		if (!StringUtils.isEmpty(pacUrl))
		{
			// With ChromeOptions, the PAC URL goes in as a switch and the capabilities are left
			// untouched; no bypass list is added in this case.
			if (chromeOptions != null)
			{
				String proxyArg = "--proxy-pac-url="+pacUrl;
				chromeOptions.addArguments(proxyArg);
				LoggingSupport.logDiagnostic(
					runtimeConfiguration,
					desiredCapLogRecordSeqNumber,
					"test.def.sf.conn.inProgress.addCommandLineSwitch",
					proxyArg);
			}
			else
			{
				Proxy proxy = getPACProxy(pacUrl);
				capabilities.setCapability(CapabilityType.PROXY, proxy);
				LoggingSupport.logDiagnostic(
					runtimeConfiguration,
					desiredCapLogRecordSeqNumber,
					ADD_BROWSER_CAPABILITY_PAC_PROXY_MSG_PROPERTY_KEY,
					WebBrowserType.Chrome.getTitle(),
					pacUrl);
				if(setNoProxyForLocalhost)
				{
					addNoProxyList(runtimeConfiguration, proxy, desiredCapLogRecordSeqNumber);
				}
			}
		}
		else
		{
			// getProxy only ever yields MANUAL or DIRECT, and both reach the bypass-list step
			// below.
			Proxy proxy = getProxy(runtimeConfiguration, baseUrl);
			capabilities.setCapability(CapabilityType.PROXY, proxy);
			if(proxy.getProxyType() != ProxyType.AUTODETECT)
			{
				if (setNoProxyForLocalhost)
				{
					// Chrome options take the bypass list as a command-line switch; otherwise it
					// is set on the Proxy object already placed in the capabilities.
					if(chromeOptions != null)
					{
						addNoProxyListInChromeOptions(runtimeConfiguration, chromeOptions, desiredCapLogRecordSeqNumber);
					}
					else
					{
						addNoProxyList(runtimeConfiguration, proxy, desiredCapLogRecordSeqNumber);
					}
				}
				LoggingSupport.logDiagnostic(
					runtimeConfiguration,
					desiredCapLogRecordSeqNumber,
					"test.def.sf.conn.inProgress.addChromeDesiredCapability",
					getLoggableHttpProxyDetails(proxy.getHttpProxy()));
			}
			else
			{
				LoggingSupport.logDiagnostic(
					runtimeConfiguration,
					desiredCapLogRecordSeqNumber,
					"test.def.sf.conn.inProgress.autodetectProxy");
			}
		}
	}

	/**
	 * Masks the password for logging; an empty or null input gives the literal "Null".
	 */
	private static String getLoggableHttpProxyDetails(String httpProxy)
	{
		if(StringUtils.isEmpty(httpProxy))
		{
			return "Null";
		}

		// Strip any proxy password before returning.
		return httpProxy.replaceFirst(":.*?@(?!.*@)", ":{Password}@");
	}

	/**
	 * Gets the proxy.
	 *
	 * @param runtimeConfiguration The configuration
	 * @return Proxy object
	 */
	private static Proxy getProxy(
		IRuntimeConfiguration runtimeConfiguration,
		final String host)
	{
		// One proxy string is used for HTTP, FTP and SSL alike.
		Proxy proxy = new Proxy();

		final String proxyArgValue = getBrowserProxyArgument(runtimeConfiguration, host);
		if(!StringUtils.isEmpty(proxyArgValue))
		{
			// Explicitly set the proxy type as manual
			proxy	.setProxyType(ProxyType.MANUAL)
					.setHttpProxy(proxyArgValue)
					.setFtpProxy(proxyArgValue)
					.setSslProxy(proxyArgValue);
			return proxy;
		}

		// No proxy specified so explicitly use a direct connection.
		proxy.setProxyType(ProxyType.DIRECT);
		return proxy;
	}

	/**
	 * Creates a proxy set to AUTODETECT.
	 */
	public static Proxy getAutodetectProxy()
	{
		Proxy proxy = new Proxy();
		proxy.setProxyType(ProxyType.AUTODETECT);
		return proxy;
	}

	/**
	 * Gets /Formats the Http Proxy Details to be passed in Browser Options
	 *
	 * @param runtimeConfiguration The configuration
	 * @param host the host
	 * @return browser proxy argument
	 */
	private static String getBrowserProxyArgument(
		IRuntimeConfiguration runtimeConfiguration,
		final String host)
	{
		String proxyHost = null;
		int proxyPort = 0;
		// Only an HTTP-type proxy with an address counts; any other type or a null result leaves
		// proxyArgValue null, so the caller falls back to DIRECT.
		java.net.Proxy provarProxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, host);
		if(provarProxy != null && provarProxy.address() != null && java.net.Proxy.Type.HTTP == provarProxy.type())
		{
			InetSocketAddress proxyAddress = (InetSocketAddress) provarProxy.address();
			proxyHost = proxyAddress.getHostName();
			proxyPort = proxyAddress.getPort();
		}

		String proxyArgValue = null;
		if(!StringUtils.isEmpty(proxyHost))
		{
			proxyArgValue = proxyHost;
			if(proxyPort > 0)
			{
				// For host "proxy.local" and port 8080 this gives "proxy.local:8080"; a port of 0
				// or less is left off.
				proxyArgValue += ":" + String.valueOf(proxyPort);
			}
			String proxyUser = ProxySupport.getProxyUseName();
			String proxyPassword = ProxySupport.getProxyPassword();
			if(!StringUtils.isEmpty(proxyUser) && !StringUtils.isEmpty(proxyPassword))
			{
				// Add user and password.
				int slashPos = proxyArgValue.indexOf("//");
				if(slashPos >= 0)
				{
					proxyArgValue = proxyArgValue.substring(0, slashPos + 1) + proxyUser + ':' + proxyPassword + '@' + proxyArgValue.substring(slashPos + 2);
				}
				else
				{
					proxyArgValue = proxyUser + ':' + proxyPassword + '@' + proxyArgValue;
				}
			}
		}
		return proxyArgValue;
	}

	/**
	 * Creates a PAC proxy.
	 *
	 * @param pacUrl PAC Url
	 * @return Proxy object
	 */
	private static Proxy getPACProxy(String pacUrl)
	{
		Proxy proxy = new Proxy();
		proxy.setProxyType(ProxyType.PAC);
		proxy.setProxyAutoconfigUrl(pacUrl);
		return proxy;
	}

	private static boolean setNoProxyForLocalHost()
	{
		// Defaults to true when the property is unset; any value other than a case-insensitive
		// "true" turns the local bypass off.
		return Boolean.valueOf(System.getProperty("com.elridor.proxy.bypass.local", "true"));  //$NON-NLS-1$
	}

	private static String getNoProxyList(IRuntimeConfiguration runtimeConfiguration)
	{
		String noProxyList = "localhost,127.0.0.1";
		try
		{
			noProxyList += "," + InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			// If the local address can't be resolved, the failure is logged and the list keeps
			// only the two fixed entries.
			runtimeConfiguration.getTestLogger().severe("Failed to get localHost from InetAddress:" + MessageSupport.getExceptionClassesAndMessages(e));
		}
		return noProxyList;
	}

	private static void addNoProxyList(
		IRuntimeConfiguration runtimeConfiguration,
		Proxy proxy,
		long desiredCapLogRecordSeqNumber)
	{
		String noProxyList = BrowserProxySupport.getNoProxyList(runtimeConfiguration);
		proxy.setNoProxy(noProxyList);
		LoggingSupport.logDiagnostic(
			runtimeConfiguration,
			desiredCapLogRecordSeqNumber,
			"test.def.sf.conn.inProgress.bypassProxyTypeAndLocalAdd",
			proxy.getProxyType(),
			noProxyList);
	}

	private static void addNoProxyListInChromeOptions(
		IRuntimeConfiguration runtimeConfiguration,
		ChromeOptions chromeOptions,
		long desiredCapLogRecordSeqNumber)
	{
		// Uses the same comma-separated list as the Firefox preference and Proxy.setNoProxy.
		String noProxyForLocalHostArg = "--proxy-bypass-list="+ BrowserProxySupport.getNoProxyList(runtimeConfiguration);
		chromeOptions.addArguments(noProxyForLocalHostArg);
		LoggingSupport.logDiagnostic(
			runtimeConfiguration,
			desiredCapLogRecordSeqNumber,
			"test.def.sf.conn.inProgress.switchToBypassProxy",
			noProxyForLocalHostArg);
	}
}
