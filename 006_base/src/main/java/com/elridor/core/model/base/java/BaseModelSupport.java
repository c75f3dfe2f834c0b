package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ITemplateValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * This class contains support methods for working with the BaseModel classes.
 * <p>
 * This class provides methods to support escaping and escape sequences and joining and splitting strings using a
 * join character.
 */
public class BaseModelSupport
{
    /**
     * Used by the overloads without an escape argument, for both splitting and joining, so text
     * joined by one default overload splits back with the other.
     */
    public static final char DEFAULT_ESCAPE_CHARACTER = '\\';

    // =================================================================================================================
    // String Processing - Join Methods

    /**
     * Return a List of the strings obtained by splitting the source by join char.
     *
     * @param  value The string to be split.
     * @param  splitChar The join character.
     * @return the split strings.
     */
    public static List<String> splitWithEscapes(String value, char splitChar)
    {
        return splitWithEscapes(value, DEFAULT_ESCAPE_CHARACTER, splitChar);
    }

    /**
     * Return the List of strings obtained by splitting the source by join char.
     * <p>
     * Elements in the source string that are escaped are preserved.
     *
     * @param  value The string to be split.
     * @param  escapeChar The escape character, which can be used to escape another escape character or the join character.
     * @param  splitChar The join character.
     * @return the split strings.
     */
    public static List<String> splitWithEscapes(String value, char escapeChar, char splitChar)
    {
        // A null source gives null, not an empty list.
        if( value == null )
            return null;

        // With '\\' as escape and ',' as split character, a\,b,c splits into "a,b" and "c", and
        // a\\b into the single token a\b.
        List<String> resultList = new ArrayList<String>();
        StringBuilder tokenBuilder = new StringBuilder();
        // True right after an unescaped escape character; the next character is then taken
        // literally, whatever it is.
        boolean inEscape = false;
        int c;
        for( c = 0 ; c < value.length() ; c++ )
        {
            char ch = value.charAt(c);
            if( inEscape )
            {
                tokenBuilder.append(ch);
                inEscape = false;
            }
            else if( ch == escapeChar )
                inEscape = true;
            else if( ch == splitChar )
            {
                // Each unescaped split character closes a token, even an empty one, so "a,,b"
                // gives "a", "" and "b", and ",a" gives "" and "a".
                resultList.add(tokenBuilder.toString());
                tokenBuilder.setLength(0);
            }
            else
                tokenBuilder.append(ch);
        }

        // Only a non-empty final token is kept, so a trailing split character adds no empty token:
        // "a," gives just "a". An escape character at the very end has nothing to escape and is
        // dropped.
        if( tokenBuilder.length() > 0 )
            resultList.add(tokenBuilder.toString());

        // Reached when no token was produced, as for "" or a lone escape character. The unescaped
        // source is then the only element, so the list is never empty.
        if( resultList.isEmpty() )
            resultList.add(value);

        return resultList;
    }

    /**
     * Return a string formed by joining the parameter strings with a join character.
     * <p>
     * Join characters that occur in any of the source strings are escaped.  If any elements of the value array
     * contain escape characters, they will also be escaped.
     *
     * @param joinChar The join character.
     * @param values The strings to join.
     *
     * @return The string created by joining the parameters with the join character.
     */
    public static String joinWithEscapes(char joinChar, String... values)
    {
        return joinWithEscapes(DEFAULT_ESCAPE_CHARACTER, joinChar, values);
    }

    /**
     * Return a string formed by joining the supplied list of strings with a join character.
     * <p>
     * The supplied escape character is used to escape the join character and any other escape characters
     * in the source strings if they occur.
     *
     * @param escapeChar The escape character.  If this character is in any of the source strings it is escaped.
     * @param joinChar The join character.  If this character is in any of the source strings it is escaped.
     * @param values The strings to join.  If any of the elements of the value array are null, they are not added
     *        to the resulting string.
     *
     * @return The string created by joining the parameters with the join character.
     */
    public static String joinWithEscapes(char escapeChar, char joinChar, String... values)
    {
        // Null or no values give the empty string, not null.
        if( values == null || values.length == 0 )
            return "";

        String escapeStr = Character.toString(escapeChar);
        String joinStr = Character.toString(joinChar);
        StringBuilder resultBuilder = new StringBuilder();
        boolean firstValue = true;
        for( String value : values )
        {
            // skip null strings in the input array
            if( value == null )
                continue;

            // Escape characters are doubled before join characters are escaped; in the other order
            // the escapes just added for join characters would be doubled too. With '\\' and ',',
            // a,b\c becomes a\,b\\c.
            value = value.replace(escapeStr, escapeStr + escapeStr);
            value = value.replace(joinStr, escapeStr + joinStr);

            // If this is not the first value, append the joinchar to separate from the previous element
            if( !firstValue )
                resultBuilder.append(joinChar);
            firstValue = false;
            // Every non-null value after the first is preceded by a separator, even when empty:
            // ("", "b") joins to ",b", while ("a", "") joins to "a,".
            resultBuilder.append(value);
        }
        return resultBuilder.toString();
    }

