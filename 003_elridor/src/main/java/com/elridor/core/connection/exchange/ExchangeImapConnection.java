/*
 * Holds the state of one Exchange IMAP connection: the connection details and state passed in, an
 * ExchangeUrl parsed from the details' URL string and secure properties, and IMAP and SMTP mail
 * sessions plus an IMAP store. The sessions and store start null and are set from outside through
 * setters. Name reads and writes pass through to the details object. close leaves the sessions and
 * store as they are, so whoever set them must close them.
 */
package com.elridor.core.connection.exchange;

import com.elridor.core.connection.jdbc.ReferenceCountedConnection;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.sun.mail.imap.IMAPStore;

import javax.mail.Session;

public class ExchangeImapConnection extends ReferenceCountedConnection {

	private IConnectionDetails connectionDetails;
	private IConnectionState connectionState;
	private Session imapSession;
	private Session smtpSession;
	private IMAPStore imapStore;
	private ExchangeUrl exchangeUrl;

	public ExchangeImapConnection(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IConnectionState connectionState) {

		this.connectionDetails = connectionDetails;
		this.connectionState = connectionState;
		// Parsed once here. Replacing it later through setExchangeUrl leaves any sessions or store
		// already set unchanged.
		this.exchangeUrl = new ExchangeUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	// ==========================================================================
	// Exchange IMAP Connection
	// ==========================================================================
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

	public ExchangeUrl getExchangeUrl() {
		return exchangeUrl;
	}

	public void setExchangeUrl(ExchangeUrl exchangeUrl) {
		this.exchangeUrl = exchangeUrl;
	}

	// ==========================================================================
	// IRuntimeConnection
	// ==========================================================================
	@Override
	public IRuntimeConnection getParentConnection() {
		// There is no parent connection, and setParentConnection ignores its argument, so this is
		// always null.
		return null;
	}

	@Override
	public void setParentConnection(IRuntimeConnection parent) {
	}

	@Override
	public IConnectionState getConnectionState() {
		return connectionState;
	}

	@Override
	public void close(IRuntimeConfiguration testExecutionContext) {
	}

	@Override
	public String getName() {
		return connectionDetails.getName();
	}

	@Override
	public void setName(String value) {
		// Writes into the details object itself, so getName and anything else holding those
		// details see the new name.
		connectionDetails.setName(value);
	}

	@Override
	public IConnectionDetails getConnectionDetails() {
		return connectionDetails;
	}

	public IMAPStore getImapStore() {
		return imapStore;
	}

	public void setImapStore(IMAPStore imapStore) {
		this.imapStore = imapStore;
	}

	@Override
	public String getResourceTypeTitle() {
		return "Google Connection";
	}

}
