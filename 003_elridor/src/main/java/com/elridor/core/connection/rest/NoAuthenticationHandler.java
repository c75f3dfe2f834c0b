/*
 * Handles REST service connections that use no authentication, including URL strings that carry no
 * authentication type at all. For restRequest, perform opens an HTTP connection to the base URL
 * joined with the restResourceUrl argument and adds no credential headers. It then applies
 * certificate handling, hands the connection to RestSupport and disconnects it afterwards. Every
 * other operation returns the connection object from RestSupport.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.connection.support.RestSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

public class NoAuthenticationHandler extends RestServiceConnectionHandler {
	
	public static final String NAME = "rest:noauth";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		
		// Null URL strings are declined before any substring test.
		if (connectionDetails.getUrlString() == null) {
			return false;
	}
		// The match is a substring test on the enum name, so the accept checks of the handlers do
		// not depend on one another. RestServiceUrl leaves the authenticationType key out when it
		// is not set, which also means no authentication.
		if (connectionDetails.getUrlString().startsWith("restservice:") && 
				(connectionDetails.getUrlString().contains(AbstractWebServiceUrl.AuthenticationType.NO_AUTHENTICATION.name())
						|| !connectionDetails.getUrlString().contains(IConnectionUrlImplementation.StandardProperties.authenticationType.name()))) {
			return true;
		}
		return false;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		
		RestServiceUrl restServiceUrl = new RestServiceUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		String url = restServiceUrl.getUrl();
		HttpURLConnection httpURLConnection = null;
		
		// Only the exact operation name restRequest sends an HTTP request. A null or any other
		// operation takes the else branch, since the constant is the receiver of equals.
		if ("restRequest".equals(operation)) {
			String resourceUrl = ConnectionSupport.getStringValue(apiArguments, "restResourceUrl");
			// For example, a base URL ending in /api and a resource of /items give .../api/items,
			// because the two strings are concatenated as they are.
			String apiCallUrl = url + resourceUrl;

			try {
				URL apiUrl = new URL(apiCallUrl);
				Proxy p = ProxyFactory.getInstance().getProxy(testExecutionContext, apiCallUrl);
				if(p != null && p.address() != null) {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection(p);
				} else {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection();
				}
				
				handleSSLCertificateForHttpConnection(restServiceUrl, httpURLConnection, testExecutionContext.getProjectPath());
				
				return RestSupport.performRestRequest(testExecutionContext, 
						connectionDetails, 
						apiArguments, 
						httpURLConnection,  
						resourceUrl, 
						apiCallUrl);	
				
			} catch (MalformedURLException exc) {
				// Both failure kinds become a TestFailure carrying the full address and the
				// exception's localized message, so callers see no checked exceptions.
				throw new TestFailure("The address is invalid.  Address: " + apiCallUrl + ", Reason: " + exc.getLocalizedMessage());
			} catch(IOException exc) {
				throw new TestFailure("The address could not be opened.  Address: " + apiCallUrl + ", Reason: " 
							+ exc.getLocalizedMessage());
			} finally {
				if(httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}

		} else {
			// On this path the HTTP connection stays null, so there is nothing to disconnect.
			RestServiceConnection restServiceConnection = RestSupport.getRestServiceConnection(testExecutionContext, connectionDetails,apiArguments,restServiceUrl);
			return restServiceConnection;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
}
