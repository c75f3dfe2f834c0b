package com.elridor.core.support.java;

import com.elridor.core.model.base.java.BaseModelSupport;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Common code for manipulating Strings
 */
public class StringSupport {

	/**
	 * An empty String
	 */
	public static final String EMPTY = "";
	
    /**
     * Windows line separator
     */
    public static final String CRLF = "\r\n";
    
	/**
	 * Number of milliseconds in an hour
	 */
	protected static final long MILLIS_IN_HOUR = 60 * 60 * 1000;
	
	/**
	 * Instance of the GMT time zone
	 */
	protected static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Unicode 'rightwards double arrow' character (U+21D2) 
	 */
	public static final char RIGHTWARDS_DOUBLE_ARROW  = '\u21D2';

	/**
	 * Value used to display a null value as text
	 */
	public static final String NULL_AS_TEXT = "null";

	/**
	 * Returns null if the passed-in string is empty, otherwise returns the original string.
	 * @param string	A String (can be empty or null)
	 * 
	 * @return			null if the string is empty or null; string if otherwise
	 */
	public static String nullIfEmpty(String string) {
		return StringUtils.isEmpty(string) ? null : string;
	}

	/**
	 * @param string	A String (can be null)
	 * @return			true if the string is null or has no characters
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * If a String is null return "" otherwise return the String itself
	 * 
	 * @param string	A String
	 * @return			An empty string if the parameter is null; the parameter itself otherwise
	 */
	public static String emptyIfNull(String string) {
		return string == null ? EMPTY : string;
	}

