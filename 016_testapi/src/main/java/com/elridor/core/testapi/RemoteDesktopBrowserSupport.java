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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/***
 * A utility class to provide support for Remote Desktop browser services.
 *
 */
public class RemoteDesktopBrowserSupport {

	/**
	 * Upper bound on the cause text shown in the UI. Text is cut to this length before line breaks
	 * are inserted.
	 */
	private static final int MAX_RESULT_LENGTH_TO_DISPLAY = 120;
	
	public static final String BUILD_NAME = "build";
	/*** Build Job Name */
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
	
	
	/***
	 * Inner class to represent connection information details about Remote Desktop services.
	 *
	 */
	public static class RemoteDesktopBrowserConnectionTestInfo {

		/**
		 * These defaults stand when no response arrives: statusCode stays 0, so the connection
		 * counts as failed.
		 */
		boolean connectionSuccessful = false;
		int statusCode = 0;
		String reasonPhrase = StringUtils.EMPTY;
		String hostName = StringUtils.EMPTY;
		String userName = StringUtils.EMPTY; 
		String accessToken = StringUtils.EMPTY;
		String proxyURL = StringUtils.EMPTY;
		SauceLabsDesktopSupport.DataCenterType dcType = SauceLabsDesktopSupport.DataCenterType.USWEST1;
		String detailedResponse = StringUtils.EMPTY;
		HttpResponse httpResponse = null;
		Throwable parentEx = null;
		
		/***
		 * Constructor.
		 * 
		 * @param response Remote services http response
		 * @param hostName Remote services host name
		 * @param userName Remote services user name
		 * @param accessToken Remote services access token
		 * @param proxyUrl  The proxy URL
		 * @param dataCenterType - Data center type
		 */
		public RemoteDesktopBrowserConnectionTestInfo(HttpResponse response, String hostName, String userName, 
				String accessToken, String proxyUrl, SauceLabsDesktopSupport.DataCenterType dataCenterType, Throwable e) {
			
			this.httpResponse = response;
			this.parentEx = e;
			
			// The body is read once here and kept in detailedResponse. The display methods use
			// that copy, not the response entity.
			if (response != null) {
				this.statusCode = response.getStatusLine().getStatusCode();
				this.reasonPhrase = response.getStatusLine().getReasonPhrase();
				setDetailedResponseMessage(response);
			} else {
				// hostName may be null here when the failure came before the host was resolved;
				// the text then reads "null".
				this.reasonPhrase = "Could not attempt to connect to "+hostName+", parent cause: "+(e != null && e.getMessage() != null ? e.getMessage() : "");
			}
			
			this.hostName = hostName;
			this.userName = userName;
			this.accessToken = accessToken;
			this.proxyURL = proxyUrl;
			
			// Only an exact 200 counts as success, so any other 2xx is reported as a failure.
			// setConnectionSuccessful can still override this.
			this.connectionSuccessful = (statusCode == 200) ? true : false;
			
			this.dcType = dataCenterType;
			
		}
		
		/**
		 * Falls back to the status line when the body is empty, missing or unreadable, so
		 * detailedResponse is never empty once a response exists.
		 */
		private void setDetailedResponseMessage(HttpResponse resp) {
			
			String stringResponse = RemoteDesktopBrowserSupport.getStringResponseFromHttp(resp);
			
			if (!StringUtils.isEmpty(stringResponse)) {
				this.detailedResponse = stringResponse;	
			} else {
				this.detailedResponse = resp.getStatusLine().toString();
			}	
		}
		
		/***
		 * Set whether we were able to connect
		 * @param connectionSuccessful true/false
		 */
		public void setConnectionSuccessful(boolean connectionSuccessful) {
			this.connectionSuccessful = connectionSuccessful;
		}
		
		/***
		 * Set the user name associated with the sauce labs account 
		 * @param userName user name
		 */
		public void setUserName(String userName) {
			this.userName = userName;
		}
		
		/***
		 * Set the access token associated with the sauce labs account
		 * @param accessToken access token
		 */
		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
		
		/***
		 * Set the proxy url to be used if any.
		 * @param proxyURL proxy url
		 */
		public void setProxyURL(String proxyURL) {
			this.proxyURL = proxyURL;
		}
		
		/*** Set the error code
		 * @param errorCode 
		 */
		public void setErrorCode(int errorCode) {
			this.statusCode = errorCode;
		}
		
		/***
		 * Set the error message. 
		 * @param errorMessage error message
		 */
		public void setErrorMessage(String errorMessage) {
			this.reasonPhrase = errorMessage;
		}
		
