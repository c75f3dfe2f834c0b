package com.elridor.core.testapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.SauceLabsDesktopPlatform;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpRequest;

/***
 * A utility class to provide support for Remote "SAUCELABS" Desktop services.
 */
public class SauceLabsDesktopSupport {
	
	private static final String SLASH = "/";

	/*** 
	 * Default Class.
	 */
	public static final String SAUCE_DEFAULT_CLASS_NAME = "ProxiedHttpClientFactory";
	/*** 
	 * Factory class key.
	 */
	public static final String FACTORY_CLASS = "factoryClass";
	/***
	 *  Provar Label value. 
	 */
	public static final String SAUCE_LABS_DESKTOP_BROWSER = "Sauce Labs Desktop";

	private static final String SAUCELABS_COM = "saucelabs.com";

	private static final String REST_V1_USERS = "/rest/v1/users/";

	private static final String REST_V1_INFO_PLATFORMS_WEBDRIVER = "/rest/v1/info/platforms/webdriver";
	
	public static final String DATA_CENTER = "dataCenter";

	private static final String REST_V1 = "/rest/v1";
	private static final String REST_JOBS = "/jobs";

	/***
	 * A POJO representing the different data centers for sauce labs cloud service.
	 */
	public enum DataCenterType {
		/*** us-west-1 */
		USWEST1 ("us-west-1", "saucelabs.com", "US West 1"),
		/*** eu-central-1 */
		EUCENTRAL1 ("eu-central-1", "eu-central-1.saucelabs.com", "EU Central 1"),
		/*** us-east-1 : */
		USEAST1 ("us-east-1", "us-east-1.saucelabs.com", "Headless US-East");

		/*** Data Center Name */
		private String dcName;
		/*** URL. */
		private String hostUrl;
		/*** Data Center Label. */
		private String dcLabel;

		/***
		 * Default Constructor
		 *  @param name DC Name
		 * @param url Hosts URL
		 * @param label DC friendly name
		 */
		DataCenterType(String name, String url, String label) {
			this.dcName = name;
			this.hostUrl = url;
			this.dcLabel = label;
		}

		/*** 
		 * Getter Data Center Name.
		 * @return
		 */
		public String getDataCenterName() {
			return dcName;
		}

		/*** 
		 * getter URL.
		 * @return
		 */
		public String getHostUrl() {
			return hostUrl;
		}

		/** Others - default
		 * @param dcName Name of the Data Center
		 * @return DataCenterType based on the name of DC
		 */
		public static DataCenterType findDataCenterForGivenName(String dcName) {
			// Empty or unrecognised names fall back to USWEST1, so callers never get null. The
			// match is exact and case-sensitive.
			if (StringUtils.isEmpty(dcName)) {
				return USWEST1;
			}

			for (DataCenterType dcType : DataCenterType.values()) {
				if (dcType.getDataCenterName().equals(dcName)) {
					return dcType;
				}
			}
			return USWEST1;
		}

		/*** 
		 * Getting DC Label.
		 * @return
		 */
		public String getDataCenterLabel() {
			return dcLabel;
		}
	}

