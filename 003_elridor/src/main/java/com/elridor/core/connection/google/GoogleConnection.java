/*
 * Holds the mail state of one Google Mail connection: the details and state it was built with, and
 * the URL parsed once from the details' URL string and secure properties. The IMAP and SMTP
 * sessions and the IMAP store stay null until they are set from outside. close releases only the
 * store and keeps the sessions, so a later request can build a new store on the cached IMAP
 * session.
 */
package com.elridor.core.connection.google;

import com.elridor.core.connection.jdbc.ReferenceCountedConnection;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.sun.mail.imap.IMAPStore;

import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * Holds the IMAP and SMTP sessions, the IMAP store and the parsed URL of one Google Mail
 * connection. GoogleSupport creates and fills it; close releases the store.
 */
public class GoogleConnection extends ReferenceCountedConnection {

	private IConnectionDetails connectionDetails;
	private IConnectionState connectionState;
	private Session imapSession;
	private Session smtpSession;
	private IMAPStore imapStore;
	private GoogleUrl googleUrl;

	public GoogleConnection(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IConnectionState connectionState) {
		this.connectionDetails = connectionDetails;
		this.connectionState = connectionState;
		// The URL is parsed only here, so later changes to the details' URL string are not seen
		// through getGoogleUrl.
		this.googleUrl = new GoogleUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	public Session getImapSession() {
		return imapSession;
	}

	public void setImapSession(Session imapSession) {
		this.imapSession = imapSession;
	}

	public Session getSmtpSession() {
		return smtpSession;
	}

	public void setSmtpSession(Session smtpSession) {
		this.smtpSession = smtpSession;
	}

	public IMAPStore getImapStore() {
		return imapStore;
	}

	public void setImapStore(IMAPStore imapStore) {
		this.imapStore = imapStore;
	}

	public GoogleUrl getGoogleUrl() {
		return googleUrl;
	}

	@Override
	public IRuntimeConnection getParentConnection() {
		// There is no parent connection; setParentConnection ignores its argument, so this stays
		// null.
		return null;
	}

	@Override
	public void setParentConnection(IRuntimeConnection parent) {
	}

	@Override
	public IConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Closes the IMAP store; the next use opens a new one.
	 */
	@Override
	public void close(IRuntimeConfiguration runtimeConfiguration) {
		if (imapStore != null) {
			try {
				imapStore.close();
			} catch (MessagingException e) {
				// A close failure is only logged, as a warning and only when a runtime
				// configuration is given; it is never thrown.
				if (runtimeConfiguration != null) {
					runtimeConfiguration.getTestLogger().warning("Error closing Google Mail store: " + e.getMessage());
				}
			}
			// The store is cleared even after a failed close, so the next store request builds a
			// fresh one.
			imapStore = null;
		}
	}

	@Override
	public String getName() {
		return connectionDetails.getName();
	}

	@Override
	public void setName(String value) {
		// Renaming writes through to the details object, so getName and the details always agree.
		connectionDetails.setName(value);
	}

	@Override
	public IConnectionDetails getConnectionDetails() {
		return connectionDetails;
	}

	@Override
	public String getResourceTypeTitle() {
		return "Google Connection";
	}
}
