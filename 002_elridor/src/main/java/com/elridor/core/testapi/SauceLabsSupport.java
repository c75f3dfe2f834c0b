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

/**
 * SauceLabs mobile functionality support.
 */
public class SauceLabsSupport {
	public static final String SAUCELABS_ALL_DEVICE_LIST_URL = "https://app.testobject.com/api/rest/v2/devices";
	public static final String SAUCELABS_AVAILABLE_DEVICE_LIST_URL = "https://app.testobject.com/api/rest/v2/devices/available";
	public static final String SAUCELABS_USERS_URL = "https://app.testobject.com/api/rest/users/";
	public static final String TESTOBJECT_TEXT = "testObject";
	public static final String API_KEY_TEXT = "apiKey";
	public static final String TESTOBJECT_API_KEY_CAPABILITY = "testObjectApiKey";
	public static final String SAUCELABS_USER_CAPABILITY = "saucelabsUser";
	private static final String HYPHEN = " - ";
	public static final String EU = "EU";
	public static final String US = "US";
	/**
	 * Holds one session cookie per user name for the life of the JVM. It is shared by every
	 * caller, and a user with no captured cookie gives null.
	 */
	private static Map<String, String> SAUCELABS_COOKIE_AS_MAP = new HashMap<>();

	/**
	 * Returns a list of SauceLabs devices by querying via a REST API call.  The inclusion of un-available devices 
	 * can be controlled.
	 * 
	 * @param runtimeConfiguration Runtime configuration containing proxy-related information
	 * @param userName Credential used for API call
	 * @param passkey Credential used for API call
	 * @param isAvailable Flag indicating if only available devices are to be included in the list
	 * @return A list of mobile devices
	 */
	public static List<SauceLabsMobileDevice> getSauceLabsMobileDeviceList(IRuntimeConfiguration runtimeConfiguration,
			String userName, String passkey, boolean isAvailable) {
		List<SauceLabsMobileDevice> sauceLabsMobileDevices = new ArrayList<>();
		// The available list is always fetched, whatever isAvailable is, so every device can be
		// told which devices are currently available. The second request fetches either the same
		// list again or the full list, so each call makes two requests.
		String availableDeviceListAsString = getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, userName, passkey, true);
		String allDeviceListAsString = getSauceLabsMobileDeviceListAsJsonString(runtimeConfiguration, userName, passkey, isAvailable);
		
