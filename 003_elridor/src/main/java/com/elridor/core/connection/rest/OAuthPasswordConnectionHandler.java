/*
 * Handles REST service connections that use the OAuth password grant. Creating the connection logs
 * in once through RestSupport with a body carrying the client id, secret, user and password, and
 * keeps the access token on the RestServiceConnection. Each restRequest then reads that token from
 * the runtime connection passed in and sends it in an Authorization header. The connection
 * operation therefore has to run before any restRequest that should carry a token.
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

public class OAuthPasswordConnectionHandler extends RestServiceConnectionHandler {

	public static final String NAME = "rest:oauthpassword";

	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {

		if (connectionDetails.getUrlString() == null) {
			return false;
		}
		if (connectionDetails.getUrlString().startsWith("restservice:")
				&& connectionDetails.getUrlString().contains(AbstractWebServiceUrl.AuthenticationType.OAUTH_PASSWORD.name())) {
			return true;
		}
		return false;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {

		RestServiceUrl restServiceUrl = new RestServiceUrl(connectionDetails.getUrlString(),
				connectionDetails.getSecureProperties());
		String url = restServiceUrl.getUrl();
		HttpURLConnection httpURLConnection = null;

		if ("restRequest".equals(operation)) {
			String resourceUrl = ConnectionSupport.getStringValue(apiArguments, "restResourceUrl");
			String apiCallUrl = url + resourceUrl;

			try {
				URL apiUrl = new URL(apiCallUrl);
				Proxy p = ProxyFactory.getInstance().getProxy(testExecutionContext, apiCallUrl);
				if (p != null && p.address() != null) {
					httpURLConnection = (HttpURLConnection) apiUrl.openConnection(p);
				} else {
					httpURLConnection = (HttpURLConnection) apiUrl.openConnection();
				}

				// Unlike the client credentials handler, there is no header-only mode here, so
				// every request needs the runtime connection. Without one the method returns null
				// before any request is sent, and the finally block still disconnects.
				RestServiceConnection restServiceConnection = (RestServiceConnection) runtimeConnection;
				if (restServiceConnection == null) {
					return null;
				}
				
				// The header value is the word OAuth, one space, then the stored token, which is
				// read from the connection on each request.
				httpURLConnection.addRequestProperty("Authorization",
						"OAuth " + restServiceConnection.getOauthAccessToken());

				// Certificate handling is applied after the header is set and before RestSupport
				// sends the request, with the project path passed along.
				handleSSLCertificateForHttpConnection(restServiceUrl, httpURLConnection, testExecutionContext.getProjectPath());
				return RestSupport.performRestRequest(testExecutionContext, connectionDetails, apiArguments,
						httpURLConnection, resourceUrl, apiCallUrl);

			} catch (MalformedURLException exc) {
				throw new TestFailure("The address is invalid.  Address: " + apiCallUrl + ", Reason: "
						+ exc.getLocalizedMessage());
			} catch (IOException exc) {
				throw new TestFailure(
						"The address could not be opened.  Address: " + apiCallUrl + ", Reason: " 
				+ exc.getLocalizedMessage());
			} finally {
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}

		} else {
			// The login body comes from the returned connection's own details.
			// constructOauthPayload builds the password grant here because the type is not client
			// credentials.
			RestServiceConnection restServiceConnection = RestSupport.getRestServiceConnection(testExecutionContext, connectionDetails, apiArguments, restServiceUrl);
			// Login for Access Token
			restServiceConnection.setOauthAccessToken(RestSupport.doOauthLogin(testExecutionContext,
					restServiceUrl.getAuthorizeUrl(), restServiceConnection.constructOauthPayload(), connectionDetails));
			return restServiceConnection;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
}
