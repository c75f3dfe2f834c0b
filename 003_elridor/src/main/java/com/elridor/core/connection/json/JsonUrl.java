package com.elridor.core.connection.json;

import com.elridor.core.connection.FileParameterValueSourceUrl;

import java.util.Map;

/**
 * 
 * This is the URL for pointing to a Json file
 *
 */
public class JsonUrl extends FileParameterValueSourceUrl {
    private static final long serialVersionUID = -4627931769795545674L;

    public static final String PORTABLE_TAG = "jsonTarget";
    public static final String JsonScheme = "json";
    /**
     * getFileScheme and testUrlString both use this form that includes the colon.
     */
    public static final String JsonSchemeWithColon = "json:";

    public JsonUrl() {
    }

    @Override
    protected FileParameterValueSourceUrl createInstanceForClone() {
        return new JsonUrl();
    }

    @Override
    public String getFileScheme() {
        return JsonSchemeWithColon;
    }

    /**
     * Create not from a single URL String, but from the UrlString and SecureProperties separately
     * 
     * @param urlString
     * @param secureProperties
     */
    public JsonUrl(String urlString, Map<String, String> secureProperties) {
        this.fromPublicString(urlString);
        fromSecureProperties(secureProperties);
    }

    public static boolean testUrlString(String urlString) {
        // Null yields false. The scheme is matched together with its colon, so "jsonx:" is
        // rejected.
        if ((urlString != null) && urlString.startsWith(JsonSchemeWithColon)) {
            return true;
        } else {
            return false;
        }
    }
}
