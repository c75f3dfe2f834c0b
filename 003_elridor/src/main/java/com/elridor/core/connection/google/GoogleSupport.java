/*
 * Builds and caches the mail objects a Google Mail connection needs. getConnection keeps one
 * GoogleConnection per connection name. The session getters create each session lazily from mail
 * properties derived from its GoogleUrl and store it on the connection. The transport and store
 * getters connect with the user and with the secret chosen by the authentication type. Callers get
 * a connection first, then a store, folder or transport; the store is reused while it stays
 * connected, but each transport call opens a new transport.
 */
package com.elridor.core.connection.google;

import com.elridor.core.connection.google.GoogleUrl.AuthenticationType;
import com.elridor.core.connection.google.GoogleUrl.JavamailProxyType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.smtp.SMTPTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;

/**
 * Google Mail over IMAPS (reading) and SMTPS (sending), signed in with the password or, for
 * OAUTH, the access token through XOAUTH2. The hosts are Gmail's; the system properties
 * com.elridor.google.imapHost/imapPort and com.elridor.google.smtpHost/smtpPort point them
 * elsewhere.
 */
public class GoogleSupport {

	/**
	 * These defaults apply only when the matching system property is unset.
	 */
	private static final String IMAP_HOST = "imap.gmail.com";
	private static final int IMAP_PORT = 993;
	private static final String SMTP_HOST = "smtp.gmail.com";
	private static final int SMTP_PORT = 465;

	/**
	 * Keyed by connection name; an entry is replaced only when refresh is requested.
	 */
	private static final Map<String, GoogleConnection> connectionMap = new HashMap<String, GoogleConnection>();

	/**
	 * Synchronized, so concurrent callers share one map entry per name. When refresh is true, a
	 * new connection replaces the map entry. The runtime configuration is passed on, and the new
	 * connection gets a null state.
	 */
	public static synchronized GoogleConnection getConnection(IRuntimeConfiguration runtimeConfiguration,
			IConnectionDetails connectionDetails, boolean refresh) {
		GoogleConnection connection = connectionMap.get(connectionDetails.getName());
		if (connection == null || refresh) {
			connection = new GoogleConnection(runtimeConfiguration, connectionDetails, null);
			connectionMap.put(connectionDetails.getName(), connection);
		}
		return connection;
	}

	public static Session getImapSession(IRuntimeConfiguration runtimeConfiguration, GoogleConnection connection) {
		if (connection.getImapSession() == null) {
			// Session.getInstance gives a new, unshared session for these properties. It is cached
			// on the connection, so later calls reuse it.
			connection.setImapSession(Session.getInstance(getMailProperties(connection.getGoogleUrl(), "imaps")));
		}
		return connection.getImapSession();
	}

	public static Session getSmtpSession(IRuntimeConfiguration runtimeConfiguration, GoogleConnection connection) {
		if (connection.getSmtpSession() == null) {
			Properties props = getMailProperties(connection.getGoogleUrl(), "smtps");
			// The auth flag is set only on the SMTP side, so the smtps transport signs in with the
			// credentials passed to connect.
			props.put("mail.smtps.auth", "true");
			connection.setSmtpSession(Session.getInstance(props));
		}
		return connection.getSmtpSession();
	}

	/**
	 * A transport connected and signed in to the SMTP host; the caller sends and closes it.
	 */
	public static SMTPTransport getSmtpTransport(IRuntimeConfiguration runtimeConfiguration, GoogleConnection connection)
			throws Exception {
		Session session = getSmtpSession(runtimeConfiguration, connection);
		SMTPTransport transport = (SMTPTransport) session.getTransport("smtps");
		GoogleUrl googleUrl = connection.getGoogleUrl();
		// The host and port are read from the system properties on each call. For example, with
		// neither property set, this connects to smtp.gmail.com on port 465.
		transport.connect(System.getProperty("com.elridor.google.smtpHost", SMTP_HOST),
				Integer.getInteger("com.elridor.google.smtpPort", SMTP_PORT), googleUrl.getUser(), getSecret(googleUrl));
		return transport;
	}

	/**
	 * The connection's IMAP store, connected on first use and kept until the connection closes.
	 */
	public static IMAPStore getImapStore(IRuntimeConfiguration runtimeConfiguration, GoogleConnection connection)
			throws Exception {
		// A store that has lost its connection is replaced by a new one rather than reconnected.
		if (connection.getImapStore() == null || !connection.getImapStore().isConnected()) {
			IMAPStore store = (IMAPStore) getImapSession(runtimeConfiguration, connection).getStore("imaps");
			GoogleUrl googleUrl = connection.getGoogleUrl();
			store.connect(System.getProperty("com.elridor.google.imapHost", IMAP_HOST),
					Integer.getInteger("com.elridor.google.imapPort", IMAP_PORT), googleUrl.getUser(), getSecret(googleUrl));
			connection.setImapStore(store);
		}
		return connection.getImapStore();
	}

	public static Folder getImapFolder(IRuntimeConfiguration runtimeConfiguration, GoogleConnection connection,
			String folderName) throws Exception {
		// getFolder only names the folder; the caller opens it.
		return getImapStore(runtimeConfiguration, connection).getFolder(folderName);
	}

	private static String getSecret(GoogleUrl googleUrl) {
		// Any type other than PASSWORD, including OAUTH, uses the access token as the secret.
		return googleUrl.getAuthenticationType() == AuthenticationType.PASSWORD ? googleUrl.getPassword()
				: googleUrl.getAccessToken();
	}

	private static Properties getMailProperties(GoogleUrl googleUrl, String protocol) {
		Properties props = new Properties();
		// For OAUTH the access token goes in the password argument, and XOAUTH2 is the only
		// mechanism offered.
		if (googleUrl.getAuthenticationType() == AuthenticationType.OAUTH) {
			props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
		}
		if (googleUrl.getProxyHost() != null) {
			// Any proxy type other than HTTP is treated as SOCKS; for example, protocol imaps with
			// a SOCKS proxy sets mail.imaps.socks.host.
			String kind = googleUrl.getProxyType() == JavamailProxyType.HTTP ? "proxy" : "socks";
			props.put("mail." + protocol + "." + kind + ".host", googleUrl.getProxyHost());
			// A port of zero or less leaves the port property unset, so the JavaMail default
			// applies.
			if (googleUrl.getProxyPort() > 0) {
				props.put("mail." + protocol + "." + kind + ".port", String.valueOf(googleUrl.getProxyPort()));
			}
			// Proxy credentials are set only for HTTP proxies; none are passed for SOCKS.
			if (googleUrl.getProxyType() == JavamailProxyType.HTTP && googleUrl.getProxyUser() != null) {
				props.put("mail." + protocol + ".proxy.user", googleUrl.getProxyUser());
				props.put("mail." + protocol + ".proxy.password", String.valueOf(googleUrl.getProxyPassword()));
			}
		}
		return props;
	}
}
