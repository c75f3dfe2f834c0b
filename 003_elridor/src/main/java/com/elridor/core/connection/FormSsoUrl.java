/*
 * Holds the settings of a form-based sign-on credential (form name, username and password field
 * names, logon button, base URL, debug flag and timeout) and converts them to and from two textual
 * forms. fromPublicString and toPublicString read and write a semicolon-separated key=value list
 * behind the "sso:form:" prefix. toPropertyMap and fromPropertyMap copy the same fields to and
 * from a flat string map under the same keys. The string constructor runs fromPublicString and
 * then fromSecureProperties, each only when its input is non-empty. Every setter except
 * setTimeoutSecs reports its change through the inherited firePropertyChange.
 */
package com.elridor.core.connection;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes the parsed URL of a form SSO credential to the system.
 */
public class FormSsoUrl extends AbstractConnectionUrlImplementation {
    /**
     * These keys are used by both the public string and the property map, so renaming one changes
     * both formats, and strings stored under the old key would no longer be read.
     */
    private static final String PROP_FORM_NAME = "formName";
    private static final String PROP_USERNAME_FIELD = "usernameField";
    private static final String PROP_PASSWORD_FIELD = "passwordField";
    private static final String PROP_LOGON_BUTTON = "logonButton";
    private static final String PROP_BASE_URL = "baseUrl";
    private static final String PROP_DEBUG = "debug";
    private static final String PROP_TIMEOUT_SECS = "timeoutSecs";
    /**
     * The URL scheme that identifies this as a form SSO URL.
     */
    public static final String URL_PREFIX = "sso:form:";
    /**
     * Default timeout in seconds. toPublicString leaves the timeout out when it equals this value,
     * and fromPublicString restores this value when the key is absent, so a default timeout
     * survives the round trip.
     */
    public static final int DEFAULT_TIMEOUT_SECS = 300;
    public static final String DEFAULT_FORM_NAME = "signon";
    public static final String DEFAULT_USERNAME_FIELD = "username";
    public static final String DEFAULT_PASSWORD_FIELD = "password";
    public static final String DEFAULT_LOGON_BUTTON = "submitFrmShared";
    /**
     * The initial values match the DEFAULT_ constants that fromPublicString resets to before
     * parsing, so a new object and one parsed from a bare "sso:form:" hold the same state.
     */
    protected String formName = DEFAULT_FORM_NAME;
    protected String usernameField = DEFAULT_USERNAME_FIELD;
    protected String passwordField = DEFAULT_PASSWORD_FIELD;
    protected String logonButton = DEFAULT_LOGON_BUTTON;
    protected String baseUrl = null;
    /**
     * Starts false as a Java primitive default, the same value fromPublicString resets it to.
     */
    protected boolean debug;
    protected int timeoutSecs = DEFAULT_TIMEOUT_SECS;

    public FormSsoUrl() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param fromUrl the FormSsoUrl to be copied.
     */
    public FormSsoUrl(FormSsoUrl fromUrl) {
        // Each field is read through the source object's getters; sharing the same String
        // instances does not link the two objects, since Strings are immutable.
        super();
        this.formName = fromUrl.getFormName();
        this.usernameField = fromUrl.getUsernameField();
        this.passwordField = fromUrl.getPasswordField();
        this.logonButton = fromUrl.getLogonButton();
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
    public FormSsoUrl(String publicString, Map<String, String> secureProperties) {
        super();

        // A null or empty publicString is skipped (StringUtils.isEmpty is true for both), so the
        // field defaults stay and fromPublicString never sees a string without the prefix, which
        // would make it throw Error.
        if (!StringUtils.isEmpty(publicString)) {
            fromPublicString(publicString);
        }

        // fromSecureProperties has an empty body in this class, so this branch changes no state
        // here.
        if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
            fromSecureProperties(secureProperties);
        }
    }

    /**
     * Writes nothing to the map; none of this class's fields are placed among the secure
     * properties.
     */
    @Override
    public void toSecureProperties(Map<String, String> securePropertiesMap) {
    }

    @Override
    public void fromSecureProperties(Map<String, String> securePropertiesMap) {
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        // Java evaluates arguments left to right, so this.formName is read as the old value before
        // the assignment in the third argument stores the new one. The value stored and reported
        // is whatever StringSupport.nullIfEmpty returned.
        firePropertyChange("formName", this.formName, this.formName = StringSupport.nullIfEmpty(formName));
    }

    public String getUsernameField() {
        return usernameField;
    }

    public void setUsernameField(String usernameField) {
        firePropertyChange("usernameField", this.usernameField, this.usernameField = StringSupport.nullIfEmpty(usernameField));
    }

    public String getPasswordField() {
        return passwordField;
    }

    public void setPasswordField(String passwordField) {
        firePropertyChange("passwordField", this.passwordField, this.passwordField = StringSupport.nullIfEmpty(passwordField));
    }

    public String getLogonButton() {
        return logonButton;
    }

    public void setLogonButton(String logonButton) {
        firePropertyChange("logonButton", this.logonButton, this.logonButton = StringSupport.nullIfEmpty(logonButton));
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
        // The old value is boxed into a local before the field is overwritten, because
        // firePropertyChange needs the previous value as its second argument.
        Boolean b = this.debug;
        this.debug = debug;
        firePropertyChange("debug", b, debug);
    }

    public int getTimeoutSecs() {
        return timeoutSecs;
    }

    public void setTimeoutSecs(int timeoutSecs) {
        // Unlike the other setters, this assigns without calling firePropertyChange, so listeners
        // are not told of timeout changes.
        this.timeoutSecs = timeoutSecs;
    }

