/*
 * Runtime connection for SOAP services that reuses WebServiceConnection, changing only its
 * resource type title.
 */
package com.elridor.core.connection.soap;

import com.elridor.core.connection.webservice.WebServiceConnection;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.testapi.ITestExecutionContext;

public class SoapServiceConnection extends WebServiceConnection {
	public SoapServiceConnection() {
	}

	public SoapServiceConnection(ITestExecutionContext testExecutionContext, String name, IConnectionDetails connectionDetails, IConnectionState connectionState) {
		super(testExecutionContext, name, connectionDetails, connectionState);
	}

	@Override
	public String getResourceTypeTitle() {
		return "SoapServiceConnection";
	}

	/**
	 * Returns itself, because this object already is the web service connection.
	 */
	@Override
	public WebServiceConnection getWebServiceConnection() {
		return this;
	}
}
