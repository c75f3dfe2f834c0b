/*
 * Queries the BrowserStack REST API for desktop Selenium testing: a plan request checks the
 * account credentials, the browser list is grouped by platform, the newest version for a platform
 * and browser is chosen, and a finished session's status and name are posted back. Every request
 * URL comes from createUrlForGivenPath, which places the user name and access token in the URL
 * before the host. HTTP clients, JSON extraction and parameter updates are handed to
 * RemoteDesktopBrowserSupport. Listing browsers always runs the connection test first and throws
 * when it fails, so no browser request is sent for bad credentials.
 */
package com.elridor.core.testapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.elridor.core.model.base.api.BrowserStackDesktopPlatform;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.testapi.RemoteDesktopBrowserSupport.RemoteDesktopBrowserConnectionTestInfo;
import com.elridor.core.testapi.SeleniumGridSupport.BrowserInfo;

import java.io.IOException;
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
import org.apache.http.message.BasicHttpRequest;

/**
 * class for browserstack for web desktop testing: user plan, available platforms and browsers, and session status
 * updates for testing with Selenium.
 *
 */

public class BrowserStackDesktopSupport {

	private static final String SLASH = "/";
    private static final String JSON = ".json";
    private static final String STATUS = "status";

	public static final String LATEST = "<latest>";
	public static final String USER_NAME="userName";
	public static final String ACCESS_TOKEN="accessToken";

	private static final String BROWSERSTACK_COM = "api.browserstack.com";

	private static final String USER_PLAN_INFO = "/automate/plan.json";
	private static final String BROWSERSTACK_BROWSERS_INFO = "/automate/browsers.json";
	private static final String BROWSERSTACK_SESSIONS_INFO = "/automate/sessions";
	
	 
	public static final String PROXY_URL="proxyURL";
	public static final String SCREEN_RESOLUTION="resolution";

	public static final String BROWSERSTACK_DESKTOP = "BrowserStack Desktop";

	/**
	 * Returns a map from platform name to the distinct browser and version pairs offered. A failed
	 * plan request throws MessageWrapperException carrying the full connection info when
	 * isLogDetailedInfo is true, otherwise only its UI-displayable text. A browser response that
	 * extracts to null gives an empty map.
	 */
	public static Map<String, List<BrowserInfo>> fetchNodeInfoAndBuildAvailbaleBrowsersCapabilties(String userName,
			String accessToken, String proxyUrl, boolean isLogDetailedInfo)
			throws MessageWrapperException {

		RemoteDesktopBrowserConnectionTestInfo testBrowserStackUserConnectionInfo = testBrowserStackUserConnection(
				userName, accessToken, proxyUrl);

		if (!testBrowserStackUserConnectionInfo.isConnectionSuccessful()) {
			if (isLogDetailedInfo) {
				throw new MessageWrapperException(
						"Could not connect to BrowserStack Account for given credentials " + System.lineSeparator() +testBrowserStackUserConnectionInfo);

			} else {
				throw new MessageWrapperException(
						"Could not connect to BrowserStack Account for given credentials. " + System.lineSeparator() +testBrowserStackUserConnectionInfo.getUiDisplayableString());

			}
		}

		Map<String, List<BrowserInfo>> browsersMap = new HashMap<>();
		String url = createUrlForGivenPath(userName, accessToken, BROWSERSTACK_COM, BROWSERSTACK_BROWSERS_INFO);
		JsonArray platforms=null;
		try {
			URL proxyApi = new URL(url);
			BasicHttpRequest r = new BasicHttpRequest("GET", proxyApi.toExternalForm());
			HttpClient client = RemoteDesktopBrowserSupport.getHttpClient(proxyUrl, url);
			// Port -1 leaves the port unset, so the https scheme default is used.
			HttpResponse response = client.execute(new HttpHost(BROWSERSTACK_COM, -1, "https"), r);
			platforms = RemoteDesktopBrowserSupport.extractObject(response);
		} catch (IOException ex) {
			// Wraps the I/O failure with the host, credentials and proxy into the connection info
			// text so the message shows what was attempted.
			throw new MessageWrapperException(new RemoteDesktopBrowserConnectionTestInfo(null, BROWSERSTACK_COM,
					userName, accessToken, proxyUrl, null, ex).toString());
		}
		if (platforms == null) {
			return browsersMap;
		}

		Iterator<JsonElement> iterator = platforms.iterator();
		while (iterator.hasNext()) {
			JsonObject browserInfoObject = iterator.next().getAsJsonObject();
			JsonElement platform = browserInfoObject.get("os");
			JsonElement platformVersion = browserInfoObject.get("os_version");
			JsonElement browser = browserInfoObject.get("browser");
			JsonElement jsonVersion = browserInfoObject.get("browser_version");
			// A record with no real_mobile key yields Java null here, which is not
			// JsonNull.INSTANCE, so the check below skips it too; only an explicit JSON null keeps
			// the record.
			JsonElement realMobile = browserInfoObject.get("real_mobile");

			if (platform == null || browser == null || jsonVersion == null || platform == JsonNull.INSTANCE
					|| browser == JsonNull.INSTANCE || jsonVersion == JsonNull.INSTANCE || realMobile != JsonNull.INSTANCE) {
				// Skip records without platform, browser or browser version, and any record whose real_mobile
				// value is not null.
				continue;
			}
			// processPlatformName returns null when os_version is absent, so such records are
			// grouped under a null key, which HashMap accepts.
			String finalPlatformName = processPlatformName(platform, platformVersion);

			BrowserInfo browserInfo = null;
			String versionString = jsonVersion.getAsString();
			if (versionString == null) {
				continue;
			}
			browserInfo = new BrowserInfo(browser.getAsString(), versionString);

			List<BrowserInfo> platformBrowserInfo = browsersMap.get(finalPlatformName);
			if (platformBrowserInfo == null) {
				platformBrowserInfo = new ArrayList<BrowserInfo>();
				browsersMap.put(finalPlatformName, platformBrowserInfo);
			}
			// contains compares with BrowserInfo.equals, so repeated browser and version pairs for
			// one platform are stored once.
			if (!platformBrowserInfo.contains(browserInfo)) {
				platformBrowserInfo.add(browserInfo);
			}

		}
		return browsersMap;
	}

