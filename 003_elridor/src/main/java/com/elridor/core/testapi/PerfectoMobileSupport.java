package com.elridor.core.testapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.HttpSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.UrlSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Contains common logic for accessing and handing Perfecto Mobile devices.
 */
public class PerfectoMobileSupport {
    private static final String HYPHEN = " - ";
    public static final String PERFECTO_MOBILE_CLOUD_BASE_URL = "https://mobilecloud.perfectomobile.com";
    private static final String PERFECTO_WD_HUB = "/nexperience/perfectomobile/wd/hub";
    /**
     * Both list sub-URLs already carry a query string ("?operation=list"), which is why every
     * credential and filter is later appended as "&name=value" rather than starting a new query.
     */
    private static final String PERFECTO_MOBILE_DEVICE_LIST_SUB_URL = "/services/handsets?operation=list";
    public static final String PERFECTO_DEVICE_LIST_URL = PERFECTO_MOBILE_CLOUD_BASE_URL + PERFECTO_MOBILE_DEVICE_LIST_SUB_URL;
    public static final String PERFECTO_APP_CAPABILITY = "perfectoApp";
    public static final String PERFECTO_DOMAIN_CAPABILITY = "perfectoDomain";
    public static final String PERFECTO_LOGIN_PREFERENCE_CAPABILITY = "perfectoLoginPref";
    public static final String PERFECTO_REPOSITORY_MEDIA_SUB_URL
            = "/services/repositories/media/PRIVATE:?operation=list";

    /**
     * Describes the different login types that can be used when attempting
     * to access Perfecto Mobile.
     */
    public enum LoginType {
        /**
         * The login type is user credentials.
         */
        USER_CREDENTIALS,

        /**
         * The login type is a security token.
         */
        SECURITY_TOKEN
    }

    /**
     * Gets the list of Perfecto Mobile devices that match the supplied criteria.
     * @param runtimeConfiguration The runtime configuration
     * @param domain The domain
     * @param userName The user name
     * @param passkey The password or security token used to authenticate with Perfecto Mobile
     * @param osName The OS name
     * @param manufacturer The manufacturer
     * @param model The model
     * @param isAvailable Is it available
     * @param reservedByUser Is it reserved by the currently logged in user
     * @param passwordAsSecurityToken If <code>true</code>, <code>passkey</code> is a security token rather than a password.
     * @return A list of <code>PerfectoMobileDevice</code> objects that match the supplied criteria.
     */
    public static List<PerfectoMobileDevice> getPerfectoMobileDeviceList(
            IRuntimeConfiguration runtimeConfiguration,
            String domain,
            String userName,
            String passkey,
            String osName,
            String manufacturer,
            String model,
            boolean isAvailable,
            boolean reservedByUser,
            boolean passwordAsSecurityToken) {
        // Returns an empty list, never null, when the server answers HTTP 400 or lists no
        // handsets; one PerfectoMobileDevice is built per "handset" element, in document order.
        List<PerfectoMobileDevice> perfectoMobileDevices = new ArrayList<>();
        org.w3c.dom.Document doc = getPerfectoMobileDeviceListAsXmlDocument(runtimeConfiguration, domain, userName, passkey,
                osName, manufacturer, model, isAvailable, reservedByUser, passwordAsSecurityToken);
        // getElementsByTagName searches the whole tree, so handset elements are collected at any
        // depth of the response.
        NodeList handsetNodes = doc.getElementsByTagName("handset");

        for (int i = 0; i < handsetNodes.getLength(); i++) {
            perfectoMobileDevices.add(new PerfectoMobileDevice((Element) handsetNodes.item(i)));
        }

        return perfectoMobileDevices;
    }

    /**
     * Gets the first Perfecto Mobile device that matches the supplied criteria.
     * @param runtimeConfiguration The runtime configuration
     * @param domain The domain
     * @param userName The user name
     * @param passkey The password or security token used to authenticate with Perfecto Mobile
     * @param osName The OS name
     * @param manufacturer The manufacturer
     * @param model The model
     * @param isAvailable Is it available
     * @param reservedByUser Is it reserved by the currently logged in user
     * @param passwordAsSecurityToken If <code>true</code>, the <code>passkey</code> parameter contains a Perfecto Mobile security token rather than a password.
     * @return A <code>PerfectoMobileDevice</code> object representing a device that matches the selection criteria.
     */
    public static PerfectoMobileDevice getFirstMatchingPerfectoMobileDevice(
            IRuntimeConfiguration runtimeConfiguration,
            String domain,
            String userName,
            String passkey,
            String osName,
            String manufacturer,
            String model,
            boolean reservedByUser,
            boolean isAvailable,
            boolean passwordAsSecurityToken) {
        // Returns null rather than throwing when nothing matches, including the HTTP 400 case
        // where the document is empty.
        org.w3c.dom.Document doc = getPerfectoMobileDeviceListAsXmlDocument(
                runtimeConfiguration,
                domain,
                userName,
                passkey,
                osName,
                manufacturer,
                model,
                isAvailable,
                reservedByUser,
                passwordAsSecurityToken);
        NodeList handsetNodes = doc.getElementsByTagName("handset");

        if (handsetNodes.getLength() > 0) {
            return new PerfectoMobileDevice((Element) handsetNodes.item(0));
        }

        return null;
    }