    // ================================================================================
    /**
     * Normalize string source for comparison.
     * <p>
     * Whitespace around the source string is removed, and with trimLines also around newlines.  The \r\n sequence
     * is interpreted as a newline.  Other spaces inside the string are only modified when collapseConsecutiveSpaces
     * is set.
     *
     * @param sourceString the string to normalize
     * @param trimLines the trim lines
     * @param collapseConsecutiveSpaces the collapse consecutive spaces
     * @return the normalized string
     */
    public static String normalize(String sourceString, boolean trimLines, boolean collapseConsecutiveSpaces)
    {
        // Replace non-breaking spaces with regular spaces
        sourceString = sourceString.replaceAll(String.valueOf((char)160), " ");

        // Look for the first non-whitespace position
        int firstNonWsChar = -1;
        // sourceString must not be null. Non-breaking spaces are replaced first because
        // Character.isWhitespace does not count them as whitespace, so they would otherwise
        // survive the trimming.
        int c;
        for( c = 0 ; c < sourceString.length() ; c++ )
        {
            if( !Character.isWhitespace(sourceString.charAt(c)) )
            {
                firstNonWsChar = c;
                break;
            }
        }
        if( firstNonWsChar < 0 )
        {
            // All characters are whitespace.
            return "";
        }

        int lastNonWsChar = -1;
        // Stops at firstNonWsChar, which is known to be non-whitespace, so this loop always sets
        // lastNonWsChar.
        for( c = sourceString.length() - 1 ; c >= firstNonWsChar ; c-- )
        {
            if( !Character.isWhitespace(sourceString.charAt(c)) )
            {
                lastNonWsChar = c;
                break;
            }
        }

        // Copy out the string from the start to the last non-whitespace character
        String result = sourceString.substring(firstNonWsChar, lastNonWsChar + 1);

        // Turn the sequence \r\n into \n
        result = result.replace("\r\n", "\n");

        // Character.isSpaceChar is false for tabs, so tabs next to a newline are kept. "a  \n  b"
        // becomes "a\nb", while "a\t\nb" is unchanged. A lone \r is not treated as a newline.
        if( trimLines )
        {
            // Build a string to contain the result as we go
            StringBuilder resultBuilder = new StringBuilder(result.length());
            for( int i = 0 ; i < result.length() ; i++ )
            {
                char c2 = result.charAt(i);
                if( Character.isSpaceChar(c2) )
                {
                    // This is a space or &nbsp; so add it to the result if there isn't already a
                    // newline at the end of the result
                    if( !(resultBuilder.length() > 0 && resultBuilder.charAt(resultBuilder.length() - 1) == '\n') )
                        resultBuilder.append(c2);
                }
                else
                {
                    if( c2 == '\n' )
                    {
                        // This is a newline character.  Remove spaces and &nbsp; up to the previous newline
                        while( resultBuilder.length() > 0 && Character.isSpaceChar(resultBuilder.charAt(resultBuilder.length() - 1)) )
                            resultBuilder.setLength(resultBuilder.length() - 1);
                    }
                    resultBuilder.append(c2);
                }
            }
            result = resultBuilder.toString();
        }

        // Runs after line trimming and keeps the first space character of each run: "a   b"
        // becomes "a b". Tabs and newlines are not collapsed.
        if( collapseConsecutiveSpaces )
        {
            StringBuilder resultBuilder = new StringBuilder(result.length());
            for( int i = 0 ; i < result.length() ; i++ )
            {
                char c2 = result.charAt(i);
                if( i > 0 && Character.isSpaceChar(c2) && Character.isSpaceChar(result.charAt(i-1)) )
                {
                    // This character is a space, and the preceding character is a space.  Skip it
                    continue;
                }
                resultBuilder.append(c2);
            }
            result = resultBuilder.toString();
        }

        return result;
    }

