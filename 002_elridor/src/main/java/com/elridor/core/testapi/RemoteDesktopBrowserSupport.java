/*
 * Static helpers for talking to a remote browser-testing service over HTTP. A nested result type
 * records the outcome of one connection attempt. The methods build a proxy-aware client, read a
 * response body as text, send a JSON PUT that updates one test parameter, choose a build name and
 * collect browser versions. The nested type and extractObject both read bodies through
 * getStringResponseFromHttp, which returns null rather than throwing. updateTestParameter creates
 * and closes its own client on each call, so calls share no connection state.
 */
package com.elridor.core.testapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.HttpSupport;
import com.elridor.core.support.java.MessageSupport;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

public class RemoteDesktopBrowserSupport {

	/**
	 * Cap on the characters kept by truncateAndDecorateWithNewLine before it inserts line breaks.
	 */
	private static final int MAX_RESULT_LENGTH_TO_DISPLAY = 120;
	public static final String BUILD_NAME = "build";
	public static final String BUILD_JOB_NAME = "name";
	public static final String SPACE_CONSTANT = " ";
	public static final String USER_NAME = "userName";
	public static final String PASSED = "passed";
	public static final String FAILED = "failed";
	public static final String CAUSE = "Cause: ";

	public static final String PROXY_URL = "proxyURL";
	public static final String LATEST = "<latest>";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String SCREEN_RESOLUTION = "resolution";

	/**
	 * Outcome of one connection attempt, built either from an HTTP response or, when no response
	 * arrived, from the failure that prevented one; the setters let callers overwrite single
	 * fields afterwards.
	 */
	public static class RemoteDesktopBrowserConnectionTestInfo
	{
		boolean connectionSuccessful = false;
		int statusCode = 0;
		String reasonPhrase = "";
		String hostName = "";
		String userName = "";
		String accessToken = "";
		String proxyURL = "";
		/**
		 * Default only; the constructor always replaces it with the data center passed in.
		 */
		SauceLabsDesktopSupport.DataCenterType dcType = SauceLabsDesktopSupport.DataCenterType.USWEST1;
		String detailedResponse = "";
		HttpResponse httpResponse = null;
		Throwable parentEx = null;

		/**
		 * Success means status 200 exactly. With a null response the status code stays 0, so the
		 * attempt counts as failed, and the reason phrase names the host plus the exception
		 * message, if there is one.
		 */
		public RemoteDesktopBrowserConnectionTestInfo(HttpResponse response, String hostName, String userName,String accessToken, String proxyUrl, SauceLabsDesktopSupport.DataCenterType dataCenterType, Throwable e)
		{
			super();
			this.httpResponse = response;
			this.parentEx = e;
			if (response != null) {
				this.statusCode = response.getStatusLine().getStatusCode();
				this.reasonPhrase = response.getStatusLine().getReasonPhrase();
				// Reads the body once here, so toString and getUiDisplayableString can use the
				// stored text later without reading the entity again.
				this.setDetailedResponseMessage(response);
			} else {
				this.reasonPhrase = "Could not attempt to connect to "
						+ hostName
						+ ", parent cause: "
						+ ((e != null && e.getMessage() != null) ? e
								.getMessage() : "");
			}
			this.hostName = hostName;
			this.userName = userName;
			this.accessToken = accessToken;
			this.proxyURL = proxyUrl;
			this.connectionSuccessful = this.statusCode == HttpStatus.SC_OK;
			this.dcType = dataCenterType;
		}

		/**
		 * Falls back to the status line text when the body is null or empty.
		 */
		private void setDetailedResponseMessage(HttpResponse resp) {
			String stringResponse = RemoteDesktopBrowserSupport
					.getStringResponseFromHttp(resp);
			if (!StringUtils.isEmpty(stringResponse)) {
				this.detailedResponse = stringResponse;
			} else {
				this.detailedResponse = resp.getStatusLine().toString();
			}
		}