	/**
	 * Sends one GET for the account plan and wraps either the response or the IOException into the
	 * returned info; hostName stays null on both paths, and deciding success is left to
	 * RemoteDesktopBrowserConnectionTestInfo.
	 */
	public static RemoteDesktopBrowserConnectionTestInfo testBrowserStackUserConnection(String userName,
			String accessToken, String proxyUrlFromCapability) {

		URL proxyApi = null;
		HttpResponse response = null;
		String hostName = null;

		try {
			String createdUrlForGivenPath = createUrlForGivenPath(userName, accessToken, BROWSERSTACK_COM,
					USER_PLAN_INFO);
			proxyApi = new URL(createdUrlForGivenPath);
			BasicHttpRequest r = new BasicHttpRequest("GET", proxyApi.toExternalForm());
			HttpClient client = RemoteDesktopBrowserSupport.getHttpClient(proxyUrlFromCapability,
					createdUrlForGivenPath);
			response = client.execute(new HttpHost(BROWSERSTACK_COM, -1, "https"), r);
		} catch (IOException e) {
			return new RemoteDesktopBrowserConnectionTestInfo(null, hostName, userName, accessToken,
					proxyUrlFromCapability, null, e);
		}
		return new RemoteDesktopBrowserConnectionTestInfo(response, hostName, userName, accessToken,
				proxyUrlFromCapability, null, null);

	}

	/**
	 * Always requests with detailed error text, narrows the map to the versions of the given
	 * browser on the given platform, and returns whichever version findMaxNumericVersion treats as
	 * highest.
	 */
	public static String getLatestBrowserVersionForGivenPlatformAndBrowser(String userName, String accessToken,
			String platform, String browser, String proxyUrl) throws MessageWrapperException {
		Map<String, List<BrowserInfo>> availableBrowsers = null;

		availableBrowsers = fetchNodeInfoAndBuildAvailbaleBrowsersCapabilties(userName, accessToken, proxyUrl, true);
		List<String> versions = RemoteDesktopBrowserSupport.getAvailableBrowserVersionsForPlatform(availableBrowsers,
				platform, browser);

		return RemoteDesktopBrowserSupport.findMaxNumericVersion(versions);
	}

	/**
	 * Joins os and os_version with a space, for example "Windows" and "10" give "Windows 10", then
	 * returns the matching DevicePlatform enum name when BrowserStackDesktopPlatform maps that
	 * text, else the joined text unchanged.
	 */
	private static String processPlatformName(JsonElement platform, JsonElement platformVersion) {
		if(platform==null || platformVersion==null) {
			return null;
		}
		else {
			String platformString= platform.getAsString();
			String platformVersionString=platformVersion.getAsString();	
			String platformName= new StringBuilder(String.valueOf(platformString)).append(" ").append(platformVersionString).toString();
			
			DevicePlatform devicePlatform =  BrowserStackDesktopPlatform.getDevicePlatformForBrowserStackPlatformName(platformName);
			if(devicePlatform!=null) {
			return devicePlatform.name();
			}else {
			return platformName;
			}
		}
		
		
	}

    /**
     * Helper method to create URL using the account credentials.
     *
     * @param userName
     * @param accessToken
     * @param baseUrl
     * @param path
     * @return the URL
     */
    private static String createUrlForGivenPath(String userName, String accessToken, String baseUrl, String path) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(userName);
        builder.append(":");
        builder.append(accessToken);
        builder.append("@");
        if (StringUtils.isEmpty(baseUrl)) {
            builder.append(BROWSERSTACK_COM);
        } else {
            builder.append(baseUrl);
        }
        builder.append(path);
        return builder.toString();
    }

	/**
	 * Checks credentials before the job id, so an empty user name is reported even when the job id
	 * is also missing. The session URL is /automate/sessions/ followed by the job id and .json;
	 * status is sent as "passed" or "failed", and the name is sent as a second, separate update
	 * only when testName is non-empty.
	 */
	public static void updateLatestJobStatus(String userName, String accessToken, String proxyUrl, String jobId,
			String testName, boolean testCaseSuccessful) throws MessageWrapperException {

		if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(accessToken)) {
			throw new MessageWrapperException("Update Job Status can not be completed as userName/accessKey is either empty/null.");
		}
	
		if (StringUtils.isEmpty(jobId)) {
			throw new MessageWrapperException("Update Job Status can not be completed as Job Id is either empty/null/can not be fetched");
		}

		String updateJobURL = createUrlForGivenPath(userName, accessToken, BROWSERSTACK_COM,
				BROWSERSTACK_SESSIONS_INFO + SLASH + jobId + JSON);
		
		RemoteDesktopBrowserSupport.updateTestParameter(updateJobURL, proxyUrl, BROWSERSTACK_COM, STATUS, testCaseSuccessful?"passed":"failed");
		if(!StringUtils.isEmpty(testName)) {
			RemoteDesktopBrowserSupport.updateTestParameter(updateJobURL, proxyUrl, BROWSERSTACK_COM, "name", testName);
		}

	}
	
}
