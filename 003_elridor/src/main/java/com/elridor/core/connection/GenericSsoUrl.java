/*
 * Holds the settings of a generic sign-on credential (a page object name, base URL, debug flag and
 * timeout) and converts them to and from two forms. One is a "sso:generic:" string of
 * semicolon-separated key=value pairs; the other is a flat string map using the same keys. The
 * string constructor applies fromPublicString and then fromSecureProperties, each only for
 * non-empty input, and both secure-property methods have empty bodies here. Parsing the public
 * string resets all four fields before applying pairs, while fromPropertyMap updates only the keys
 * it finds.
 */
package com.elridor.core.connection;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes the parsed URL of a generic SSO credential to the system.
 */
public class GenericSsoUrl extends AbstractConnectionUrlImplementation {
    private static final String PROP_PAGE_OBJECT = "pageObject";
    private static final String PROP_BASE_URL = "baseUrl";
    private static final String PROP_DEBUG = "debug";
    private static final String PROP_TIMEOUT_SECS = "timeoutSecs";
    /**
     * The URL scheme that identifies this as a generic SSO URL.
     */
    public static final String URL_PREFIX = "sso:generic:";
    public static final int DEFAULT_TIMEOUT_SECS = 300;
    /**
     * pageObject and baseUrl start null and are left out of both the public string and the
     * property map while null.
     */
    protected String pageObject = null;
    protected String baseUrl = null;
    protected boolean debug;
    protected int timeoutSecs = DEFAULT_TIMEOUT_SECS;

    public GenericSsoUrl() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param fromUrl the GenericSsoUrl to be copied.
     */
    public GenericSsoUrl(GenericSsoUrl fromUrl) {
        super();
        // Each field is read through the source object's getters; Strings are immutable, so
        // sharing them does not link the copies.
        this.pageObject = fromUrl.getPageObject();
        this.baseUrl = fromUrl.getBaseUrl();
        this.debug = fromUrl.isDebug();
        this.timeoutSecs = fromUrl.getTimeoutSecs();
    }