		@Override
		public String toString() {
			StringBuilder strBld = new StringBuilder();
			strBld.append("Connection Result: [");		
			strBld.append("success=").append(this.connectionSuccessful);
			strBld.append(", statusCode=").append(this.statusCode);
			strBld.append(System.lineSeparator());
			strBld.append(", reasonPhrase=").append(this.reasonPhrase == null ? StringUtils.EMPTY : reasonPhrase);
			strBld.append(", hostName: ").append(hostName);
			strBld.append(", userName=").append(this.userName == null ? StringUtils.EMPTY : this.userName);
			strBld.append(System.lineSeparator());
			// Only a null check is made; the token value itself is never written out.
			strBld.append(", accessToken=").append(this.accessToken != null ? "{Supplied}" : "{None}");
			strBld.append(System.lineSeparator());
			strBld.append(", proxyURL=").append(this.proxyURL == null ? StringUtils.EMPTY : this.proxyURL);
			strBld.append(", detailedResponse=").append(this.detailedResponse == null ? StringUtils.EMPTY : this.detailedResponse);
			strBld.append(", cause: ").append((this.parentEx == null ? "{None}" : MessageSupport.getExceptionClassesAndMessages(this.parentEx)));
			strBld.append("]");
			
			return strBld.toString();
		}
		
		
		/***
		 * Get a UI displayable, truncated string representation of the cause of failure.
		 * 
		 * @return UI displayable, truncated string representation.
		 */
		public String getUiDisplayableString() {
			
			// Expects a JSON object with a non-empty "message" field. A 401 with {"message":"Not
			// authorized"} gives "Cause: Not authorized (401)" before truncation. Malformed JSON,
			// a non-object body or a missing or empty message falls back to the status text.
			if (!StringUtils.isEmpty(detailedResponse)) {							
				JsonParser parser = new JsonParser();
				try {
					JsonElement message = null;
					JsonObject messageObject = parser.parse(detailedResponse).getAsJsonObject();
					if (messageObject != null && (message = messageObject.get("message")) != null &&  !StringUtils.isEmpty(message.getAsString())) {					
						return truncateAndDecorateWithNewLine(CAUSE+message.getAsString() + " (" + statusCode + ")");
					} 
				} catch (Exception ex) {
					// Ignore All exceptions
					return getTruncatedResponseStatusString();
				}
			}
			
			return getTruncatedResponseStatusString();
		}
		
		/**
		 * Prefers the HTTP status line, then the exception class and message. Only when neither
		 * exists does it return the fixed text, which is not truncated.
		 */
		private String getTruncatedResponseStatusString() {
			if (this.httpResponse != null) {
				return truncateAndDecorateWithNewLine(CAUSE+this.httpResponse.getStatusLine().toString());	
			} else if (this.parentEx != null) {
				return truncateAndDecorateWithNewLine(CAUSE + this.parentEx.getClass().getName()+": "+this.parentEx.getMessage());
			}
			
			return CAUSE + "Not Known";
			
		}

		/**
		 * Truncates to MAX_RESULT_LENGTH_TO_DISPLAY characters, then replaces the first space at
		 * least 50 characters past the previous break with a line separator. For a 120-character
		 * text with spaces at 9, 19, 29, ..., and a one-character separator, breaks land at 59 and
		 * 109.
		 */
		private String truncateAndDecorateWithNewLine(String string) {
			if (StringUtils.isEmpty(string)) {
				return StringUtils.EMPTY;
			}
			
			if (string.length() > MAX_RESULT_LENGTH_TO_DISPLAY) {
				string = string.substring(0, MAX_RESULT_LENGTH_TO_DISPLAY);
			}			
			
			// Look for the spaces and replace with line separator
			StringBuilder sb = new StringBuilder(string);
			int i = 0;
			// A space before index 50 never causes a break, and text with no spaces stays on one
			// line.
			while ((i = sb.indexOf(SPACE_CONSTANT, i + 50)) != -1) {
				sb.replace(i, i + 1, System.lineSeparator());
			}
			
			return sb.toString();			
		}

		/***
		 * Returns whether the connection was successful
		 * @return true/false
		 */
		public boolean isConnectionSuccessful() {
			return this.connectionSuccessful;
		}
	}
	
	
	/*** 
	 * Creating Http Client.
	 * @param proxyUrl
	 * @param urlToTest
	 * @return
	 */
	public static HttpClient getHttpClient(String proxyUrl, String urlToTest) {
		return HttpSupport.createHttpClientBuilder(proxyUrl, urlToTest).build();
	}
	
	/***
	 * We would like to find the highest version available within the string list of versions 
	 * that are only numeric versions.
	 *
	 * @param versions list of strings containing the nodes versions
	 * @return full version number
	 */
	public static String findMaxNumericVersion(List<String> versions) {
		// Starting at 0 means an empty list, only non-numeric entries or only negative numbers all
		// yield "0.0". The list itself must not be null.
		double highest = 0;
		
		for (String str: versions) {
			try {
				// Compared as doubles, not as version segments: "10.10" parses as 10.1 and loses
				// to "10.9". Null and non-numeric entries throw here and are skipped.
				double val = Double.parseDouble(str);
				if (val > highest) {
					highest = val;
				}
			} catch (Exception ex)   {
				// Non-numeric versions are skipped
			}
		}
		// The result uses Double's string form, so ["89", "90.0", "beta"] gives "90.0".
		return highest +"";
	}
	
