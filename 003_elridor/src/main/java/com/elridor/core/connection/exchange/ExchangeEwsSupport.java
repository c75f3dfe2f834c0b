/*
 * Builds Exchange Web Services clients for Exchange connections and uses them to look up mail
 * folders. getConnection hands out connection objects: shared by name through a static map, or new
 * on each call. getExchangeService builds the ExchangeService on a connection the first time it is
 * needed, with credentials, a timeout, tracing, an endpoint URL and a proxy, then stores it there
 * so later calls reuse it. getEwsFolder finds a folder by display name through that service.
 * testConnection runs that lookup for "Inbox" on a throwaway connection.
 */
package com.elridor.core.connection.exchange;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.support.java.CollectionSupport;

import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.support.proxy.ProxySupport;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.core.EwsUtilities;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.lang3.StringUtils;

public class ExchangeEwsSupport {

	/**
	 * Read once at class load; any value other than "true" in any letter case leaves tracing off.
	 */
	private static final boolean TRACE = Boolean.parseBoolean(System.getProperty("com.elridor.exchange.trace", "false"));

	/**
	 * Keyed by the connection details' name, so shared callers using the same name get one
	 * connection object and, once built, one ExchangeService.
	 */
	private static Map<String, ExchangeEwsConnection> connectionMap = new HashMap<>();

	// ==============================================================================================================================
	// Exchange Connection
	// ==============================================================================================================================
	public static ExchangeEwsConnection getConnection(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, boolean refresh, boolean shared) {
		ExchangeEwsConnection connection;

		if (shared) {
			connection = connectionMap.get(connectionDetails.getName());
			// With refresh set, the entry is replaced by a fresh connection whose service is not
			// yet built, so the next getExchangeService call creates a new one.
			if (connection == null || refresh) {
				connection = new ExchangeEwsConnection(runtimeConfiguration, connectionDetails, null);
				connectionMap.put(connectionDetails.getName(), connection);
			}
		} else {
			// Unshared connections are kept nowhere here, so the caller holds the only reference
			// to them and their services.
			connection = new ExchangeEwsConnection(runtimeConfiguration, connectionDetails, null);
		}
		return connection;
	}

	public static void testConnection(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IExecutionContext executionContext) throws Exception {
		if (executionContext != null) {
			// Progress goes 10, then 20, then 50 and 70 inside getEwsFolder; a null
			// executionContext skips all reporting.
			executionContext.worked(10);
		}

		ExchangeEwsConnection exchangeConnection = new ExchangeEwsConnection(runtimeConfiguration, connectionDetails, null);

		if (executionContext != null) {
			executionContext.worked(20);
			executionContext.setTaskName("Initiating exchange service");
		}

		Folder inboxFolder;
		try {
			inboxFolder = ExchangeEwsSupport.getEwsFolder(runtimeConfiguration, exchangeConnection, "Inbox", executionContext);
		} finally {
			// Runs even when the lookup throws, so a service built during the test is closed; this
			// test connection is never put in the shared map.
			ExchangeService testService = exchangeConnection.getExchangeService();
			if (testService != null) {
				testService.close();
			}
		}
		// Reached only when the lookup returned without throwing; a null result becomes a
		// MessageWrapperException.
		if (inboxFolder == null) {
			throw new MessageWrapperException("Failed to find Inbox folder");
		}

	}