    // ================================================================================
    /**
     * Get the default value type of a field based on its Java type.
     *
     * @param fieldType The field type.
     * @param isPassword Whether the field contains a password.
     *
     * @return The default value type for the field type.
     */
    public static IValueType getDefaultValueType(Class fieldType, boolean isPassword)
    {
        // Only checked when assertions are enabled; otherwise a null fieldType throws
        // NullPointerException at the first equals call.
        assert fieldType != null;

        IValueType result = null;
        // Types are matched by exact class, not by assignability, so subclasses such as
        // java.sql.Time fall through to the text type.
        if( fieldType.equals(Boolean.class) || fieldType.equals(boolean.class) )
        {
            result = new BooleanValueType();
        }
        else if( fieldType.equals(Integer.class) || fieldType.equals(int.class) )
        {
            NumericValueType vt = new NumericValueType();
            // Every nine-digit number fits in an int, while ten digits can exceed
            // Integer.MAX_VALUE, 2147483647.
            vt.addValueTypeConstraint("length", 9);
            vt.addValueTypeConstraint("decimalPlaces", 0);
            result = vt;
        }
        else if( fieldType.equals(Long.class) || fieldType.equals(long.class) )
        {
            NumericValueType vt = new NumericValueType();
            // Every 18-digit number fits in a long, while Long.MAX_VALUE, 9223372036854775807, has
            // 19 digits.
            vt.addValueTypeConstraint("length", 18);
            vt.addValueTypeConstraint("decimalPlaces", 0);
            result = vt;
        }
        else if( fieldType.equals(Float.class) || fieldType.equals(float.class) )
        {
            NumericValueType vt = new NumericValueType();
            vt.addValueTypeConstraint("length", 10);
            vt.addValueTypeConstraint("decimalPlaces", 2);
            result = vt;
        }
        else if( fieldType.equals(Double.class) || fieldType.equals(double.class) )
        {
            NumericValueType vt = new NumericValueType();
            vt.addValueTypeConstraint("length", 18);
            vt.addValueTypeConstraint("decimalPlaces", 2);
            result = vt;
        }
        else if( fieldType.equals(BigDecimal.class) )
        {
            NumericValueType vt = new NumericValueType();
            // BigDecimal gets the same length and decimal places as double.
            vt.addValueTypeConstraint("length", 18);
            vt.addValueTypeConstraint("decimalPlaces", 2);
            result = vt;
        }
        else if( fieldType.equals(Date.class) || fieldType.equals(java.sql.Date.class) )
        {
            result = new DateValueType();
        }
        else if( fieldType.equals(Timestamp.class) )
        {
            result = new DateTimeValueType();
        }
        else if( fieldType.isEnum() )
        {
            ChoiceValueType vt = new ChoiceValueType(fieldType);
            result = vt;
        }
        else
        {
            // Defaults to a text type
            TextValueType vt = new TextValueType();
            // isPassword only affects this text fallback; the other types ignore it.
            if( isPassword )
                vt.addValueTypeConstraint("password", true);
            result = vt;
        }

        return result;
    }

    /**
     * Returns the first value that is neither null nor "", or null if there is none. A string of
     * only spaces counts as non-empty.
     */
    public static String firstNotNullOrEmpty(String... values)
    {
        if( values == null )
            return null;
        for( String value : values )
        {
            if( !StringUtils.isEmpty(value) )
                return value;
        }
        return null;
    }

    /**
     * A null or empty list gives null, which cannot be told apart from a list whose first element
     * is null.
     */
    public static <T> T first(List<T> collection)
    {
        if( collection == null || collection.isEmpty() )
            return null;
        return collection.get(0);
    }