	/*** 
	 * Parsing the Http response into a JsonArray.
	 * @param resp
	 * @return
	 * @throws IOException
	 * @throws JsonIOException
	 */
	public static JsonArray extractObject(HttpResponse resp) throws IOException, JsonIOException {
		
        // Returns null when the body is empty or unreadable. A body that is valid JSON but not an
        // array makes getAsJsonArray throw at runtime.
        String response = getStringResponseFromHttp(resp);
        
        if (!StringUtils.isEmpty(response)) {
        	JsonParser parser = new JsonParser();
        	return parser.parse(response).getAsJsonArray();
        }
		return null;
	}

	/*** 
	 * Getting Json response.
	 * @param resp
	 * @return
	 */
	public static String getStringResponseFromHttp(HttpResponse resp) {
        // Returns null, not an empty string, when there is no response, no entity or no content.
        // Read failures are swallowed and also give null.
        String stringResponse = null;
		
		try {
			if (resp != null && resp.getEntity() != null && resp.getEntity().getContent() != null) {
				stringResponse = FileSupport.readStreamAsString(resp.getEntity().getContent(),FileSupport.UTF8);
			}
		}
		catch (UnsupportedOperationException | IOException e) {
			// Not Handling
		}
		
		return stringResponse;
		
	}
	
	

	/*** 
	 * Updates a single parameter of the remote job.
	 * @param updateJobURL
	 * @param proxyUrlFromCapability
	 * @param hostName
	 * @param paramName
	 * @param paramVal
	 * @return
	 * @throws MessageWrapperException
	 */
	public static boolean updateTestParameter(String updateJobURL, String proxyUrlFromCapability, String hostName, String paramName, String paramVal) throws MessageWrapperException {
		
		// Sends {"<paramName>":"<paramVal>"} as a PUT to updateJobURL. Only status 200 returns
		// true. I/O and URI errors are rethrown as MessageWrapperException, keeping the original
		// as cause.
		HttpClient updateJobHttpClient = getHttpClient(proxyUrlFromCapability, updateJobURL);
		try {

			URIBuilder updateJobBuilder = new URIBuilder(updateJobURL);
			HttpPut updateJobReq = new HttpPut(updateJobBuilder.build());
			updateJobReq.setHeader("Content-type", "application/json");
				
			JsonObject object = new JsonObject();
			object.addProperty(paramName, paramVal);
				
			updateJobReq.setEntity(new StringEntity(object.toString(), "UTF-8"));
			HttpResponse updated = updateJobHttpClient.execute(updateJobReq);
			EntityUtils.consumeQuietly(updated.getEntity());

			if (updated.getStatusLine().getStatusCode() == 200) {
				return true;
			}
			return false;

		} catch (IOException | URISyntaxException ex) {
			

			MessageWrapperException messageWrapperException = new MessageWrapperException(ex.getMessage());
			messageWrapperException.initCause(ex);
			throw messageWrapperException;
		} finally {
			HttpClientUtils.closeQuietly(updateJobHttpClient);
		}
	}
	
	
	/*** 
	 * Build name retrieval by using the given environment variable name.
	 * @param variableName
	 * @return
	 */
	public static String fetchBuildNameByEnvVariableForTest(String variableName) {
		
		String currentBuildName = System.getenv(variableName);
		
		// An unset or empty variable yields a generated name with a local timestamp and time zone.
		// Two runs within the same second get the same name.
		if (StringUtils.isEmpty(currentBuildName)) {
			Calendar cal = Calendar.getInstance();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			currentBuildName = "Provar Test Run "+ df.format(cal.getTime());
		}
		
		return currentBuildName;
	}
	
    /**
     * Returns distinct versions in first-seen order for entries whose browser matches
     * case-insensitively. An unknown platform or an empty list gives an empty list.
     */
    public static List<String> getAvailableBrowserVersionsForPlatform(Map<String, List<SeleniumGridSupport.BrowserInfo>> availableBrowsersCapabilitiesOnGridNodes,
            String platform, String browser) {
		 List<String> webBrowsersVersions = new ArrayList<>();
        List<SeleniumGridSupport.BrowserInfo> platformBrowsers = availableBrowsersCapabilitiesOnGridNodes.get(platform);

        if (!CollectionSupport.isNullOrEmpty(platformBrowsers)) {
            for (SeleniumGridSupport.BrowserInfo info : platformBrowsers) {
                if (info.getBrowser().equalsIgnoreCase(browser)) {
                    if (!webBrowsersVersions.contains(info.getVersion())) {
                        webBrowsersVersions.add(info.getVersion());
                    }
                }
            }
        }

        return webBrowsersVersions;

    }
}