	// ==============================================================================================================================
	// Exchange Service
	// ==============================================================================================================================
	public static ExchangeService getExchangeService(IRuntimeConfiguration runtimeConfiguration, ExchangeEwsConnection exchangeConnection) throws Exception {
		ExchangeUrl exchangeUrl = exchangeConnection.getExchangeUrl();

		ExchangeService service = exchangeConnection.getExchangeService();
		// A service already on the connection is returned unchanged, even if the connection's
		// ExchangeUrl was replaced after it was built.
		if (service == null) {
			// The target version is fixed at Exchange 2010 SP2 for every service built here.
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);

			String domain = ExchangeImapSupport.getDomain(exchangeUrl);
			String user = ExchangeImapSupport.getUserWithoutDomain(exchangeUrl);

			WebCredentials credentials;
			// Without a domain, the credentials carry only user and password; otherwise the domain
			// is passed as well, for a domain-qualified login.
			if (StringUtils.isEmpty(domain)) {
				credentials = new WebCredentials(user, exchangeUrl.getPassword());
			} else {
				credentials = new WebCredentials(user, exchangeUrl.getPassword(), domain);
			}
			service.setCredentials(credentials);

			// In milliseconds, so each request may take up to two minutes.
			service.setTimeout(120000);

			service.setTraceEnabled(TRACE);
			// All trace flags are on, but output appears only when TRACE is true: setTraceEnabled
			// gates it, and the listener checks TRACE again before writing "Type:<type>
			// Message:<message>" to the test logger.
			service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
			service.setTraceListener(new ITraceListener() {
				public void trace(String traceType, String traceMessage) {
					if (TRACE) {
						runtimeConfiguration.getTestLogger().info(new StringBuilder().append("Type:").append(traceType).append(" Message:").append(traceMessage).toString());
					}
				}
			});

			if (!StringUtils.isEmpty(exchangeUrl.getHostName())) {
				service.setUrl(new URI(new StringBuilder().append("https://").append(exchangeUrl.getHostName()).append("/EWS/Exchange.asmx").toString()));
			} else {
				String emailDomain = EwsUtilities.domainFromEmailAddress(user);
				String autoDiscoverUrl = new StringBuilder().append("https://").append(emailDomain).append("/autodiscover/autodiscover.xml").toString();
				setProxyForExchangeService(runtimeConfiguration, new URI(autoDiscoverUrl), service);

				try {
					service.autodiscoverUrl(user, new IAutodiscoverRedirectionUrl() {

						public boolean autodiscoverRedirectionUrlValidationCallback(String redirectionUrl) throws AutodiscoverLocalException {
							return StringUtils.startsWithIgnoreCase(redirectionUrl, "https://");
						}
					});
				} catch (Exception e) {
					// Any discovery failure is rethrown with the full user value from the URL and
					// the classes and messages gathered by MessageSupport. Nothing is stored on
					// the connection, so a later call starts over.
					throw new MessageWrapperException(new StringBuilder().append("Exchange endpoint auto-discovery failed.  User: ").append(exchangeUrl.getUser()).append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				}
			}

			// set proxy
			setProxyForExchangeService(runtimeConfiguration, service.getUrl(), service);

			// Stored only after every step above succeeded, so a failure leaves the connection
			// without a service and the next call repeats the whole setup. The proxy step just
			// before uses the final endpoint URL; in the host-name case it is the only proxy
			// setting.
			exchangeConnection.setExchangeService(service);
		}

		return service;
	}

	public static Folder getEwsFolder(IRuntimeConfiguration runtimeConfiguration, ExchangeEwsConnection exchangeConnection, String folderName, IExecutionContext executionContext) throws Exception {
		ExchangeService service = ExchangeEwsSupport.getExchangeService(runtimeConfiguration, exchangeConnection);

		if (executionContext != null) {
			executionContext.setTaskName(new StringBuilder().append("Fiding folder: ").append(folderName).toString());
			executionContext.worked(50);
		}

		// A page size of 10 caps the matches returned, and only the first is used.
		FolderView view = new FolderView(10);
		// Fetches only the id and display name of each match to keep the response small.
		view.setPropertySet(new PropertySet(BasePropertySet.IdOnly));
		view.getPropertySet().add(FolderSchema.DisplayName);

		// Filter on a Folder of a specific display name.
		SearchFilter.IsEqualTo displayNameFilter = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);

		// Deep traversal searches every folder below the mailbox root, not just its direct
		// children, so any nested folder with that display name can match.
		view.setTraversal(FolderTraversal.Deep);
		if (executionContext != null) {
			executionContext.worked(70);
		}

		FindFoldersResults findFolderResults = service.findFolders(WellKnownFolderName.Root, displayNameFilter, view);
		return CollectionSupport.first(findFolderResults.getFolders());
	}

	public static void getEmailSignature(IRuntimeConfiguration runtimeConfiguration, ExchangeImapConnection connection) {
	}

	// ===========================================================================
	// private methods
	// ===========================================================================
	private static void setProxyForExchangeService(IRuntimeConfiguration runtimeConfiguration, URI targetUrl, ExchangeService service) {
		String exchangeHost = targetUrl.getHost();

		Proxy proxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, targetUrl.toString());
		WebProxyCredentials webProxyCredentials = null;
		// With no proxy, or a proxy without an address, the service's proxy setting is left as it
		// was.
		if (proxy != null && proxy.address() != null) {
			InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();

			if (!StringUtils.isEmpty(ProxySupport.getProxyUseName())) {
				String exchangeDomain = exchangeHost.startsWith("www.") ? exchangeHost.substring(4) : exchangeHost;
				webProxyCredentials = new WebProxyCredentials(ProxySupport.getProxyUseName(), ProxySupport.getProxyPassword(), exchangeDomain);
			}

			// Credentials are attached only when ProxySupport has a non-empty user name.
			WebProxy webProxy = (webProxyCredentials == null) ? new WebProxy(proxyAddress.getHostName(), proxyAddress.getPort()) : new WebProxy(proxyAddress.getHostName(), proxyAddress.getPort(), webProxyCredentials);
			service.setWebProxy(webProxy);
		}
	}


}