	/**
	 * Converts the supplied file path into a URL.  Tries to deal with the possible formats, e.g.:
	 *    C:\Folder\xxx
	 *    C:/Folder/xxx
	 *    //C/Folder/xxx
	 *
	 * @param path	A file path to convert to a URL
	 * @return		The URL object
	 */
	public static URL toURL(String path) {
		try {
			String urlString = "file:"
					+ (path.charAt(0) == '/' ? "//" : "///")
					+ path.replace('\\', '/');
			if (urlString.endsWith(".jar")) {
	    		urlString = "jar:" + urlString + "!";
	    	}
			urlString += "/";
			return new URL(urlString);
		} catch (MalformedURLException ex) {
			Logger.getLogger(StringSupport.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Reached only after a MalformedURLException has been logged.
		return null;
	}


	/**
	 * Returns the first string that is not null or empty
	 * @param values	The list of Strings to check
	 * @return			The first non-empty string in the list - or null if not found
	 * 
	 */
	public static String firstNotNullOrEmpty(String ... values) {
		if (values == null) {
			return null;
		}
		for (String value : values) {
			// Unlike firstNotNull, empty strings are skipped as well as nulls.
			if (!StringUtils.isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns the first string that is not null
	 * @param values	The list of Strings to check
	 * @return			The first non-null string in the list - or null if not found
	 * 
	 */
	public static String firstNotNull(String ... values) {
		if (values == null) {
			return null;
		}
		for (String value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Takes a Java type name and returns the text that should be diplayed as the objects display name in the UI
	 * 
	 * @param fromInternalName	The internal/type name of an object
	 * @return					The display name (or an empty String if an empty or null String is passed in)
	 */
	public static String toDisplayName(String fromInternalName) {
		if (StringUtils.isEmpty(fromInternalName)) {
			return EMPTY;
		}
		StringBuilder nameBuilder = new StringBuilder();
		for (int i=0 ; i < fromInternalName.length() ; i++) {
			char c = fromInternalName.charAt(i);
		
			if (nameBuilder.length() == 0) {
				if (c == '_') {
					continue;
				}
				c = Character.toUpperCase(c);
				
			} else  if (Character.isUpperCase(c) && !Character.isUpperCase(fromInternalName.charAt(i-1))) {
				nameBuilder.append(' ');
				
			} else if (i < fromInternalName.length() - 1 && Character.isUpperCase(c) && Character.isLowerCase(fromInternalName.charAt(i+1))) {
				nameBuilder.append(' ');
				
			} else if (Character.isDigit(c) && !Character.isDigit(fromInternalName.charAt(i-1))) {
				nameBuilder.append(' ');				
			}
			
			nameBuilder.append(c);
		}
		
		return nameBuilder.toString();
	}

	/**
	 * Convert a name to something that can be used as a variable name in Java
	 * 
	 * @param fromName			The name to convert
	 * @param firstUpper		True to keep the first letter on the string upper-case, false to keep it lower-case 
	 * 
	 * @return 					A String that can safely and unambiguously be used as a variable name in Java
	 */
	public static String toVariableName(String fromName, boolean firstUpper) {
		return toVariableName(fromName, firstUpper, false);
	}

	/**
	 * Convert a name to something that can be used as a variable name in Java
	 * 
	 * @param fromName			The name to convert
	 * @param firstUpper		True to keep the first letter on the string upper-case, false to keep it lower-case 
	 * @param allowCompound		Allow compound names, i.e. names of the form first.second.third.etc
	 * 
	 * @return 					A String that can safely and unambiguously be used as a variable name in Java
	 */
	public static String toVariableName(String fromName, boolean firstUpper, boolean allowCompound) {
		if (StringUtils.isEmpty(fromName)) {
			return EMPTY;
		}
		StringBuilder nameBuilder = new StringBuilder();
		boolean prevDropped = false;
		for (int i=0 ; i < fromName.length() ; i++) {
			char c = fromName.charAt(i);
			// Leading underscores are dropped, as are any other dropped characters before the
			// first kept one.
			if (nameBuilder.length() == 0 && c == '_') {
				continue;
			}
			if (Character.isLetter(c) || Character.isDigit(c) || c == '_' || (c == '.' && allowCompound)) {
				if (nameBuilder.length() == 0) {
					if (Character.isDigit(c)) {
						// A Java name cannot start with a digit, so a leading underscore is added.
						// Example: "3d view" with firstUpper false gives "_3dView".
						nameBuilder.append('_').append(c);
					} else if (firstUpper) {
						nameBuilder.append(Character.toUpperCase(c));
					} else {
						nameBuilder.append(Character.toLowerCase(c));
					}
					prevDropped = false;
				} else if (prevDropped) {
					// The first character kept after one or more dropped characters starts a new
					// camel-case word, so "my-var name" gives "myVarName".
					nameBuilder.append(Character.toUpperCase(c));					
					prevDropped = false;
				} else {
					nameBuilder.append(c);					
				}
			} else {
				prevDropped = true;
			}
		}
		return nameBuilder.toString();
	}

	/**
	 * Converts the first letter of a string to upper case
	 * @param string	The string to convert
	 * @return			The converted string
	 */
	public static String firstToUpper(String string) {
		if (StringUtils.isEmpty(string)) {
			return string;
		}
		char firstChar = string.charAt(0);
		// The same instance is returned when no change is needed.
		if (Character.isUpperCase(firstChar)) {
			return string;
		}
		return Character.toUpperCase(firstChar) + string.substring(1);
	}

	/**
	 * Converts the first letter of a string to lower case
	 * @param string	The string to convert
	 * @return			The converted string
	 */
	public static String firstToLower(String string) {
		if (StringUtils.isEmpty(string)) {
			return string;
		}
		char firstChar = string.charAt(0);
		if (Character.isLowerCase(firstChar)) {
			return string;
		}
		return Character.toLowerCase(firstChar) + string.substring(1);
	}
	
	/**
	 * Returns the hex string represenation of a byte array
	 * @param bytes	The bytes to write out
	 * @return		The hex string representation of each byte in the array 
	 */
	public static String asHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Treat the byte as unsigned so that each byte yields two hex digits
			int value = b & 0xFF;
			// Integer.toString drops the leading zero, so 10 would give "a" without this pad.
			// Example: {0x0A, (byte)0xFF} gives "0aff", always in lower-case digits.
			if (value < 0x10) {
				builder.append('0');
			}
			builder.append(Integer.toString(value,16));
		}
		return builder.toString();
	}

	/**
	 * String is truncated if longer than {@code maxLength} characters, appending text to the end of the String indicating 
	 * the actual length.
	 * @param string		String to check and truncate if appropriate
	 * @param maxLength		Maximum length of the String - actual limit is this value + the length of the text appended to the truncated String
	 * 
	 * @return				The truncated, or untruncated, String
	 */
	public static String truncate(String string, int maxLength) {
		// The appended text reports the original length; a null string reports 0 and is returned
		// unchanged.
		return truncate(string, maxLength, " [...truncated to " + maxLength + " characters; actual length: " + (string == null ? 0 :  string.length()) + "]");
	}
		
		
	/**
	 * String is truncated if longer than {@code maxLength} characters, appending {@code truncationText} to the end of the String
	 * @param string			String to check and truncate if appropriate
	 * @param maxLength			Maximum length of the String - actual limit is this value + the length of the text appended to the truncated String
	 * @param truncationText	String text to append to the truncated String
	 * 
	 * @return					The truncated, or untruncated, String
	 */
	public static String truncate(String string, int maxLength, String truncationText) {
		int truncationTextLength = truncationText == null ? 0 : truncationText.length();
		// Only strings longer than the text that would replace their tail are cut. Example:
		// maxLength 10 with a 5-character text leaves a 14-character string whole and cuts a
		// 15-character one to 10 characters plus the text.
		if (string != null && string.length() >= maxLength + truncationTextLength) { 
			return string.substring(0,maxLength) + (truncationText == null ? "" : truncationText);
		}
		return string;
	}

	/**
	 * Escape a String value for use in a CSV or similar file (e.g. TSV, PSV).  Any string that contains the separator 
	 * character is wrapped in double quotes and any internal double quotes are escaped with a leading backslash.
	 * 
	 * @param valueString	The String value to be checked and quoted (and escaped) as necessary.  Can be null.
	 * @param sepChar		The file separator character - e.g. ',' for CSV files.
	 * 
	 * @return				The possibly transformed String.  Note this can return null if a null String is passed in.
	 */
	public static String escapeForSeparator(String valueString, char sepChar) {
		// Values without the separator are returned unchanged, even if they contain quotes.
		// Example: a,"b" with ',' becomes "a,\"b\"" in quotes.
		if (valueString != null && valueString.indexOf(sepChar) >= 0) {
			// TODO: Do we need to do stuff like converting newlines to literals or does the quote deal with that?
			valueString = '"' + valueString.replace("\"", "\\\"") + '"';
		}
		return valueString;
	}

	
	/**
	 * Test two Strings for equality.  This method differs from the equals method on the String itself in that it handles nulls correctly, deeming
	 * two Strings to be equal if they are both null.
	 * 
	 * @param s1	The first String to test.
	 * @param s2	The second String to test.
	 * 
	 * @return		True if the Strings are deemed equal, otherwise false
	 */
	public static boolean equals(String s1, String s2) {
		if (s1 == null) {
			return (s2 == null);
		}
		return s1.equals(s2);
	}
	
	
	/**
	 * Test two Strings for equality, optionally treating a null as equal to an empty String and optionally performing 
	 * a case-insensitive comparison.
	 * 
	 * @param s1				The first String to test.
	 * @param s2				The second String to test.
	 * @param nullEqualsEmpty	True to treat a null as an empty String, otherwise false.
	 * @param ignoreCase		True ro perform a case-insenstive comparison, otherwise false.
	 * 
	 * @return		True if the Strings are deemed equal, otherwise false
	 */
	public static boolean equals(String s1, String s2, boolean nullEqualsEmpty, boolean ignoreCase) {
		// Both null or empty counts as equal here. A null against a non-empty string falls through
		// and is unequal.
		if (nullEqualsEmpty && StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)) {
			return true;
		}
		if (ignoreCase) {
			// Upper-casing uses the default locale. Null stays null, so null equals "" only when
			// nullEqualsEmpty is true.
			s1 = s1 == null ? null : s1.toUpperCase();
			s2 = s2 == null ? null : s2.toUpperCase();
		}
		return equals(s1, s2);
	}

	
	/**
	 * Checks whether a String value would match the specified search text, either as a case-insensitive substring or
	 * by camel case matching.  E.g. "MyReallyLongClassName" would match "MRL".
	 * 
	 * @param value				The String to be checked.
	 * @param searchString		The text to search for.
	 * 
	 * @return					True if the value would be matched, otherwise false.
	 */
	private static String lastCamelCaseMatchesSearchString = null;
	private static Pattern lastCamelCaseMatchesRegexPattern = null;
	public static boolean camelCaseMatches(String value, String searchString) {
		
		// Bail fast for empty/null elements
		if (StringUtils.isEmpty(value) || StringUtils.isEmpty(searchString)) {
			return false;
		}
		
		// Check if it's a simple "contains match"
		if (value.toLowerCase().contains(searchString.toLowerCase())) {
			return true;
		}

		// Build a regex matching the search string, translating it to the "camel case matching" format, e.g. 
		// change from "MRL" to "M[^A-Z ]*R[^A-Z ]*L[^A-Z ]*.*".  (Note that the Regex Pattern is cached for the
		// most recent search string)
		if (lastCamelCaseMatchesRegexPattern == null || !equals(searchString, lastCamelCaseMatchesSearchString)) {
			String re = Character.toUpperCase(searchString.charAt(0)) + searchString.substring(1);
			// Regex metacharacters other than '*' in the search text are matched literally.
			re = re.replaceAll("([\\\\\\[\\](){}.+?^$|])", "\\\\$1");
			// A '*' in the search text becomes a lazy wildcard that may span several humps, so
			// "M*L" matches "MyReallyLong".
			re = re.replaceAll("\\*", ".*?");
			// Each upper-case letter plus the non-upper-case characters after it becomes one hump
			// followed by "[^A-Z ]*". So no other capital may sit between two humps:
			// "MyReallyLong" matches "MRL" but "MyBigReallyLong" does not.
			re = re.replaceAll("([A-Z][^A-Z ]*)", "$1[^A-Z ]*") + ".*";
			char firstChar = re.charAt(0);			
			// If the first character is still lower case after upper-casing (a letter with no
			// single-character upper case), either case is accepted at that position.
			if (Character.isLetter(firstChar) && Character.isLowerCase(firstChar)) {
				re = "[" + firstChar + Character.toUpperCase(firstChar) + "]" + re.substring(1);
			}
			lastCamelCaseMatchesRegexPattern = Pattern.compile(re);
			lastCamelCaseMatchesSearchString = searchString;
		}

		// Return true if there is a match
		Matcher m = lastCamelCaseMatchesRegexPattern.matcher(value);
		// find() lets the humps start anywhere in the value, not only at its start.
		return m.find();
	}

	/**
	 * Return an item of text prefixed with "= " and followed by an arrow
	 * 
	 * @param string	The item of text
	 * @return			The string prefixed with "= " and followed by an arrow
	 */
	public static String arrowedItem(String string) {
		// Concatenation turns a null item into "null".
		return "= " + string + ' ' + RIGHTWARDS_DOUBLE_ARROW + ' ';
	}
	
	
	/**
	 * Trim a string and collapse any runs of spaces in it to a single space, e.g. change "a  b" to "a b".
	 * @param label 	The String to normalise
	 * @return			The normalised string or null if null was passed in
	 */
	public static String normaliseWhitespace(String label) {
		if (label == null) {
			return null;
		}
		label = label.trim();
		// After trim() no run of spaces can start at index 0, so "> 0" finds every remaining run.
		// The loop is needed because one replace pass halves a run: four spaces become two, then
		// one. Only spaces are collapsed, not tabs.
		while (label.indexOf("  ") > 0) {
			label = label.replace("  ", " ");
		}
		return label;
	}


	/**
	 * Trim characters from the beginning and end of a string
	 * @param worksheetName		The name to check and trim as necessary
	 * @param prefix			The text to trim from the beginning of the string
	 * @param suffix			The text to trim from the end of the string
	 * @return					The trimmed string, or the original string if the input string or both the prefix and suffix are null/empty
	 */
	public static String trim(String worksheetName, String prefix, String suffix) {
		if (worksheetName == null || worksheetName.isEmpty()) {
			return worksheetName;
		}
		if (prefix != null && worksheetName.startsWith(prefix)) {
			worksheetName = worksheetName.substring(prefix.length());
		}
		// The suffix is tested after the prefix has gone, so "ab" with prefix "a" and suffix "b"
		// gives "". Each is removed at most once.
		if (suffix != null && worksheetName.endsWith(suffix)) {
			worksheetName = worksheetName.substring(0, worksheetName.length() - suffix.length());
		}
		return worksheetName;
	}

	/**
	 * Pretty prints an XML document
	 * @param node	The node to convert to an XML string
	 * @return		The pretty printed XML document
	 */
	public static String prettyPrint(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(node);
            transformer.transform(source, result);
            return result.getWriter().toString();
        } catch (Exception e) {
        	e.printStackTrace();
        	// On failure the exception text is returned in place of the XML, so callers always get
        	// a String.
        	return MessageSupport.getExceptionClassesAndMessages(e);
        } 
        
	}


	
	/**
	 * Replaces \r\n and \r with \n.
	 * 
	 * @param stringToNormalize	The value to normalise (only non-empty Strings are changed)
	 * @return					The normalised value
	 */
	public static Object normalizeLineSeparatorsToWeb(Object stringToNormalize) {
		if (stringToNormalize instanceof String && !StringUtils.isEmpty((String) stringToNormalize)) {
			// "\r\n" must be replaced before a lone "\r", or each Windows line end would become
			// two line feeds.
			stringToNormalize = stringToNormalize.toString().replace("\r\n", "\n");
			stringToNormalize = stringToNormalize.toString().replace("\r", "\n");
		}
		
		return stringToNormalize;
	}
	
	
	/**
	 * Replaces \r\n and \r and \n with \r\n
	 * 
	 * @param stringToNormalize	The value to normalise (only non-empty Strings are changed)
	 * @return					The normalised value
	 */
	public static Object normalizeLineSeparatorsToWindows(Object stringToNormalize) {
		if (stringToNormalize instanceof String && !StringUtils.isEmpty((String) stringToNormalize)) {
			// Reducing every line end to "\n" first keeps an existing "\r\n" from becoming
			// "\r\r\n". Values that are not Strings are returned as they are.
			stringToNormalize = stringToNormalize.toString().replace("\r\n", "\n");
			stringToNormalize = stringToNormalize.toString().replace("\r", "\n");
			stringToNormalize = stringToNormalize.toString().replace("\n", "\r\n");
		}
		
		return stringToNormalize;
	}
	

	/**
	 * Escape any special characters in a string, e.g. change 'abc<tab>def' to 'abc\tdef'
	 * @param stringToEscape	The string to escape
	 * 
	 * @return					The escaped string
	 */
	public static String escapeString(String stringToEscape) {
		if (!StringUtils.isEmpty(stringToEscape)) {
			stringToEscape = StringEscapeUtils.escapeJava(stringToEscape);
		}
		return stringToEscape;
	}

	
	/**
	 * Break a string with escaped characters back into its
	 * normal character form, e.g. change 'abc\tdef' to 'abc<tab>def'
	 * @param stringToUnescape	The string to unescape
	 * @return					The unescaped string
	 */
	public static String unescapeString(String stringToUnescape) {
		if (!StringUtils.isEmpty(stringToUnescape)) {
			stringToUnescape = StringEscapeUtils.unescapeJava(stringToUnescape);
		}
		return stringToUnescape;
	}

	
	/**
	 * Normalise a string value, e.g. by collapsing runs of spaces to a single space and/or trimming leading and trailing white space
	 * 
	 * @param sourceString	The string to normalise.
	 * @param trimLines		True to trim lines (including those that would become blank) at the start and end of the string, otherwise false.
	 * @param collapseConsecutiveSpaces	True to collapse runs of spaces down to a single space, otherwise false.
	 * 
	 * @return				A normalised copy of the original string
	 */
	public static String normalize(String sourceString, boolean trimLines, boolean collapseConsecutiveSpaces) {
		return BaseModelSupport.normalize(sourceString, trimLines, collapseConsecutiveSpaces);
	}

	
	/**
	 * Remove all non-breaking spaces from a string, then remove leading and trailing whitespace
	 * @param stringToTrim	The string to be trimmed.
	 * @return	The trimmed string.
	 */
	public static String trim(String stringToTrim) {
		if (StringUtils.isEmpty(stringToTrim)) {
			return stringToTrim;
		}
		// String.trim() removes only characters up to U+0020, so U+00A0 is removed first, anywhere
		// in the string and not just at the ends.
		return stringToTrim.replaceAll("\u00A0","").trim();
	}

	
	/**
	 * Quote a label so that it is usable in an Xpath expression.
	 * @param label		The label to escape
	 * 
	 * @return	The escaped label
	 */
	public static String escapeAndQuoteLabel(String label) {
		// Deal with nulls
		if (label == null) {
			return null;
		}
		
		// Handle apostrophes using the special 'concat' notation in Xpath
		if (label.indexOf('\'') >= 0) {
			// A single-quoted XPath literal cannot hold an apostrophe, so the label is split on it
			// and rejoined with concat(). The -1 limit keeps trailing empty parts: "it's" gives "
			// concat('it',\"'\",'s')" and "a'" ends with ",''".
			String[] parts = label.split("'", -1);
			StringBuilder sb = new StringBuilder(" concat('");
			boolean first = true;
			for (String part : parts) {
				if (first) {
					first = false;
				} else {
					sb.append("',\"'\",'");
				}
				sb.append(part);
			}
			sb.append("')");
			return sb.toString();
		}
		
		// TODO: Decide if we want to convert the entity back to a character
		if (label.indexOf("&amp;") >= 0) {
			label = label.replaceAll("&amp;", "&");
		}
				
		// Finally handle all other cases
		return "'" + label + "'";  
	}
    
	
	/**
	 * Determine if a String expression/value (e.g. extracted from an attribute on a web page object) is a number (digits only, no negative numbers, 
	 * decimal points, etc).
	 * 
	 * @param value		The value to test
	 * 
	 * @return			True if the value is numeric, otherwise false.
	 */
    public static boolean isNumber(String value) {
    	if (StringUtils.isEmpty(value)) {
    		return false;
    	}
    	for (int i=0 ; i < value.length() ; i++) {
    		// Character.isDigit also accepts non-ASCII Unicode digits.
    		if (!Character.isDigit(value.charAt(i))) {
    			return false;
    		}
    	}
    	return true;
    }
    
	/**
	 * Convert HTML entities in a string back to their characters, e.g. change '&amp;' to '&'
	 * @param stringToUnescape	The string to unescape
	 * @return					The unescaped string
	 */
    public static String unescapeHtmlString(String stringToUnescape) {
    	if (!StringUtils.isEmpty(stringToUnescape)) {
    		stringToUnescape = StringEscapeUtils.unescapeHtml(stringToUnescape);
    	}
    	return stringToUnescape;
    }
}
