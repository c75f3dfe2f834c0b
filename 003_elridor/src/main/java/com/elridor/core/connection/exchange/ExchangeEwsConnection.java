/*
 * Holds the state of one Exchange Web Services connection: the connection details and state passed
 * in, an ExchangeUrl parsed from the details' URL string and secure properties, and an
 * ExchangeService. The service starts null and is set from outside;
 * ExchangeEwsSupport.getExchangeService builds one and stores it here. Name reads and writes go
 * straight through to the details object. Closing drops the service so the next caller builds a
 * fresh one.
 */
package com.elridor.core.connection.exchange;

import com.elridor.core.connection.jdbc.ReferenceCountedConnection;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;

import microsoft.exchange.webservices.data.core.ExchangeService;

public class ExchangeEwsConnection extends ReferenceCountedConnection {

	private IConnectionDetails connectionDetails;
	private IConnectionState connectionState;
	private ExchangeService exchangeService;
	/**
	 * Parsed once in the constructor. Replacing it through the setter leaves an already built
	 * service alone, and that service keeps the credentials and URL it was made with.
	 */
	private ExchangeUrl exchangeUrl;

	public ExchangeEwsConnection(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IConnectionState connectionState) {
		this.connectionDetails = connectionDetails;
		this.connectionState = connectionState;
		this.exchangeUrl = new ExchangeUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	// ==========================================================================
	// Exchange EWS Connection
	// ==========================================================================
	public ExchangeService getExchangeService() {
		return exchangeService;
	}

	public void setExchangeService(ExchangeService value) {
		this.exchangeService = value;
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

	/**
	 * Closes the service, if one was built, and clears the reference.
	 */
	@Override
	public void close(IRuntimeConfiguration testExecutionContext) {
		if (exchangeService != null) {
			try {
				exchangeService.close();
			} catch (Exception e) {
				// Ignore errors while closing the service
			}
			// Cleared even when close threw, so a later getExchangeService call builds a new
			// service instead of reusing a closed one.
			exchangeService = null;
		}
	}

	@Override
	public String getName() {
		return connectionDetails.getName();
	}

	@Override
	public void setName(String value) {
		connectionDetails.setName(value);
	}

	@Override
	public IConnectionDetails getConnectionDetails() {
		return connectionDetails;
	}

	@Override
	public String getResourceTypeTitle() {
		return "Exchange EWS Connection";
	}
}
