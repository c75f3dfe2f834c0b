/*
 * Holds the helpers for remote desktop browser connections. A nested result type records a
 * connection test's HTTP response or failure and renders it for logs or for a UI. Static helpers
 * build HTTP clients, read response bodies as text or JSON arrays, pick the highest numeric
 * browser version, and send a JSON PUT that sets one job parameter. Others derive a build name
 * from an environment variable and list browser versions per platform. The result type reads the
 * response body once, in its constructor, and its later formatting works from that text, the
 * status line or the exception.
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

/**
 * Provides support for remote desktop browser connections.
 */
public class RemoteDesktopBrowserSupport {
    /**
     * Cap on a UI message before line wrapping; wrapping can make the final text longer, since
     * each replaced space becomes a full line separator.
     */
    private static final int MAX_RESULT_LENGTH_TO_DISPLAY = 120;
    public static final String BUILD_NAME = "build" ;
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
     * Outcome of one connection attempt; when no response exists, statusCode keeps its default of
     * 0, so the attempt is recorded as unsuccessful.
     */
    public static class RemoteDesktopBrowserConnectionTestInfo {
        boolean connectionSuccessful = false;
        int statusCode = 0;
        String reasonPhrase = "";
        String hostName = "";
        String userName = "";
        String accessToken = "";
        String proxyURL = "";
        SauceLabsDesktopSupport.DataCenterType dcType = SauceLabsDesktopSupport.DataCenterType.USWEST1;
        String detailedResponse = "";
        HttpResponse httpResponse = null;
        Throwable parentEx = null;

        public RemoteDesktopBrowserConnectionTestInfo(HttpResponse response, String hostName,
                                                      String userName, String accessToken, String proxyUrl,
                                                      SauceLabsDesktopSupport.DataCenterType dcType, Throwable parentEx) {
            this.httpResponse = response;
            this.parentEx = parentEx;

            if (response != null) {
                this.statusCode = response.getStatusLine().getStatusCode();
                this.reasonPhrase = response.getStatusLine().getReasonPhrase();
                // The body is read here, once; getUiDisplayableString later works from
                // detailedResponse, not from the response entity.
                setDetailedResponseMessage(response);

            } else {
                // The message still ends in "parent cause: " with nothing after it when there is
                // no exception or its message is null.
                this.reasonPhrase = "Could not attempt to connect to " + hostName + ", parent cause: " +
                        (parentEx != null && parentEx.getMessage() != null ? parentEx.getMessage() : "");
            }

            this.hostName = hostName;
            this.userName = userName;
            this.accessToken = accessToken;
            this.proxyURL = proxyUrl;
            // Only an exact 200 counts, so 201 or 204 give false; setConnectionSuccessful can
            // override this afterward.
            this.connectionSuccessful = (statusCode == HttpStatus.SC_OK);
            this.dcType = dcType;
        }

