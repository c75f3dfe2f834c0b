/*
 * Sends a SOAP request without authentication for "soapservice:" connections that either name
 * NO_AUTHENTICATION or give no authentication type at all. For the "soapRequest" operation,
 * perform loads the WSDL, reads its targetNamespace and endpoint, builds the body, and opens an
 * HTTP POST, through a proxy when one is configured. It applies certificate settings and a
 * SOAPAction header, writes the body and passes the connection to SoapSupport to read the
 * response. Other operations go to SoapSupport.performSoapServiceConnect.
 */
package com.elridor.core.connection.soap;

import com.elridor.core.connection.rest.AbstractWebServiceUrl;
import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.connection.support.SoapSupport;
import com.elridor.core.connection.support.WebServiceSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapNoAuthenticationHandler extends SoapServiceConnectionHandler {
	public static final String NAME = "soap:noauth";
	
	/**
	 * Both tests are substring checks on the whole URL string. A SOAP URL with no
	 * "authenticationType" text at all is accepted, so it defaults to this handler. A URL naming
	 * BASIC_AUTHENTICATION contains "authenticationType" and is refused unless NO_AUTHENTICATION
	 * also appears somewhere in it.
	 */
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		if (connectionDetails.getUrlString() == null) {
			return false;
		}

		if (connectionDetails.getUrlString().startsWith("soapservice:") &&
				(connectionDetails.getUrlString().contains(AbstractWebServiceUrl.AuthenticationType.NO_AUTHENTICATION.name()) ||
						!connectionDetails.getUrlString().contains(IConnectionUrlImplementation.StandardProperties.authenticationType.name())) ) {
			return true;
		}
		
		return false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		if ("soapRequest".equals(operation)) {
			String operationName = ConnectionSupport.getStringValue(apiArguments, "operation");
			
			Document wsdlDoc = SoapSupport.parseWsdlDoc(testExecutionContext, connectionDetails, apiArguments, runtimeConnection);
			// Stops before any connection is opened when the WSDL cannot be parsed.
			if (wsdlDoc == null) {
				throw new TestFailure("The WSDL could not be loaded.");
			}
			Element	definitionsElem = wsdlDoc.getDocumentElement();

			// get targetNamespace
			String tns = definitionsElem.getAttribute("targetNamespace");

			// get endpoint url
			String soapUrlString = SoapSupport.buildSoapUrlString(testExecutionContext.getTestLogger(), wsdlDoc, apiArguments);

			// Parsed only for its certificate settings; no credentials are read from it in this
			// handler.
			SoapServiceUrl soapServiceUrl = new SoapServiceUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties()); 
			
			// get soap request
			StringBuilder requestBuilder = SoapSupport.buildSoapRequest(apiArguments, wsdlDoc, testExecutionContext); 

			HttpURLConnection connection = null;
			Logger			testLogger = testExecutionContext.getTestLogger();
		
			try {
				URL				url = new URL(soapUrlString);
				Proxy proxy = ProxyFactory.getInstance().getProxy(testExecutionContext, soapUrlString);
				// The proxy is used only when the factory returns one with an address; otherwise
				// the connection is direct.
				if (proxy != null && proxy.address() != null) {
					connection = (HttpURLConnection) url.openConnection(proxy);
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}
				
				// Certificate handling runs before request properties are set and before the body
				// is written.
				handleSSLCertificateForHttpConnection(soapServiceUrl, connection, testExecutionContext.getProjectPath());

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.addRequestProperty("SOAPAction", tns + operationName);
				
				WebServiceSupport.setConnectionCustomHeaders(connection, connectionDetails);
			    
		        // Create SOAP Message
		        MessageFactory		messageFactory = MessageFactory.newInstance();
		        SOAPMessage			soapMessage = messageFactory.createMessage();
		        MimeHeaders			headers = soapMessage.getMimeHeaders();
		        headers.addHeader("SOAPAction", tns + operationName);
				
			} catch (MalformedURLException ex) {
				// Failures while opening or configuring the connection become a TestFailure that
				// includes the endpoint address.
				throw new TestFailure("The address is invalid.  Address: " + soapUrlString + ", Reason: "
						+ ex.getLocalizedMessage());
			} catch (IOException ex) {
				throw new TestFailure("The address could not be opened.  Address: " + soapUrlString + ", Reason: "
						+ ex.getLocalizedMessage());
			} catch (SOAPException ex) {
				throw new TestFailure("Unable to get message factory  Address: " + soapUrlString + ", Reason: "
						+ ex.getLocalizedMessage());
			}
			
			OutputStreamWriter requestWriter = null;
	
			try {
	
				testLogger.info("Sending payload.  Length: " + requestBuilder.length());
	
				// HttpURLConnection needs doOutput enabled before getOutputStream, or it throws a
				// ProtocolException.
				connection.setDoOutput(true);
				requestWriter = new OutputStreamWriter(connection.getOutputStream(), FileSupport.UTF8);
				requestWriter.write(requestBuilder.toString());
				requestWriter.flush();

				// read response
				SoapSupport.readHttpConnectResponse(connection, testExecutionContext, apiArguments, soapUrlString);
	
			} catch (Exception ex) {
				// Send and response-reading failures alike are wrapped into one TestFailure that
				// lists the exception classes and messages.
				throw new TestFailure("The data could not be sent.  Address: " + soapUrlString + ", Cause: "
						+ MessageSupport.getExceptionClassesAndMessages(ex));
			} finally {
				// The connection is released on both success and failure.
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			// The response is handled by readHttpConnectResponse, so the method returns null.
			return null;
	
		} else {
			return SoapSupport.performSoapServiceConnect(testExecutionContext, connectionDetails, apiArguments);
		}
	}
}
