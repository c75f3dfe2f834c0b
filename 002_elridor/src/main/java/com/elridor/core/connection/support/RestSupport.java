package com.elridor.core.connection.support;

import com.elridor.core.connection.RestBodyStyle;
import com.elridor.core.connection.RestMethod;
import com.elridor.core.connection.UntypedRestTargetSupport;
import com.elridor.core.connection.rest.RestServiceConnection;
import com.elridor.core.connection.rest.RestServiceUrl;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IRestTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Connect, OAuth login and request/response work shared by the REST authentication handlers.
 * The handlers open the HttpURLConnection and add their authentication header; the request itself
 * is sent here.
 */
public class RestSupport {

	/**
	 * Creates the REST connection for a Connect step: the connection state goes from Opening to
	 * Open, is stored under resultName and resultScope, and the connection is registered and
	 * referenced as a managed resource of the context.
	 */
	public static RestServiceConnection getRestServiceConnection(ITestExecutionContext testExecutionContext,
			IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, RestServiceUrl restServiceUrl) {
		IConnectionState connectionState = testExecutionContext.createConnectionState(connectionDetails,
				"RestConnection", IConnectionState.ConnectionStatus.Opening, "Opening connection", null, null);
		String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
		ValueScope resultScope = ConnectionSupport.getResultScopeValue(apiArguments, "resultScope", ValueScope.Test);
		testExecutionContext.getTestLogger().info("Opening REST connection.  Connection name: " + connectionDetails.getName()
				+ ", URL: " + restServiceUrl.getUrl() + ", Authentication: " + restServiceUrl.getAuthenticationType());
		connectionState.setVariableName(resultName);
		connectionState.setValueScope(resultScope);
		RestServiceConnection restServiceConnection = new RestServiceConnection(testExecutionContext, resultName,
				connectionDetails, connectionState);
		connectionState.setStatus(IConnectionState.ConnectionStatus.Open, "Open");
		testExecutionContext.registerManagedResource(restServiceConnection);
		testExecutionContext.setValue(resultName, connectionState, resultScope);
		testExecutionContext.referenceManagedResource(restServiceConnection);
		return restServiceConnection;
	}

	/**
	 * Requests an OAuth access token from the authorize (token) URL with the form payload built by
	 * the connection, and returns it.
	 */
	public static String doOauthLogin(ITestExecutionContext testExecutionContext, String authorizeUrl, String payload,
			IConnectionDetails connectionDetails) {
		testExecutionContext.getTestLogger().info("Requesting OAuth access token.  Connection name: "
				+ connectionDetails.getName() + ", URL: " + authorizeUrl);
		return OAuthSupport.requestToken(authorizeUrl, payload).get("access_token").getAsString();
	}