    /**
     * Gets the currently selected <code>PerfectoMobileDevice</code> if the <code>deviceId</code> matches its device ID.
     * @param perfectoMobileDevices The list of Perfecto Mobile devices
     * @param deviceId The device ID to match
     * @return A <code>PerfectoMobileDevice</code> object that matches the specified device ID.
     */
    public static PerfectoMobileDevice getSelectedPerfectoMobileDevice(
            List<PerfectoMobileDevice> perfectoMobileDevices,
            String deviceId) {
        // A null or empty id matches nothing, so no device is selected even if a device reports an
        // empty id.
        if (StringUtils.isEmpty(deviceId)) {
            return null;
        }

        // The first match wins; a list holding duplicate ids yields the earliest entry.
        for (PerfectoMobileDevice perfectoMobileDevice: CollectionSupport.safeIterable(perfectoMobileDevices)) {
            if (StringSupport.equals(perfectoMobileDevice.getDeviceId(), deviceId, false, false)) {
                return perfectoMobileDevice;
            }
        }

        return null;
    }

    /**
     * Gets the list of Perfecto Mobile devices that match the supplied criteria as an XML document.
     * @param runtimeConfiguration The runtime configuration
     * @param domain The domain
     * @param userName The user name
     * @param passkey The password or security token to authenticate with Perfecto Mobile
     * @param osName The OS name
     * @param manufacturer The manufacturer
     * @param model The model
     * @param isAvailable Is it available
     * @param reservedByUser Is it reserved by the currently logged in user
     * @param passwordAsSecurityToken If <code>true</code>, the <code>passkey</code> parameter contains a Perfecto Mobile security token rather than a password.
     */
    private static org.w3c.dom.Document getPerfectoMobileDeviceListAsXmlDocument(
            IRuntimeConfiguration runtimeConfiguration,
            String domain,
            String userName,
            String passkey,
            String osName,
            String manufacturer,
            String model,
            boolean isAvailable,
            boolean reservedByUser,
            boolean passwordAsSecurityToken) {
        // Follows at most one 301/302 redirect. On the second hop, any status other than 200, 400
        // or 401 becomes a TestFailure. A 400 returns an empty document so callers see zero
        // handsets instead of an error.
        HttpURLConnection connection = null;
        String webUrl = getPerfectoUrlWithParam(
                domain,
                userName,
                passkey,
                osName,
                manufacturer,
                model,
                isAvailable,
                reservedByUser,
                passwordAsSecurityToken);

        try {
            // Open a connection to the Perfecto Mobile server
            connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
            int responseCode = connection.getResponseCode();
            boolean redirect = false;
            String redirectLocation = null;

            // Perfecto Mobile didn't return a 200.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode ||
                    HttpURLConnection.HTTP_MOVED_PERM == responseCode) {
                    redirect = true;
                    redirectLocation = connection.getHeaderField("Location");

                } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                    throw new TestFailure("There was an error with Username/Password combination. Please try again.");

                } else if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
                    // A bad request yields an empty document
                    return DocumentBuilderFactory
                            .newInstance()
                            .newDocumentBuilder()
                            .newDocument();

                } else {
                    throw new TestFailure("Failed to get device list from Perfecto Mobile. Reason: " + connection.getResponseMessage());
                }
            }

            if (redirect && !StringUtils.isEmpty(redirectLocation)) {
                // Perfecto Mobile returned a HTTP 301 or 302, meaning that we should connect to the device list
                // specified in the Location header
                connection.disconnect();
                connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, redirectLocation);
                responseCode = connection.getResponseCode();

                if (HttpURLConnection.HTTP_OK != responseCode) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        throw new TestFailure("There was an error with Username/Password combination. Please try again.");
                    }
                    else if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
                        // A bad request yields an empty document
                        return DocumentBuilderFactory
                                .newInstance()
                                .newDocumentBuilder()
                                .newDocument();

                    } else {
                        throw new TestFailure("Failed to get device list from Perfecto Mobile. Reason: " + connection.getResponseMessage());
                    }
                }
            }

            // Reached only on a 200, either directly or after the single redirect; the body must
            // be XML for XmlSupport to parse it.
            String response = FileSupport.readStreamAsString(connection.getInputStream(), null);
            return XmlSupport.fromString(response);

        } catch (MalformedURLException exception) {
            throw new TestFailure("Failed to get device list from Perfecto Mobile. The address is invalid. "
                    + " Address: " + domain + ", Reason: " + exception.getLocalizedMessage());
        } catch (IOException exception) {
            throw new TestFailure("Failed to get device list from Perfecto Mobile. The address could not be opened. "
                    + " Address: " + domain + ", Reason: " + exception.getLocalizedMessage());

        } catch (Exception e){
            throw new TestFailure(e.getLocalizedMessage());

        } finally {
            // Runs on every exit path, including the early empty-document returns and the thrown
            // TestFailures.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tests if a connection can be made to Perfecto Mobile with the supplied credentials.
     * @param runtimeConfiguration The runtime configuration
     * @param domain The domain
     * @param userName The user name
     * @param passkey The password or security token used to authenticate with Perfecto Mobile
     * @param passwordAsSecurityToken If <code>true</code>, the <code>passkey</code> parameter represents the Perfecto Mobile security token rather than password.
     * @return <code>true</code> if a test connection to Perfecto Mobile was successful with the given credentials.
     */
    public static boolean testPerfectoMobileConnection(
            IRuntimeConfiguration runtimeConfiguration,
            String domain,
            String userName,
            String passkey,
            boolean passwordAsSecurityToken) {
        // Never throws. Any exception, an unreachable host or an unexpected status yields false.
        // Only the credentials are sent: os, manufacturer and model go out empty, and neither
        // availableTo nor reservedTo is added. HTTP 200 counts as success on the first request
        // or after one followed 301/302.
        HttpURLConnection connection = null;
        String webUrl = getPerfectoUrlWithParam(
                domain,
                userName,
                passkey,
                null,
                null,
                null,
                false,
                false,
                passwordAsSecurityToken);

        try {
            // Open a connection to the Perfecto Mobile server
            connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
            int responseCode = connection.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                return true;
            }

            // Perfecto Mobile didn't return a 200.  If this is a 301 or 302, we can then use the specified
            // redirect if one was provided.
            boolean redirect = false;
            String redirectLocation = null;

            if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode || HttpURLConnection.HTTP_MOVED_PERM == responseCode) {
                redirect = true;
                redirectLocation = connection.getHeaderField("Location");
            }

            // A 301/302 without a Location header is reported as a failed test, not retried.
            if (redirect && !StringUtils.isEmpty(redirectLocation)) {
                // Perfecto Mobile returned a HTTP 301 or 302, meaning that we should connect to the device list
                // specified in the Location header
                connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, redirectLocation);
                responseCode = connection.getResponseCode();

                if (HttpURLConnection.HTTP_OK == responseCode) {
                    return true;
                }
            }

            return false;

        } catch (Exception e) {
            return false;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Gets the URL to use to connect to Perfecto Mobile based on the supplied criteria.
     * @param domain The domain
     * @param userName The user name
     * @param passkey The password to log in with or Perfecto Mobile security token
     * @param osName The OS name
     * @param manufacturer The manufacturer
     * @param model The model
     * @param isAvailable Is it available
     * @param reservedByUser Is it reserved by the currently logged in user
     * @param passwordAsSecurityToken If <code>true</code>, the <code>passkey</code> parameter contains a Perfecto Mobile security token rather than a password.
     */
    private static String getPerfectoUrlWithParam(
            String domain,
            String userName,
            String passkey,
            String osName,
            String manufacturer,
            String model,
            boolean isAvailable,
            boolean reservedByUser,
            boolean passwordAsSecurityToken) {
        // domain is used as the complete base URL and must already end in a query string, since
        // every property is appended as "&name=value". A null domain makes the StringBuilder
        // constructor throw. Example in token mode: PERFECTO_DEVICE_LIST_URL +
        // "&securityToken=abc&os=Android&manufacturer=&model=". Empty filters still appear as
        // empty parameters.
        StringBuilder url = new StringBuilder(domain);

        // Token mode sends no user parameter, yet availableTo and reservedTo below still use
        // userName whenever their flag is set.
        if (passwordAsSecurityToken) {
            appendPerfectoUrlProperty(url, "securityToken", passkey);
        }
        else {
            appendPerfectoUrlProperty(url, "user", userName);
            appendPerfectoUrlProperty(url, "password", passkey);
        }

        // emptyIfNull is needed because URLEncoder.encode throws on a null value. userName and
        // passkey get no such guard, so they must be non-null whenever they are appended.
        appendPerfectoUrlProperty(url, "os", StringSupport.emptyIfNull(osName));
        appendPerfectoUrlProperty(url, "manufacturer", StringSupport.emptyIfNull(manufacturer));
        appendPerfectoUrlProperty(url, "model", StringSupport.emptyIfNull(model));
        // Added only when their flag is true, so userName may be null otherwise.
        appendPerfectoUrlProperty(url, "availableTo", userName, isAvailable);
        appendPerfectoUrlProperty(url, "reservedTo", userName, reservedByUser);

        return url.toString();
    }

    /**
     * Appends a property to the Perfecto URL.
     * @param url A <code>StringBuilder</code> to append the property to
     * @param propertyName The property name to append to the URL
     * @param propertyValue The value to append to the URL
     */
    private static void appendPerfectoUrlProperty(StringBuilder url, String propertyName, String propertyValue) {
        appendPerfectoUrlProperty(url, propertyName, propertyValue, true);
    }

    /**
     * Appends a property to the Perfecto URL.
     * @param url A <code>StringBuilder</code> to append the property to
     * @param propertyName The property name to append to the URL
     * @param propertyValue The value to append to the URL
     * @param addProperty If <code>true</code>, the property is added to the URL.
     */
    private static void appendPerfectoUrlProperty(
            StringBuilder url,
            String propertyName,
            String propertyValue,
            boolean addProperty) {
        // Values are form-encoded: "Galaxy S9" becomes "Galaxy+S9" and "a&b" becomes "a%26b".
        // Property names are appended as given and must not need encoding.
        if (addProperty) {
            try {
                // Make sure propertyValues are URL encoded
                propertyValue = URLEncoder.encode(propertyValue, FileSupport.UTF8.name());
            } catch (UnsupportedEncodingException ex) {
                // Keep the value unencoded.
            }

            url.append("&");
            url.append(propertyName);
            url.append("=");
            url.append(propertyValue);
        }
    }

    /**
     * Massages the value, trimming away surrounding square brackets and anything from the first " - " on.
     */
    public static String massageValue(String value) {
        // Null and empty values are returned unchanged. Brackets are stripped only when both ends
        // are present, and the cut happens at the first " - " with its spaces. Example: "[Android
        // - 9.0]" gives "Android", "[iOS]" gives "iOS", and "Galaxy-S9" stays as is.
        if (!StringUtils.isEmpty(value)) {
            if (value.startsWith("[") && value.endsWith("]")) {
                value = value.substring(1, value.length() - 1);
            }

            if (value.indexOf(HYPHEN) >= 0) {
                value = value.substring(0, value.indexOf(HYPHEN));
            }
        }

        return value;
    }

    /**
     * Gets the list of Apps available on Perfecto Server
     * @param runtimeConfiguration The runtime configuration
     * @param userName The user name
     * @param passkey The password or security token used to authenticate with Perfecto Mobile
     * @return List of perfecto applications.
     */
    public static List<String> getPerfectoApplicationList(IRuntimeConfiguration runtimeConfiguration, String userName,
            String passkey, String baseUrl, boolean passwordAsSecurityToken) {
        // An empty string, which is what a 400 produces, gives an empty list. Otherwise the body
        // must be a JSON object whose "items" array holds plain values, since getAsString throws
        // on nested objects or arrays.
        List<String> perfectoApplications = new ArrayList<String>();
        String applicationListAsString = getPerfectoApplicationListAsJsonString(runtimeConfiguration, userName,
                                                passkey, baseUrl, passwordAsSecurityToken);

        if (StringUtils.isEmpty(applicationListAsString)) {
            return perfectoApplications;
        }

        // Use Gson to get the "items" element
        JsonArray applicationList = (JsonArray) new JsonParser().parse(applicationListAsString)
                .getAsJsonObject().get("items");

        for (JsonElement application : applicationList) {
            perfectoApplications.add(application.getAsString());
        }

        return perfectoApplications;
    }

    /**
     * Gets the list of available applications from Perfecto.
     * @param runtimeConfiguration The runtime configuration
     * @param userName The user name
     * @param passkey The password or security token used to authenticate with Perfecto Mobile
     * @param baseUrl The Perfecto base URL
     * @return The list of Perfecto applications in JSON string format.
     */
    private static String getPerfectoApplicationListAsJsonString(IRuntimeConfiguration runtimeConfiguration, String userName,
            String passkey, String baseUrl, boolean passwordAsSecurityToken) {
        // Unlike the device list, this request follows no redirect: any status other than 200, 400
        // or 401 becomes a TestFailure. A 400 yields "", which the caller turns into an empty
        // list.
        HttpURLConnection connection = null;
        String webUrl = getPerfectoUrlForRepositoryDetails(baseUrl, userName, passkey, passwordAsSecurityToken);

        try {
            // Open a connection to the Perfecto Mobile server
            connection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);
            int responseCode = connection.getResponseCode();

            if (HttpURLConnection.HTTP_OK != responseCode) {
                if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                    throw new TestFailure("There was an error with Username/Password combination. Please try again.");
                }
                else if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
                    return "";

                } else {
                    throw new TestFailure("Failed to get applications list from Perfecto Mobile. Reason: "+ connection.getResponseMessage());
                }
            }

            return FileSupport.readStreamAsString(connection.getInputStream(), null);

        } catch (MalformedURLException exception) {
            throw new TestFailure("Failed to get application list from Perfecto Mobile. The address is invalid. "
                    + " Address: " + getPerfectoRepositoryMediaUrl(baseUrl) + ", Reason: " + exception.getLocalizedMessage());
        } catch (IOException exception) {
            throw new TestFailure("Failed to get application list from Perfecto Mobile. The address could not be opened. "
                    + " Address: " + getPerfectoRepositoryMediaUrl(baseUrl) + ", Reason: " + exception.getLocalizedMessage());

        } catch (Exception e){
            throw new TestFailure(e.getLocalizedMessage());

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Gets the URL to use to list the Perfecto Mobile repository media.
     * @param baseUrl The Perfecto base URL
     * @param userName The user name
     * @param passkey The password or security token used to authenticate with Perfecto Mobile
     * @param passwordAsSecurityToken If <code>true</code>, <code>passkey</code> is a security token rather than a password.
     */
    private static String getPerfectoUrlForRepositoryDetails(String baseUrl, String userName, String passkey, boolean passwordAsSecurityToken) {
        // The repository URL already ends in "?operation=list", so the credentials follow as "&"
        // parameters; no OS, model or reservation filters apply here.
        StringBuilder url = new StringBuilder(getPerfectoRepositoryMediaUrl(baseUrl));

        if (passwordAsSecurityToken) {
            appendPerfectoUrlProperty(url, "securityToken", passkey);
        }
        else {
            appendPerfectoUrlProperty(url, "user", userName);
            appendPerfectoUrlProperty(url, "password", passkey);
        }

        return url.toString();
    }

    /**
     * Gets the Perfecto Mobile repository media URL
     * @param baseUrl The Perfecto base URL
     * @return URL
     */
    private static String getPerfectoRepositoryMediaUrl(String baseUrl) {
        // A null or empty baseUrl falls back to the public cloud host, giving
        // PERFECTO_MOBILE_CLOUD_BASE_URL + PERFECTO_REPOSITORY_MEDIA_SUB_URL.
        if (StringUtils.isEmpty(baseUrl)) {
            return PERFECTO_MOBILE_CLOUD_BASE_URL + PERFECTO_REPOSITORY_MEDIA_SUB_URL;
        }

        return UrlSupport.combine(baseUrl, PERFECTO_REPOSITORY_MEDIA_SUB_URL);
    }

    public static String getPerfectoWebDriverUrl(String baseUrl) {
        if (StringUtils.isEmpty(baseUrl)) {
            return PERFECTO_MOBILE_CLOUD_BASE_URL + PERFECTO_WD_HUB;
        }

        return UrlSupport.combine(baseUrl, PERFECTO_WD_HUB);
    }

    /**
     * An empty baseUrl returns the prebuilt PERFECTO_DEVICE_LIST_URL, which already includes
     * "?operation=list".
     */
    public static String getPerfectoMobileDeviceListUrl(String baseUrl) {
        if (StringUtils.isEmpty(baseUrl)) {
            return PERFECTO_DEVICE_LIST_URL;
        }

        return UrlSupport.combine(baseUrl, PERFECTO_MOBILE_DEVICE_LIST_SUB_URL);
    }
}
