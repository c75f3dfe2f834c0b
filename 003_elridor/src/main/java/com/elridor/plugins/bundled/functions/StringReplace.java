package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

@TestFunction(
        summary = "Replaces all occurances of the supplied string with a replacement.")
public class StringReplace
{
    public enum MatchType
    {
        WILDCARD, REGEX
    };
    
    @TestApiParameter(summary = "The source string that the find/replace will be done against.", mandatory = true)
    public String sourceString;

    @TestApiParameter(summary = "The find string.", mandatory = true)
    public String findString;

    @TestApiParameter(summary = "The replacement string.", mandatory = true)
    public String replacementString;

    @TestApiParameter(summary = "Whether wildcard or regular expression matching should be used.", mandatory = true, defaultValue = "WILDCARD")
    public MatchType matchType;
    
    @TestLogger
    public Logger testLogger;

    
    /**
     * Returns the source unchanged when either the source or the find string is null or empty.
     * Every match is replaced.
     */
    public Object evaluate()
    {
        if (StringUtils.isEmpty(sourceString) || StringUtils.isEmpty(findString))
        {
            return sourceString;
        }
        
        String regexString = findString;
        
        // A null matchType is handled as WILDCARD.
        if (matchType != MatchType.REGEX)
        {
            // Sort out any special characters that aren't relevant to wildcard searches.
            regexString = regexString.replaceAll("[\\\\.?+^${}|]", "\\\\$0");
            
            // Wildcard => Regex matching expression.
            if (regexString.indexOf("*") >= 0)
            {
                // Other regex characters such as '.', '?' and '+' are already escaped above, and
                // brackets and parentheses are escaped below, e.g. "a*(b)" becomes "a.*\(b\)".
                regexString = regexString.replace("*", ".*");
            }
            
            // Characters that need to be escaped in regular expressions that we don't really care about for a wildcard search.
            
            // Square brakets.
            if (regexString.indexOf("[") >= 0)
            {
                regexString = regexString.replace("[", "\\[");
            }

            if (regexString.indexOf("]") >= 0)
            {
                regexString = regexString.replace("]", "\\]");
            }

            // Round brakets.
            if (regexString.indexOf("(") >= 0)
            {
                regexString = regexString.replace("(", "\\(");
            }

            if (regexString.indexOf(")") >= 0)
            {
                regexString = regexString.replace(")", "\\)");
            }
        }

        try
        {
            // In regex mode '$' and '\' in the replacement are treated as group references and
            // escapes; in wildcard mode they are literal. A null replacement deletes the matches.
            return sourceString.replaceAll(regexString, matchType != MatchType.REGEX
                    ? Matcher.quoteReplacement(StringSupport.emptyIfNull(replacementString))
                    : StringSupport.emptyIfNull(replacementString));
        }
        catch (PatternSyntaxException psEx)
        {
            // A bad pattern is rethrown as an Error carrying the converted expression, not
            // returned as a value.
            throw new Error(
                    new StringBuilder("Your regular expression in not valid.  Expression: ").append(regexString)
                    .append(", Message: ").append(psEx.getMessage()).toString());
        }
    }

}
