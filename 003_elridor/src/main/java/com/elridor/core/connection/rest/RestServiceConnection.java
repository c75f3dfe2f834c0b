/*
 * A runtime REST connection that adds OAuth state to the web service connection. It holds the
 * access token obtained at login and builds the form-encoded login body from its connection
 * details. The OAuth handlers create it, store the token once, and read it back for each later
 * request.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.connection.webservice.WebServiceConnection;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.testapi.ITestExecutionContext;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RestServiceConnection extends WebServiceConnection  {
	
    /**
     * This stays null until setOauthAccessToken is called. The OAuth handlers set it when the
     * connection is created.
     */
    private String oauthAccessToken;

	public RestServiceConnection() {
    }

	public RestServiceConnection(ITestExecutionContext testExecutionContext, String name, IConnectionDetails connectionDetails, IConnectionState connectionState) {
		super(testExecutionContext, name, connectionDetails, connectionState);
    }

	public RestServiceConnection(IConnectionDetails connectionDetails) {
		super(connectionDetails);
    }

	@Override
    public String getResourceTypeTitle() {
        return "RestServiceConnection";
    }

    public String getOauthAccessToken() {
		return oauthAccessToken;
	}

	public void setOauthAccessToken(String oauthToken) {
		this.oauthAccessToken = oauthToken;
	}

	public String constructOauthPayload() {
		
		// Without connection details there is nothing to encode, so null is returned instead of an
		// empty body.
		if (getConnectionDetails() == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		RestServiceUrl restServiceUrl = new RestServiceUrl(getConnectionDetails().getUrlString(), getConnectionDetails().getSecureProperties());
		
		// Any type other than client credentials gets the password grant body. The scope field is
		// added only when a scope is set.
		if (AbstractWebServiceUrl.AuthenticationType.OAUTH_CLIENT_CREDENTIALS.equals(restServiceUrl.getAuthenticationType())) {
			sb.append("grant_type=client_credentials").
				append("&client_id=" + encodeFormValue(restServiceUrl.getClientId())).
				append("&client_secret=" + encodeFormValue(restServiceUrl.getClientSecret())).
				append(StringUtils.isEmpty(restServiceUrl.getScope()) ? "" : ("&scope=" + encodeFormValue(restServiceUrl.getScope())));
		}
		else {
			sb.append("grant_type=password").
			append("&client_id=" + encodeFormValue(restServiceUrl.getClientId())).
			append("&client_secret=" + encodeFormValue(restServiceUrl.getClientSecret())).
			append("&username=" + encodeFormValue(restServiceUrl.getUser())).
			append("&password=" + encodeFormValue(restServiceUrl.getPassword()));
		}
		
		return sb.toString();
	}

	private static String encodeFormValue(String value) {
		// A null value stays null here, and the string concatenation in constructOauthPayload then
		// writes the text null after the key.
		if (value == null) {
			return null;
		}
		try {
			// Form encoding turns a space into a plus sign and an ampersand into %26, so a value
			// such as a&b cannot split into a second field. The catch is never reached in
			// practice, because every Java platform supports UTF-8.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