	/***
	 * This is an expensive call. So use it carefully.
	 *
	 * @param userName userName
	 * @param accessToken access token
	 * @param proxyUrl If any.
	 * @param isLogDetailedInfo true/false
	 * @return Map of platform and browser info
	 * @throws MessageWrapperException message wrapper
	 */
	public static Map<String, List<SeleniumGridSupport.BrowserInfo>> fetchNodeInfoAndBuildAvailbaleBrowsersCapabilties(String userName, String accessToken,
			String proxyUrl, DataCenterType dcType, boolean isLogDetailedInfo) throws MessageWrapperException {

		// The credential check runs first so bad credentials are reported before the platform list
		// is requested. isLogDetailedInfo picks the full toString text over the truncated UI text.
		RemoteDesktopBrowserSupport.RemoteDesktopBrowserConnectionTestInfo testSauceLabsHostConnectionInfo = testSauceLabsHostConnection(userName, accessToken, proxyUrl, dcType);

		if (!testSauceLabsHostConnectionInfo.isConnectionSuccessful()) {
			if (isLogDetailedInfo) {
				throw new MessageWrapperException("Could not connect to Sauce Labs Account for given credentials "+System.lineSeparator()+testSauceLabsHostConnectionInfo);
			}
			throw new MessageWrapperException("Could not connect to Sauce Labs Account for given credentials. "+System.lineSeparator()+testSauceLabsHostConnectionInfo.getUiDisplayableString());	
		}

		Map<String, List<SeleniumGridSupport.BrowserInfo>> browsersMap = new HashMap<String, List<SeleniumGridSupport.BrowserInfo>>();

		String hostName = getHostNamePerDataCenter(dcType);

		// The user name and token go into the URL's user-info part.
		String url = createUrlForGivenPath(userName, accessToken, hostName, REST_V1_INFO_PLATFORMS_WEBDRIVER);

		JsonArray platforms = null;
		
		
		try {
			
			URL proxyApi = new URL(url);
			
			BasicHttpRequest r = new BasicHttpRequest("GET", proxyApi.toExternalForm());
			HttpClient client = RemoteDesktopBrowserSupport.getHttpClient(proxyUrl, url);
			// Port -1 makes HttpHost use the scheme's default port. The request line carries the
			// full absolute URL.
			HttpResponse response =  client.execute(new HttpHost(getHostNamePerDataCenter(dcType), -1, "https"), r);
			
			// platforms is null when the body is empty, and the method then returns an empty map.
			platforms = RemoteDesktopBrowserSupport.extractObject(response);
		} catch (IOException ex) {
			// An I/O failure is reported through a connection info built with no response, so the
			// message carries the exception's classes and messages.
			throw new MessageWrapperException((new RemoteDesktopBrowserSupport.RemoteDesktopBrowserConnectionTestInfo(null, hostName, userName, accessToken, proxyUrl, dcType, ex)).toString());
		}
		
		if (platforms != null) {
			
			Iterator<JsonElement> iterator = platforms.iterator();
			
			while (iterator.hasNext()) {
				JsonObject browserInfoObject = iterator.next().getAsJsonObject();

				JsonElement platform = browserInfoObject.get("os");
				JsonElement browser = browserInfoObject.get("api_name");
				JsonElement jsonVersion = browserInfoObject.get("long_version");

				// Entries missing any of os, api_name or long_version are skipped.
				if ((platform != null) && (browser != null) && (jsonVersion != null)) {
					
					String finalPlatformName = processPlatformName(platform);
					SeleniumGridSupport.BrowserInfo browserInfo = null;
					
					// Versions are cut to major.minor; entries whose version reduces to nothing
					// are skipped.
					String versionString = processVersionString(jsonVersion.getAsString());

					if (versionString == null) {
						continue;
					}
					

					browserInfo = new SeleniumGridSupport.BrowserInfo(browser.getAsString(), versionString);

					List<SeleniumGridSupport.BrowserInfo> platformBrowserInfo = browsersMap.get(finalPlatformName);

					if (platformBrowserInfo == null) {
						platformBrowserInfo = new ArrayList<SeleniumGridSupport.BrowserInfo>();
						browsersMap.put(finalPlatformName, platformBrowserInfo);
					}
					
					// Duplicates are dropped as judged by BrowserInfo.equals, so several long
					// versions sharing a major.minor appear once.
					if (!platformBrowserInfo.contains(browserInfo)) {
						platformBrowserInfo.add(browserInfo);
					}
				}
			}

			return browsersMap;
		}

		return browsersMap;
	}
	
	

