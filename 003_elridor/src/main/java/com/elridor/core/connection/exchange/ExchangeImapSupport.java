/*
 * Builds and caches the JavaMail objects for one Exchange connection: the IMAP session, the IMAP
 * store and the SMTP session are each created on first use and stored on the
 * ExchangeImapConnection, so later calls reuse them. getImapStore always goes through
 * getImapSession first, and getImapRoot and testConnection both list every folder through that
 * store. The mail host is the connection's own host for the IMAP server type and a fixed online
 * host for every other type. NTLM is requested only for the IMAP type when the user has a
 * "DOMAIN\name" form. Any proxy from ProxyFactory is copied into the session properties.
 */
package com.elridor.core.connection.exchange;

import com.elridor.core.connection.exchange.ExchangeUrl.ServerType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.support.proxy.ProxyFactory;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.smtp.SMTPTransport;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.URLName;

import org.apache.commons.lang3.StringUtils;

public class ExchangeImapSupport {

	/**
	 * Static cache shared by all callers, keyed by the connection details' name; one name maps to
	 * one connection until a refresh replaces it.
	 */
	private static Map<String,ExchangeImapConnection> connectionMap = new HashMap<String,ExchangeImapConnection>();
	/**
	 * Used in place of the configured host whenever the server type is not IMAP (ONLINE, the
	 * default, or EWS).
	 */
	private static final String ONLINE_IMAP_HOST = "outlook.office365.com";
	private static final String ONLINE_SMTP_HOST = "smtp.office365.com";

	/**
	 * Returns the cached connection, or builds and caches a new one when none exists or refresh is
	 * true; a refresh replaces the map entry and does not close the sessions or store of the old
	 * connection.
	 */
	public static ExchangeImapConnection getConnection(final IRuntimeConfiguration runtimeConfiguration, final IConnectionDetails connectionDetails, final boolean refresh) {
		ExchangeImapConnection connection = connectionMap.get(connectionDetails.getName());
		if(connection == null || refresh){
			connection = new ExchangeImapConnection(runtimeConfiguration, connectionDetails, null);
			connectionMap.put(connectionDetails.getName(), connection);
		}
		return connection;
	}

	/**
	 * Turns the flat list("*") result, which holds folders at every depth, into a MailFolder tree
	 * under a synthetic ROOT node.
	 */
	public static MailFolder getImapRoot(final IRuntimeConfiguration runtimeConfiguration, final ExchangeImapConnection exchangeConnection) throws Exception{
		MailFolder root = new MailFolder(null,"ROOT","ROOT");

		// Reuses the connection's store if one is already connected; otherwise this call opens it.
		Folder[] folders = getImapStore(null, exchangeConnection, null).getDefaultFolder().list("*");

		for(Folder f : folders){
			//CHECKSTYLE IGNORE ForbidWhitespaceAfterCheck FOR 1 LINE
			List<Folder> parents = new ArrayList<Folder>();

			// Climbs from the folder up to, but not including, the default folder, whose name is
			// empty; ROOT stands in for it.
			while(f != null && !StringUtils.isEmpty(f.getName())){
				parents.add(f);
				f = f.getParent();
			}
			MailFolder parentMailFolder = root;

			// Walks the chain from the topmost ancestor down, reusing a child with the same name
			// when there is one. For example, listing "Inbox" and then "Inbox/Work" yields one
			// Inbox node with a single Work child.
			for(int parentIndex = parents.size() - 1;parentIndex >= 0; parentIndex--){
				Folder imapFolder = parents.get(parentIndex);
				MailFolder mf = null;
				if(parentMailFolder.getChildren() != null) {
					for (MailFolder c : parentMailFolder.getChildren()) {
						if(imapFolder.getName().equals(c.getName())) {
							mf = c;
							break;
						}
					}
				}
				if(mf == null) {
					mf = new MailFolder(parentMailFolder, imapFolder);
					parentMailFolder.addChild(mf);
				}
				parentMailFolder = mf;
			}

		}

		return root;
	}

	/**
	 * Runs against a fresh connection that is not put in the cache. Progress is reported as 10,
	 * then 20, and opening the store reports into a sub-context of 80. The test fails when no
	 * folder comes back.
	 */
	public static void testConnection(final IRuntimeConfiguration runtimeConfiguration, final IConnectionDetails connectionDetails, final IExecutionContext executionContext) throws Exception{
		if(executionContext != null){
			executionContext.worked(10);
		}

		ExchangeImapConnection exchangeConnection = new ExchangeImapConnection(runtimeConfiguration, connectionDetails, null);

		if(executionContext != null){
			executionContext.worked(20);
		}

		IExecutionContext subExecutionContext = executionContext != null ? executionContext.subExecutionContext(80) : null;
		try {
			Folder[] folders = getImapStore(null, exchangeConnection, subExecutionContext).getDefaultFolder().list("*");
			if(folders == null || folders.length == 0){
				throw new MessageWrapperException("Failed to list folders");
			}
		} finally {
			// The store is null when the connect call failed before it was stored, so it is closed
			// only when present; this runs on success and on failure.
			IMAPStore testStore = exchangeConnection.getImapStore();
			if(testStore != null){
				testStore.close();
			}
		}

	}