    /**
     * A convenience constructor that allows URL creation through string
     * conversion.
     *
     * @param publicString
     *            The 'public' string representation of the user and all
     *            parameters other than secure parameters such as password.
     * @param secureProperties
     *            All secure parameters such as password.
     *
     * @throws Error
     *             if the values are incomplete or invalid.
     */
    public GenericSsoUrl(String publicString, Map<String, String> secureProperties) {
        super();

        // Null or empty input is skipped so the defaults stay; fromPublicString would throw Error
        // for a string without the prefix.
        if (!StringUtils.isEmpty(publicString)) {
            fromPublicString(publicString);
        }

        if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
            fromSecureProperties(secureProperties);
        }
    }

    @Override
    public void toSecureProperties(Map<String, String> securePropertiesMap) {
    }

    @Override
    public void fromSecureProperties(Map<String, String> securePropertiesMap) {
    }

    public String getPageObject() {
        return this.pageObject;
    }

    public void setPageObject(String value) {
        // Arguments are evaluated left to right, so the old pageObject is read before the
        // assignment in the third argument replaces it.
        firePropertyChange("pageObject", this.pageObject, this.pageObject = StringSupport.nullIfEmpty(value));
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public void setBaseUrl(String url) {
        firePropertyChange("baseUrl", this.baseUrl, this.baseUrl = StringSupport.nullIfEmpty(url));
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        // The old value is captured before the overwrite, because firePropertyChange takes the
        // previous value first.
        Boolean b = this.debug;
        this.debug = debug;
        firePropertyChange("debug", b, debug);
    }

    public int getTimeoutSecs() {
        return timeoutSecs;
    }

    public void setTimeoutSecs(int timeoutSecs) {
        // Assigns without firing a property change, unlike the other setters.
        this.timeoutSecs = timeoutSecs;
    }

    /**
     * timeoutSecs is always written, while the other fields are written only when non-null or, for
     * debug, when true. A default object yields only timeoutSecs=300.
     */
    @Override
    public void toPropertyMap(Map<String, String> propertyMap) {
        if (pageObject != null) {
            propertyMap.put(PROP_PAGE_OBJECT, pageObject);
        }

        if (baseUrl != null) {
            propertyMap.put(PROP_BASE_URL, baseUrl);
        }

        if (debug) {
            propertyMap.put(PROP_DEBUG, Boolean.toString(debug));
        }

        propertyMap.put(PROP_TIMEOUT_SECS, Integer.toString(timeoutSecs));
    }

    /**
     * Absent keys leave fields unchanged. A non-numeric timeout makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public void fromPropertyMap(Map<String, String> propertyMap) {
        if (propertyMap.containsKey(PROP_PAGE_OBJECT)) {
            pageObject = propertyMap.get(PROP_PAGE_OBJECT);
        }

        if (propertyMap.containsKey(PROP_BASE_URL)) {
            baseUrl = propertyMap.get(PROP_BASE_URL);
        }

        if (propertyMap.containsKey(PROP_DEBUG)) {
            debug = Boolean.parseBoolean(propertyMap.get(PROP_DEBUG));
        }

        if (propertyMap.containsKey(PROP_TIMEOUT_SECS)) {
            timeoutSecs = Integer.parseInt(propertyMap.get(PROP_TIMEOUT_SECS));
        }
    }

    @Override
    public void fromPublicString(String urlString) {
        // A null urlString throws NullPointerException inside testUrlString before this check can
        // raise Error.
        if (!testUrlString(urlString)) {
            throw new Error("The supplied urlString is not a valid instance of this URL.");
        }

        // Every field is reset after the prefix is stripped, so keys left out of the string take
        // their defaults.
        urlString = urlString.substring(URL_PREFIX.length());
        baseUrl = null;
        debug = false;
        pageObject = null;
        timeoutSecs = DEFAULT_TIMEOUT_SECS;

        String[] pairs = urlString.split(";");
        for (String pair : pairs) {
            String key;
            String value;

            // Splitting at the first '=' keeps later '=' characters in the value; a pair without
            // '=' has a null value and matches nothing.
            int equalsPos = pair.indexOf('=');
            if (equalsPos >= 0) {
                key = pair.substring(0, equalsPos);
                value = pair.substring(equalsPos + 1);
            } else {
                key = pair;
                value = null;
            }

            // Empty values and unknown keys are ignored; for a repeated key, the last non-empty
            // value wins.
            if (PROP_PAGE_OBJECT.equals(key) && !StringUtils.isEmpty(value)) {
                pageObject = value;
            }

            if (PROP_BASE_URL.equals(key) && !StringUtils.isEmpty(value)) {
                baseUrl = value;
            }

            if (PROP_DEBUG.equals(key) && !StringUtils.isEmpty(value)) {
                debug = Boolean.parseBoolean(value);
            }

            if (PROP_TIMEOUT_SECS.equals(key) && !StringUtils.isEmpty(value)) {
                timeoutSecs = Integer.parseInt(value);
            }
        }
    }

    @Override
    public String toPublicString() {
        // The ';' goes only after existing content. Example: pageObject "LoginPage" with timeout
        // 60 gives "sso:generic:pageObject=LoginPage;timeoutSecs=60", and an all-default object
        // gives just "sso:generic:", which parses back to the defaults.
        StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);

        if (!StringUtils.isEmpty(pageObject)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_PAGE_OBJECT).append('=').append(pageObject);
        }

        if (!StringUtils.isEmpty(baseUrl)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_BASE_URL).append('=').append(baseUrl);
        }

        if (debug) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_DEBUG).append("=true");
        }

        if (timeoutSecs != DEFAULT_TIMEOUT_SECS) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_TIMEOUT_SECS).append('=').append(timeoutSecs);
        }

        return urlBuilder.toString();
    }

    /**
     * Tests whether or not the supplied string is an instance of this URL type.
     *
     * @param urlString The URL string to test.
     *
     * @return true if the URL is of this type and false if it is not.
     */
    public static boolean testUrlString(String urlString) {
        // The prefix test is case-sensitive, and a null argument throws NullPointerException.
        return urlString.startsWith(URL_PREFIX);
    }
}