	/**
	 * Examples: "91.0.4472.77" becomes "91.0", "15" becomes "15.0", "beta" stays "beta", and "" or
	 * "." gives null, because split drops trailing empty tokens.
	 */
	private static String processVersionString(String jsonVersion) {
		
		if (StringUtils.isEmpty(jsonVersion)) {
			return null;
		}
		
		String[] tokens = jsonVersion.split("\\.");
		
		if (tokens.length == 0) {
			return null;
		}
		
		if (tokens.length == 1) {
				
			// A bare integer gets ".0" so it has the same two-part form as other versions and
			// still parses as a number.
			if (tokens[0].matches("-?\\d+")) {
				return tokens[0]+".0";
			}
			
			return tokens[0];
		}
		
		return tokens[0] +"." + tokens[1];
	}

	/***
	 * This is an expensive call so use it carefully. 
	 *
	 * @param userName userName
	 * @param accessToken access token
	 * @param proxyUrlFromCapability If any.
	 * @param dataCenterType Target data center type
	 * @return Detailed Information about connection test
	 */
	public static RemoteDesktopBrowserSupport.RemoteDesktopBrowserConnectionTestInfo testSauceLabsHostConnection(String userName, String accessToken, String proxyUrlFromCapability, DataCenterType dataCenterType) {
		
		URL proxyApi = null;
		HttpResponse response = null;

		String hostName = null;

		try {

			// dataCenterType must not be null, since the host lookup dereferences it outside the
			// catch.
			hostName = getHostNamePerDataCenter(dataCenterType);

			// Requests /rest/v1/users/<userName>. A 200 reply means the credentials were accepted.
			String createdUrlForGivenPath = createUrlForGivenPath(userName, accessToken, hostName, REST_V1_USERS + userName);
			proxyApi = new URL(createdUrlForGivenPath);
			
			BasicHttpRequest r = new BasicHttpRequest("GET", proxyApi.toExternalForm());
			HttpClient client = RemoteDesktopBrowserSupport.getHttpClient(proxyUrlFromCapability, createdUrlForGivenPath);
			response =  client.execute(new HttpHost(getHostNamePerDataCenter(dataCenterType), -1, "https"), r);			
		}
		catch (IOException e) {
			// A malformed URL is an IOException too and ends here, giving an info with no response
			// and status 0.
			return (new RemoteDesktopBrowserSupport.RemoteDesktopBrowserConnectionTestInfo(null, hostName, userName, accessToken, proxyUrlFromCapability, dataCenterType, e));
		}

		return (new RemoteDesktopBrowserSupport.RemoteDesktopBrowserConnectionTestInfo(response, hostName, userName, accessToken, proxyUrlFromCapability, dataCenterType, null));
	}

	/*** 
	 * Getting Dc name.
	 * @param dataCenter
	 * @return
	 */
	private static String getHostNamePerDataCenter(DataCenterType dataCenter) {
		return dataCenter.getHostUrl();
	}

	/*** 
	 *  Getting the latest numeric browser version for the given platform and browser.
	 * @param userName
	 * @param accessToken
	 * @param platform
	 * @param browser
	 * @param proxyUrl
	 * @param dataCenterType
	 * @return
	 * @throws MessageWrapperException
	 */
	public static String getLatestBrowserVersionForGivenPlatformAndBrowser(String userName, String accessToken, String platform, String browser, 
			String proxyUrl, DataCenterType  dataCenterType) throws MessageWrapperException {

		Map<String, List<SeleniumGridSupport.BrowserInfo>> availableBrowsers = null;

		availableBrowsers = fetchNodeInfoAndBuildAvailbaleBrowsersCapabilties(userName, accessToken, proxyUrl, dataCenterType, true);

		List<String> versions = RemoteDesktopBrowserSupport.getAvailableBrowserVersionsForPlatform(availableBrowsers, platform, browser);

		// Gives "0.0" when the platform and browser have no numeric version.
		return RemoteDesktopBrowserSupport.findMaxNumericVersion(versions);
	}