    /**
     * Gets the string value.
     *
     * @param value the value
     * @return the string value
     */
    public static String getStringValue(IValue value)
    {
        // Returns null for null and for any value that is not a URL, template or primitive value.
        // A value implementing several of these interfaces takes the first matching branch.
        String url = null;
        if( value instanceof IUrlValue )
        {
            url = ((IUrlValue)value).getUrl();
        }
        else if( value instanceof ITemplateValue )
        {
            url = ((ITemplateValue)value).getTemplatePath();
        }
        else if( value instanceof IPrimitiveValue )
        {
            IPrimitiveValue portableValue = (IPrimitiveValue)value;
            if( portableValue == null || portableValue.getValue() == null )
            {
                url = null;
            }
            else
            {
                if( portableValue.getValue() instanceof Timestamp )
                {
                    Timestamp timestamp = (Timestamp)portableValue.getValue();
                    // A new formatter per call, since SimpleDateFormat is not thread-safe.
                    // Timestamps are written in GMT to whole seconds, so fractional seconds are
                    // dropped.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    url = sdf.format(timestamp);
                }
                else
                {
                    url = portableValue.getValue().toString();
                }
            }
        }

        return url;
    }

    /**
     * Gets the boolean value.
     *
     * @param value the value
     * @return the boolean value
     */
    public static boolean getBooleanValue(IValue value, boolean defaultValue)
    {
        if( value instanceof IPrimitiveValue)
        {
            IPrimitiveValue portableValue = (IPrimitiveValue)value;
            if( portableValue == null || portableValue.getValue() == null )
            {
                return defaultValue;
            }
            else
            {
                if( portableValue.getValue() instanceof Boolean)
                {
                    return ((Boolean)portableValue.getValue()).booleanValue();
                }
                else
                {
                    // parseBoolean is true only for "true" in any letter case; other text such as
                    // "yes" or "1" gives false, not defaultValue.
                    return Boolean.parseBoolean(portableValue.getValue().toString());
                }
            }
        }
        return defaultValue;
    }

    /**
     * Gets the int value.
     *
     * @param value the value
     * @return the int value
     */
    public static int getIntValue(IValue value, int defaultValue)
    {
        if( value instanceof IPrimitiveValue)
        {
            IPrimitiveValue portableValue = (IPrimitiveValue)value;
            if( portableValue == null || portableValue.getValue() == null )
            {
                return defaultValue;
            }
            else
            {
                if( portableValue.getValue() instanceof Integer)
                {
                    return ((Integer)portableValue.getValue()).intValue();
                }
                else
                {
                    // Non-Integer values are parsed from their text, so "12.0" or a Long beyond
                    // the int range throws NumberFormatException instead of returning
                    // defaultValue.
                    return Integer.parseInt(portableValue.getValue().toString());
                }
            }
        }
        return defaultValue;
    }

    /**
     * Gets the long value.
     *
     * @param value the value
     * @return the long value
     */
    public static long getLongValue(IValue value, long defaultValue)
    {
        if( value instanceof IPrimitiveValue)
        {
            IPrimitiveValue portableValue = (IPrimitiveValue)value;
            if( portableValue == null || portableValue.getValue() == null )
            {
                return defaultValue;
            }
            else
            {
                if( portableValue.getValue() instanceof BigDecimal)
                {
                    // longValue drops any fraction, so 12.7 gives 12, and keeps only the low 64
                    // bits of values outside the long range.
                    return ((BigDecimal)portableValue.getValue()).longValue();
                }
                else
                {
                    // Other types are parsed from their text; "12.0" throws NumberFormatException.
                    return Long.parseLong(portableValue.getValue().toString());
                }
            }
        }
        return defaultValue;
    }

    /**
     * Find value with name.
     *
     * @param nameAndValueList the name and value list
     * @param valueName the value name
     * @param defaultValue to be returned if entry not found
     * @return the string
     */
    public static String findValueWithName(List<NameAndValue> nameAndValueList, String valueName, String defaultValue)
    {
        // The first entry with a matching name wins and later duplicates are ignored. A null list
        // or name gives defaultValue; entries themselves must not be null.
        if( nameAndValueList != null && valueName != null )
        for ( NameAndValue nav : nameAndValueList)
        {
            if( valueName.equals(nav.getName()) )
                return nav.getValue();
        }
        return defaultValue;
    }

    /**
     * Identifiers are compared by their asString form; two nulls are equal, a null and a non-null
     * are not.
     */
    public static boolean equals(IIdentifier id1, IIdentifier id2)
    {
        if( id1 == null )
        {
            if( id2 == null )
            {
                // Both IDs are null - this is allowed
                return true;
            }

            // 1st ID is null but 2nd is not - not equal
            return false;
        }
        if( id2 == null )
        {
            // 2nd ID is null but 1st is not - not equal
            return false;
        }
        return id1.asString().equals(id2.asString());
    }
}
