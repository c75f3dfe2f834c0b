/*
 * Holds a Selenium credential (user name, password and base URL) and converts it to and from a
 * "se:" string of semicolon-separated key=value pairs, a flat property map and a secure-property
 * map. The public string carries the password only as the placeholder "password={password}", and
 * fromPublicString never assigns the password. The actual value therefore moves through
 * toSecureProperties and fromSecureProperties under the StandardProperties password name. The
 * string constructor applies the public string first and the secure properties second, each only
 * when non-empty.
 */
package com.elridor.core.connection;

import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes the URL of a Selenium credential to the system.
 *
 */
public class SeleniumUrl extends AbstractConnectionUrlImplementation {
    private static final String PROP_BROWSER = "browser";
    private static final String PROP_BASE_URL = "baseUrl";
    /**
     * The URL scheme that identifies this as a Selenium URL.
     */
    public static final String URL_PREFIX = "se:";
    /**
     * All fields start null, and null fields are left out of every output form.
     */
    protected String username = null;
    protected String password = null;
    protected String baseUrl = null;

    /**
     * No argument constructor.
     */
    public SeleniumUrl() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param fromUrl the SeleniumUrl to be copied.
     */
    public SeleniumUrl(SeleniumUrl fromUrl) {
        super();
        this.username = fromUrl.getUsername();
        // The password is copied too, so the copy carries the same credential.
        this.password = fromUrl.getPassword();
        this.baseUrl = fromUrl.getBaseUrl();
    }

    /**
     * A convenience constructor that allows URL creation through string
     * conversion.
     *
     * @param publicString     The 'public' string representation of the user and all parameters other than secure parameters such as password.
     * @param secureProperties All secure parameters such as password.
     * @throws Error if the values are incomplete or invalid.
     */
    public SeleniumUrl(String publicString, Map<String, String> secureProperties) {
        super();

        if (!StringUtils.isEmpty(publicString)) {
            fromPublicString(publicString);
        }

        if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
            fromSecureProperties(secureProperties);
        }
    }

    @Override
    public void toSecureProperties(Map<String, String> securePropertiesMap) {
        // A null or empty password adds nothing to the map.
        if (!StringUtils.isEmpty(password)) {
            securePropertiesMap.put(IConnectionUrlImplementation.StandardProperties.password.name(), password);
        }
    }

    @Override
    public void fromSecureProperties(Map<String, String> securePropertiesMap) {
        // The password is replaced even when the key is absent, in which case get returns null and
        // the password is cleared.
        password = securePropertiesMap.get(IConnectionUrlImplementation.StandardProperties.password.name());
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String user) {
        // The change event is named "user", not "username", so listeners must watch "user". The
        // old value is read before the assignment in the third argument.
        firePropertyChange("user", this.username, this.username = StringSupport.nullIfEmpty(user));
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        firePropertyChange("password", this.password, this.password = StringSupport.nullIfEmpty(password));
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public void setBaseUrl(String url) {
        firePropertyChange("baseUrl", this.baseUrl, this.baseUrl = StringSupport.nullIfEmpty(url));
    }

    /**
     * Unlike toPublicString, this map carries the actual password under the password key whenever
     * it is non-null.
     */
    @Override
    public void toPropertyMap(Map<String, String> propertyMap) {
        if (username != null) {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.user.name(), username);
        }

        if (password != null) {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.password.name(), password);
        }

        if (baseUrl != null) {
            propertyMap.put(PROP_BASE_URL, baseUrl);
        }
    }

    @Override
    public void fromPropertyMap(Map<String, String> propertyMap) {
        // Only keys present in the map are applied; fields for absent keys keep their current
        // values.
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.user.name())) {
            username = propertyMap.get(IConnectionUrlImplementation.StandardProperties.user.name());
        }

        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.password.name())) {
            password = propertyMap.get(IConnectionUrlImplementation.StandardProperties.password.name());
        }

        if (propertyMap.containsKey(PROP_BASE_URL)) {
            baseUrl = propertyMap.get(PROP_BASE_URL);
        }
    }

    @Override
    public void fromPublicString(String urlString) {
        if (!testUrlString(urlString)) {
            throw new Error("The supplied urlString is not a valid instance of this URL.");
        }

        // username and baseUrl are reset but password is not, so parsing keeps any password
        // already held, such as one loaded from secure properties.
        urlString = urlString.substring(URL_PREFIX.length());
        username = null;
        baseUrl = null;

        String[] pairs = urlString.split(";");
        for (String pair : pairs) {
            String key;
            String value;

            // Only the first '=' splits the pair, so a base URL containing '=' stays whole; a pair
            // without '=' has a null value and is ignored.
            int equalsPos = pair.indexOf('=');
            if (equalsPos >= 0) {
                key = pair.substring(0, equalsPos);
                value = pair.substring(equalsPos + 1);
            } else {
                key = pair;
                value = null;
            }

            // Only "user" and baseUrl are read. The "password={password}" pair written by
            // toPublicString, and any other key, is ignored.
            if (IConnectionUrlImplementation.StandardProperties.user.name().equals(key) && !StringUtils.isEmpty(value)) {
                username = value;
            }
            if (PROP_BASE_URL.equals(key) && !StringUtils.isEmpty(value)) {
                baseUrl = value;
            }
        }
    }

    @Override
    public String toPublicString() {
        StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);

        if (!StringUtils.isEmpty(username)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.user.name()).append('=').append(username);
        }

        if (!StringUtils.isEmpty(password)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.password.name()).append('=').append('{').append(IConnectionUrlImplementation.StandardProperties.password.name()).append('}');
        }

        if (!StringUtils.isEmpty(baseUrl)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_BASE_URL).append('=').append(baseUrl);
        }

        return urlBuilder.toString();
    }

    /**
     * Tests whether or not the supplied string is an instance of this URL type.
     *
     * @param urlString The URL string to test.
     * @return true if the URL is of this type and false if it is not.
     */
    public static boolean testUrlString(String urlString) {
        // The prefix test is case-sensitive, and a null argument throws NullPointerException.
        return urlString.startsWith(URL_PREFIX);
    }
}