	/**
	 * Sends the request on the prepared connection and stores the response under resultName and
	 * {StatusCode, ResponseMessage} under statusResultName. The method and body style come from the
	 * step's REST target; the body from restBody, extra headers from restRequestHeader, and the
	 * content type from contentType or else the body style. A JSON response becomes maps and
	 * lists, any other response text. An error status is stored like any other response.
	 */
	public static Object performRestRequest(ITestExecutionContext testExecutionContext,
			IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, HttpURLConnection connection,
			String resourceUrl, String apiCallUrl) {
		Logger testLogger = testExecutionContext.getTestLogger();
		RestMethod method = RestMethod.GET;
		RestBodyStyle bodyStyle = RestBodyStyle.JSON;
		IValue target = apiArguments.get("targetValue");
		if (target instanceof IRestTargetValue) {
			UntypedRestTargetSupport.UntypedRestTargetUrl targetUrl = UntypedRestTargetSupport
					.parseUrl(((IRestTargetValue) target).getUriString());
			if (targetUrl != null) {
				method = targetUrl.getMethod();
				bodyStyle = targetUrl.getBodyStyle();
			}
		}
		RestBodyStyle bodyStyleArgument = ConnectionSupport.getEnumValue(apiArguments, "restBodyStyle", RestBodyStyle.class);
		if (bodyStyleArgument != null) {
			bodyStyle = bodyStyleArgument;
		}
		String body = ConnectionSupport.getStringValue(apiArguments, "restBody");
		String contentType = ConnectionSupport.getStringValue(apiArguments, "contentType");
		if (StringUtils.isEmpty(contentType) && bodyStyle.getBodyContentType() != null) {
			contentType = bodyStyle.getBodyContentType().getContentTypeCode();
		}

		testLogger.info("Sending REST request.  Method: " + method + ", Address: " + apiCallUrl);
		try {
			if (method == RestMethod.PATCH) {
				// HttpURLConnection has no PATCH; the override header carries it over POST.
				connection.setRequestMethod("POST");
				connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			} else {
				connection.setRequestMethod(method.name());
			}
			connection.setRequestProperty("Accept", "application/json, */*");
			WebServiceSupport.setConnectionCustomHeaders(connection, connectionDetails);
			IValue headers = apiArguments.get("restRequestHeader");
			if (headers instanceof INamedValueListValue) {
				for (INamedValue header : ((INamedValueListValue) headers).getNamedValues()) {
					connection.setRequestProperty(header.getValueName(), BaseModel.getValueAsString(header.getValue(), ""));
				}
			}
			if (method.hasBody() && bodyStyle.hasBody() && !StringUtils.isEmpty(body)) {
				if (!StringUtils.isEmpty(contentType)) {
					connection.setRequestProperty("Content-Type", contentType);
				}
				connection.setDoOutput(true);
				testLogger.info("Sending payload.  Length: " + body.length());
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(FileSupport.UTF8));
				}
			}
		} catch (IOException ex) {
			throw new TestFailure("The data could not be sent.  Address: " + apiCallUrl + ", Cause: "
					+ MessageSupport.getExceptionClassesAndMessages(ex));
		}

		Object result;
		Map<String, Object> status = new HashMap<String, Object>();
		try {
			int statusCode = connection.getResponseCode();
			status.put("StatusCode", statusCode);
			status.put("ResponseMessage", connection.getResponseMessage());
			String responseType = connection.getContentType();
			testLogger.info("Reading response.  Status: " + statusCode + ", Content Type: " + responseType);
			InputStream responseStream = statusCode < 400 ? ConnectionSupport.getDecodedInputStream(testLogger, connection)
					: connection.getErrorStream();
			byte[] responseBytes = responseStream == null ? new byte[0] : FileSupport.readFileAsBytes(responseStream);
			if (responseType != null && responseType.contains("json") && responseBytes.length > 0) {
				result = ConnectionSupport.parseJson(new ByteArrayInputStream(responseBytes), ConnectionSupport.getCharSet(responseType));
			} else {
				String charset = responseType == null ? null : ConnectionSupport.getCharSet(responseType);
				result = new String(responseBytes, charset == null ? FileSupport.UTF8 : Charset.forName(charset));
			}
		} catch (IOException ex) {
			throw new TestFailure("The response could not be read.  Address: " + apiCallUrl + ", Reason: "
					+ ex.getLocalizedMessage());
		}

		ValueScope resultScope = ConnectionSupport.getResultScopeValue(apiArguments);
		String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
		if (!StringUtils.isEmpty(resultName)) {
			testExecutionContext.setValue(resultName, result, resultScope);
			testLogger.info("Web Response stored successfully.  Name: " + resultName);
		} else {
			testLogger.info("Result not stored because no responseName was given.");
		}
		String statusResultName = ConnectionSupport.getStringValue(apiArguments, "statusResultName");
		if (!StringUtils.isEmpty(statusResultName)) {
			testExecutionContext.setValue(statusResultName, status, resultScope);
			testLogger.info("Web Response Status stored successfully.  Name: " + statusResultName);
		}
		return result;
	}
}
