package com.elridor.core.connection;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.ui.java.AbstractUiSupport;
import com.elridor.core.support.java.UrlSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UntypedRestTargetSupport extends AbstractUiSupport
{
    public static final String UiScheme                    = "rest:untyped";
    /**
     * The '?' is part of the required prefix, so "rest:untyped" alone matches neither testUrl nor
     * parseUrl.
     */
    public static final String UiSchemeWithQuerySeparator  = UiScheme + "?";

    public static class NamedValueList
    {
        public String       valueName;
        public List<Object> values = new ArrayList<>();
    }

    /**
     * Checks to see if the given URL belongs to this target type.
     *
     * @param url The URL to be tested.
     * @return true if the URL is of this type and false if it is not.
     */
    public static boolean testUrl(String url)
    {
        return (url != null) && url.startsWith(UiSchemeWithQuerySeparator);
    }

    /**
     * Constructed description for UiTargets
     *
     */
    public static class UntypedRestTargetUrl
    {
        /**
         * Holds the resource URL for the rest call relative to the defined REST
         * end point.
         */
        private String                       resourceUrl = null;

        /**
         * Stores the REST method of the call to be made.
         */
        private RestMethod                   method      = RestMethod.GET;

        /**
         * Stores the style of the body for the call to be made.
         */
        private RestBodyStyle                bodyStyle   = RestBodyStyle.JSON;

        public String getResourceUrl()
        {
            return resourceUrl;
        }

        public void setResourceUrl(String resourceUrl)
        {
            this.resourceUrl = resourceUrl;
        }

        public RestMethod getMethod()
        {
            return method;
        }

        public void setMethod(RestMethod method)
        {
            this.method = method;
        }

        public RestBodyStyle getBodyStyle()
        {
            return bodyStyle;
        }

        public void setBodyStyle(RestBodyStyle bodyStyle)
        {
            this.bodyStyle = bodyStyle;
        }
    }

    /**
     * Parses a UntypedRestTargetUrl from the supplied URL
     *
     * @param url The URL to be parsed.
     * @return The parsed UntypedRestTargetUrl, or null if the URL is empty.
     */
    public static UntypedRestTargetUrl parseUrl(String url)
    {
        // Null and empty input return null rather than throwing. Any other prefix raises
        // TestError.
        if (StringUtils.isEmpty(url))
        {
            return null;
        }

        if (!url.startsWith(UiSchemeWithQuerySeparator))
        {
            throw new TestError(UntypedRestTargetSupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {1}", url);
        }

        // The result starts as GET with a JSON body and a null resource URL before
        // UrlSupport.fromUrl is applied.
        UntypedRestTargetUrl result = new UntypedRestTargetUrl();
        UrlSupport.fromUrl(result, url, UiSchemeWithQuerySeparator);

        return result;
    }

    public static String encodeUriString(UntypedRestTargetUrl untypedRestTargetUrl)
    {
        return UrlSupport.toUrl(untypedRestTargetUrl, UiSchemeWithQuerySeparator);
    }
}