		// Both responses must be JSON objects keyed by region, each holding an array. A region
		// missing from the available list gives its devices null availability text.
		JsonArray availableDeviceList = (JsonArray) new JsonParser().parse(availableDeviceListAsString).getAsJsonObject().get(EU);
		JsonArray deviceListEU = (JsonArray) new JsonParser().parse(allDeviceListAsString).getAsJsonObject().get(EU);
		for (JsonElement device: deviceListEU) {
			sauceLabsMobileDevices.add(new SauceLabsMobileDevice((JsonObject) device, EU, availableDeviceList != null ? availableDeviceList.toString() : null));
		}
		// EU devices always come before US devices in the returned list.
		JsonArray deviceListUS = (JsonArray) new JsonParser().parse(allDeviceListAsString).getAsJsonObject().get(US);
		availableDeviceList = (JsonArray) new JsonParser().parse(availableDeviceListAsString).getAsJsonObject().get(US);
		for (JsonElement device: deviceListUS) {
			sauceLabsMobileDevices.add(new SauceLabsMobileDevice((JsonObject) device, US, availableDeviceList != null ? availableDeviceList.toString() : null));
		}
		return sauceLabsMobileDevices;
	}

	/**
	 * REST API call to get the SauceLabs device list
	 * 
	 * @param runtimeConfiguration Runtime configuration containing proxy-related information
	 * @param userName Credential to be used for API call
	 * @param passkey Credential to be used for API call
	 * @param isAvailable Set if only available devices should be included in the list
	 * @return The REST API device list result
	 */
	private static String getSauceLabsMobileDeviceListAsJsonString(IRuntimeConfiguration runtimeConfiguration,
			String userName, String passkey, boolean isAvailable) {
		HttpURLConnection connection = null;
        String webUrl = isAvailable ? SAUCELABS_AVAILABLE_DEVICE_LIST_URL : SAUCELABS_ALL_DEVICE_LIST_URL;
        try {
			connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, webUrl, userName, passkey);

			// getResponseCode sends the request. Cookie capture and body reading happen only after
			// a 200.
			int responseCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				// Failure - Response other than http success.
				throw new TestFailure("Failed to get device list from Sauce Labs. Reason: " + connection.getResponseMessage());
			}
			
			// set cookie
			setCookieForSauceLabsMobile(connection, userName);

			String response = FileSupport.readStreamAsString(connection.getInputStream(), null);

			// An empty body is treated as a failure, not as an empty device list.
			if (StringUtils.isEmpty(response)) {
				throw new TestFailure("No device returned by Sauce Labs.");
			}
			
			return response;

		} catch (MalformedURLException exception) {
			// Failure - Invalid address
			throw new TestFailure("Failed to get device list from Sauce Labs. The address is invalid.  Address: " + webUrl 
					+ ", Reason: " + exception.getLocalizedMessage());
		} catch (IOException exception) {
			// Failure - Unable to open address
			throw new TestFailure("Failed to get device list from Sauce Labs. The address could not be opened.  Address: " + webUrl 
					+ ", Reason: " + exception.getLocalizedMessage());
		} catch (Exception e) {
			// TestFailure is unchecked, so one thrown inside the try also lands here. It is
			// rewrapped with the same message but loses its original stack.
			throw new TestFailure(e.getLocalizedMessage());
		} finally {
			// The connection is always released, including after a successful return, because the
			// body has already been read into a string.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * REST API call to test the Sauce Lab mobile connection
	 * 
	 * @param runtimeConfiguration Runtime configuration containing proxy-related information
	 * @param domain Url to make API call to
	 * @param userName Credential to be used for API call
	 * @param passkey Credential to be used for API call
	 * @return True if API call is success, false otherwise.
	 */
	public static boolean testSauceLabsMobileConnection(IRuntimeConfiguration runtimeConfiguration, String domain, String userName, String passkey) {
		HttpURLConnection connection = null;
		// The domain is used as the complete URL, unchanged.
		String webUrl = domain;
        try {
			// Any exception, including a TestFailure from cookie capture, yields false. A
			// successful test also caches the user's session cookie.
			connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, webUrl, userName, passkey);
			int responseCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				return false;
			}
			
			// set cookie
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
	 * Get a list of Sauce Labs application projects for a given user
	 * 
	 * @param runtimeConfiguration Runtime configuration containing proxy-related information
	 * @param userName Credential to be used for API call
	 * @param passkey Credential to be used for API call
	 * @return The list of projects
	 */
	public static List<String> getSauceLabsApplicationProjectList(IRuntimeConfiguration runtimeConfiguration, String userName, String passkey) {
		List<String> sauceLabsApplicationProjects = new ArrayList<>();
		String projectListAsString = getSauceLabsApplicationProjectListAsJsonString(runtimeConfiguration, userName, passkey);
		
		// Only a null result reaches here, from a failed cookie request; an empty body already
		// threw in the helper.
		if(StringUtils.isEmpty(projectListAsString)) {
            return sauceLabsApplicationProjects;
        }
		
		// Expects an object holding an "entities" array whose elements each have a string "name".
		JsonArray projectList = (JsonArray) new JsonParser().parse(projectListAsString).getAsJsonObject().get("entities");
		for (JsonElement project: projectList) {
			sauceLabsApplicationProjects.add(((JsonObject)project).get("name").getAsString());
		}
		return sauceLabsApplicationProjects;
	}

	/**
	 * References the URL to get a list of Sauce Labs Application projects
	 * 
	 * @param runtimeConfiguration Runtime configuration containing proxy-related information
	 * @param userName Credential to be used for API call
	 * @param passkey Credential to be used for API call
	 * @return The result of the API call
	 */
	private static String getSauceLabsApplicationProjectListAsJsonString(IRuntimeConfiguration runtimeConfiguration,
			String userName, String passkey) {
		HttpURLConnection connection = null;
		String webUrl = null;
        try {
        	// A cached cookie is reused without sending credentials. If the server rejects it, the
        	// non-200 check below throws. With no cookie, the available-devices request is made
        	// first, only to capture a session cookie.
        	if (!StringUtils.isEmpty(getCookieForSauceLabsMobile(userName))) {
				// use the cookie already stored for the user
				webUrl = getSauceLabsApplicationProjectListUrl(userName);
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
        	} else {
				// call the available devices url first to get the cookie
				webUrl = SAUCELABS_AVAILABLE_DEVICE_LIST_URL;
				connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, webUrl, userName, passkey);
				int responseCode = connection.getResponseCode();
				if (HttpURLConnection.HTTP_OK != responseCode) {
					// Returns null instead of throwing when the cookie request fails. The project
					// list caller turns null into an empty list.
					return null;
				}

				// This must run before the disconnect, because it reads this connection's headers
				// and cookie store.
				setCookieForSauceLabsMobile(connection, userName);
				if (connection != null) {
					connection.disconnect();
				}

				webUrl = getSauceLabsApplicationProjectListUrl(userName);
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
        	}
			int responseCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				// Response other than http success
				throw new TestFailure("Failed to get application project list from Sauce Labs. Reason: " + connection.getResponseMessage());
			}

			String response = FileSupport.readStreamAsString(connection.getInputStream(), null);

			if (StringUtils.isEmpty(response)) {
				throw new TestFailure("No application projects returned by Sauce Labs. Please upload a valid application on Sauce Labs.");
			}
			
			return response;
		} catch (MalformedURLException exception) {
			// Failure - Invalid address
			throw new TestFailure("Failed to get application project list from Sauce Labs. The address is invalid.  Address: " + webUrl 
					+ ", Reason: " + exception.getLocalizedMessage());
		} catch (IOException exception) {
			// Failure - Unable to open address
			throw new TestFailure("Failed to get application project list from Sauce Labs. The address could not be opened.  Address: " + webUrl 
					+ ", Reason: " + exception.getLocalizedMessage());
		} catch (Exception e) {
			throw new TestFailure(e.getLocalizedMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sets the cookie for a given user on SauceLab mobile
	 * 
	 * @param connection Connection to be used for API call
	 * @param userName Credential to be used for API call
	 */
	public static void setCookieForSauceLabsMobile(HttpURLConnection connection, String userName) {
		// The first Set-Cookie header containing JSESSIONID anywhere is stored whole, attributes
		// included, and replaces any earlier cookie for the user. This reads headers from the
		// given connection, so callers must call it before disconnecting.
		Map<String, List<String>> headers = connection.getHeaderFields();
		if(!CollectionSupport.isNullOrEmpty(headers) && !CollectionSupport.isNullOrEmpty(headers.get("Set-Cookie"))) {
        	for(String cookieValue : CollectionSupport.safeIterable(headers.get("Set-Cookie"))) {
        		if(cookieValue.indexOf("JSESSIONID") >= 0) {
        			SAUCELABS_COOKIE_AS_MAP.put(userName, cookieValue);
        			return;
        		}
        	}
        }
		// no session cookie in the headers, read it from the connection's cookie store
		try {
			// No session cookie was found in the headers, so this falls back to reading it from
			// the connection's internal cookie store by reflection. It depends on the private
			// field names "delegate", "cookieHandler", "store" and "buckets" of the runtime's
			// classes. A renamed field, a null at any level or a refused setAccessible ends in the
			// TestFailure below.
			Object delegate = getPrivateFieldValue(connection, "delegate");
			// The cookie store is hidden under several levels of private fields
			Object cookieHandler = getPrivateFieldValue(delegate, "cookieHandler");
			Object store = getPrivateFieldValue(cookieHandler, "store");
			Map<?, ?> buckets = (Map<?, ?>) getPrivateFieldValue(store, "buckets");

			for (Map.Entry<?, ?> pair : buckets.entrySet()) {
			    // The first bucket whose key contains the host text wins. If nothing matches, the
			    // method returns without touching the map, so any cookie stored earlier for this
			    // user stays in place.
			    if (pair.getKey().toString().indexOf("app.testobject.com") >= 0) {
			    	// cookie found
			    	String cookieValue = ((Map<?, ?>) pair.getValue()).values().toArray()[0].toString().replaceAll("\\[", "").replaceAll("\\]", "");
			    	SAUCELABS_COOKIE_AS_MAP.put(userName, cookieValue);
			    	return;
			    }
			}
		} catch(Exception e) {
			throw new TestFailure("Failed to extract cookies from connection. Reason: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Interrogates the class to get the value of a given field.
	 * 
	 * @param target The object to be interrogated
	 * @param fieldName The field that the value of which is sought
	 * @return The value
	 */
	private static Object getPrivateFieldValue(Object target, String fieldName) {
		// getDeclaredField sees only a class's own fields, so the search climbs the superclasses,
		// stopping before Object. If the field is never found, the last lookup error becomes the
		// TestFailure message.
		Class<?> superclass = target.getClass();
		Throwable recentException = null;
		while(superclass != Object.class) {
		    try {
		        Field f = superclass.getDeclaredField(fieldName);
		        f.setAccessible(true);
		        return f.get(target); 
		    }
		    catch (NoSuchFieldException | IllegalAccessException e) {
		    	recentException = e;
		        superclass = superclass.getSuperclass();
		    }
		}
		throw new TestFailure(recentException.getLocalizedMessage());
	}

	/**
	 * Provide the cookie for a given user on SauceLabs Mobile
	 * 
	 * @param user String representing the user
	 * @return The cookie for the user
	 */
	public static String getCookieForSauceLabsMobile(String user) {
		return SAUCELABS_COOKIE_AS_MAP.get(user);
	}

	/**
	 * Removes the wrapping / "superfluous" values returned from the API call:
	 * the surrounding square brackets and everything from the first " - " on.
	 * 
	 * @param  value String representing the incoming value
	 * @return String representing the cleansed value
	 */
	public static String massageValue(String value) {
		// Null and empty values are returned unchanged. Brackets are stripped only when both ends
		// have them, and the cut needs spaces around the hyphen. For example, "[Alpha - 1]"
		// becomes "Alpha", while "A-B" stays as is.
		if(!StringUtils.isEmpty(value)) {
			if(value.startsWith("[") && value.endsWith("]")) {
				value = value.substring(1, value.length() - 1);
			}
			if(value.indexOf(HYPHEN) >= 0) {
				value = value.substring(0, value.indexOf(HYPHEN));
			}
		}
		return value;
	}

	/**
	 * Converts the given testObjectApiKey to the uniqueId required by the TestObject server to run a test.
	 *
	 * @param runtimeConfiguration Runtime configuration containing proxy-related information
	 * @param userName Credential to be used for API call
	 * @param passkey Credential to be used for API call
	 * @param testobjectApiKey Value of the test object api key input by the user
	 * @return the unique id of the given api key
	 */
	public static String translateTestobjectApiNameToUniqueId(IRuntimeConfiguration runtimeConfiguration, String userName,
			String passkey, String testobjectApiKey) {
		String projectAsString = getSauceLabsApplicationProjectDetailAsJsonString(runtimeConfiguration, userName,
				passkey, testobjectApiKey);
		if (projectAsString == null) {
			return null;
		}
		// Expects a JSON object. The result is null when "id" is missing or is not a primitive,
		// such as JSON null, an object or an array.
		JsonElement projectDetail = new JsonParser().parse(projectAsString).getAsJsonObject().get("id");

		if (projectDetail != null && projectDetail instanceof JsonPrimitive) {
			return projectDetail.getAsString();
		}

		return null;
	}

	/**
	 * Returns the SauceLabs application details for a given testobject Api key.
	 *
	 * @param runtimeConfiguration Runtime configuration containing proxy-related information
	 * @param userName Credential to be used for API call
	 * @param passkey Credential to be used for API call
	 * @param testobjectApiKey Value of the test object api key input by the user
	 * @return The result of the application project detail
	 */
	private static String getSauceLabsApplicationProjectDetailAsJsonString(IRuntimeConfiguration runtimeConfiguration,
			String userName, String passkey, String testobjectApiKey) {
		HttpURLConnection connection = null;
		BufferedReader in = null;
		String webUrl = getSauceLabsApplicationProjectDetailUrl(userName, testobjectApiKey);

		try {
			if (!StringUtils.isEmpty(getCookieForSauceLabsMobile(userName))) {
				// use the cookie already stored for the user
				webUrl = getSauceLabsApplicationProjectDetailUrl(userName, testobjectApiKey);
				
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
			} else {
				// call the available devices url first to get the cookie
				webUrl = SAUCELABS_AVAILABLE_DEVICE_LIST_URL;
				connection = HttpSupport.getHttpURLConnectionWithProxyAndAuthorization(runtimeConfiguration, webUrl, userName, passkey);
				int responseCode = connection.getResponseCode();
				if (HttpURLConnection.HTTP_OK != responseCode) {
					return null;
				}

				// set cookie
				setCookieForSauceLabsMobile(connection, userName);
				if (connection != null) {
					connection.disconnect();
				}

				webUrl = getSauceLabsApplicationProjectDetailUrl(userName, testobjectApiKey);
				
				connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
				connection.setRequestProperty("Cookie", getCookieForSauceLabsMobile(userName));
			}

			int responseCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				// Response other than http success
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
			// Failure - Invalid address
			throw new TestFailure("Failed to get application project detail from Sauce Labs. The address is invalid.  Address: " + webUrl 
					+ ", Reason: " + exception.getLocalizedMessage());
		} catch (IOException exception) {
			// Failure - Unable to open address
			throw new TestFailure("Failed to get application project detail from Sauce Labs. The address could not be opened.  Address: " + webUrl 
					+ ", Reason: " + exception.getLocalizedMessage());
		} catch (Exception e) {
			throw new TestFailure(e.getLocalizedMessage());
		} finally {
			// The reader is closed before the disconnect. A close error is ignored because the
			// response is already built or another exception is on its way out.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// DO NOTHING
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Constructs the SauceLabs URL string for a given user and testobject api key
	 * 
	 * @param userName Credential to be used for API call
	 * @param testobjectApiKey Value of the test object api key input by the user
	 * @return String representing the URL
	 */
	private static String getSauceLabsApplicationProjectDetailUrl(String userName, String testobjectApiKey) {
		// The user name and key go into the path as is, without URL encoding.
		return SAUCELABS_USERS_URL + userName + "/projects/" + testobjectApiKey + "/apiKey/appium";
	}

	/**
	 * Constructs the SauceLabs application URL for a given user
	 * 
	 * @param userName Credential to be used for API call
	 * @return String representing the URL
	 */
	private static String getSauceLabsApplicationProjectListUrl(String userName) {
		return SAUCELABS_USERS_URL + userName + "/projects";
	}

	/**
	 * Returns the value corresponding to the designated key.
	 * 
	 * @param jsonObject The JsonObject from which to extract the value
	 * @param keyName Name of the key
	 * @return string value of the inspected jsonObject
	 */
	public static String getStringValueFromJsonObject(JsonObject jsonObject, String keyName) {
		if (jsonObject == null || keyName == null) {
			return null;
		}
		// Only a missing key gives null. A key holding JSON null or an object makes getAsString
		// throw.
		return jsonObject.get(keyName) != null ? jsonObject.get(keyName).getAsString() : null;
	}

	/**
	 * Returns the value corresponding to the designated key.
	 * 
	 * @param jsonObject The JsonObject from which to extract the value
	 * @param keyName Name of the key
	 * @return boolean value of the inspected jsonObject
	 */
	public static boolean getBooleanValueFromJsonObject(JsonObject jsonObject, String keyName) {
		if (jsonObject == null || keyName == null) {
			return false;
		}
		// A non-boolean primitive is read as text, so only "true", in any case, gives true. For
		// example, the number 1 gives false.
		return jsonObject.get(keyName) != null ? jsonObject.get(keyName).getAsBoolean() : false;
	}
}