	/**
	 * Creates the IMAP session once per connection with the "imaps" store protocol; the session is
	 * cached on the connection, so property changes only take effect on a new connection.
	 */
	public static Session getImapSession(final IRuntimeConfiguration runtimeConfiguration, final ExchangeImapConnection exchangeConnection) throws Exception{
		Session imapSession = exchangeConnection.getImapSession();
		if(imapSession == null) {
			ExchangeUrl exchangeUrl = exchangeConnection.getExchangeUrl();

			Properties props = new Properties();
			props.setProperty("mail.store.protocol", "imaps");
			if(exchangeUrl.getServerType() == ServerType.IMAP && getDomain(exchangeUrl) != null){
				props.put("mail.imaps.auth.mechanisms", "NTLM");
				props.put("mail.imaps.auth.ntlm.domain", getDomain(exchangeUrl));
			}
			configureProxySettings(runtimeConfiguration, exchangeUrl, "imaps", props);
			// The authenticator reads the user and password from the ExchangeUrl each time
			// JavaMail asks for them, and it strips the domain part of the user.
			final Authenticator authenticator = getJavamailAuthenticator(exchangeUrl);
			imapSession = Session.getInstance(props, authenticator);
			exchangeConnection.setImapSession(imapSession);
			exchangeConnection.setImapSession(imapSession);
		}
		return imapSession;
	}

