/*
 * Static helpers that turn an object's public getters into a "scheme:name=value&..." string and
 * back, compare URLs and query strings, and build, split or resolve query strings. toUrl reads
 * getters and fromUrl calls matching setters by reflection. Both use the same '&' and '='
 * separators and the same UTF-8 encode and decode helpers, so values written by one can be read by
 * the other. Both equals overloads end in equalsQuery, which treats a query as an unordered set of
 * "name=value" parts. All members are static, and the only shared data is the constant fields.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IHasValue;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Supports URL manipulation
 *
 */
public class UrlSupport {

    private static final String Encoding = "UTF-8";
    private static final String propertySeparator = "&";
    private static final String nameValueSeparator = "=";

    /**
     * Prefix of a link to an IHasValue; equalsLinkToUrl compares the text after it with the
     * value's id as a string.
     */
    private static final String LINKED_TO_HAS_VALUE = "provar:hasvalue:";

    /**
     * Splits on '&' only when an even number of single quotes follows it to the end, so an '&'
     * inside a quoted span is kept. For example, "a='x&y'&b=1" splits into "a='x&y'" and "b=1":
     * after the first '&' one quote remains, and after the second none do.
     */
    private static final String PROP_SEPARATOR_REGEX = "&(?=(?:[^']*'[^']*')*[^']*$)";

