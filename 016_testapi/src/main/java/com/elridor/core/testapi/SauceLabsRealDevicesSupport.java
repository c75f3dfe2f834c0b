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
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;

/**
 * Utility class for Sauce Labs Real Devices
 *
 */
public class SauceLabsRealDevicesSupport
{	
	/**
	 * These paths are appended to the chosen data center's base URL, never used on their own.
	 */
	public static final String REST_V1_ALL_DEVICES = "/v1/rdc/devices";
	private static final String REST_V1_AVAILABLE_DEVICES = "/v1/rdc/devices/available";
	private static final String REST_V1_APPS = "/v1/storage/files";
	
	public static final String DATA_CENTER    = "dataCenter";
	public static final String APP_CAPABILITY = "app";
	public static final String APP_TYPE_CAPABILITY = "appType";
	public static final String APP_NAME_CAPABILITY = "appName";
		
	/**
	 * Throwing here, rather than only hiding the constructor, stops instances from being created
	 * even through reflection.
	 */
	private SauceLabsRealDevicesSupport()
	{
		throw new IllegalStateException("This is a utility class and cannot be instantiated");
	}

	/*****************************************************************
	 * Obtain the list of apps stored in Sauce Labs for Real Devices
	 * @param dataCenter : data center to be used to fetch the list.
	 * @param userName : user name to authenticate
	 * @param accessKey : access key to authenticate
	 * @return List<String> : iterate through all the available apps and get their name ( not the app id)
	 *****************************************************************/
	public static List<String> getSauceLabsRealDeviceApps(final SauceLabsDataCenter dataCenter, final String userName, final String accessKey)
	{
		// The caller always gets a list back, never null. It is empty when no app text comes back.
		List<String> sauceLabsRealDeviceAppList = new ArrayList<String>();
		final String baseUrl = dataCenter.getBaseUrl();
		final String requestUrl = UrlSupport.combine(baseUrl, REST_V1_APPS);
		
		final String appListAsString = getSauceLabsRealDeviceAppsAsJsonString(requestUrl, userName, accessKey);
		
		if (StringUtils.isEmpty(appListAsString))
		{
			return sauceLabsRealDeviceAppList;
		}
				
		// The response must be a JSON object holding an "items" array. Only each item's "name" is
		// kept, not its ID.
		final JsonArray appList = (JsonArray) new JsonParser().parse(appListAsString).getAsJsonObject().get("items");
		for (final JsonElement app : appList)
		{
			sauceLabsRealDeviceAppList.add(((JsonObject) app).get("name").getAsString());
		}
		return sauceLabsRealDeviceAppList;
	}
	
	/*****************************************************************
	 * Obtain the list of apps stored in Sauce Labs as a JSON string.
	 * @param  requestURL : URL to be used to fetch the list.
	 * @param  userName : user name to authenticate
	 * @param  accessKey : access key to authenticate
	 *****************************************************************/
	private static String getSauceLabsRealDeviceAppsAsJsonString(final String requestURL, final String username, final String accessKey) 
	{
		// Declared outside the try so the finally block can release the connection on every path.
		HttpGet httpGet = null;
		HttpClient httpClient = null;

		try
		{		
			httpClient = HttpSupport.createHttpClientBuilder(requestURL).build();
			httpGet = new HttpGet(requestURL);

			//basic authentication with user name and access key
			final String basicAuthHeader = HttpSupport.getBasicAuthenticationHeader(username + ":" + accessKey);
			// The helper builds the header value from "user:accessKey".
			httpGet.setHeader("Authorization", basicAuthHeader);  

			final HttpResponse httpResponse = httpClient.execute(httpGet);
			
			// A 401 is checked before the general non-200 test so a bad credential gets its own
			// message instead of the server's reason phrase.
			if (HttpStatus.SC_UNAUTHORIZED == httpResponse.getStatusLine().getStatusCode())
			{
				throw new TestFailure("There was an error with Username/AccessKey combination. Please try again.");
			}
			else if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode())
			{
				throw new TestFailure("Failed to get app list from Sauce Labs Real Device. Reason: " + httpResponse.getStatusLine().getReasonPhrase());
			}	

			final String response = EntityUtils.toString(httpResponse.getEntity());
			if (StringUtils.isEmpty(response))
			{
				throw new TestFailure("No app returned by Sauce Labs Real Device.");
			}

			return response;    	
		}
		catch (final MalformedURLException exception)
		{
			throw new TestFailure("Failed to get app list from Sauce Labs Real Device. The address is invalid.  Address: " + requestURL + ", Reason: " + exception.getLocalizedMessage());
		}
		catch (final IOException exception)
		{
			throw new TestFailure("Failed to get app list from Sauce Labs Real Device. The address could not be opened.  Address: " + requestURL + ", Reason: " + exception.getLocalizedMessage());
		}
		catch (final Exception exception)
		{
			throw new TestFailure(exception.getLocalizedMessage());
		}
		finally
		{
			// Runs after the returns and throws above as well, so the connection is always handed
			// back.
			if (null != httpGet)
			{
				httpGet.releaseConnection();
			}
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
	/**
	 *  Obtain the list of available Sauce Labs Real Devices
	 * @param runtimeConfiguration - runtime configuration
	 * @param dataCenterName :  data center name
	 * @param userName : user name to authenticate
	 * @param accessKey : access key to authenticate
	 * @param typeName : type name. ex:android, ios etc
	 * @return : list of all the Real Devices.
	 */
	public static List<SauceLabsRealDevice> getSauceLabsRealDevicesList(final IRuntimeConfiguration runtimeConfiguration, final String dataCenterName, final String userName, final String accessKey, final String typeName)
	{
		final Optional<SauceLabsDataCenter> dataCenterCheck = SauceLabsDataCenter.getEnumFromString(dataCenterName);
		// An unknown or unmatched data center name falls back to EUCENTRAL1 instead of failing.
		final SauceLabsDataCenter dataCenter = dataCenterCheck.orElse(SauceLabsDataCenter.EUCENTRAL1);
		final String baseUrl = dataCenter.getBaseUrl();
		final String requestUrl = UrlSupport.combine(baseUrl, REST_V1_ALL_DEVICES);
		
		final String allDeviceListAsString = SauceLabsSupport.getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, requestUrl, userName, accessKey, typeName);
		final String availableDeviceList = SauceLabsSupport.getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, UrlSupport.combine(baseUrl, REST_V1_AVAILABLE_DEVICES), userName, accessKey, typeName);
		// The body must be a top-level JSON array; Gson's getAsJsonArray throws
		// IllegalStateException otherwise.
		final JsonArray allDeviceList = new JsonParser().parse(allDeviceListAsString).getAsJsonArray();
		
		final List<SauceLabsRealDevice> sauceLabsRealDevices = new ArrayList<SauceLabsRealDevice>();
		// One device object is built per array element, in response order.
		for (final JsonElement device : allDeviceList)
		{
			sauceLabsRealDevices.add(new SauceLabsRealDevice((JsonObject) device, availableDeviceList));
		}
		return sauceLabsRealDevices;
	}
}