		public void setConnectionSuccessful(boolean connectionSuccessful) {
			this.connectionSuccessful = connectionSuccessful;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public void setProxyURL(String proxyURL) {
			this.proxyURL = proxyURL;
		}

		public void setErrorCode(int errorCode) {
			this.statusCode = errorCode;
		}

		public void setErrorMessage(String errorMessage) {
			this.reasonPhrase = errorMessage;
		}

		@Override
		public String toString() {
			return "Connection Result: "
					+ "[success="
					+ connectionSuccessful + ", statusCode=" + statusCode
					+ System.lineSeparator() + ", reasonPhrase="
					+ ((reasonPhrase == null) ? "" : reasonPhrase)
					+ ", hostName: " + hostName + ", userName="
					+ ((userName == null) ? "" : userName)
					 + System.lineSeparator()
					+ ", accessToken="
					+ ((accessToken != null) ? "{Supplied}" : "{None}")
					+ System.lineSeparator()
					+ ", proxyURL="
					+ ((proxyURL == null) ? "" : proxyURL)
					+ ", detailedResponse="
					+ ((detailedResponse == null) ? "" : detailedResponse)
					+ ", cause: "
					+ ((parentEx == null) ? "{None}" :
						MessageSupport.getExceptionClassesAndMessages(parentEx))
					+ "]";
		}

		/**
		 * Prefers a "message" field from a JSON-object body. For example, {"message":"Not
		 * authorized"} with status 401 gives "Cause: Not authorized (401)". A body that is not
		 * JSON or not an object, or whose message is missing or empty, falls back to the status
		 * line or the exception.
		 */
		public String getUiDisplayableString()
		{
			if (!StringUtils.isEmpty(detailedResponse))
			{
				JsonParser parser = new JsonParser();
				try
				{
					JsonObject messageObject = parser.parse(detailedResponse).getAsJsonObject();
					if (messageObject != null)
					{
						JsonElement message = messageObject.get("message");
						if (message != null && !StringUtils.isEmpty(message.getAsString()))
						{
							return truncateAndDecorateWithNewLine(CAUSE + message.getAsString() + " (" + statusCode + ")");
						}
					}
				}catch(Exception ex)
				{
					// Gson throws for non-JSON text, for a non-object body and for a non-primitive
					// message, and all of these end in the same fallback.
					return getTruncatedResponseStatusString();
				}
			}
			return getTruncatedResponseStatusString();
		}

		/**
		 * Uses the first source available: the HTTP status line, then the exception class and
		 * message, then a fixed "Not Known" text that is not truncated.
		 */
		private String getTruncatedResponseStatusString()
		{
			if (httpResponse != null)
			{
				return  truncateAndDecorateWithNewLine(CAUSE + httpResponse.getStatusLine().toString());
			}
			else if (parentEx != null)
			{
				return truncateAndDecorateWithNewLine(CAUSE + parentEx.getClass().getName() + ": " + parentEx.getMessage());
			}

			return CAUSE + "Not Known";
		}

		/**
		 * Cuts the text to 120 characters, then turns spaces into line separators. Trace: the
		 * search starts at index 50, and if the first space from there is at 53 it becomes a
		 * break; the next search starts at 103. The second break lands at 100 or later and the
		 * third search starts past the end, so a string gets at most two breaks.
		 */
		private String truncateAndDecorateWithNewLine(String string) {
			if (StringUtils.isEmpty(string))
			{
				return "";
			}

			if (string.length() > MAX_RESULT_LENGTH_TO_DISPLAY)
			{
				string = string.substring(0, MAX_RESULT_LENGTH_TO_DISPLAY);
			}
			StringBuilder sb = new StringBuilder(string);
			int i = 0;
			// wrap onto a new line at the first space after every 50 characters
		    while ((i = sb.indexOf(SPACE_CONSTANT, i + 50)) != -1) {
		        sb.replace(i, i + SPACE_CONSTANT.length(), System.lineSeparator());
		    }

		    return sb.toString();
		}

		public boolean isConnectionSuccessful()
		{
			return this.connectionSuccessful;
		}


	}

	public static HttpClient getHttpClient(String proxyUrl, String targetUrl) {
		return HttpSupport.createHttpClientBuilder(proxyUrl, targetUrl)
				.build();

	}

	/**
	 * Returns the largest value that parses as a double, in Double's text form, so "57" comes back
	 * as "57.0"; text such as "beta" is skipped. With no numeric entries, or none above zero, the
	 * result is "0.0". Example: ["beta", "57", "58.1"] gives "58.1".
	 */
	public static String findMaxNumericVersion(List<String> versions) {
		double highest = 0;
		for (String version : versions) {
			try {
				double val = Double.parseDouble(version);
				if (val > highest) {
					highest = val;
				}
			} catch (Exception e) {
			}
		}
		return highest + "";
	}