	/***
	 * We need to map the provar platform name to the one needed by the Selenium test runner.
	 * @param jsonElement platform information
	 * @return mapped Provar Platform
	 */
	private static String processPlatformName(JsonElement jsonElement) {
		
		if (jsonElement == null) {
			return null;
		}
		String platformString = jsonElement.getAsString();
		
		// Known Sauce platform names become the DevicePlatform constant name; unknown names are
		// kept as sent.
		DevicePlatform devicePlatform = SauceLabsDesktopPlatform.getDevicePlatformForSaucePlatformApiName(platformString);
		if (devicePlatform != null) {
			return devicePlatform.name();
		}
		return platformString;
	}
	
	
	/***
	 * Build the URL that can be used to perform the REST calls given a 
	 * specific data center.
	 * 
	 * @param userName userName 
	 * @param accessToken access token.
	 * @param baseUrl base URL
	 * @param appendUrl  url to append to base URL
	 * @return url as a string
	 */
	private static String createUrlForGivenPath(String userName, String accessToken, String baseUrl, String appendUrl) {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("https://");
		builder.append(userName);
		builder.append(":");
		builder.append(accessToken);
		builder.append("@");
		
		// An empty base falls back to saucelabs.com.
		if (StringUtils.isEmpty(baseUrl)) {
			builder.append(SAUCELABS_COM);
		} else {
			builder.append(baseUrl);
		}
		
		builder.append(appendUrl);
		
		return builder.toString();
	}
	
	
	/***
	 * Update JOB result for sauce labs.
	 * 
	 * @param userName userName (Provar Variable)
	 * @param accessToken access Token (Provar Variable)
	 * @param proxyUrlFromCapability If Any
	 * @param dataCenterType DC Type
	 * @param jobId JOB ID (Provar Variable)
	 * @param isPassed True if test passed
	 * @return true/false
	 * @throws MessageWrapperException message wrapper
	 */
	public static boolean updateLatestJobStatus(String userName, String accessToken, String proxyUrlFromCapability, DataCenterType dataCenterType, String jobId, boolean isPassed) throws MessageWrapperException {
		
		HttpClient updateJobHttpClient = null;
		try {
			
			// Blank credentials or job id stop the update before any request. These exceptions
			// pass the catch below unchanged.
			if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(accessToken)) {
				throw new MessageWrapperException("Update Sauce Labs Job Status can not be completed as userName/accessKey is blank.");
			}
			
			if (StringUtils.isEmpty(jobId)) {
				throw new MessageWrapperException("Update Sauce Labs Job Status can not be completed as Job Id is blank");
			}
			
			String hostName = getHostNamePerDataCenter(dataCenterType);
			// Path has the form /rest/v1/<userName>/jobs/<jobId>.
			String updateJobURL = createUrlForGivenPath(userName, accessToken, hostName, REST_V1+SLASH+userName+REST_JOBS+"/"+jobId);
			updateJobHttpClient = RemoteDesktopBrowserSupport.getHttpClient(proxyUrlFromCapability, updateJobURL);
			URIBuilder updateJobBuilder = new URIBuilder(updateJobURL);
			
			HttpPut updateJobReq = new HttpPut(updateJobBuilder.build());
			updateJobReq.setHeader("Content-type", "application/json");
			
			JsonObject object = new JsonObject();
			// Body is {"passed":true} or {"passed":false}, a JSON boolean, not a string.
			object.addProperty(RemoteDesktopBrowserSupport.PASSED, isPassed);
			
			updateJobReq.setEntity(new StringEntity(object.toString(), "UTF-8"));
			
			HttpResponse updated = updateJobHttpClient.execute(updateJobReq);
			HttpClientUtils.closeQuietly(updated);
			// Any status other than 200 leads to the false return below.
			if (updated.getStatusLine().getStatusCode() == 200) {
					return true;
			}

		} catch (IOException | URISyntaxException ex) {
			MessageWrapperException messageWrapperException = new MessageWrapperException(ex.getMessage());
			messageWrapperException.initCause(ex);
			throw messageWrapperException;
		} finally {
			HttpClientUtils.closeQuietly(updateJobHttpClient);
		}
		return false;
	}
}
