/*
 * Talks to the Sauce Labs mobile REST service over HttpURLConnection. It lists EU and US devices,
 * checks credentials, lists application projects and resolves a project's id. Requests use either
 * basic authorization or a session cookie. setCookieForSauceLabsMobile takes that cookie from a
 * successful response and stores it per user in a static map. The project list and detail requests
 * reuse a cached cookie; without one, they first log in against the available-devices endpoint to
 * get it and then send the cookie request. Small JSON helpers read strings and booleans from
 * device objects and trim display values.
 */
package com.elridor.core.testapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.HttpSupport;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SauceLabsSupport {

	public static final String SAUCELABS_ALL_DEVICE_LIST_URL = "https://app.testobject.com/api/rest/v2/devices";
	public static final String SAUCELABS_AVAILABLE_DEVICE_LIST_URL = "https://app.testobject.com/api/rest/v2/devices/available";
	/**
	 * The user name is appended to this base with no encoding, and the project addresses are built
	 * on it.
	 */
	public static final String SAUCELABS_USERS_URL = "https://app.testobject.com/api/rest/users/";
	public static final String TESTOBJECT_TEXT = "testObject";
	public static final String API_KEY_TEXT = "apiKey";
	/*Capability Names*/
	public static final String TESTOBJECT_API_KEY_CAPABILITY = "testObjectApiKey";
	public static final String SAUCELABS_USER_CAPABILITY = "saucelabsUser";
	/**
	 * massageValue cuts a value at the first occurrence of this separator.
	 */
	private static final String HYPHEN = " - ";

	public static final String EU = "EU";
	public static final String US = "US";
	
	/**
	 * This map is shared by every call in the JVM and keyed by user name. Entries are only ever
	 * added or overwritten, never removed, so a cookie stays in use until a later capture replaces
	 * it.
	 */
	private static Map<String, String> SAUCELABS_COOKIE_AS_MAP = new HashMap<String, String>();

	/**
	 * @param runtimeConfiguration
	 * @param userName
	 * @param accessKey
	 * @param providerType
	 * @return List of SauceLabs Mobile Devices
	 */
	public static List<SauceLabsMobileDevice> getSauceLabsMobileDeviceList(IRuntimeConfiguration runtimeConfiguration, String userName, String accessKey,
			String providerType) {
		List<SauceLabsMobileDevice> sauceLabsMobileDevices = new ArrayList<SauceLabsMobileDevice>();
		// The available list is fetched before the full list. Either request throws TestFailure on
		// failure, so no partial result is returned.
		String availableDeviceListAsString = SauceLabsSupport.getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, SAUCELABS_AVAILABLE_DEVICE_LIST_URL, userName, accessKey, providerType);

		String allDeviceListAsString = SauceLabsSupport.getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, SAUCELABS_ALL_DEVICE_LIST_URL, userName, accessKey, providerType);

		// Both bodies must be JSON objects keyed by region. The all-devices body must contain EU
		// and US arrays, because the loops iterate them directly. A region missing from the
		// available body is passed on as null.
		JsonArray availableDeviceList = (JsonArray) new JsonParser().parse(availableDeviceListAsString).getAsJsonObject().get(EU);
		JsonArray deviceListEU = (JsonArray) new JsonParser().parse(allDeviceListAsString).getAsJsonObject().get(EU);
		for(JsonElement device : deviceListEU) {
			// Each device gets its region label and its region's available array serialized back
			// to a string.
			sauceLabsMobileDevices.add(new SauceLabsMobileDevice((JsonObject)device, EU, availableDeviceList != null ? availableDeviceList.toString() : null));
		}

		// The full body is parsed again here for the US region instead of reusing the earlier
		// parse.
		JsonArray deviceListUS = (JsonArray) new JsonParser().parse(allDeviceListAsString).getAsJsonObject().get(US);
		availableDeviceList = (JsonArray) new JsonParser().parse(availableDeviceListAsString).getAsJsonObject().get(US);
		for(JsonElement device : deviceListUS) {
			sauceLabsMobileDevices.add(new SauceLabsMobileDevice((JsonObject)device, US, availableDeviceList != null ? availableDeviceList.toString() : null));
		}
		return sauceLabsMobileDevices;
	}
	
	/**
	 * @param runtimeConfiguration
	 * @param webUrl
	 * @param userName
	 * @param passkey
	 * @param browserProviderType
	 * @return JSONarray represented as String for Appium Mobile Devices.
	 */
	public static String getSauceLabsMobileDeviceListAsJsonString(IRuntimeConfiguration runtimeConfiguration, String webUrl, String userName, String passkey, String browserProviderType) {
		HttpURLConnection connection = null;
		String response;
		try {
			// HttpSupport opens the connection with the configured proxy and basic authorization;
			// getResponseCode is what sends the request.
			connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, webUrl, userName, passkey);
			int responseCode = connection.getResponseCode();
			
			if (200 != responseCode) {
				throw new TestFailure("Failed to get device list from Sauce Labs. Reason: " + connection.getResponseMessage());
			}
			// A session cookie is captured only for the SauceLabs provider type, compared without
			// regard to case, and before the body is read.
			if("SauceLabs".equalsIgnoreCase(browserProviderType)) {
				setCookieForSauceLabsMobile(connection, userName);
			}
			response = FileSupport.readStreamAsString(connection.getInputStream(), null);
				
			if (StringUtils.isEmpty(response)) {
				throw new TestFailure("No device returned by Sauce Labs.");
			}
			return response;
				
		} catch (MalformedURLException exception) {
			throw new TestFailure("Failed to get device list from Sauce Labs. The address is invalid.  Address: " + webUrl + ", Reason: " + exception.getLocalizedMessage());
		} catch (IOException exception) {
			throw new TestFailure("Failed to get device list from Sauce Labs. The address could not be opened.  Address: " + webUrl + ", Reason: " + exception.getLocalizedMessage());
		} catch (Exception e) {
			throw new TestFailure(e.getLocalizedMessage());
		} finally {
			// The connection is disconnected on every exit path, including the TestFailure paths
			// above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * @param runtimeConfiguration
	 * @param domain
	 * @param userName
	 * @param passkey
	 * @return True if connection is successful otherwise false.
	 */
	public static boolean testSauceLabsMobileConnection(IRuntimeConfiguration runtimeConfiguration, String domain, String userName, String passkey) {
		HttpURLConnection connection = null;
		// The domain argument is used as the complete request address.
		String webUrl = domain;
		try {
			connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, webUrl, userName, passkey);
			int responseCode = connection.getResponseCode();
			
			if (200 != responseCode) {
				// A non-200 answer returns false without caching any cookie.
				return false;
			}
			// A successful check also caches the session cookie for userName. If extracting it
			// throws, the catch below turns that into false.
			setCookieForSauceLabsMobile(connection, userName);
				
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return true;
	}

	/**
	 * @param runtimeConfiguration
	 * @param userName
	 * @param passkey
	 * @return List of SauceLabs Application
	 */
	public static List<String> getSauceLabsApplicationProjectList(IRuntimeConfiguration runtimeConfiguration, String userName, String passkey) {
		List<String> sauceLabsApplicationProjects = new ArrayList<String>();
		String projectListAsString = getSauceLabsApplicationProjectListAsJsonString(runtimeConfiguration, userName, passkey);
		// The helper returns null when the login request is rejected, and that becomes an empty
		// list instead of an error.
		if(StringUtils.isEmpty(projectListAsString)) {
			return sauceLabsApplicationProjects;
		}
		// The body must be a JSON object whose entities array holds objects with a string name.
		JsonArray projectList = (JsonArray) new JsonParser().parse(projectListAsString).getAsJsonObject().get("entities");
		for(JsonElement project : projectList) {
			sauceLabsApplicationProjects.add(((JsonObject)project).get("name").getAsString());
		}
		return sauceLabsApplicationProjects;
	}
	
	/**
	 * @param runtimeConfiguration
	 * @param userName
	 * @param passkey
	 * @return JSONarray represented as String for application project.
	 */
	private static String getSauceLabsApplicationProjectListAsJsonString(IRuntimeConfiguration runtimeConfiguration, String userName, String passkey) {
		HttpURLConnection connection = null;
		// This stays outside the try so that the catch blocks can name the address that failed.
		String webUrl  = null;
		try {
			// When a cookie is cached for this user, the login round trip is skipped and the
			// project list is requested with the cookie alone.
			if(!StringUtils.isEmpty(getCookieForSauceLabsMobile(userName))) {
				webUrl = getSauceLabsApplicationProjectListUrl(userName);
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
			} else {
				webUrl = SAUCELABS_AVAILABLE_DEVICE_LIST_URL;
				// This login uses basic authorization against the available-devices endpoint only
				// to get the session cookie from its response.
				connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, SAUCELABS_AVAILABLE_DEVICE_LIST_URL, userName, passkey);
				int responseCode = connection.getResponseCode();
				if (200 != responseCode) {
					// A rejected login returns null instead of throwing; the finally block still
					// disconnects this connection.
					return null;
				}
				setCookieForSauceLabsMobile(connection, userName);
				// The login connection is closed here because the variable is reassigned next, and
				// the finally block only sees the last connection.
				if (connection != null) {
					connection.disconnect();
				}
				webUrl = getSauceLabsApplicationProjectListUrl(userName);
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, getSauceLabsApplicationProjectListUrl(userName));
				// If the login response yielded no cookie, nothing was stored and the header value
				// is null.
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
			}
			int responseCode = connection.getResponseCode();
			if (200 != responseCode) {
				throw new TestFailure("Failed to get application project list from Sauce Labs. Reason: " + connection.getResponseMessage());
			}
			String response = FileSupport.readStreamAsString(connection.getInputStream(), null);
			if (StringUtils.isEmpty(response)) {
				throw new TestFailure("No application projects returned by Sauce Labs. Please upload a valid application on Sauce Labs.");
			}
			return response;
		} catch (MalformedURLException exception) {
			throw new TestFailure("Failed to get application project list from Sauce Labs. The address is invalid.  Address: " + webUrl + ", Reason: " + exception.getLocalizedMessage());
		} catch (IOException exception) {
			throw new TestFailure("Failed to get application project list from Sauce Labs. The address could not be opened.  Address: " + webUrl + ", Reason: " + exception.getLocalizedMessage());
		} catch (Exception e) {
			throw new TestFailure(e.getLocalizedMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * @param connection Connection to Sauce Labs Remote
	 * @param userName Sauce Labs User's Name
	 */
	public static void setCookieForSauceLabsMobile(HttpURLConnection connection, String userName) {
		/** get all headers */
		final Map<String, List<String>> headers = connection.getHeaderFields();
		
		// The first Set-Cookie header that contains JSESSIONID is cached, and returning at once
		// skips the fallback below.
		if(!CollectionSupport.isNullOrEmpty(headers) && !CollectionSupport.isNullOrEmpty(headers.get("Set-Cookie"))) {
			for(String cookie : CollectionSupport.safeIterable(headers.get("Set-Cookie"))) {
				if(cookie.indexOf("JSESSIONID") < 0) {
					continue;
				}
				SAUCELABS_COOKIE_AS_MAP.put(userName, cookie);
				return;
			}
		}
		
		// No session cookie in the headers: read it from the connection's cookie store
		try {
			// These reads follow implementation fields by name: delegate, then cookieHandler,
			// store and buckets. If the connection's runtime classes lack any of them, the catch
			// below raises a TestFailure.
			Object delegate = getPrivateFieldValue(connection, "delegate");
			Object cookieHandler = getPrivateFieldValue(delegate, "cookieHandler");
			Object store = getPrivateFieldValue(cookieHandler, "store");
			Map<?, ?> buckets = (Map<?, ?>) getPrivateFieldValue(store, "buckets");
			for (Map.Entry<?, ?> pair : buckets.entrySet()) {
				// Only the first bucket whose key contains the service host is used. If no bucket
				// matches, nothing is stored and the method returns normally.
				if(pair.getKey().toString().indexOf("app.testobject.com") >=0){
					// The string form of the bucket's first cookie list is stored with every
					// square bracket removed; for example, [JSESSIONID=x] becomes JSESSIONID=x.
					String cookieValue = ((Map<?, ?>) pair.getValue()).values().toArray()[0].toString().replaceAll("\\[", "").replaceAll("\\]","");
					SAUCELABS_COOKIE_AS_MAP.put(userName, cookieValue);
					break;
				}
			}
			return;
		} catch(Exception e) {
			throw new TestFailure("Failed to extract cookies from connection. Reason: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Walks from the object's runtime class up through its superclasses, stopping before Object,
	 * and reads the field from the first class that declares it. If none declares it, the last
	 * lookup error becomes a TestFailure.
	 */
	private static Object getPrivateFieldValue(Object target, String fieldName) {
		//Read private or inherited field
		final Class<?> targetClass = target.getClass();
		Throwable recentException = null;
		for (Class<?> clazz = targetClass; clazz != Object.class; clazz = clazz.getSuperclass()) {
			Field f;
			try {
				f = clazz.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				recentException = e;
			}
		}
		throw new TestFailure(recentException.getLocalizedMessage());
	}
	
	/**
	 * Returns null when no cookie has been captured for this user.
	 */
	public static String getCookieForSauceLabsMobile(String user) {
		return SAUCELABS_COOKIE_AS_MAP.get(user);
	}

	/**
	 * An empty or null value comes back unchanged. Otherwise one pair of enclosing square brackets
	 * is removed, and then everything from the first separator onward is cut. For example, [abc -
	 * def - g] gives abc - def - g and then abc.
	 */
	public static String massageValue(String value) {
		if(StringUtils.isEmpty(value)) {
			return value;
		}
		if(value.startsWith("[") && value.endsWith("]")) {
			value = value.substring(1, value.length() - 1);
		}
		if(value.indexOf(HYPHEN) >= 0) {
			value = value.substring(0, value.indexOf(HYPHEN));
		}
		
		return value;
	}

	/**
	 * @param runtimeConfiguration
	 * @param userName
	 * @param passkey
	 * @param testobjectApiKey
	 * @return The UniqueId for the Sauce Labs Application API Name provided.
	 */
	public static String translateTestobjectApiNameToUniqueId(IRuntimeConfiguration runtimeConfiguration, String userName, String passkey, String testobjectApiKey) {
		// This request uses the same cached-cookie or login-first pattern as the project list, and
		// it returns null only when that login is rejected.
		String projectAsString = getSauceLabsApplicationProjectDetailAsJsonString(runtimeConfiguration, userName, passkey, testobjectApiKey);
		if (projectAsString == null) {
			throw new TestFailure("Failed to get application project detail from Sauce Labs. Login was not successful.");
		}
		// The body must be a JSON object. A missing id, or one that is not a primitive, yields
		// null instead of an error.
		JsonElement projectDetail = new JsonParser().parse(projectAsString).getAsJsonObject().get("id");
		if(projectDetail != null && projectDetail instanceof JsonPrimitive) {
			return projectDetail.getAsString();
		}
		return null;
	}
	
	/**
	 * @param runtimeConfiguration
	 * @param userName
	 * @param passkey
	 * @param testobjectApiKey
	 * @return JSON String representation of Sauce Labs project details. Returns null if connection fails.
	 */
	private static String getSauceLabsApplicationProjectDetailAsJsonString(IRuntimeConfiguration runtimeConfiguration, String userName, String passkey, String testobjectApiKey) {
		HttpURLConnection connection = null;
		BufferedReader in = null;
		// Set before the try so that the catch blocks can report an address even when the failure
		// comes before reassignment.
		String webUrl = getSauceLabsApplicationProjectDetailUrl(userName, testobjectApiKey);
		try {
			if(!StringUtils.isEmpty(getCookieForSauceLabsMobile(userName))) {
				webUrl = getSauceLabsApplicationProjectDetailUrl(userName, testobjectApiKey);
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
				
			} else {
				webUrl  = SAUCELABS_AVAILABLE_DEVICE_LIST_URL;
				connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, SAUCELABS_AVAILABLE_DEVICE_LIST_URL, userName, passkey);
				int responseCode = connection.getResponseCode();
				if (200 != responseCode) {
					return null;
				}
				setCookieForSauceLabsMobile(connection, userName);
				// The login connection must be closed before the variable is replaced, because the
				// finally block disconnects only the last connection.
				if (connection != null) {
					connection.disconnect();
				}
				webUrl = getSauceLabsApplicationProjectDetailUrl(userName, testobjectApiKey);
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, getSauceLabsApplicationProjectDetailUrl(userName, testobjectApiKey));
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
			}
			int responseCode = connection.getResponseCode();
			if (200 != responseCode) {
				throw new TestFailure("Failed to get application project detail from Sauce Labs. Reason: " + connection.getResponseMessage());
			}
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			if (StringUtils.isEmpty(response.toString())) {
				throw new TestFailure("No application project details returned by Sauce Labs. Please upload a valid applicatiion on Sauce Labs.");
			}
			return response.toString();
		} catch (MalformedURLException exception) {
			throw new TestFailure("Failed to get application project detail from Sauce Labs. The address is invalid.  Address: " + webUrl + ", Reason: " + exception.getLocalizedMessage());
		} catch (IOException exception) {
			throw new TestFailure("Failed to get application project detail from Sauce Labs. The address could not be opened.  Address: " + webUrl + ", Reason: " + exception.getLocalizedMessage());
		} catch (Exception e) {
			throw new TestFailure(e.getLocalizedMessage());
		} finally {
			// The reader is closed first, ignoring close errors, and then the connection is
			// disconnected.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException exception) {
				//do nothing
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * @param userName
	 * @param testobjectApiKey
	 * @return String URL for SauceLabs Application API call.
	 */
	private static String getSauceLabsApplicationProjectDetailUrl(String userName, String testobjectApiKey) {
		// For example, user u1 and key k1 give users/u1/projects/k1/apiKey/appium appended to the
		// users base.
		return SAUCELABS_USERS_URL + userName + "/projects/" + testobjectApiKey + "/apiKey/appium";
	}
	
	/**
	 * @param userName
	 * @return String URL for the user's application project list.
	 */
	private static String getSauceLabsApplicationProjectListUrl(String userName) {
		return SAUCELABS_USERS_URL + userName + "/projects";
	}

	/**
	 * @param jsonObject Json Representation
	 * @param keyName Name associated with string element.
	 * @return String Representation of JSON element.
	 */
	public static String getStringValueFromJsonObject(JsonObject jsonObject, String keyName) {
		// A null object, an empty key or an absent member gives null.
		if(jsonObject == null || StringUtils.isEmpty(keyName) || jsonObject.get(keyName) == null) {
			return null;
		}
		JsonElement jsonElement = jsonObject.get(keyName);
		if (jsonElement.isJsonPrimitive()) {
			return jsonElement.getAsString();
		} else {
			// A value that is not a primitive must be an array, and its first element is returned;
			// for example, ["a","b"] gives a.
			return jsonElement.getAsJsonArray().get(0).getAsString();
		}
	}
	
	/**
	 * @param jsonObject Json Representation
	 * @param keyName Name associated with Boolean element.
	 * @return Boolean value of JSON element, false if absent.
	 */
	public static boolean getBooleanValueFromJsonObject(JsonObject jsonObject, String keyName) {
		if(jsonObject == null || keyName == null) {
			return false;
		}
		// An absent member counts as false.
		return jsonObject.get(keyName) != null ? jsonObject.get(keyName).getAsBoolean() : false;
	}
	
}