    /**
     * Use reflection to set properties of an object based on a URL
     */
    public static void fromUrl(Object instance, String url, String urlPrefix) {

        assert url != null;
        assert urlPrefix != null;
        assert instance != null;

        // The prefix is removed only when it is present; otherwise the whole string is parsed as
        // pairs.
        if (url.startsWith(urlPrefix)) {
            url = url.substring(urlPrefix.length());
        }

        String[] pairs = url.split(PROP_SEPARATOR_REGEX);
        for (String pair : pairs) {
            String propertyName = pair;
            String propertyValue = null;

            // A pair with no '=', or with '=' at position 0, is kept whole as the name with a null
            // value.
            int sepPos = pair.indexOf(nameValueSeparator);
            if (sepPos > 0) {
                propertyName = pair.substring(0, sepPos);
                propertyValue = pair.substring(sepPos + 1);
                // decodeString turns an empty value into null, so "a=" yields a null value rather
                // than "".
                propertyValue = decodeString(propertyValue);
            }

            if (propertyName.length() < 1) {
                continue;
            }

            // Builds the setter name by upper-casing the first character, so "name" becomes
            // "setName" and "x" becomes "setX".
            String setterName = "set" + Character.toUpperCase(propertyName.charAt(0)) + (propertyName.length() < 2 ? "" : propertyName.substring(1));
            Object value = propertyValue;
            Method setterMethod = null;
            try {
                setterMethod = instance.getClass().getMethod(setterName, String.class);
            } catch (NoSuchMethodException ex) {
                // Ignore
            }

            // Setter types are tried in a fixed order: String, then int, then boolean, then any
            // enum. The first match wins, so a String setter hides every other overload.
            if (setterMethod == null) {
                // Try int
                try {
                    setterMethod = instance.getClass().getMethod(setterName, Integer.TYPE);
                    // A null value also makes parseInt throw NumberFormatException, so an int
                    // property with no value is skipped.
                    value = Integer.parseInt(propertyValue);
                } catch (NoSuchMethodException ex) {
                    // Ignore
                } catch (NumberFormatException ex) {
                    // Value is not a number; skip this property
                    continue;
                }
            }

            if (setterMethod == null) {
                // Try boolean
                try {
                    setterMethod = instance.getClass().getMethod(setterName, Boolean.TYPE);
                    // parseBoolean gives true only for "true" in any case; null or any other text
                    // sets false.
                    value = Boolean.parseBoolean(propertyValue);
                } catch (NoSuchMethodException ex) {
                    // Ignore
                }
            }

            if (setterMethod == null) {
                // Try enum
                for (Method m : instance.getClass().getMethods()) {
                    if (setterName.equals(m.getName()) && m.getParameterTypes().length == 1) {
                        Class paramType = m.getParameterTypes()[0];
                        if (Enum.class.isAssignableFrom(paramType)) {
                            setterMethod = m;
                            // This call is outside any try block, so a null or unknown constant
                            // name throws straight out of fromUrl.
                            value = Enum.valueOf(paramType, propertyValue);
                            break;
                        }
                    }
                }
            }

            if (setterMethod != null) {
                try {
                    // Failures inside the setter are swallowed, so the remaining pairs are still
                    // applied.
                    setterMethod.invoke(instance, value);
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Without sorting, the order of the pairs follows getMethods, which the JDK leaves
     * unspecified.
     */
    public static String toUrl(Object urlInstance, String urlSchemeWithcolon) {
        return toUrl(urlInstance, urlSchemeWithcolon, false);
    }

    /**
     * The scheme string starts the result exactly as given. No separator is added after it, so the
     * first pair follows it directly.
     */
    public static String toUrl(Object urlInstance, String urlSchemeWithcolon, boolean sorted) {

        StringBuilder builder = new StringBuilder(urlSchemeWithcolon);
        boolean first = true;
        String propertyName;

        Method[] methods = urlInstance.getClass().getMethods();
        if (sorted) {
            // Sorting by method name makes the output stable, so two equal objects produce the
            // same string.
            Arrays.sort(methods, new Comparator<Method>() {
                @Override
                public int compare(Method o1, Method o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }

        for (Method getterMethod : methods) {
            if (!CollectionSupport.isNullOrEmpty(getterMethod.getParameterTypes())) {
                continue;
            }
            if ("getClass".equals(getterMethod.getName())) {
                continue;
            }

            // A getter named "get..." may return any type, but an "is..." getter is used only when
            // it returns primitive boolean. For example, getName becomes "name" and isActive
            // becomes "active".
            if (getterMethod.getName().startsWith("get")) {
                propertyName = getterMethod.getName().substring(3);
            } else if (!getterMethod.getName().startsWith("is") || !Boolean.TYPE.equals(getterMethod.getReturnType())) {
                continue;
            } else {
                propertyName = getterMethod.getName().substring(2);
            }
            // Only the first character is lowered, so getURL becomes "uRL".
            propertyName = Character.toLowerCase(propertyName.charAt(0)) + (propertyName.length() <= 1 ? "" : propertyName.substring(1));

            Object value;
            try {
                // A getter that throws is left out of the result.
                value = getterMethod.invoke(urlInstance);
            } catch (Exception ex) {
                // Ignore
                continue;
            }

            // Skip null, empty, zero and false values
            if (value == null) {
                continue;
            }

            if (value instanceof String && ((String) value).isEmpty()) {
                continue;
            }

            // Only Integer zero is skipped. A zero long, double or other number is still written.
            if (value.getClass().equals(Integer.TYPE) || value.getClass().equals(Integer.class)) {
                if (((Integer)value).intValue() == 0) {
                    continue;
                }
            }

            if (value.getClass().equals(Boolean.TYPE) || value.getClass().equals(Boolean.class)) {
                if (!(Boolean)value) {
                    continue;
                }
            }

            // The separator goes only between pairs, never after the scheme or at the end.
            if (!first) {
                builder.append(propertySeparator);
            }
            first = false;

            // The value's toString is URL-encoded, so a space becomes "+" and '&' becomes "%26";
            // fromUrl decodes them back.
            builder.append(propertyName).append(nameValueSeparator).append(encodeString(value.toString()));
        }

        return builder.toString();
    }

    /**
     * Null and empty strings are returned unchanged.
     */
    public static String encodeString(String string) {
        if (StringUtils.isEmpty(string))
            return string;
        try {
            return URLEncoder.encode(string, Encoding);
        } catch (UnsupportedEncodingException ex) {
            // Don't bother encoding
            return string;
        }
    }

    /**
     * Both null and "" give null, not an empty string.
     */
    public static String decodeString(String string) {
        if (StringUtils.isEmpty(string))
            return null;
        try {
            return URLDecoder.decode(string, Encoding);
        } catch (UnsupportedEncodingException ex) {
            // Don't bother decoding
            return string;
        }
    }

    public static boolean equals(URL url1, URL url2) {
        return equals(url1, url2, false);
    }

    public static boolean equals(URL url1, URL url2, boolean ignoreRef) {
        if (url1 == null || url2 == null) {
            return url1 == null && url2 == null;
        }
        // Protocol, host and port are compared only when both protocols are non-null; path,
        // fragment and query are always checked.
        if (url1.getProtocol() != null && url2.getProtocol() != null) {
            if (!StringSupport.equals(url1.getProtocol(), url2.getProtocol())) {
                return false;
            }
            if (!StringSupport.equals(url1.getHost(), url2.getHost())) {
                return false;
            }
            if (url1.getPort() != url2.getPort()) {
                return false;
            }
        }

        if (!StringSupport.equals(url1.getPath(), url2.getPath())) {
            return false;
        }
        if (!ignoreRef) {
            if (!StringSupport.equals(url1.getRef(), url2.getRef(), true, false)) {
                return false;
            }
        }
        // getQuery excludes the '?' and may be null. Two missing queries are equal, and a single
        // missing one is not.
        return equalsQuery(url1.getQuery(), url2.getQuery(), false);
    }


    /**
     * Compares two urls.
     */
    public static boolean equals(String url1, String url2, String...ignoreParameters) {
        return equals(url1, url2, false, ignoreParameters);
    }

    public static boolean equals(String url1, String url2, boolean caseInsensitive, String... ignoreParameters) {
        if (url1 == null || url2 == null) {
            return url1 == null && url2 == null;
        }

        // With no ignored parameters, strings of different length are rejected straight away,
        // before any part-by-part matching.
        if (url1.length() != url2.length() && CollectionSupport.isNullOrEmpty(ignoreParameters)) {
            return false;
        }

        // Fragments must match exactly even when caseInsensitive is set. A missing fragment and an
        // empty one both count as "".
        int anchorPos1 = url1.indexOf('#');
        int anchorPos2 = url2.indexOf('#');
        String anchor1 = anchorPos1 < 0 ? "" : url1.substring(anchorPos1 + 1);
        String anchor2 = anchorPos2 < 0 ? "" : url2.substring(anchorPos2 + 1);
        if (!anchor1.equals(anchor2)) {
            return false;
        }

        // The '?' must sit at the same index in both strings, and the text before it must match
        // exactly. Without a '?', the whole strings, fragment included, go to equalsQuery as
        // '&'-separated parts.
        int querySepPos = url1.indexOf('?');
        if (querySepPos != url2.indexOf('?')) {
            return false;
        }

        if (querySepPos >= 0) {
            if (!url1.substring(0, querySepPos).equals(url2.substring(0, querySepPos))) {
                return false;
            }

            // Only the text between '?' and '#' is kept for the query comparison.
            url1 = url1.substring(querySepPos + 1, anchorPos1 < 0 ? url1.length() : anchorPos1);
            url2 = url2.substring(querySepPos + 1, anchorPos2 < 0 ? url2.length() : anchorPos2);
        }

        return equalsQuery(url1, url2, caseInsensitive, ignoreParameters);
    }


    /**
     * Each part of either query must appear in the other, or start with an ignored name plus '='.
     * Order and repeats do not matter: "a=1&b=2" equals "b=2&a=1", and with "t" ignored, "a=1&t=5"
     * equals "a=1&t=9".
     */
    private static boolean equalsQuery(String query1, String query2, boolean caseInsensitive, String...ignoreParameters) {

        if (query1 == null || query2 == null) {
            return query1 == null && query2 == null;
        }

        // A leading '?' is dropped, so callers may pass the query with or without it.
        if (query1.startsWith("?")) {
            query1 = query1.substring(1);
        }
        if (query2.startsWith("?")) {
            query2 = query2.substring(1);
        }

        String[] parts1 = query1.split("&");
        String[] parts2 = query2.split("&");

        for (String part1 : parts1) {
            boolean matched = false;
            for (String part2 : parts2) {
                if (part1.equals(part2) || (caseInsensitive && part1.equalsIgnoreCase(part2))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                boolean ignored = false;
                if (ignoreParameters != null) {
                    for(String ignoreParameter : ignoreParameters) {
                        // Only "name=" counts as ignored, so a bare "t" with no '=' must still
                        // match.
                        if (part1.startsWith(ignoreParameter + "=")) {
                            ignored = true;
                            break;
                        }
                    }
                }
                if (!ignored) {
                    return false;
                }
            }
        }
        for (String part2 : parts2) {
            boolean matched = false;
            for (String part1 : parts1) {
                if (part1.equals(part2) || (caseInsensitive && part1.equalsIgnoreCase(part2))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                boolean ignored = false;
                if (ignoreParameters != null) {
                    for(String ignoreParameter : ignoreParameters) {
                        if (part2.startsWith(ignoreParameter + "=")) {
                            ignored = true;
                            break;
                        }
                    }
                }
                if (!ignored) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String appendQueryStringToUrl(String url, String queryString) {
        // An empty query string leaves the url as it is. Otherwise exactly one joining character
        // is used: "x" + "b=2" gives "x?b=2", "x" + "&b=2" gives "x?b=2", and "x?a=1" + "b=2"
        // gives "x?a=1&b=2".
        if (StringUtils.isEmpty(queryString)) {
            return url;
        }

        if (url.indexOf('?') >= 0) {
            // Already have a query-string
            if (queryString.startsWith("?")) {
                url += queryString.substring(1);
            } else if (queryString.startsWith("&")) {
                url += queryString;
            } else {
                url += '&' + queryString;
            }
        } else {
            // No query-string in URL yet
            if (queryString.startsWith("?")) {
                url += queryString;
            } else if (queryString.startsWith("&")) {
                url += '?' + queryString.substring(1);
            } else {
                url += '?' + queryString;
            }
        }
        return url;
    }

    public static String appendQueryParameterToUrl(String url, String paramName, String paramValue) {
        // A blank name leaves the url unchanged. A null value gives "name=", and neither part is
        // encoded here.
        if (StringUtils.isBlank(paramName)) {
            return url;
        }

        return appendQueryStringToUrl(url, paramName + "=" + StringSupport.emptyIfNull(paramValue));
    }

    /**
     * Parameters are appended in the map's iteration order, and their values are written as given,
     * without encoding.
     */
    public static String appendQueryParamsToUrl(String baseUrl, Map<String, String> queryParameters) {
        if (StringUtils.isBlank(baseUrl) || com.elridor.core.support.java.CollectionSupport.isNullOrEmpty(queryParameters)) {
            return baseUrl;
        }
        String urlWithParams = baseUrl;
        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            urlWithParams = appendQueryParameterToUrl(urlWithParams, entry.getKey(), entry.getValue());
        }
        return urlWithParams;
    }

    public static String replaceQueryParamInUrl(final String url, final Map<String, String> paramsToReplace) {
        // Values come back decoded, and a parameter with no value or an empty value comes back as
        // null.
        final Map<String, String> queryParams = parseQueryParameters(url);
        if (StringUtils.isBlank(url) || com.elridor.core.support.java.CollectionSupport.isNullOrEmpty(paramsToReplace)
                || com.elridor.core.support.java.CollectionSupport.isNullOrEmpty(queryParams)) {
            return url;
        }

        // appendQueryParamsToUrl does not encode, so the decoded values are encoded again here. A
        // null value stays null and is written as "name=".
        for (final Map.Entry<String, String> entry : queryParams.entrySet()) {
            entry.setValue(encodeString(entry.getValue()));
        }

        for (final Map.Entry<String, String> entry : paramsToReplace.entrySet()) {
            // Only names already in the url are replaced; new names are never added. The url is
            // rebuilt from the parsed HashMap, so the fragment is dropped, kept values are written
            // back re-encoded, and parameter order follows the map.
            if(queryParams.containsKey(entry.getKey())) {
                // A replacement value goes in as given, without encoding.
                queryParams.put(entry.getKey(), entry.getValue());
            }
        }

        // getBaseUrl cuts at '?', and the kept and replaced parameters are then appended again.
        return appendQueryParamsToUrl(getBaseUrl(url), queryParams);
    }

    public static String combine(String baseUrl, String relativeUrl) {
        if (!relativeUrl.startsWith("?") && !relativeUrl.startsWith("/") && !baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        baseUrl += relativeUrl;
        return baseUrl;
    }

    /**
     * This method extracts query parameter value. Considered if value is
     * appended in the URL as query parameter
     */
    public static String getQueryParameter(String urlString, String paramName) {
        if (urlString == null || paramName == null) {
            return null;
        }

        // Drop the '#' fragment before searching for the parameter.
        int hashPos = urlString.indexOf('#');
        if (hashPos >= 0) {
            urlString = urlString.substring(0, hashPos);
        }


        // The name is searched for after '?', then '&', then ':'. The ':' form finds the first
        // pair of a string built by toUrl, which follows the scheme's colon directly.
        int startPos = urlString.indexOf('?' + paramName + '=');
        if (startPos < 0) {
            startPos = urlString.indexOf('&' + paramName + '=');
        }
        if (startPos < 0) {
            startPos = urlString.indexOf(':' + paramName + '=');
        }
        if (startPos < 0) {
            return null;
        }

        // The search starts one past the match so that a leading '&' in the match is not found as
        // its own end.
        int endPos = urlString.indexOf('&', startPos + 1);
        if (endPos < 0) {
            endPos = urlString.length();
        }

        // Skips the separator character and the '='. For "x?id=7&y=1" and "id", startPos is 1, so
        // the value runs from 5 to 6 and is "7". The value is not decoded.
        return urlString.substring(startPos + paramName.length() + 2, endPos);
    }

    public static boolean equalsLinkToUrl(String linkedToUrl, final IHasValue hasValue) {
        if (linkedToUrl == null) {
            // A null link matches only a missing value or one without an id.
            return (hasValue == null || hasValue.getId() == null);
        }

        if (!linkedToUrl.startsWith(LINKED_TO_HAS_VALUE)) {
            return false;
        }

        if (hasValue == null || hasValue.getId() == null) {
            return false;
        }

        final String valueId = hasValue.getId().asString();
        return valueId.equals(linkedToUrl.substring(LINKED_TO_HAS_VALUE.length()));
    }

    public static String getBaseUrl(String urlString) {
        if (StringUtils.isEmpty(urlString)) {
            return null;
        }

        // Only the query is cut off; a URL without '?' is returned whole, fragment included.
        int queryparamPos = urlString.indexOf('?');
        if (queryparamPos < 0) {
            return urlString;
        } else {
            return urlString.substring(0, queryparamPos);
        }
    }

    /**
     * Parse url query strings into name-value pairs.
     */
    public static Map<String, String> parseQueryParameters(final String forUrl) {
        return parseQueryParameters(forUrl, "&");
    }

    /**
     * As above, with the given separator between the name-value pairs.
     */
    public static Map<String, String> parseQueryParameters(final String forUrl, final String separator) {
        if (StringUtils.isEmpty(forUrl)) {
            // The empty map returned here is immutable, so callers must check for emptiness before
            // writing to the result.
            return Collections.emptyMap();
        }

        String parseString = forUrl;
        final int queryPos = parseString.indexOf('?');
        // Without a '?', the whole string, fragment removed, is parsed as pairs.
        if (queryPos >= 0) {
            parseString = parseString.substring(queryPos + 1);
        }

        final int fragPos = parseString.indexOf('#');
        if (fragPos >= 0) {
            parseString = parseString.substring(0, fragPos);
        }

        final Map<String, String> result = new HashMap<>();

        // The separator is quoted, so it is matched as literal text rather than as a regex.
        for (String paramPair : parseString.split(Pattern.quote(separator))) {
            final int eqPos = paramPair.indexOf('=');
            final String name;
            final String value;
            if (eqPos < 0) {
                name = paramPair;
                value = null;
            } else {
                name = paramPair.substring(0, eqPos);
                value = decodeString(paramPair.substring(eqPos + 1));
            }
            // Names are not decoded, and a repeated name keeps its last value.
            result.put(name, value);
        }

        return result;
    }

    public static String getAbsoluteUrl(final String url, final String relativeToUrl) throws MalformedURLException {
        if (StringUtils.isEmpty(relativeToUrl)) {
            return url;
        }

        // A url with a colon after its first character is treated as already absolute and returned
        // unchanged.
        if (url != null && url.indexOf(':') > 0) {
            return url;
        }

        return new URL(new URL(relativeToUrl), url).toExternalForm();
    }
}