	/**
	 * Returns null when the body is null or empty; a body that is not a JSON array makes Gson
	 * throw instead.
	 */
	public static JsonArray extractObject(HttpResponse resp)
			throws IOException, JsonIOException {
		String response = getStringResponseFromHttp(resp);
		if (!StringUtils.isEmpty(response)) {

			JsonParser parser = new JsonParser();
			JsonArray object = parser.parse(response).getAsJsonArray();
			return object;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the response, its entity or its content is missing, or when reading fails,
	 * so callers must handle null.
	 */
	public static String getStringResponseFromHttp(HttpResponse resp) {
		String stringResponse = null;
		try {
			if (resp != null && resp.getEntity() != null &&
				resp.getEntity().getContent() != null) {
				stringResponse = FileSupport.readStreamAsString(resp.getEntity().getContent(), FileSupport.UTF8);
			}
		} catch (UnsupportedOperationException | IOException e) {
			// do nothing
		}

		return stringResponse;
	}

	/**
	 * Sends a PUT to updateJobURL with the one-property JSON body {paramName: paramVal}. Returns
	 * true only for status 200 and false for any other status. I/O and URI errors are rethrown as
	 * MessageWrapperException with the original as cause.
	 */
	public static boolean updateTestParameter(String updateJobURL,
			String proxyUrlFromCapability, String hostName, String paramName,
			String paramVal) throws MessageWrapperException {

		HttpClient updateJobHttpClient = null;
		HttpResponse updated = null;
		try{

			updateJobHttpClient = getHttpClient(proxyUrlFromCapability,
					updateJobURL);

			// A malformed URL raises URISyntaxException here, after the client already exists; the
			// finally block still closes it.
			URIBuilder updateJobBuilder = new URIBuilder(updateJobURL);
			HttpPut updateJobReq = new HttpPut(updateJobBuilder.build());

			updateJobReq.setHeader("Content-type", "application/json");

			JsonObject object = new JsonObject();
			object.addProperty(paramName, paramVal);

			updateJobReq.setEntity(new StringEntity(object.toString(), "UTF-8"));

			updated = updateJobHttpClient.execute(updateJobReq);

			if (updated.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return true;
			}

		} catch(IOException | URISyntaxException ex){
			MessageWrapperException messageWrapperException = new MessageWrapperException(ex.getMessage());
			messageWrapperException.initCause(ex);
			throw messageWrapperException;
		} finally {
			HttpClientUtils.closeQuietly(updated);
			HttpClientUtils.closeQuietly(updateJobHttpClient);
		}

		return false;
	}

	/**
	 * Uses the environment variable when it is set and non-empty; otherwise builds a name from the
	 * current local time with a zone suffix, in yyyy-MM-dd HH:mm:ss z form.
	 */
	public static String fetchBuildNameByEnvVariableForTest(String variableName) {

		String currentBuildName = System.getenv(variableName);
		if (StringUtils.isEmpty(currentBuildName)) {
			Calendar cal = Calendar.getInstance();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			currentBuildName = "Provar Test Run " + df.format(cal.getTime());
		}
		return currentBuildName;
	}

	/**
	 * Collects the distinct versions of one browser on one platform, matching the browser name
	 * case-insensitively and keeping first-seen order. A platform with no entries returns a new
	 * empty list.
	 */
	public static List<String> getAvailableBrowserVersionsForPlatform(Map<String, List<SeleniumGridSupport.BrowserInfo>> availableBrowsersCapabilitiesOnGridNodes, String platform, String browser) {
		List<String> webBrowsersVersions = new ArrayList<>();
		List<SeleniumGridSupport.BrowserInfo> platformBrowsers = availableBrowsersCapabilitiesOnGridNodes.get(platform);
		if (CollectionSupport.isNullOrEmpty(platformBrowsers)) {
			return webBrowsersVersions;
		}

		for (SeleniumGridSupport.BrowserInfo info : platformBrowsers) {
			if (info.getBrowser().equalsIgnoreCase(browser)
					&& !webBrowsersVersions.contains(info.getVersion())) {
				webBrowsersVersions.add(info.getVersion());
			}
		}

		return webBrowsersVersions;
	}
}
