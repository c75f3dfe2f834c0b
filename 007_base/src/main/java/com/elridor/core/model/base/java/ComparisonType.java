/*
 * Defines the comparison operators used to test two values, each enum constant carrying display
 * titles, symbols, the option types it supports and an anonymous ComparisonImpl that holds its
 * logic. The enum's Compare and toString just forward to that implementation. The equality and
 * ordering constants share the static helpers: adjustValue normalizes nulls, empty strings, dates,
 * letter case and BigDecimals, and compareOrdered ranks two non-null values. Options is a mutable
 * set of flags passed into every call; callers fill it, the implementations read it, and Matches
 * can also write to it. toDisplayString renders values and options for the human-readable form.
 */
package com.elridor.core.model.base.java;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public enum ComparisonType {
	/**
	 * Equal To comparison operation.
	 */
	EqualTo("Equal To","not Equal To","=","not =",new OptionType[] {OptionType.CaseInsensitive, OptionType.RetainDecimals, OptionType.IgnoreSeconds, OptionType.IgnoreMilliseconds},new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {			
			// Both sides are normalized first, so an empty string and null both become null, and
			// with caseInsensitive "abc" and "ABC" both become "ABC".
			value1 = adjustValue(value1, options);
			value2 = adjustValue(value2, options);
			if(value1 == null || value2 == null) {
				// Two nulls, two empty strings, or null against "" are equal; one null against a
				// non-null value is not.
				boolean result = (value1 == null) && (value2 == null);
				return negative ? !result : result;
			}
			boolean result;
			// Same-class Comparables use compareTo, which ignores BigDecimal scale when
			// retainDecimals keeps them as BigDecimals (2.0 against 2.00 gives 0). Otherwise the
			// string forms decide, so Integer 5, Long 5 and String "5" all count as equal.
			if(value1 instanceof Comparable && value1.getClass().equals(value2.getClass()))
				result = ((Comparable)value1).compareTo(value2)==0;
			else
			    result = value1.toString().equals(value2.toString());
			// negative inverts the final result, giving the not = form.
			return negative ? !result : result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					(negative ? " not = " : " = ") +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Greater Than comparison operation.
	 */
	GreaterThan("Greater Than",null,">",null,new OptionType[] {OptionType.CaseInsensitive, OptionType.RetainDecimals, OptionType.NullGreater},new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			// Empty strings count as null, and nullGreater decides how nulls rank.
			// With it set, null ranks above every non-null value.
			value1 = adjustValue(value1, options) == null ? null : value1;
			// Only the null test uses the adjusted value; the original is kept so compareOrdered
			// still sees a BigDecimal or Date before adjusting it itself.
			value2 = adjustValue(value2, options) == null ? null : value2;
			boolean result;
			// With nullGreater false, its default, null is lowest: GreaterThan(null, 5) is false
			// and GreaterThan(5, null) is true.
			if(value1 == null && value2 == null)
				result = false;
			else if(value1 == null && value2 != null)
				result = options.nullGreater;
			else if(value1 != null && value2 == null)
				result = !options.nullGreater;
			else {
				// Numbers of different classes and BigDecimals are compared by value.
				result = compareOrdered(value1, value2, options) > 0;
			}
			return negative ? !result : result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					" > " +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Greater Than or Equal To comparison operation.
	 */
	GreaterThanOrEqualTo("Greater Than or Equal To",null,">=",null,new OptionType[] {OptionType.CaseInsensitive, OptionType.RetainDecimals, OptionType.NullGreater},new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			value1 = adjustValue(value1, options) == null ? null : value1;
			value2 = adjustValue(value2, options) == null ? null : value2;
			// Two nulls count as equal here, so >= is true, unlike the false from GreaterThan; a
			// single null follows the same nullGreater rule.
			if(value1 == null && value2 == null)
				result = true;
			else if (value1 == null && value2 != null)
				result = options.nullGreater;
			else if(value1 != null && value2 == null)
				result = !options.nullGreater;
			else {
				result = compareOrdered(value1, value2, options) >= 0;
			}
			return negative ? !result : result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					" >= " +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Less Than comparison operation.
	 */
	LessThan("Less Than",null,"<",null,new OptionType[] {OptionType.CaseInsensitive, OptionType.RetainDecimals, OptionType.NullGreater},new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {			
			boolean result;
			value1 = adjustValue(value1, options) == null ? null : value1;
			value2 = adjustValue(value2, options) == null ? null : value2;
			// Null ranking mirrors GreaterThan: with nullGreater false, LessThan(null, 5) is true
			// and LessThan(5, null) is false.
			if(value1 == null && value2 == null)
				result = false;
			else if(value1 == null && value2 != null)
				result = !options.nullGreater;
			else if(value1 != null && value2 == null)
				result = options.nullGreater;
			else {
				result = compareOrdered(value1, value2, options) < 0;
			}
			return negative ? !result : result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					" < " +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Less Than or Equal To comparison operation.
	 */
	LessThanOrEqualTo("Less Than or Equal To",null,"<=",null,new OptionType[] {OptionType.CaseInsensitive, OptionType.RetainDecimals, OptionType.NullGreater},new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			value1 = adjustValue(value1, options) == null ? null : value1;
			value2 = adjustValue(value2, options) == null ? null : value2;
			// Both null gives true, as for >=.
			if(value1 == null && value2 == null)
				result = true;
			else if(value1 == null && value2 != null)
				result = !options.nullGreater;
			else if(value1 != null && value2 == null)					
				result = options.nullGreater;
			else {
				result = compareOrdered(value1, value2, options) <= 0;
			}
			return negative ? !result : result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					" <= " +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Is Present comparison operation.
	 */
	IsPresent("Is Populated","Is Null","populated","is empty",false, new OptionType[] {},new ComparisonImpl() {
		@Override
		public boolean compare(Object value1, Object value2, boolean negative, Options options) {
			boolean result;
			// value2 and options are never read. An empty string counts as not populated, while
			// any other non-null object, whatever it contains, counts as populated.
			if(value1 instanceof String)
				result = !((String)value1).isEmpty();
			else
				result = value1 != null;
			// With negative set this becomes the Is Null test, true for null and for "".
			return negative ? !result : result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					(negative ? " is empty" : " is populated") +
					toDisplayString(options);
		}
	}), 
	/**
	 * Matches Regular Expression comparison operation.
	 */
	Matches("Matches Regular Expression","doesn't Match Regular Exression","matches","no match",new OptionType[] {OptionType.CaseInsensitive, OptionType.Regex, OptionType.DotAll, OptionType.MultiLine},new ComparisonImpl() {
		@Override
		public boolean compare(Object regex, Object value, boolean negative, Options options) {
			// The first argument is the pattern and the second the text. A non-String pattern or
			// null text returns false before negative is applied, so the doesn't match form is
			// false then as well.
			if(!(regex instanceof String) || value == null)
				return false;
			String regexString = regex.toString();
			// Without the regex flag the pattern is treated as a wildcard: each * becomes .* and
			// brackets and parentheses are escaped so they match literally; only these five
			// characters are rewritten. Example: "a*(b)" becomes "a.*\(b\)".
			if(!options.regex) {
				if(regexString.indexOf("*") >= 0)
					regexString = regexString.replace("*",".*");
				if(regexString.indexOf("[") >= 0)
					regexString = regexString.replace("[","\\[");
				if(regexString.indexOf("]") >= 0)
					regexString = regexString.replace("]","\\]");
				if(regexString.indexOf("(") >= 0)
					regexString = regexString.replace("(","\\(");
				if(regexString.indexOf(")") >= 0)
					regexString = regexString.replace(")","\\)");
				// This writes to the caller's Options object, so dotAll stays set after the call
				// and later shows as dot all in toDisplayString; it lets .* span line breaks.
				options.dotAll = true;
			}
			String valueString = value.toString();
			try {
				int flags = 0;
				if(options.caseInsensitive)
					flags |= Pattern.CASE_INSENSITIVE;
				if(options.multiline)
					flags |= Pattern.MULTILINE;
				if(options.dotAll)
					flags |= Pattern.DOTALL;
				Pattern pattern = Pattern.compile(regexString, flags);
				Matcher matcher = pattern.matcher(valueString);
				// find looks for a match anywhere in the text, so the wildcard "b" matches "abc";
				// the whole text has to match only when the pattern carries anchors.
				boolean result = matcher.find();
				return negative ? !result : result;
			} catch (PatternSyntaxException psEx) {
				// An invalid pattern surfaces as an Error, which catch blocks for Exception do not
				// intercept.
				throw new Error("Your regular expression in not valid.  Expression: " + regex + ", Message: " + psEx.getMessage());
			}
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					(negative ? " doesn't match " : " matches ") +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Contains comparison operation.
	 */
	Contains("Contains","doesn't Contain","contains","doesn't contain",new OptionType[] {OptionType.CaseInsensitive},new ComparisonImpl() {
		@Override
		public boolean compare(Object stringObj1, Object stringObj2, boolean negative, Options options) {
			// Both arguments must be Strings; otherwise the result is false even for the negative
			// form, since the return comes before negation.
			if(!(stringObj1 instanceof String) || !(stringObj2 instanceof String))
				return false;
			String string1 = (String)stringObj1;
			String string2 = (String)stringObj2;
			// Both strings are uppercased so the test ignores letter case; with caseInsensitive
			// off, "Abc" does not contain "a".
			if(options.caseInsensitive) {
				string1 = string1.toUpperCase();
				string2 = string2.toUpperCase();
			}
			boolean result = string1.contains(string2);
			if(negative)
				result = !result;
			return result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					(negative ? " doesn't contain " : " contains ") +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Starts with comparison operation.
	 */
	StartsWith("Starts with","doesn't Start with","starts","doesn't start",new OptionType[] {OptionType.CaseInsensitive},new ComparisonImpl() {
		@Override
		public boolean compare(Object stringObj1, Object stringObj2, boolean negative, Options options) {
			// As with Contains, non-String arguments return false before negative is applied.
			if(!(stringObj1 instanceof String) || !(stringObj2 instanceof String))
				return false;
			String string1 = (String)stringObj1;
			String string2 = (String)stringObj2;
			if(options.caseInsensitive) {
				string1 = string1.toUpperCase();
				string2 = string2.toUpperCase();
			}
			boolean result = string1.startsWith(string2);
			if(negative)
				result = !result;
			return result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					(negative ? " doesn't start with " : " starts with ") +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	}), 
	/**
	 * Ends with comparison operation.
	 */
	EndsWith("Ends with","doesn't End with","ends","doesn't end",new OptionType[] {OptionType.CaseInsensitive},new ComparisonImpl() {
		@Override
		public boolean compare(Object stringObj1, Object stringObj2, boolean negative, Options options) {
			if(!(stringObj1 instanceof String) || !(stringObj2 instanceof String))
				return false;
			String string1 = (String)stringObj1;
			String string2 = (String)stringObj2;
			if(options.caseInsensitive) {
				string1 = string1.toUpperCase();
				string2 = string2.toUpperCase();
			}
			// string2 is the suffix sought in string1; an empty suffix always matches, since
			// String.endsWith returns true for it.
			boolean result = string1.endsWith(string2);
			if(negative)
				result = !result;
			return result;
		}
		@Override
		public String toString(Object value1, Object value2, boolean negative, Options options) {
			return toDisplayString(value1) +
					(negative ? " doesn't end with " : " ends with ") +
					toDisplayString(value2) +
					toDisplayString(options);
		}
	});	
	
	private String positiveTitle;
	private String negativeTitle;
	private String positiveSymbol;
	private String negativeSymbol;
	/**
	 * False only for IsPresent, whose compare never reads value2.
	 */
	private boolean takesSecondArgument;
	private ComparisonImpl comparisonImpl;
	/**
	 * Lists the OptionType values a constant advertises; the compare code reads Options flags
	 * directly and does not consult this array.
	 */
	private OptionType[] supportedOptionTypes;
	
	/**
	 * Mutable flags shared by caller and implementation, all false until set. Each field
	 * corresponds to one OptionType constant.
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
	}
	
	/**
	 * Each enum constant supplies its own anonymous implementation; the enum's Compare and
	 * toString forward to it.
	 */
	interface ComparisonImpl {
		public boolean compare(Object value1, Object value2, boolean negative, Options options);
		public String toString(Object value1, Object value2, boolean negative, Options options);
	}
	
	public static enum OptionType {
		CaseInsensitive,
		RetainDecimals,
		NullGreater,
		Regex,
		DotAll,
		MultiLine,
		IgnoreSeconds,
		IgnoreMilliseconds
	}
			
	/**
	 * Used by every constant except IsPresent, so takesSecondArgument defaults to true.
	 */
	private ComparisonType(String positiveTitle, String negativeTitle, String positiveSymbol, String negativeSymbol, OptionType[] supportedOptionTypes, ComparisonImpl comparisonImpl) {
		this.positiveTitle = positiveTitle;
		this.negativeTitle = negativeTitle;
		this.positiveSymbol = positiveSymbol;
		this.negativeSymbol = negativeSymbol;
		this.supportedOptionTypes = supportedOptionTypes;
		this.comparisonImpl = comparisonImpl;
		this.takesSecondArgument = true;
	}
	
	private ComparisonType(String positiveTitle, String negativeTitle, String positiveSymbol, String negativeSymbol, boolean takesSecondArgument, OptionType[] supportedOptionTypes, ComparisonImpl comparisonImpl) {
		this.positiveTitle = positiveTitle;
		this.negativeTitle = negativeTitle;
		this.positiveSymbol = positiveSymbol;
		this.negativeSymbol = negativeSymbol;
		this.supportedOptionTypes = supportedOptionTypes;
		this.comparisonImpl = comparisonImpl;
		this.takesSecondArgument = takesSecondArgument;
	}
	
	/**
	 * Every constant except IsPresent may read fields of options, so passing null there can throw
	 * NullPointerException.
	 */
	public boolean Compare(Object value1, Object value2, boolean negative, Options options) {
		return comparisonImpl.compare(value1,value2,negative,options);
	}
	
	/**
	 * False for the four ordering constants, whose negativeTitle is null, although their compare
	 * still inverts its result when negative is set.
	 */
	public boolean supportsNegative() {
		return negativeTitle != null;
	}
	
	public boolean takesSecondArgument() {
		return takesSecondArgument;
	}
	
	/**
	 * A linear scan; a null array, or IsPresent's empty array, yields false for every type.
	 */
	public boolean supportsOptionType(OptionType type) {
		if(supportedOptionTypes == null) return false;
		for(OptionType constraintType : supportedOptionTypes)
			if(constraintType.equals(type)) return true;
		return false;
	}
	
	public String getTitle(boolean positive) {
		return positive ? positiveTitle : negativeTitle;
	}
	
	public String getSymbol(boolean positive) {
		return positive ? positiveSymbol : negativeSymbol;
	}
	
	
	/**
	 * Returning null for both null and "" gives callers a single null test. Example: with
	 * ignoreMilliseconds, getTime 1234567 becomes 1234 and then 1234000; with ignoreSeconds as
	 * well, that becomes 20 and then 1200000.
	 */
	protected static Object adjustValue(Object value, Options options) {
		if(value == null || value instanceof String && ((String)value).isEmpty()) return null;
		
		if(options.ignoreMilliseconds && value instanceof Date) {
			long utc = ((Date)value).getTime();
			utc = utc / 1000;
			// A new java.util.Date is built, so after truncation both sides share that class even
			// if one started as a java.sql.Date.
			value = new Date(utc * 1000);
		}
		
		if(options.ignoreSeconds && value instanceof Date) {
			long utc = ((Date)value).getTime();
			utc = utc / 60000;
			value = new Date(utc * 60000);
		}
			
		// Uppercasing runs after the empty check, so case never affects null detection; only
		// Strings are changed.
		if(options.caseInsensitive && value instanceof String)
			value = ((String)value).toUpperCase();
		
		// The result is a String, so the ordering comparisons read BigDecimals before this. 12.500 gives "12.5"
		// and 3.00 gives "3", while 100 stays "100" because zeros are trimmed only after a decimal
		// point.
		if(!options.retainDecimals && value instanceof BigDecimal) {				
			String valueString = ((BigDecimal)value).toPlainString();
			// Only values with a decimal point are trimmed; toPlainString avoids exponent
			// notation, so 1E+2 becomes "100" and is left whole.
			if(valueString.indexOf('.') >= 0) {
				int end = valueString.length() - 1;
				while(valueString.charAt(end) == '0')
					end--;
				if(valueString.charAt(end)=='.')
					end--;
				if(end < valueString.length()-1)
					valueString = valueString.substring(0,end+1);
			}
			value = valueString;
		}
		return value;
	}
	
	/**
	 * Orders two non-null values. BigDecimals and numbers of different classes are compared by
	 * value; other values are normalized by adjustValue first.
	 */
	private static int compareOrdered(Object value1, Object value2, Options options) {
		// Example: Integer 5 against Long 3 differ in class, so both go through BigDecimal and the
		// result is positive, while two Integers skip this and use Integer.compareTo below. A
		// Double NaN or infinity here makes the BigDecimal constructor throw
		// NumberFormatException.
		if(value1 instanceof Number && value2 instanceof Number && (value1 instanceof BigDecimal || !value1.getClass().equals(value2.getClass())))
			return new BigDecimal(value1.toString()).compareTo(new BigDecimal(value2.toString()));
		value1 = adjustValue(value1, options);
		value2 = adjustValue(value2, options);
		if(value1 instanceof Comparable && value1.getClass().equals(value2.getClass()))
			return ((Comparable)value1).compareTo(value2);
		// Mixed or non-Comparable classes fall back to string order, which goes character by
		// character, so "10" ranks below "9".
		return value1.toString().compareTo(value2.toString());
	}
	
	protected static String toDisplayString(Object value) {
		if(value==null)
			return "<null>";
		// java.sql.Date extends java.util.Date, so it must be tested first to get the date-only
		// format; both formats use GMT so the text does not depend on the server's zone.
		if(value instanceof java.sql.Date) {
			DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			return simpleDateFormat.format((Date)value);
		} else if (value instanceof Date) {
			DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");				
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			return simpleDateFormat.format((Date)value);
		}	
		String valueString = value.toString();
		// Checked before quoting, so an empty string shows as <empty> rather than ''.
		if(valueString.isEmpty())
			return "<empty>";
		if(value instanceof String)
			return "'"+valueString+"'";
		return valueString;				
	}
	
	protected static String toDisplayString(Options options) {
		// retainDecimals, ignoreSeconds and ignoreMilliseconds are never shown; with none of the
		// other five set the suffix is empty.
		if(!options.caseInsensitive && !options.dotAll && !options.multiline && !options.nullGreater && !options.regex)
			return "";
		StringBuilder result = new StringBuilder(" [");
		if(options.caseInsensitive)
			result.append("case insensitive");
		if(options.regex) {
			// Length 2 is just " [", so a comma goes in only after an earlier entry. Example:
			// caseInsensitive and nullGreater give " [case insensitive,null greater]".
			if(result.length() > 2)
				result.append(',');
			result.append("regex");
		}
		if(options.multiline) {
			if(result.length() > 2)
				result.append(',');
			result.append("multiline");
		}
		if(options.dotAll) {
			if(result.length() > 2)
				result.append(',');
			result.append("dot all");
		}
		if(options.nullGreater) {
			if(result.length() > 2)
				result.append(',');
			result.append("null greater");
		}
		result.append(']');
		return result.toString();
	}

	/**
	 * This overload takes the operands and is distinct from Enum.toString(), which still returns
	 * the constant name.
	 */
	public String toString(Object value1, Object value2, boolean negative, Options options) {
		return comparisonImpl.toString(value1, value2, negative, options);
	}
	
}