    /**
     * Null string fields are skipped and debug is written only when true. timeoutSecs is always
     * written, even at its default, unlike in toPublicString. Example: a default object yields
     * formName, usernameField, passwordField, logonButton and timeoutSecs=300, with no baseUrl or
     * debug.
     */
    @Override
    public void toPropertyMap(Map<String, String> propertyMap) {
        if (formName != null) {
            propertyMap.put(PROP_FORM_NAME, formName);
        }

        if (usernameField != null) {
            propertyMap.put(PROP_USERNAME_FIELD, usernameField);
        }

        if (passwordField != null) {
            propertyMap.put(PROP_PASSWORD_FIELD, passwordField);
        }

        if (logonButton != null) {
            propertyMap.put(PROP_LOGON_BUTTON, logonButton);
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
     * Only keys present in the map are applied, and absent keys leave the current values
     * untouched, whereas fromPublicString resets every field first. A present key mapped to null
     * stores null in a String field, and Integer.parseInt throws NumberFormatException for a null
     * or non-numeric timeout.
     */
    @Override
    public void fromPropertyMap(Map<String, String> propertyMap) {
        if (propertyMap.containsKey(PROP_FORM_NAME)) {
            formName = propertyMap.get(PROP_FORM_NAME);
        }

        if (propertyMap.containsKey(PROP_USERNAME_FIELD)) {
            usernameField = propertyMap.get(PROP_USERNAME_FIELD);
        }

        if (propertyMap.containsKey(PROP_PASSWORD_FIELD)) {
            passwordField = propertyMap.get(PROP_PASSWORD_FIELD);
        }

        if (propertyMap.containsKey(PROP_LOGON_BUTTON)) {
            logonButton = propertyMap.get(PROP_LOGON_BUTTON);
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
        // testUrlString calls startsWith on the argument, so a null string ends in
        // NullPointerException rather than this Error.
        if (!testUrlString(urlString)) {
            throw new Error("The supplied urlString is not a valid instance of this URL.");
        }

        // Drops the prefix, so "sso:form:formName=login" becomes "formName=login".
        urlString = urlString.substring(URL_PREFIX.length());
        // All fields are reset to their defaults before parsing, so a key missing from the string
        // cannot keep a value from an earlier parse.
        baseUrl = null;
        debug = false;

        formName = DEFAULT_FORM_NAME;
        usernameField = DEFAULT_USERNAME_FIELD;
        passwordField = DEFAULT_PASSWORD_FIELD;
        logonButton = DEFAULT_LOGON_BUTTON;
        timeoutSecs = DEFAULT_TIMEOUT_SECS;

        // If nothing follows the prefix, split yields one empty element that matches no key, and
        // the defaults stay.
        String[] pairs = urlString.split(";");
        for (String pair : pairs) {
            String key;
            String value;

            int equalsPos = pair.indexOf('=');
            if (equalsPos >= 0) {
                key = pair.substring(0, equalsPos);
                value = pair.substring(equalsPos + 1);
            } else {
                key = pair;
                value = null;
            }

            // Unknown keys match none of these tests and are skipped. An empty value is skipped
            // too, so "formName=" keeps DEFAULT_FORM_NAME. When a key repeats, the last non-empty
            // value wins.
            if (PROP_FORM_NAME.equals(key) && !StringUtils.isEmpty(value)) {
                formName = value;
            }

            if (PROP_USERNAME_FIELD.equals(key) && !StringUtils.isEmpty(value)) {
                usernameField = value;
            }

            if (PROP_PASSWORD_FIELD.equals(key) && !StringUtils.isEmpty(value)) {
                passwordField = value;
            }

            if (PROP_LOGON_BUTTON.equals(key) && !StringUtils.isEmpty(value)) {
                logonButton = value;
            }

            if (PROP_BASE_URL.equals(key) && !StringUtils.isEmpty(value)) {
                baseUrl = value;
            }

            if (PROP_DEBUG.equals(key) && !StringUtils.isEmpty(value)) {
                // parseBoolean returns true only for "true" in any letter case; any other text
                // sets debug to false.
                debug = Boolean.parseBoolean(value);
            }

            if (PROP_TIMEOUT_SECS.equals(key) && !StringUtils.isEmpty(value)) {
                // Non-numeric text such as "5m" throws NumberFormatException, and fields assigned
                // earlier in the loop keep their new values.
                timeoutSecs = Integer.parseInt(value);
            }
        }
    }

    @Override
    public String toPublicString() {
        // A ';' is added before a key only when the builder already holds more than the prefix, so
        // the first pair follows the prefix directly. With all defaults the result is
        // "sso:form:formName=signon;usernameField=username;passwordField=password;logonButton=submitFrmShared".
        StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);

        if (!StringUtils.isEmpty(formName)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_FORM_NAME).append('=').append(formName);
        }

        if (!StringUtils.isEmpty(usernameField)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_USERNAME_FIELD).append('=').append(usernameField);
        }

        if (!StringUtils.isEmpty(passwordField)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_PASSWORD_FIELD).append('=').append(passwordField);
        }

        if (!StringUtils.isEmpty(logonButton)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_LOGON_BUTTON).append('=').append(logonButton);
        }

        if (!StringUtils.isEmpty(baseUrl)) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_BASE_URL).append('=').append(baseUrl);
        }

        // Only "debug=true" is ever written; false is left out, and fromPublicString reads that
        // back as false because it resets debug.
        if (debug) {
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append(';');
            }
            urlBuilder.append(PROP_DEBUG).append("=true");
        }

        // A timeout of 300 is omitted, while 60 adds "timeoutSecs=60".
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
        // The prefix test is case-sensitive, so "SSO:form:" does not match; a null argument throws
        // NullPointerException.
        return urlString.startsWith(URL_PREFIX);
    }
}
