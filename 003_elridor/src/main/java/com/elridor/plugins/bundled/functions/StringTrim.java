/*
 * Trims whitespace, as judged by Character.isWhitespace, from one or both ends of sourceString
 * according to trimType, by finding the first and last non-whitespace characters and cutting one
 * substring between them.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestFunction ( summary = "Trims white space (spaces, tabs and new-lines etc.) from the start and/or end of the supplied value." )
public class StringTrim
{
    @TestApiParameter ( summary = "The source string that will be trimmed.", mandatory = true )
    public String sourceString;


    @TestApiParameter ( summary = "Whether the start, end or both sides of the value should be trimmed.  Defaults to BOTH.<dl><dt>BOTH (default)</dt><dd>Both leading and trailing whitespace is trimmed.</dd><dt>LEADING</dt><dd>Only leading whitespace is trimmed.</dd><dt>TRAILING</dt><dd>Only trailing whitespace is trimmed.</dd></dl>", mandatory = false, defaultValue = "BOTH" )
    public TrimType trimType;


    @TestLogger
    public Logger testLogger;


    public enum TrimType
    {
        BOTH,
        LEADING,
        TRAILING
    }


    public Object evaluate()
    {
        // Null and empty input are returned as given, so null stays null.
        if ( StringUtils.isEmpty ( sourceString ) ) { return sourceString; }

        int firstNonWsChar = -1;
        for ( int c = 0; c < sourceString.length(); c++ )
        {
            if ( !Character.isWhitespace ( sourceString.charAt ( c ) ) )
            {
                firstNonWsChar = c;
                break;
            }
        }

        // An all-whitespace value yields the empty string for every trimType, even LEADING or
        // TRAILING.
        if ( firstNonWsChar < 0 ) { return ""; }

        int lastNonWsChar = -1;
        // The backward scan stops at firstNonWsChar, which is known to be non-whitespace, so
        // lastNonWsChar is always set by this loop.
        for ( int c = sourceString.length() - 1; c >= firstNonWsChar; c-- )
        {
            if ( !Character.isWhitespace ( sourceString.charAt ( c ) ) )
            {
                lastNonWsChar = c;
                break;
            }
        }

        // A null trimType trims both ends. Example: "  ab " has first 2 and last 3, so BOTH gives
        // "ab", LEADING gives "ab " and TRAILING gives "  ab".
        return sourceString.substring ( ( trimType == TrimType.TRAILING ) ? 0 : firstNonWsChar, ( trimType == TrimType.LEADING ) ? sourceString.length() : lastNonWsChar + 1 );
    }
}
