/*
 * Handles REST service connections configured for basic authentication. Every call to perform
 * encodes the user and password into a header value first. For the restRequest operation, that
 * value goes into an Authorization Basic header on a new HTTP connection to the base URL plus
 * resource path. The connection is then sent through RestSupport and disconnected afterwards. Any
 * other operation returns the RestServiceConnection built by RestSupport and does not use the
 * header.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.connection.support.RestSupport;
import com.elridor.core.connection.support.WebServiceSupport;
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

public class BasicAuthenticationHandler extends RestServiceConnectionHandler {
	
	public static final String NAME = "rest:basic";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		
		if (connectionDetails.getUrlString() == null) {
			return false;
	}
		if (connectionDetails.getUrlString().startsWith("restservice:") && 
				connectionDetails.getUrlString().contains(AbstractWebServiceUrl.AuthenticationType.BASIC_AUTHENTICATION.name())) {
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
		
		// This is computed before the operation check, so it also runs when only the connection
		// object is requested and the header is never sent.
		String base64Creds = WebServiceSupport.getAuthenticationHeader(restServiceUrl.getUser(), restServiceUrl.getPassword());
		
		if ("restRequest".equals(operation)) {
			String resourceUrl = ConnectionSupport.getStringValue(apiArguments, "restResourceUrl");
			String apiCallUrl = url + resourceUrl;

			try {
				URL apiUrl = new URL(apiCallUrl);
				Proxy p = ProxyFactory.getInstance().getProxy(testExecutionContext, apiCallUrl);
				// Only a proxy that has a socket address is used. A null result, or a proxy
				// without an address, falls back to the default connection path.
				if(p != null && p.address() != null) {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection(p);
				} else {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection();
				}
				// The header is added before certificate handling and before any request is sent,
				// because HttpURLConnection rejects new request properties once it is connected.
				httpURLConnection.addRequestProperty("Authorization", "Basic " + base64Creds);
				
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
				// This runs only after performRestRequest has returned or thrown, so its result is
				// produced before the connection is released. The null check covers a malformed
				// address, where no connection was opened.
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
