/*
 * Handles REST service connections that use the OAuth client credentials type, in two modes chosen
 * by whether an authorize URL is set. Without one, each restRequest sends the client id and secret
 * as plain request headers. With one, the connect path logs in through RestSupport and stores the
 * access token on the RestServiceConnection. Later restRequest calls then read that token from the
 * runtime connection they receive, so the connection must be created before such requests are
 * made.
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

import org.apache.commons.lang3.StringUtils;

public class OAuthClientCredentialsAuthenticationHandler extends RestServiceConnectionHandler {
	
	public static final String NAME = "rest:oauthclientcredential";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		
		if (connectionDetails.getUrlString() == null) {
			return false;
	}
		if (connectionDetails.getUrlString().startsWith("restservice:") && 
				connectionDetails.getUrlString().contains(AbstractWebServiceUrl.AuthenticationType.OAUTH_CLIENT_CREDENTIALS.name())) {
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
		
		if ("restRequest".equals(operation)) {
			String resourceUrl = ConnectionSupport.getStringValue(apiArguments, "restResourceUrl");
			String apiCallUrl = url + resourceUrl;

			try {
				URL apiUrl = new URL(apiCallUrl);
				Proxy p = ProxyFactory.getInstance().getProxy(testExecutionContext, apiCallUrl);
				if(p != null && p.address() != null) {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection(p);
				} else {
					httpURLConnection = (HttpURLConnection)apiUrl.openConnection();
				}
				
				// StringUtils.isEmpty treats both null and an empty string as having no authorize
				// URL.
				if (StringUtils.isEmpty(restServiceUrl.getAuthorizeUrl())) {
					
					// In this mode, each request carries the client credentials directly and needs
					// no runtime connection.
					httpURLConnection.addRequestProperty("client_id", restServiceUrl.getClientId());
					httpURLConnection.addRequestProperty("client_secret", restServiceUrl.getClientSecret());
				}
				else {
					
					// The runtime connection is expected to be the object returned by the
					// non-request branch below. If it is missing, the method returns null and no
					// request is sent, though the finally block still disconnects the connection
					// that was opened.
					RestServiceConnection restServiceConnection = (RestServiceConnection)runtimeConnection;
					if (restServiceConnection == null) {
						return null;
					}
					// The stored token is sent after the scheme word OAuth and is read again on
					// every request.
					httpURLConnection.addRequestProperty("Authorization", "OAuth " + restServiceConnection.getOauthAccessToken());
				}
				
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
				if(httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}

		} else {
			// Each time this branch runs, it logs in with the form body built by
			// constructOauthPayload from the same connection details. The token that comes back is
			// stored on the returned connection for later restRequest calls.
			RestServiceConnection restServiceConnection = RestSupport.getRestServiceConnection(testExecutionContext, connectionDetails,apiArguments,restServiceUrl);
			//Login for Access Token
			restServiceConnection.setOauthAccessToken(RestSupport.doOauthLogin(testExecutionContext, restServiceUrl.getAuthorizeUrl(), restServiceConnection.constructOauthPayload(), connectionDetails));
			return restServiceConnection;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
}
