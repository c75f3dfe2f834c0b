/*
 * Handles REST service connections whose URL string names the API key authentication type. accept
 * matches on the restservice: prefix plus that type name. For the restRequest operation, perform
 * opens an HTTP connection to the base URL joined with the resource path, attaches the key as a
 * header, applies certificate handling and passes the connection to RestSupport to send. Any other
 * operation returns the connection object built by RestSupport.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.connection.support.RestSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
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

public class ApiKeyAuthenticationHandler extends RestServiceConnectionHandler {
	
	public static final String NAME = "rest:apikey";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		
		// A null URL string cannot be matched, so the handler declines instead of failing on the
		// prefix check below.
		if (connectionDetails.getUrlString() == null) {
			return false;
	}
		if (connectionDetails.getUrlString().startsWith("restservice:") && 
				connectionDetails.getUrlString().contains(AbstractWebServiceUrl.AuthenticationType.API_KEY.name())) {
			return true;
		}
		return false;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		
		// The URL string and secure properties are parsed again on every call, because the handler
		// keeps no fields of its own.
		RestServiceUrl restServiceUrl = new RestServiceUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		String url = restServiceUrl.getUrl();
		
		
		if ("restRequest".equals(operation)) {
			HttpURLConnection httpURLConnection = null;
			String resourceUrl = ConnectionSupport.getStringValue(apiArguments, "restResourceUrl");
			// No separator is added here. A base that ends without a slash needs a resource path
			// that starts with one, and the two strings are simply joined.
			String apiCallUrl = url + resourceUrl;

			try {
				URL apiUrl = new URL(apiCallUrl);
				// A proxy whose address is null, as with Proxy.NO_PROXY, means a direct
				// connection, so the plain openConnection is used.
				Proxy p = ProxyFactory.getInstance().getProxy(testExecutionContext, apiCallUrl);
				if(p != null && p.address() != null) {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection(p);
				} else {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection();
				}
				
				// The key is sent under the header name apiKey, with its value wrapped in literal
				// double quotes.
				httpURLConnection.addRequestProperty("apiKey", "\"" + restServiceUrl.getApiKey() + "\"");
				
				handleSSLCertificateForHttpConnection(restServiceUrl, httpURLConnection, testExecutionContext.getProjectPath());
				
				return RestSupport.performRestRequest(testExecutionContext, 
						connectionDetails, 
						apiArguments, 
						httpURLConnection,  
						resourceUrl, 
						apiCallUrl);	
				
			} catch (MalformedURLException exc) {
				throw new TestFailure("The address is invalid.  Address: " + apiCallUrl + ", Reason: " + exc.getLocalizedMessage());
			} catch(IOException exc) {
				throw new TestFailure("The address could not be opened.  Address: " + apiCallUrl + ", Reason: " 
							+ exc.getLocalizedMessage());
			} finally {
				// The finally block runs after performRestRequest returns or throws. The null
				// check covers failures that happen before a connection exists, such as a
				// malformed address.
				if(httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}

		} else {
			RestServiceConnection restServiceConnection = RestSupport.getRestServiceConnection(testExecutionContext, connectionDetails,apiArguments,restServiceUrl);
			return restServiceConnection;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
}
