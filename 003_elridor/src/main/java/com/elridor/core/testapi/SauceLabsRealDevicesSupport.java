/*
 * Lists a Sauce Labs account's stored app names and its real devices by calling the REST endpoints
 * of one data center. The app path sends its own Apache HttpClient GET with a basic authorization
 * header built from the user name and access key. It then reads the name of each entry in the
 * response's items array. The device path fetches the all-devices and available-devices lists
 * through SauceLabsSupport's shared device request. It builds one SauceLabsRealDevice per device
 * and hands each the raw available-devices JSON. The class holds no state and cannot be
 * instantiated.
 */
package com.elridor.core.testapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.HttpSupport;
import com.elridor.core.support.java.UrlSupport;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;

public class SauceLabsRealDevicesSupport {

	/**
	 * Select Devices
	 */
	public static final String REST_V1_ALL_DEVICES = "/v1/rdc/devices";
	/**
	 * Requested only by getSauceLabsRealDevicesList, next to REST_V1_ALL_DEVICES, so that each
	 * device can be matched against the currently available ones.
	 */
	private static final String REST_V1_AVAILABLE_DEVICES = "/v1/rdc/devices/available";
	/**
	 * App List
	 */
	private static final String REST_V1_APPS = "/v1/storage/files";
	
	/**
	 * These keys are public for callers; nothing in this class reads them.
	 */
	public static final String DATA_CENTER = "dataCenter";
	/*Capability Names*/
	public static final String APP_CAPABILITY = "app";
	public static final String APP_TYPE_CAPABILITY = "appType";
	public static final String APP_NAME_CAPABILITY = "appName";
	
	private SauceLabsRealDevicesSupport() {
		// Throwing here, not just hiding the constructor, also stops instances created through
		// reflection.
		throw new IllegalStateException("This is a utility class and cannot be instantiated");
	}
		
	/**
	 * @param dataCenter SauceLabs Data Center 
	 * @param userName SauceLabs User's Name
	 * @param accessKey SauceLabs User's AccessKey
	 * @return List of SauceLabs RealDevices Applications
	 */
	public static List<String> getSauceLabsRealDeviceApps(SauceLabsDataCenter dataCenter, String userName, String accessKey) {
		List<String> sauceLabsRealDeviceAppList = new ArrayList<String>();
		String baseUrl = dataCenter.getBaseUrl();
		String requestUrl = UrlSupport.combine(baseUrl, REST_V1_APPS);
		// The helper throws TestFailure for rejected credentials, a non-200 status or an empty
		// body, so a failed request never becomes an empty list.
		String appListAsString = getSauceLabsRealDeviceAppsAsJsonString(requestUrl, userName, accessKey);
		if(StringUtils.isEmpty(appListAsString)) {
			return sauceLabsRealDeviceAppList;
		}
		// The body must be a JSON object whose items member is an array of objects that each carry
		// a string name, as in {"items":[{"name":"a.apk"}]}, which gives ["a.apk"].
		JsonArray appList = (JsonArray) new JsonParser().parse(appListAsString).getAsJsonObject().get("items");
		for(JsonElement app : appList) {
			sauceLabsRealDeviceAppList.add(((JsonObject)app).get("name").getAsString());
		}
		return sauceLabsRealDeviceAppList;
	}
	
	/**
	 * @param requestUrl Sauce Labs Rest Url
	 * @param username Sauce Labs User's Name
	 * @param accessKey Sauce Labs User's AccessKey
	 * @return JSONarray represented as String for apps.
	 */
	private static String getSauceLabsRealDeviceAppsAsJsonString(String requestUrl, String username, String accessKey) {
		HttpGet httpGet = null;
		HttpClient httpClient = null;
		try {
			// A new client is built for each call from the request address, and the finally block
			// closes it again.
			httpClient = HttpSupport.createHttpClientBuilder(requestUrl).build();
			httpGet = new HttpGet(requestUrl);
			// The credential pair is joined with a colon before encoding; for example, user u1 and
			// key k1 become u1:k1.
			String basicAuthHeader = HttpSupport.getBasicAuthenticationHeader(
					username + ":" + accessKey);
			httpGet.setHeader("Authorization", basicAuthHeader);  
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// 401 is tested before the general status check so that bad credentials get their own
			// message.
			if(401 == httpResponse.getStatusLine().getStatusCode()) {
				throw new TestFailure("There was an error with Username/AccessKey combination. Please try again.");
			}
			if (200 != httpResponse.getStatusLine().getStatusCode()) {
				throw new TestFailure("Failed to get app list from Sauce Labs Real Device. Reason: " + httpResponse.getStatusLine().getReasonPhrase());
			}
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (StringUtils.isEmpty(response)) {
				throw new TestFailure("No app returned by Sauce Labs Real Device.");
			}
			return response;
		} catch (MalformedURLException exception) {
			throw new TestFailure("Failed to get app list from Sauce Labs Real Device. The address is invalid.  Address: " + requestUrl + ", Reason: " +  exception.getLocalizedMessage());
		} catch (IOException exception) {
			throw new TestFailure("Failed to get app list from Sauce Labs Real Device. The address could not be opened.  Address: " + requestUrl + ", Reason: " + exception.getLocalizedMessage());
		} catch (Exception e) {
			// Any other exception, including runtime errors, becomes a TestFailure that carries
			// only the original message.
			throw new TestFailure(e.getLocalizedMessage());
		} finally {
			// httpGet is still null when building the client failed, so only a created request
			// releases its connection before the client is closed.
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
	
	/**
	 * @param runtimeConfiguration
	 * @param dataCenterName
	 * @param userName
	 * @param accessKey
	 * @param typeName
	 * @return List of SauceLabs Real Devices
	 */
	public static List<SauceLabsRealDevice> getSauceLabsRealDevicesList(IRuntimeConfiguration runtimeConfiguration, String dataCenterName, String userName, String accessKey,
			String typeName) {

		// A data center name that matches no enum value falls back to EUCENTRAL1.
		String baseUrl = SauceLabsDataCenter.getEnumFromString(dataCenterName).orElse(SauceLabsDataCenter.EUCENTRAL1).getBaseUrl();
		
		String requestUrl = UrlSupport.combine(baseUrl, REST_V1_ALL_DEVICES);
		
		// typeName goes through as the provider type, so a value of SauceLabs in any case also
		// makes the shared request cache a session cookie for userName.
		String allDeviceListAsString = SauceLabsSupport.getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, requestUrl, userName, accessKey, typeName);
		// Both requests throw TestFailure on failure, so either the full list is built or nothing
		// is returned.
		String availableDeviceListAsString = SauceLabsSupport.getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, UrlSupport.combine(baseUrl, REST_V1_AVAILABLE_DEVICES), userName, accessKey, typeName);
		// This endpoint must return a top-level JSON array, unlike the apps endpoint. Every
		// element is cast to a JsonObject, and each is given the available device list.
		JsonArray allDeviceList = new JsonParser().parse(allDeviceListAsString).getAsJsonArray();
		List<SauceLabsRealDevice> sauceLabsRealDevices = new ArrayList<>();
				
		for (JsonElement device : allDeviceList) {
			// Every device receives the same unparsed available-devices string.
			sauceLabsRealDevices.add(new SauceLabsRealDevice((JsonObject)device, availableDeviceListAsString));
		}		
				
		return sauceLabsRealDevices;
	}
}
