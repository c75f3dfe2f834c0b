/*
 * Normalises a string by passing it and the two flags, trimming lines and collapsing spaces, to
 * the shared string normalisation helper. Null or empty input is returned unchanged, so the helper
 * is only called with some text.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestFunction(
        summary = "Normalises the supplied string by removing any leading and trailing whitespace, replacing carriage return/linefeeds sequences with linefeeds and, optionally, removing consecutive whitespace characters.", 
        remarks= "This function is useful when you need to compare strings with different line-endings (Windows vs. Mac/Linux) or with whitespace differences.")
public class StringNormalize
{
   
    @TestApiParameter(summary = "The source string that will be trimmed.", mandatory = true)
    public String sourceString;

    /**
     * Both booleans default to false when the caller leaves them unset, so the helper gets false
     * for each.
     */
    @TestApiParameter(summary = "Whether leading and trailing spaces should be removed from each line.", mandatory = false, defaultValue = "false")
    public boolean trimLines;

    @TestApiParameter(summary = "Whether consecutive spaces should be replaced with a single space.", mandatory = false, defaultValue = "false")
    public boolean collapseConsecutiveSpaces;
    

    @TestLogger
    public Logger testLogger;

    
    public Object evaluate()
    {
        // A null source therefore yields null rather than an empty string.
        if (StringUtils.isEmpty(sourceString))
        {
            return sourceString;
        }
        
        // The result is whatever the helper returns for the given flags, with no further
        // processing here.
        return StringSupport.normalize(sourceString, this.trimLines, this.collapseConsecutiveSpaces) ;
    }

}