	private static Authenticator getJavamailAuthenticator(final ExchangeUrl exchangeUrl){
		Authenticator authenticator = new javax.mail.Authenticator() {
			@Override
			protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
				return new javax.mail.PasswordAuthentication(getUserWithoutDomain(exchangeUrl), exchangeUrl.getPassword());
			}
		};
		return authenticator;
	}

	private static java.net.Authenticator getNetAuthenticator(final ExchangeUrl exchangeUrl){
		java.net.Authenticator authenticator = new java.net.Authenticator() {
			@Override
			protected java.net.PasswordAuthentication getPasswordAuthentication() {
				if(getRequestingProtocol() == null){

				} else if(getRequestingProtocol().startsWith("SOCKS")){

				} else if(getRequestingProtocol().startsWith("HTTP")){

				}
				return null;
			}
		};
		return authenticator;
	}

	/**
	 * Creates the SMTP session once per connection. STARTTLS is both enabled and required, and
	 * authentication is on. The same NTLM rule as the IMAP session applies.
	 */
	public static Session getSmtpSession(final IRuntimeConfiguration runtimeConfiguration, final ExchangeImapConnection exchangeConnection) throws Exception{
		Session smtpSession = exchangeConnection.getSmtpSession();
		if(smtpSession == null) {
			ExchangeUrl exchangeUrl = exchangeConnection.getExchangeUrl();

			Properties props = new Properties();
			props.put( "mail.smtp.starttls.enable", "true" );
			props.put( "mail.smtp.starttls.required", "true" );
			props.put( "mail.smtp.sasl.enable", "true" );
			props.put( "mail.smtp.auth", "true" );
			if(exchangeUrl.getServerType() == ServerType.IMAP && getDomain(exchangeUrl) != null){
				props.put("mail.smtp.auth.mechanisms", "NTLM");
				props.put("mail.smtp.auth.ntlm.domain", getDomain(exchangeUrl));
			}
			configureProxySettings(runtimeConfiguration, exchangeUrl, "smtp", props);
			smtpSession = Session.getInstance(props, getJavamailAuthenticator(exchangeUrl));
			smtpSession.setDebug(true);
			exchangeConnection.setSmtpSession(smtpSession);
		}
		return smtpSession;
	}

	/**
	 * Builds a new transport on each call and does not store it on the connection, so the caller
	 * must close it. It connects on port 587 to the configured host for the IMAP type, or to the
	 * fixed SMTP host otherwise.
	 */
	public static SMTPTransport getSmtpTransport(final IRuntimeConfiguration runtimeConfiguration, final ExchangeImapConnection exchangeConnection) throws Exception{
		Session smtpSession = getSmtpSession(runtimeConfiguration, exchangeConnection);

		if(smtpSession == null){
			return null;
		}

		ExchangeUrl exchangeUrl = exchangeConnection.getExchangeUrl();

		URLName urlName = null;
		String hostName = exchangeUrl.getServerType() == ServerType.IMAP ? exchangeUrl.getHostName() : ONLINE_SMTP_HOST;
		SMTPTransport  transport = new SMTPTransport(smtpSession, urlName);
		transport.connect(hostName, 587, getUserWithoutDomain(exchangeConnection.getExchangeUrl()), exchangeUrl.getPassword());

		return transport;
	}

	/**
	 * Ensures the session exists, then returns the connection's store or connects a new one.
	 * Progress is reported as 30, 50 and, only when a store is newly connected, 70.
	 */
	public static IMAPStore getImapStore(final IRuntimeConfiguration runtimeConfiguration, final ExchangeImapConnection exchangeConnection, final IExecutionContext executionContext) throws Exception{
		Session imapSession = getImapSession(runtimeConfiguration, exchangeConnection);

		if(executionContext != null){
			executionContext.worked(30);
		}

		IMAPStore imapStore = exchangeConnection.getImapStore();

		if(executionContext != null){
			executionContext.worked(50);
		}

		if(imapStore == null) {
			ExchangeUrl exchangeUrl = exchangeConnection.getExchangeUrl();
			String hostName = exchangeUrl.getServerType() == ServerType.IMAP ? exchangeUrl.getHostName() : ONLINE_IMAP_HOST;

			imapStore = (IMAPStore) imapSession.getStore("imaps");

			// User and password are null here, so JavaMail asks the session's authenticator for
			// the credentials.
			imapStore.connect(hostName, null, null);

			// The store is cached only after a successful connect, so a failed attempt leaves
			// nothing cached and the next call tries again.
			exchangeConnection.setImapStore(imapStore);
			if(executionContext != null){
				executionContext.worked(70);
			}
		}
		return imapStore;
	}

	/**
	 * JavaMail's getFolder returns a Folder handle without opening it or checking that it exists.
	 */
	public static Folder getImapFolder(final IRuntimeConfiguration runtimeConfiguration, final ExchangeImapConnection exchangeConnection, final String folder) throws Exception{
		IMAPStore store = getImapStore(runtimeConfiguration, exchangeConnection, null);
		Folder mailFolder = store.getFolder(folder);
		return mailFolder;
	}

	public static void getEmailSignature(final IRuntimeConfiguration runtimeConfiguration, final ExchangeImapConnection connection){
		runtimeConfiguration.getTestLogger();
	}

	private static void configureProxySettings(final IRuntimeConfiguration runtimeConfiguration, final ExchangeUrl exchangeUrl, final String mailProtocol,
			final Properties props) {
		String imapHostName = exchangeUrl.getServerType() == ServerType.IMAP ? exchangeUrl.getHostName() : ONLINE_IMAP_HOST;
		String smtpHostName = exchangeUrl.getServerType() == ServerType.IMAP ? exchangeUrl.getHostName() : ONLINE_SMTP_HOST;
		String targetUrl = mailProtocol.equals("imaps") ? "http://" + imapHostName : "http://" + smtpHostName;
		Proxy proxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, targetUrl );
		if(proxy != null && proxy.address() != null && proxy.type() == Proxy.Type.HTTP){
			props.put("proxySet", true);
			InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
			props.put("http.proxyHost", proxyAddress.getHostName());
			props.put("mail." + mailProtocol + ".proxy.host", proxyAddress.getHostName());
			// The port is written only when positive. For example, a SOCKS proxy on port 1080 used
			// for "smtp" gives mail.smtp.socks.port=1080.
			if(proxyAddress.getPort() > 0){
				props.put("http.proxyPort", proxyAddress.getPort());
				props.put("mail." + mailProtocol + ".proxy.port", proxyAddress.getPort());
			}
		} else if(proxy != null && proxy.address() != null && proxy.type() == Proxy.Type.SOCKS){
			props.put("proxySet", true);
			InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
			props.put("socksProxyHost", proxyAddress.getHostName());
			props.put("mail." + mailProtocol + ".socks.host", proxyAddress.getHostName());
			if(proxyAddress.getPort() > 0){
				props.put("socksProxyPort", proxyAddress.getPort());
				props.put("mail." + mailProtocol + ".socks.port", proxyAddress.getPort());
			}
		}
	}

	public static String getDomain(final ExchangeUrl exchangeUrl) {
		int slashPos = exchangeUrl.getUser() == null ? -1 : exchangeUrl.getUser().indexOf('\\');
		if(slashPos < 0){
			return null;
		}
		String domain = exchangeUrl.getUser().substring(0, slashPos);
		return domain;
	}

	public static String getUserWithoutDomain(final ExchangeUrl exchangeUrl){
		int slashPos = exchangeUrl.getUser() == null ? -1 : exchangeUrl.getUser().indexOf('\\');
		if(slashPos < 0){
			return exchangeUrl.getUser();
		}
		String userWithoutDomain = exchangeUrl.getUser().substring(slashPos + 1);
		return userWithoutDomain;
	}

}
