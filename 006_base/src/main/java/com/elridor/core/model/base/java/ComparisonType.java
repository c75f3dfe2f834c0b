package com.elridor.core.model.base.java;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Each constant pairs display titles and symbols with its comparison logic and the option types it
 * accepts. A null negative title marks a comparison with no negated form.
 */
public enum ComparisonType {
	/**
	 * No comparison is made.
	 */
	None ("<none>", "don't compare", "", "", new OptionType[] {}, new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			return true;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) + " <none> " + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks for equality of two values.
	 */
	EqualTo ("Equal To", "not Equal To", "=", "not =", new OptionType[] { 
		OptionType.CaseInsensitive,
		OptionType.RetainDecimals,
		OptionType.IgnoreSeconds,
		OptionType.IgnoreMilliseconds,
		OptionType.Normalize,
		OptionType.Numeric
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			value1 = adjustValue(value1, options, value2);
			// value2 is adjusted against the already adjusted value1, which keeps a Boolean or
			// BigDecimal type. So "yes" and Boolean.TRUE both end as Boolean.TRUE in either order,
			// and the two are equal.
			value2 = adjustValue(value2, options, value1);
			boolean result;
			if (value1 == null || value2 == null) {
				result = value1 == null && value2 == null;
			}
			else if (value1 instanceof Comparable && value1.getClass().equals(value2.getClass())) {
				// compareTo is used only when both sides share a class. Otherwise the values are
				// compared by their toString text.
				result = ((Comparable) value1).compareTo(value2) == 0;
			}
			else {
				result = value1.toString().equals(value2.toString());
			}
			if (negative) {
				result = !result;
			}
			return result;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) + (!negative ? " = " : " not = ") + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks for one value being greater than another.  Relies on the result of the comparison of the two
	 * values.  If the values are of the same type, then the result (a negative, positive, or zero value) has 
	 * meaning.  Otherwise, it follows the natural string ordering. 
	 */
	GreaterThan ("Greater Than", null, ">", null, new OptionType[] { 
		OptionType.CaseInsensitive,
		OptionType.RetainDecimals,
		OptionType.NullGreater,
		OptionType.Normalize,
		OptionType.Numeric
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			// Empty strings count as null here, so NullGreater decides how they are ordered.
			// With NullGreater set, null is greater than any value. Two nulls are never greater
			// than each other.
			value1 = adjustValue(value1, options);
			value2 = adjustValue(value2, options);
			if (value1 == null && value2 == null) {
				result = false;
			}
			else if (value1 == null && value2 != null) {
				// nulls are ordered according to the nullGreater option
				result = options.nullGreater;
			}
			else if (value1 != null && value2 == null) {
				result = !options.nullGreater;
			}
			else {
				if (value1 instanceof Comparable && value1.getClass().equals(value2.getClass())) {
					result = ((Comparable) value1).compareTo(value2) > 0;
				}
				else {
					result = value1.toString().compareTo(value2.toString()) > 0;
				}
			}
			if (negative) {
				result = !result;
			}
			return result;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			// No negative version
			return toDisplayString(value1) + " > " + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks for one value being greater than or equal to another.  Relies on the result of the comparison of the two
	 * values.  If the values are of the same type, then the result (a negative, positive, or zero value) has 
	 * meaning.  Otherwise, it follows the natural string ordering. 
	 */
	GreaterThanOrEqualTo ("Greater Than or Equal To", null, ">=", null, new OptionType[] {
		OptionType.CaseInsensitive,
		OptionType.RetainDecimals,
		OptionType.NullGreater,
		OptionType.Normalize,
		OptionType.Numeric
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			// Two nulls count as equal, so >= holds for them.
			value1 = adjustValue(value1, options);
			value2 = adjustValue(value2, options);
			if (value1 == null && value2 == null) {
				result = true;
			}
			else if (value1 == null && value2 != null) {
				// nulls are ordered according to the nullGreater option
				result = options.nullGreater;
			}
			else if (value1 != null && value2 == null) {
				result = !options.nullGreater;
			}
			else {
				if (value1 instanceof Comparable && value1.getClass().equals(value2.getClass())) {
					result = ((Comparable) value1).compareTo(value2) >= 0;
				}
				else  {
					result = value1.toString().compareTo(value2.toString()) >= 0;
				}
			}
			if (negative) {
				result = !result;
			}
			return result;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			// No negative version
			return toDisplayString(value1) + " >= " + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks for one value being less than another.  Relies on the result of the comparison of the two
	 * values.  If the values are of the same type, then the result (a negative, positive, or zero value) has 
	 * meaning.  Otherwise, it follows the natural string ordering. 
	 */
	LessThan ("Less Than", null, "<", null, new OptionType[] {
		OptionType.CaseInsensitive,
		OptionType.RetainDecimals,
		OptionType.NullGreater,
		OptionType.Normalize,
		OptionType.Numeric
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			value1 = adjustValue(value1, options);
			value2 = adjustValue(value2, options);
			if (value1 == null && value2 == null) {
				result = false;
			}
			else if (value1 == null && value2 != null) {
				// nulls are ordered according to the nullGreater option
				result = !options.nullGreater;
			}
			else if (value1 != null && value2 == null) {
				result = options.nullGreater;
			}
			else {
				if (value1 instanceof Comparable && value1.getClass().equals(value2.getClass())) {
					result = ((Comparable) value1).compareTo(value2) < 0;
				}
				else  {
					result = value1.toString().compareTo(value2.toString()) < 0;
				}
			}
			if (negative) {
				result = !result;
			}
			return result;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			// No negative version
			return toDisplayString(value1) + " < " + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks for one value being less than or equal to another.  Relies on the result of the comparison of the two
	 * values.  If the values are of the same type, then the result (a negative, positive, or zero value) has 
	 * meaning.  Otherwise, it follows the natural string ordering. 
	 */
	LessThanOrEqualTo ("Less Than or Equal To", null, "<=", null, new OptionType[] {
		OptionType.CaseInsensitive,
		OptionType.RetainDecimals,
		OptionType.NullGreater,
		OptionType.Normalize,
		OptionType.Numeric
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			// Two nulls count as equal, so <= holds for them.
			value1 = adjustValue(value1, options);
			value2 = adjustValue(value2, options);
			if (value1 == null && value2 == null) {
				result = true;
			}
			else if (value1 == null && value2 != null) {
				// nulls are ordered according to the nullGreater option
				result = !options.nullGreater;
			}
			else if (value1 != null && value2 == null) {
				result = options.nullGreater;
			}
			else {
				if (value1 instanceof Comparable && value1.getClass().equals(value2.getClass())) {
					result = ((Comparable) value1).compareTo(value2) <= 0;
				}
				else  {
					result = value1.toString().compareTo(value2.toString()) <= 0;
				}
			}
			if (negative) {
				result = !result;
			}
			return result;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			// No negative version
			return toDisplayString(value1) + " <= " + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks that the first value is not null and, for strings, not empty.  Takes no second argument.
	 */
	IsPresent ("Is Populated", "Is Null", "populated", "is empty", false, new OptionType[] {
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			// A string holding only whitespace counts as populated. Options are ignored.
			if (value1 instanceof String) {
				result = !((String) value1).isEmpty();
			}
			else {
				result = value1 != null;
			}
			if (negative) {
				result = !result;
			}
			return result;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) + (!negative ? " is populated" : " is empty") +
				   toDisplayString(options);
		}
	}),
	/**
	 * Searches the second value for the first value, taken as a regular expression.  Without the regex option,
	 * '*' acts as a wildcard and brackets and parentheses are matched literally.  A regex that is not a string
	 * or a null value never matches.
	 */
	Matches ("Matches Regular Expression", "doesn't Match Regular Exression", "matches", "no match", new OptionType[] {
		OptionType.CaseInsensitive,
		OptionType.Regex,
		OptionType.DotAll,
		OptionType.MultiLine,
		OptionType.Normalize
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object regex, Object value, boolean negative, Options options) {
			// A regex that is not a string, or a null value, returns false even when negative is
			// set.
			if (regex instanceof String && value != null) {
				String regexString = regex.toString();
				if (!options.regex) {
					// Only '*', brackets and parentheses are rewritten here. Other metacharacters
					// such as '.', '?', '+' and '|' keep their regex meaning even without the
					// regex option.
					if (regexString.indexOf("*") >= 0) {
						regexString = regexString.replace("*", ".*");
					}
					if (regexString.indexOf("[") >= 0) {
						regexString = regexString.replace("[", "\\[");
					}
					if (regexString.indexOf("]") >= 0) {
						regexString = regexString.replace("]", "\\]");
					}
					if (regexString.indexOf("(") >= 0) {
						regexString = regexString.replace("(", "\\(");
					}
					if (regexString.indexOf(")") >= 0) {
						regexString = regexString.replace(")", "\\)");
					}
					// '*' was turned into '.*' above, so dotAll is switched on to let the wildcard
					// span line breaks. The flag is written into the caller's Options object, so
					// it stays set for later uses of that object.
					options.dotAll = true;
				}
				String valueString = value.toString();
				try {
					int flags = 0;
					if (options.caseInsensitive) {
						flags |= Pattern.CASE_INSENSITIVE;
					}
					if (options.multiline) {
						flags |= Pattern.MULTILINE;
					}
					if (options.dotAll) {
						flags |= Pattern.DOTALL;
					}
					Pattern pattern = Pattern.compile(regexString, flags);
					Matcher matcher = pattern.matcher(valueString);
					// find() matches anywhere in the value, not the whole value. For example,
					// "b*d" matches "abcde" because the pattern is not anchored.
					boolean result = matcher.find();
					if (negative) {
						result = !result;
					}
					return result;
				}
				catch (PatternSyntaxException psEx) {
					// An invalid pattern raises an Error rather than a false result.
					throw new Error ("Your regular expression in not valid.  Expression: " + regex + ", Message: " + psEx.getMessage());
				}
			}
			return false;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) + (!negative ? " matches " : " doesn't match ") + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks that the first string contains the second.  Non-string values never match.
	 */
	Contains ("Contains", "doesn't Contain", "contains", "doesn't contain", new OptionType[] {
		OptionType.CaseInsensitive,
		OptionType.Normalize
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object stringObj1, Object stringObj2, boolean negative, Options options) {
			// Non-string arguments return false whether or not negative is set. Case is folded
			// with toUpperCase, not a pattern flag.
			if (stringObj1 instanceof String && stringObj2 instanceof String) {
				String string1 = (String) stringObj1;
				String string2 = (String) stringObj2;
				if (options.caseInsensitive) {
					string1 = string1.toUpperCase();
					string2 = string2.toUpperCase();
				}
				boolean result = string1.contains(string2);
				if (negative) {
					result = !result;
				}
				return result;
			}
			return false;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) + (!negative ? " contains " : " doesn't contain ") + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks that the first string starts with the second.  Non-string values never match.
	 */
	StartsWith ("Starts with", "doesn't Start with", "starts", "doesn't start", new OptionType[] {
		OptionType.CaseInsensitive,
		OptionType.Normalize
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object stringObj1, Object stringObj2, boolean negative, Options options) {
			// Non-string arguments return false whether or not negative is set.
			if (stringObj1 instanceof String && stringObj2 instanceof String) {
				String string1 = (String) stringObj1;
				String string2 = (String) stringObj2;
				if (options.caseInsensitive) {
					string1 = string1.toUpperCase();
					string2 = string2.toUpperCase();
				}
				boolean result = string1.startsWith(string2);
				if (negative) {
					result = !result;
				}
				return result;
			}
			return false;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) + (!negative ? " starts with " : " doesn't start with ") + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	}),
	/**
	 * Checks that the first string ends with the second.  Non-string values never match.
	 */
	EndsWith ("Ends with", "doesn't End with", "ends", "doesn't end", new OptionType[] {
		OptionType.CaseInsensitive,
		OptionType.Normalize
	}, new ComparisonImpl() {
		@Override
		public boolean compare(Object stringObj1, Object stringObj2, boolean negative, Options options) {
			// Non-string arguments return false whether or not negative is set.
			if (stringObj1 instanceof String && stringObj2 instanceof String) {
				String string1 = (String) stringObj1;
				String string2 = (String) stringObj2;
				if (options.caseInsensitive) {
					string1 = string1.toUpperCase();
					string2 = string2.toUpperCase();
				}
				boolean result = string1.endsWith(string2);
				if (negative) {
					result = !result;
				}
				return result;
			}
			return false;
		}
		
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) + (!negative ? " ends with " : " doesn't end with ") + 
				   toDisplayString(value2) + toDisplayString(options);
		}
	});
	
	/**
	 * An interface representing the comparison implementation.  Though all the comparisons (except equals)
	 * should only be used to compare like types, there are no means to guarantee that.
	 */
	interface ComparisonImpl {
		boolean compare(Object value1, Object value2, boolean negative, Options options);
		
		String toString(Object value1, Object value2, boolean negative, Options options);
	}
	
	public enum OptionType {
		CaseInsensitive,
		RetainDecimals,
		NullGreater,
		Regex,
		DotAll,
		MultiLine,
		IgnoreSeconds,
		IgnoreMilliseconds,
		Normalize,
		Numeric
	}
	
	/**
	 * Plain mutable flags. Matches may change dotAll on the instance it is given.
	 */
	public static class Options {
		public boolean caseInsensitive;
		public boolean retainDecimals;
		public boolean nullGreater;
		public boolean dotAll;
		public boolean multiline;
		public boolean regex;
		public boolean ignoreSeconds;
		public boolean ignoreMilliseconds;
		public boolean normalize;
		public boolean numeric;
	}
	
	protected static Object adjustValue(Object value, Options options, Object otherValue) {
		
		// The string is coerced only when the other side already has that type. A coerced Boolean
		// is returned at once. "1.50" against BigDecimal 1.5 becomes a BigDecimal and then takes the
		// option adjustments below like the other side, so the two are equal.
		if (otherValue instanceof Boolean && value instanceof String) {
			String valueString = (String) value;
            if ("true".equalsIgnoreCase(valueString) || "yes".equalsIgnoreCase(valueString) || "1".equalsIgnoreCase(valueString)) {
                return Boolean.TRUE;
            }
            else if ("false".equalsIgnoreCase(valueString) || "no".equalsIgnoreCase(valueString) || "0".equalsIgnoreCase(valueString)) {
                return Boolean.FALSE;
            }
		}
		else if (otherValue instanceof BigDecimal && value instanceof String) {
			String valueString = (String) value;
			try {
				value = new BigDecimal(valueString);
			}
			catch (NumberFormatException neEx) {
				// not a number - fall through to the regular adjustment
			}
		}
		Object adjustedValue = adjustValue(value, options);
		return adjustedValue;
	}

	protected static Object adjustValue(Object value, Options options) {
		// An empty string is treated like null. Under EqualTo this makes "" equal to null.
		if (value == null || (value instanceof String && ((String) value).isEmpty())) {
			return null;
		}
		// Integer division truncates toward zero. For example, 90500 ms becomes 90000 here and
		// then 60000 under ignoreSeconds. A time before 1970 moves later rather than earlier.
		if (options.ignoreMilliseconds && value instanceof Date) {
			long utc = ((Date) value).getTime();
			utc /= 1000;
			value = new Date(utc * 1000);
		}
		if (options.ignoreSeconds && value instanceof Date) {
			long utc = ((Date) value).getTime();
			utc /= (60 * 1000);
			value = new Date (utc * (60 * 1000));
		}
		// Upper-casing runs before normalization, and both run before the numeric steps below.
		if (options.caseInsensitive && value instanceof String) {
			value = ((String) value).toUpperCase();
		}
		if (options.normalize && value instanceof String) {
			value = normalizeString((String) value, true, true);
			if (value == null || ((String) value).isEmpty()) {
				return null;
			}
		}
		// Trailing zeros are stripped so that "12.500" equals "12.5" and "3.0" equals "3". A
		// changed string is rebuilt from toPlainString, so "007.10" becomes "7.1", while "007" has
		// no '.' and is left as it is.
		if (!options.retainDecimals && value != null) {
			BigDecimal valueBd;
			if (value instanceof BigDecimal) {
				valueBd = (BigDecimal) value;
			}
			else {
				try {
					valueBd = new BigDecimal(value.toString());
				}
				catch (NumberFormatException neEx) {
					valueBd = null;
				}
			}
			if (valueBd != null) {
				// strip trailing zeros and a trailing decimal point
				String valueString = valueBd.toPlainString();
				if (valueString.indexOf('.') >= 0) {
					int end = valueString.length() - 1;
					// This loop cannot run past the start, because the string holds a '.' that
					// stops it.
					while (valueString.charAt(end) == '0') {
						end--;
					}
					if (valueString.charAt(end) == '.') {
						end--;
					}
					if (end < valueString.length() - 1) {
						valueString = valueString.substring(0, end + 1);
						if (value instanceof BigDecimal) {
							value = new BigDecimal(valueString);
						}
						else {
							value = valueString;
						}
					}
				}
			}
		}
		// Without the numeric option a value that is not Comparable ends up as a String. Numbers,
		// dates and booleans keep their type, so two of one class order by compareTo: 10 > 9.
		if (options.numeric) {
			if (value != null && !(value instanceof BigDecimal)) {
				String stringValue = value.toString();
				try {
					value = new BigDecimal(stringValue);
				}
				catch (NumberFormatException neEx) {
					// leave it
				}
			}
		}
		else if (value != null && !(value instanceof Comparable)) {
			value = value.toString();
		}
		return value;
	}
	
	private static Object normalizeString(String sourceString, boolean trimLines, boolean collapseConsecutiveSpaces) {
		int firstNonWsChar = -1;
		// Replace non breaking spaces with regular spaces
		sourceString = sourceString.replaceAll(String.valueOf('\u00A0'), " ");
		for (int c = 0; c < sourceString.length(); c++) {
			if (!Character.isWhitespace(sourceString.charAt(c))) {
				firstNonWsChar = c;
				break;
			}
		}
		if (firstNonWsChar < 0) {
			return "";
		}
		int lastNonWsChar = -1;
		for (int c = sourceString.length() - 1; c >= firstNonWsChar; c--) {
			if (!Character.isWhitespace(sourceString.charAt(c))) {
				lastNonWsChar = c;
				break;
			}
		}
			
		String result = sourceString.substring(firstNonWsChar, lastNonWsChar + 1);
			
		// A lone '\r' is left as it is. Only the "\r\n" pair becomes '\n'.
		result = result.replace("\r\n", "\n");
		if (trimLines) {
			StringBuilder resultBuilder = new StringBuilder(result.length());
			for (int i = 0; i < result.length(); i++) {
				char c = result.charAt(i);
				// isSpaceChar does not cover tab or '\n', so tabs inside a line are kept. Spaces
				// right after a newline are dropped, and spaces right before one are removed in
				// the branch below.
				if (Character.isSpaceChar(c)) {
					if (resultBuilder.length() <= 0 || resultBuilder.charAt(resultBuilder.length() - 1) != '\n') {
						resultBuilder.append(c);
					}
				}
				else if (c == '\n') {
					while (resultBuilder.length() > 0 && Character.isSpaceChar(resultBuilder.charAt(resultBuilder.length() - 1))) {
						resultBuilder.setLength(resultBuilder.length() - 1);
					}
					resultBuilder.append(c);
				}
				else {
					resultBuilder.append(c);
				}
			}
			result = resultBuilder.toString();
		}
		if (collapseConsecutiveSpaces) {
			StringBuilder resultBuilder = new StringBuilder(result.length());
			for (int i = 0; i < result.length(); i++) {
				char c = result.charAt(i);
				// Each run of space characters is cut down to its first character.
				if (i <= 0 || !Character.isSpaceChar(c) || !Character.isSpaceChar(result.charAt(i - 1))) {
					resultBuilder.append(c);
				}
			}
			result = resultBuilder.toString();
		}
		return result;
	}

	protected static String toDisplayString(Object value) {
		if (value == null) {
			return "<null>";
		}
		else if (value instanceof java.sql.Date) {
			DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			return simpleDateFormat.format((Date) value);
		}
		else if (value instanceof Date) {
			DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			return simpleDateFormat.format((Date) value);
		}
		String valueString = value.toString();
		// An empty string is shown as <empty>. Other strings are quoted so surrounding spaces stay
		// visible.
		if (valueString.isEmpty()) {
			return "<empty>";
		}
		else if (value instanceof String) {
			return "'" + valueString + "'";
		}
		return valueString;
	}

	protected static String toDisplayString(Options options) {
		// Only these five flags are rendered. When none is set, no bracket is added.
		if (!options.caseInsensitive && !options.dotAll && !options.multiline && !options.nullGreater && !options.regex) {
			return "";
		}
		StringBuilder result = new StringBuilder(" [");
		if (options.caseInsensitive) {
			result.append("case insensitive");
		}
		if (options.regex) {
			// The builder starts with the two characters " [", so a length above 2 means an entry
			// precedes this one and needs a comma.
			if (result.length() > 2) {
				result.append(',');
			}
			result.append("regex");
		}
		if (options.multiline) {
			if (result.length() > 2) {
				result.append(',');
			}
			result.append("multiline");
		}
		if (options.dotAll) {
			if (result.length() > 2) {
				result.append(',');
			}
			result.append("dot all");
		}
		if (options.nullGreater) {
			if (result.length() > 2) {
				result.append(',');
			}
			result.append("null greater");
		}
		result.append(']');
		return result.toString();
	}

	private String positiveTitle;
	private String negativeTitle;
	private String positiveSymbol;
	private String negativeSymbol;
	private boolean takesSecondArgument;
	private ComparisonImpl comparisonImpl;
	private OptionType[] supportedOptionTypes;

	
	/**
	 * A comparison built with this constructor takes a second argument.
	 */
	ComparisonType(String positiveTitle, String negativeTitle, String positiveSymbol, String negativeSymbol, OptionType[] supportedOptionTypes, ComparisonImpl comparisonImpl) {
		this.positiveTitle = positiveTitle;
		this.negativeTitle = negativeTitle;
		this.positiveSymbol = positiveSymbol;
		this.negativeSymbol = negativeSymbol;
		this.supportedOptionTypes = supportedOptionTypes;
		this.comparisonImpl = comparisonImpl;
		this.takesSecondArgument = true;
	}

	ComparisonType(String positiveTitle, String negativeTitle, String positiveSymbol, String negativeSymbol, boolean takesSecondArgument, OptionType[] supportedOptionTypes, ComparisonImpl comparisonImpl) {
		this.positiveTitle = positiveTitle;
		this.negativeTitle = negativeTitle;
		this.positiveSymbol = positiveSymbol;
		this.negativeSymbol = negativeSymbol;
		this.supportedOptionTypes = supportedOptionTypes;
		this.comparisonImpl = comparisonImpl;
		this.takesSecondArgument = takesSecondArgument;
	}

	public  boolean Compare (Object value1, Object value2, boolean negative, Options options) {
		return comparisonImpl.compare(value1, value2, negative, options);
	}
	
	/**
	 * The ordering comparisons pass a null negative title, so they report false here, and
	 * getTitle(false) and getSymbol(false) return null for them.
	 */
	public boolean supportsNegative() {
		if (this.negativeTitle != null) {
			return true;
		}
		return false;
	}


	public boolean takesSecondArgument() {
		return takesSecondArgument;
	}


	/**
	 * A null option list supports nothing.
	 */
	public boolean supportsOptionType(OptionType type) {
		if (supportedOptionTypes == null) {
			return false;
		}
		for (OptionType constraintType: supportedOptionTypes) {
			if (constraintType.equals(type)) {
				return true;
			}
		}
		return false;
	}

	public String getTitle(boolean positive) {
		return positive ? positiveTitle : negativeTitle;
	}

	public String getSymbol(boolean positive) {
		return positive ? positiveSymbol : negativeSymbol;
	}

	public String toString(Object stringObj1, Object stringObj2, boolean negative, Options options) {
		return comparisonImpl.toString(stringObj1, stringObj2, negative, options);
	}

}