        /**
         * An empty or unreadable body falls back to the status line text, for example "HTTP/1.1
         * 401 Unauthorized".
         */
        private void setDetailedResponseMessage(HttpResponse resp) {
            String stringResponse = getStringResponseFromHttp(resp);

            if (!StringUtils.isEmpty(stringResponse)) {
                detailedResponse = stringResponse;

            } else {
                detailedResponse = resp.getStatusLine().toString();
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

        /**
         * Overwrites statusCode only; connectionSuccessful keeps the value derived in the
         * constructor.
         */
        public void setErrorCode(int errorCode) {
            this.statusCode = errorCode;
        }

        public void setErrorMessage(String errorMessage) {
            this.reasonPhrase = errorMessage;
        }

        @Override
        public String toString() {
            // The access token is never printed; any non-null value, even an empty one, shows as
            // "{Supplied}".
            return "Connection Result: [success=" + connectionSuccessful + ", statusCode=" + statusCode
                    + System.lineSeparator()
                    + ", reasonPhrase=" + (reasonPhrase == null ? "" : reasonPhrase)
                    + ", hostName: " + hostName
                    + ", userName=" + (userName == null ? "" : userName)
                    + System.lineSeparator()
                    + ", accessToken=" + (accessToken != null ? "{Supplied}" : "{None}")
                    + System.lineSeparator()
                    + ", proxyURL=" + (proxyURL == null ? "" : proxyURL)
                    + ", detailedResponse=" + (detailedResponse == null ? "" : detailedResponse)
                    + ", cause: " + (parentEx == null ? "{None}" : MessageSupport.getExceptionClassesAndMessages(parentEx))
                    + "]";
        }

        /**
         * Returns a user displayable string.
         * @return Displayable error message.
         */
        public String getUiDisplayableString() {
            // When detailedResponse is a JSON object with a non-empty "message", that text is
            // shown with the status code. For example, {"message":"Not authorized"} with status
            // 401 gives "Cause: Not authorized (401)". At 27 characters it gets no line breaks,
            // because wrapping starts at index 50.
            if (!StringUtils.isEmpty(detailedResponse)) {
                JsonParser parser = new JsonParser();

                try {
                    JsonObject messageObject = parser.parse(detailedResponse).getAsJsonObject();
                    if (messageObject != null) {
                        JsonElement message = messageObject.get("message");
                        if(message!=null && !StringUtils.isEmpty(message.getAsString())) {
                            return truncateAndDecorateWithNewLine(CAUSE + message.getAsString()+" ("+statusCode+")");
                        }
                    }

                } catch(Exception ex) {
                    // Not a JSON message; fall back to the response status.
                }
            }

            // Reached for an empty body, non-JSON text, a JSON array, or a missing, null or
            // non-string "message", since each of these either skips the branch or throws inside
            // the try.
            return getTruncatedResponseStatusString();
        }

        /**
         * Prefers the HTTP status line, then the exception class and message, then a fixed text
         * that is not truncated.
         */
        private String getTruncatedResponseStatusString() {
            if (httpResponse != null) {
                return truncateAndDecorateWithNewLine(CAUSE + httpResponse.getStatusLine().toString());

            } else if (parentEx != null) {
                return truncateAndDecorateWithNewLine(CAUSE + parentEx.getClass().getName() + ": " + parentEx.getMessage());

            } else {
                return "Cause: Not Known";
            }
        }

        /**
         * Cuts the text to 120 characters first, then replaces the first space at or after index
         * 50 with a line separator. Each later search starts 50 past the last replacement. With
         * spaces at 9, 19, 29 and so on, the first search finds 59 and the next finds 109.
         */
        private String truncateAndDecorateWithNewLine(String string) {
            if (StringUtils.isEmpty(string)) {
                return "";
            }

            if(string.length() > MAX_RESULT_LENGTH_TO_DISPLAY) {
                string = string.substring(0, MAX_RESULT_LENGTH_TO_DISPLAY);
            }

            StringBuilder sb = new StringBuilder(string);
            int i = 0;
            while ((i = sb.indexOf(SPACE_CONSTANT, i + 50)) != -1) {
                sb.replace(i, i+1, System.lineSeparator());
            }

            return sb.toString();
        }

        public boolean isConnectionSuccessful() {
            return connectionSuccessful;
        }
    }

    /**
     * Returns HttpClient given proxy URL if any and target URL
     *
     * @param proxyUrl The proxy URL, if any
     * @param targetUrl The target URL
     * @return The HTTP client
     */
    public static HttpClient getHttpClient(String proxyUrl, String targetUrl) {
        // A new client is built on every call; callers own it and must close it.
        return HttpSupport.createHttpClientBuilder(proxyUrl, targetUrl).build();
    }

    /**
     * Finds and return max version number from supplied collection on available browser versions.
     *
     * @param versions The browser versions
     * @return The highest numeric version
     */
    public static String findMaxNumericVersion(List<String> versions){
        // The result starts at 0, so a list with no numeric entries, or only negative ones,
        // returns "0.0". Entries that fail to parse, including null, are skipped. Results come
        // back in double form: ["57", "latest", "61.5"] gives "61.5" and ["58"] gives "58.0". A
        // null list throws.
        double highest = 0;
        for (String str : versions) {
            try {
                double val = Double.parseDouble(str);
                if (val > highest) {
                    highest = val;
                }
            } catch (Exception e){
                // Skip non-numeric versions
            }
        }
        return highest + "";
    }

    /**
     * Parses HTTP response to get a Json array
     *
     * @param resp The HTTP response
     * @return The parsed array, or <code>null</code> if the response is empty
     * @throws IOException
     * @throws JsonIOException
     */
    public static JsonArray extractObject(HttpResponse resp) throws IOException, JsonIOException {
        // Returns null when the body is empty or unreadable. A body that is JSON but not an array,
        // or malformed text, makes Gson throw instead.
        String response = getStringResponseFromHttp(resp);

        if (!StringUtils.isEmpty(response)) {
            JsonParser parser = new JsonParser();
            return parser.parse(response).getAsJsonArray();
        }

        return null;
    }

    /**
     * Returns null for a null response, a missing entity, null content or a read failure; those
     * errors are swallowed, not reported. The body is decoded as UTF-8.
     */
    public static String getStringResponseFromHttp(HttpResponse resp) {
        String stringResponse = null;

        try {
            if (resp != null && resp.getEntity() != null && resp.getEntity().getContent() != null) {
                stringResponse = FileSupport.readStreamAsString(resp.getEntity().getContent(), FileSupport.UTF8);
            }

        } catch (UnsupportedOperationException | IOException e) { }

        return stringResponse;
    }

    /**
     * Sets a parameter on a job by sending a JSON PUT request to the given URL.
     *
     * @param updateJobURL The URL of the job to update
     * @param proxyUrlFromCapability The proxy URL, if any
     * @param hostName The host name
     * @param paramName The parameter name
     * @param paramVal The parameter value
     * @return <code>true</code> if the update returned HTTP 200
     * @throws MessageWrapperException
     */
    public static boolean updateTestParameter(String updateJobURL,
                                              String proxyUrlFromCapability,
                                              String hostName,
                                              String paramName,
                                              String paramVal)
            throws MessageWrapperException {

        HttpClient updateJobHttpClient = null;

        try {
            updateJobHttpClient = getHttpClient(proxyUrlFromCapability, updateJobURL);
            URIBuilder updateJobBuilder = new URIBuilder(updateJobURL);
            HttpPut updateJobReq = new HttpPut(updateJobBuilder.build());
            updateJobReq.setHeader("Content-type", "application/json");
            JsonObject object = new JsonObject();
            // The body holds exactly one property, for example {"build":"Run 42"} when paramName
            // is BUILD_NAME.
            object.addProperty(paramName, paramVal);
            updateJobReq.setEntity(new StringEntity(object.toString(), "UTF-8"));
            HttpResponse updated = updateJobHttpClient.execute(updateJobReq);
            // The response is closed right after execute; after that only its status code is
            // consulted.
            HttpClientUtils.closeQuietly(updated);
            // Anything but 200, including 204, is reported as false rather than thrown.
            if (updated.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return true;
            } else {
                return false;
            }

        } catch (IOException | URISyntaxException ex) {
            // Only I/O and URI syntax failures become MessageWrapperException, with the original
            // error kept as the cause.
            MessageWrapperException messageWrapperException = new MessageWrapperException(ex.getMessage());
            messageWrapperException.initCause(ex);
            throw messageWrapperException;
        } finally {
            // Runs on every path; closeQuietly ignores a null client, which happens when
            // getHttpClient itself threw.
            HttpClientUtils.closeQuietly(updateJobHttpClient);
        }
    }

    /**
     * Fetches the build name of test.
     *
     * @param variableName The environment variable holding the build name
     * @return currentBuildName
     */
    public static String fetchBuildNameByEnvVariableForTest(String variableName) {
        // An unset or empty variable gives a generated name ending in the current time, in
        // yyyy-MM-dd HH:mm:ss z form and the default time zone.
        String currentBuildName = System.getenv(variableName);

        if (StringUtils.isEmpty(currentBuildName)) {
            Calendar cal = Calendar.getInstance();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            currentBuildName = "Provar Test Run " + df.format(cal.getTime());
        }

        return currentBuildName;
    }

    /**
     * A platform missing from the map yields an empty list. Browser names match ignoring case, and
     * versions are deduplicated in first-seen order. For entries (chrome, 90), (Chrome, 90),
     * (chrome, 91) and (firefox, 88) with browser "CHROME", the result is [90, 91].
     */
    public static List<String> getAvailableBrowserVersionsForPlatform(Map<String, List<SeleniumGridSupport.BrowserInfo>> availableBrowsersCapabilitiesOnGridNodes,
                                                                      String platform,
                                                                      String browser) {
        List<String> webBrowsersVersions = new ArrayList<>();
        List<SeleniumGridSupport.BrowserInfo> platformBrowsers = availableBrowsersCapabilitiesOnGridNodes.get(platform);

        if (!CollectionSupport.isNullOrEmpty(platformBrowsers)) {
            for (SeleniumGridSupport.BrowserInfo info : platformBrowsers) {
                if (info.getBrowser().equalsIgnoreCase(browser) && !webBrowsersVersions.contains(info.getVersion())) {
                    webBrowsersVersions.add(info.getVersion());
                }
            }

            return webBrowsersVersions;
        }

        return webBrowsersVersions;
    }
}
