/*
 * Sends OAuth 2 token requests over HttpURLConnection. doUsernameAndPasswordFlow form-encodes the
 * credentials into a payload and passes it to requestToken. requestToken posts the payload, parses
 * the JSON body, and turns every failure into a TestFailure. The caller then reads the token out
 * with getString. The connection is disconnected in the finally block whenever it was opened.
 */
package com.elridor.core.connection.support;

import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.exceptions.TestFailure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * OAuth 2 token requests: a form POST to the token endpoint whose JSON answer holds the access
 * token.
 */
public class OAuthSupport {

	/**
	 * Carries only the access token; nothing else from the JSON answer is kept.
	 */
	public static class OAuthLogonResult {
		private final String accessToken;

		public OAuthLogonResult(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getAccessToken() {
			return accessToken;
		}
	}

	/**
	 * Resource owner password grant against the given token endpoint.
	 */
	public static OAuthLogonResult doUsernameAndPasswordFlow(Logger testLogger, String authServer, String clientId,
			String clientSecret, String user, String password) {
		// Each value is URL-form encoded in UTF-8, and a null value becomes empty. For example, "a
		// b&c" is sent as "a+b%26c".
		String payload = "grant_type=password"
				+ "&client_id=" + encode(clientId)
				+ "&client_secret=" + encode(clientSecret)
				+ "&username=" + encode(user)
				+ "&password=" + encode(password);
		// Only the server and user name are logged; the secret and password are not.
		testLogger.info("Requesting OAuth access token.  Server: " + authServer + ", user: " + user);
		JsonObject response = requestToken(authServer, payload);
		// requestToken has already failed unless access_token is present and non-null, so this
		// value is set.
		return new OAuthLogonResult(getString(response, "access_token"));
	}

	/**
	 * POSTs the form payload to the token URL and returns the parsed JSON answer. A status other
	 * than 2xx, or an answer without access_token, is a TestFailure.
	 */
	public static JsonObject requestToken(String tokenUrl, String payload) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "application/json");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(payload.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// For a status of 400 or more, the error body is read so it can appear in the failure
			// message. getErrorStream can return null, which leaves json null.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			JsonElement json = in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			// Example: 201 passes the 2xx check, but 302 fails because 302/100 is 3. A 200 answer
			// of {"error":"x"} also fails, because it has no access_token.
			if (status / 100 != 2 || json == null || !json.isJsonObject()
					|| getString(json.getAsJsonObject(), "access_token") == null) {
				throw new TestFailure("OAuth login failed.  Address: " + tokenUrl + ", Status: " + status
						+ ", Response: " + json);
			}
			return json.getAsJsonObject();
		} catch (TestFailure failure) {
			throw failure;
		} catch (Exception ex) {
			throw new TestFailure("OAuth login failed.  Address: " + tokenUrl + ", Cause: "
					+ MessageSupport.getExceptionClassesAndMessages(ex));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns null for a missing member or a JSON null. Otherwise getAsString returns a number or
	 * boolean as its text.
	 */
	private static String getString(JsonObject json, String name) {
		JsonElement element = json.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
