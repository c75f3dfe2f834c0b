/*
 * Base handler for SOAP service connections. It never accepts an operation and its perform does
 * nothing, so subclasses that override accept and perform do the work. They inherit certificate
 * handling and the SoapServiceUrl parsing of the connection URL.
 */
package com.elridor.core.connection.soap;

import com.elridor.core.connection.rest.AbstractWebServiceCertificateHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.ITestExecutionContext;

import java.util.List;
import java.util.Map;

public class SoapServiceConnectionHandler extends AbstractWebServiceCertificateHandler implements IConnectionHandler {
	public static final String NAME = "soapservice";
	/**
	 * Standard namespace URIs for WSDL 1.1 definitions, the WSDL SOAP binding and the SOAP 1.1
	 * envelope.
	 */
	public static final String XMLNS_WSDL = "http://schemas.xmlsoap.org/wsdl/";
	public static final String XMLNS_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String XMLNS_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Always false, so this base handler is never selected for an operation by itself.
	 */
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		return false;
	}
	
	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		return null;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalParameters) {
		return null;
	}
	
	/**
	 * Each call builds a new SoapServiceUrl from the URL string and the secure properties.
	 */
	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		return new SoapServiceUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}
}
