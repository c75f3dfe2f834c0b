package com.elridor.core.connection.support;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.test.api.ICustomHeader;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the REST and SOAP connections.
 */
public class WebServiceSupport {

	/**
	 * Key of the connection details' additional parameter that holds the connection URL's custom
	 * headers (a List of ICustomHeader).
	 */
	public static final String CUSTOM_HEADERS_PARAM = "customHeaders";

	/**
	 * The Basic credentials "user:password" in base64, without the "Basic " prefix. A missing
	 * user or password counts as empty.
	 */
	public static String getAuthenticationHeader(String user, String password) {
		String credentials = StringUtils.defaultString(user) + ":" + StringUtils.defaultString(password);
		return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Adds the custom headers defined on the connection URL to the request. Headers without a key
	 * are skipped; the request must not have been sent yet.
	 */
	public static void setConnectionCustomHeaders(HttpURLConnection connection, IConnectionDetails connectionDetails) {
		if (connection == null || connectionDetails == null) {
			return;
		}
		Object customHeaders = connectionDetails.getAdditionalParam(CUSTOM_HEADERS_PARAM);
		if (!(customHeaders instanceof List)) {
			return;
		}
		for (Object header : (List<?>) customHeaders) {
			if (header instanceof ICustomHeader && !StringUtils.isEmpty(((ICustomHeader) header).getKey())) {
				connection.setRequestProperty(((ICustomHeader) header).getKey(),
						StringUtils.defaultString(((ICustomHeader) header).getValue()));
			}
		}
	}
}
