package com.elridor.core.model.ui.java;

import com.elridor.core.support.java.UrlSupport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the url support classes: query string helpers shared by their parseUrl methods.
 */
public abstract class AbstractUiSupport
{
    /**
     * Splits "a=1&b=2&a=3" into names and their raw values, in order of first appearance. Names
     * are decoded; values are left encoded for decodeString. A pair without '=' gets an empty value.
     */
    public static Map<String, List<String>> parseQueryString( String queryString ) throws UnsupportedEncodingException
    {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        for( String pair : queryString.split("&") )
        {
            if( pair.isEmpty() )
            {
                continue;
            }
            int sepPos = pair.indexOf('=');
            String name = URLDecoder.decode(sepPos < 0 ? pair : pair.substring(0, sepPos), "UTF-8");
            String value = sepPos < 0 ? "" : pair.substring(sepPos + 1);
            result.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
        return result;
    }

    public static String decodeString( String string )
    {
        return UrlSupport.decodeString(string);
    }
}
