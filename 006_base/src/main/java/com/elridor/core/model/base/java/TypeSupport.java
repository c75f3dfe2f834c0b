/*
 * Converts loose values, often Strings or IValue wrappers, into the Java types that fields and
 * callers need, and fills Parameter-annotated public fields from name/value lists. castToType is
 * the hub. It unwraps IValue through toJavaValue, then handles URI values, enums and primitives
 * (by defaulting or boxing), then numbers, characters, booleans, dates and lists. When no rule
 * converts a value, it returns the unwrapped value. injectParameters collects the matching strings
 * for each field and passes single values through castToType. The two shared date formats are
 * stateful, so every use here locks on the format object.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.exceptions.TestError;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility methods for supporting types
 */
public class TypeSupport {

	/**
	 * castToType switches both formats to GMT and non-lenient before parsing; SimpleDateFormat
	 * keeps internal state, so each use synchronizes on the instance.
	 */
	public final static DateFormat STANDARD_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

	public final static DateFormat SHORT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public static final Boolean BOOLEAN_DEFAULT = Boolean.FALSE;

	public static final Byte BYTE_DEFAULT = new Byte((byte) 0);

	public static final Short SHORT_DEFAULT = new Short((short) 0);

	public static final Integer INT_DEFAULT = new Integer(0);

	public static final Long LONG_DEFAULT = new Long(0);

	public static final Float FLOAT_DEFAULT = new Float(0);

	public static final Double DOUBLE_DEFAULT = new Double(0);

	public static final Character CHAR_DEFAULT = new Character((char) 0);

	/**
	 * Casts the value to the required type, defaulting primitives when the
	 * value is null or an empty String. For an enum, a null or empty String
	 * gives null rather than an IllegalArgumentException.
	 */
	public static Object castToType(final Object value, final Class<?> requiredType) {
		// Primitives are defaulted, so for int.class a null or "" gives 0 rather than an
		// exception.
		return castToType(value, requiredType, true);
	}

	/**
	 * With defaultPrimitivesIfNull false, a null or empty String for a primitive type throws
	 * IllegalArgumentException instead of returning the zero default.
	 */
	public static Object castToType(final Object value, Class<?> requiredType,
			final boolean defaultPrimitivesIfNull) throws IllegalArgumentException {
		assert requiredType != null;

		// URI values short-circuit: for a String target they give the URI text, and for their own
		// type they pass through; any other target falls to the general rules with the value
		// itself.
		if (value instanceof AbstractUriBasedValue) {
			if (requiredType.equals(String.class)) {
				return ((AbstractUriBasedValue) value).getUriString();
			} else if (AbstractUriBasedValue.class.isAssignableFrom(requiredType)) {
				return value;
			}
		}

		// Computed on the raw value before unwrapping, so an IValue whose content is empty is not
		// counted as empty here.
		final boolean nullOrEmptyString = (value == null) || ((value instanceof String) && ((String) value).isEmpty());
		Object javaValue = value;
		if (value instanceof IValue) {
			javaValue = toJavaValue((IValue) value);
		}

		// Non-String values give null. If neither the constant name nor any getInternalValue
		// result matches, control leaves this branch and the later rules return the String
		// unchanged.
		if (requiredType.isEnum()) {
			if (nullOrEmptyString || !(javaValue instanceof String)) {
				return null;
			}

			/*
			 * First try by the name of the Enum constant
			 */
			try {
				// This is an exact, case-sensitive match on the constant name: "RED" matches RED
				// but "red" does not.
				return Enum.valueOf((Class<Enum>) requiredType, (String) javaValue);
			} catch (IllegalArgumentException e) {
				// Ignore - we'll try something else below
			}

			/*
			 * Otherwise try by the internal value column
			 */
			for (final Object enumConstant : requiredType.getEnumConstants()) {
				// Capture any exceptions and just treat trying again
				// Force the EnumConstants to be initialised so when we look
				// for the method later on it works.
				enumConstant.toString();
				// Each constant's getInternalValue is found by reflection; constants without that
				// method, or whose call throws, are skipped by the empty catch.
				try {

					final Method getInternalValueMethod = enumConstant.getClass().getMethod("getInternalValue");
					final Object val = getInternalValueMethod.invoke(enumConstant);
					if ((val == null) || (val instanceof String)) {
						if (val.equals(javaValue)) {
							return enumConstant;
						}
					}
				} catch (final Exception emEx) {
				}
			}
		}

		/*
		 * Deal with primitive types. Use the corresponding boxed class once we
		 * have an appropriate value
		 */
		final boolean primitiveRequired = requiredType.isPrimitive();
		// For each primitive kind, empty input gives the boxed zero default (or throws), and other
		// input switches the target to the wrapper class so the rules below apply; for example,
		// int with "3.6" becomes Integer and rounds to 4.
		if (primitiveRequired) {
			if (boolean.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return BOOLEAN_DEFAULT;
				}
				requiredType = Boolean.class;
			} else if (byte.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return BYTE_DEFAULT;
				}
				requiredType = Byte.class;
			} else if (short.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return SHORT_DEFAULT;
				}
				requiredType = Short.class;
			} else if (char.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return CHAR_DEFAULT;
				}
				requiredType = Character.class;

			} else if (int.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return INT_DEFAULT;
				}
				requiredType = Integer.class;

			} else if (long.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return LONG_DEFAULT;
				}
				requiredType = Long.class;

			} else if (float.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return FLOAT_DEFAULT;
				}
				requiredType = Float.class;

			} else if (double.class.equals(requiredType)) {
				if (nullOrEmptyString) {
					if (!defaultPrimitivesIfNull) {
						throw new IllegalArgumentException("A value must be supplied");
					}
					return DOUBLE_DEFAULT;
				}
				requiredType = Double.class;
			}
		}

		if (javaValue == null) {
			return null;
		}

		final Class<?> valueType = javaValue.getClass();
		// Exact or subtype matches return unchanged, so a Long already given for Long.class is not
		// re-parsed.
		if (requiredType.isAssignableFrom(valueType)) {
			return javaValue;
		}

		// Any target a String can be assigned to, such as CharSequence, gets the value's
		// toString().
		if (requiredType.isAssignableFrom(String.class)) {
			return javaValue.toString();
		}

		if (Number.class.isAssignableFrom(requiredType)) {
			if (nullOrEmptyString) {
				return null;
			}

			final String valueString = javaValue.toString();
			BigDecimal valueBigDecimal;
			try {
				// Going through the decimal text lets "12" and 12.5 share one conversion path;
				// text that BigDecimal cannot parse is returned unchanged.
				valueBigDecimal = new BigDecimal(valueString);
			} catch (final NumberFormatException nfEx) {
				return javaValue;
			}

			if (requiredType.equals(Integer.class)) {
				// HALF_UP rounds 2.5 to 3 and -2.5 to -3; intValue keeps only the low 32 bits of
				// values beyond the int range.
				return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).intValue();
			}

			if (requiredType.equals(Long.class)) {
				return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
			}

			if (requiredType.equals(Float.class)) {
				return valueBigDecimal.floatValue();
			}

			if (requiredType.equals(Double.class)) {
				return valueBigDecimal.doubleValue();
			}

			if (requiredType.equals(BigDecimal.class)) {
				return valueBigDecimal;
			}

			if (requiredType.equals(BigInteger.class)) {
				return new BigInteger(valueBigDecimal.setScale(0, RoundingMode.HALF_UP).toPlainString());
			}
			// Other Number targets, such as Byte and Short, are not converted, so the original
			// value comes back.
			return javaValue;
		}

		if (Character.class.isAssignableFrom(requiredType)) {
			if (nullOrEmptyString) {
				return null;
			}
			final String charString = javaValue.toString();
			// Only the first character is kept: "abc" gives 'a'.
			return charString.isEmpty() ? null : charString.charAt(0);
		}

		if (Boolean.class.isAssignableFrom(requiredType)) {
			if (nullOrEmptyString) {
				return null;
			}

			final String boolString = javaValue.toString();
			// Matches true/yes and false/no ignoring case, plus exactly "1" and "0"; any other
			// text, such as "maybe", is returned unchanged rather than mapped to false.
			if (boolString.equalsIgnoreCase("true") || boolString.equalsIgnoreCase("yes") || boolString.equals("1")) {
				return Boolean.TRUE;
			} else if (boolString.equalsIgnoreCase("false") || boolString.equalsIgnoreCase("no")
					|| boolString.equals("0")) {
				return Boolean.FALSE;
			} else {
				return javaValue;
			}
		}

		if (Date.class.isAssignableFrom(requiredType)) {
			// A Long is read as milliseconds since the epoch.
			if (javaValue instanceof Long) {
				return new Date(((Long) javaValue).longValue());
			} else {
				final String dateString = javaValue.toString();
				if (dateString == null || dateString.isEmpty()) {
					return null;
				}
				// A colon selects the formatted-text path; text without a colon is tried as epoch
				// milliseconds, so "0" gives the epoch start.
				if (dateString.indexOf(':') >= 0) {

					Date valueDate;
					synchronized (STANDARD_DATETIME_FORMAT) {
						STANDARD_DATETIME_FORMAT.setLenient(false);
						STANDARD_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
						final ParsePosition pp = new ParsePosition(0);
						valueDate = STANDARD_DATETIME_FORMAT.parse(dateString, pp);
						// The parse must consume the whole string, so any trailing text makes this
						// format fail and the short format is tried next.
						if ((valueDate != null) && (pp.getIndex() == dateString.length())) {
							// A java.sql.Timestamp is a Date subclass, so the result still
							// satisfies Date targets.
							return new java.sql.Timestamp(valueDate.getTime());
						}
					}

					synchronized (SHORT_DATETIME_FORMAT) {
						SHORT_DATETIME_FORMAT.setLenient(false);
						SHORT_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
						final ParsePosition pp = new ParsePosition(0);
						valueDate = SHORT_DATETIME_FORMAT.parse(dateString, pp);
						// Text of the form yyyy-MM-dd HH:mm, with no seconds or zone, is read as
						// GMT; anything else is returned unparsed.
						if ((valueDate != null) && (pp.getIndex() == dateString.length())) {
							return new java.sql.Timestamp(valueDate.getTime());
						} else {
							return javaValue;
						}
					}
				} else {
					try {
						final long utc = Long.parseLong(dateString);
						return new Date(utc);
					} catch (final NumberFormatException ex) {
						return javaValue;
					}
				}
			}
		}

		// A non-list value is wrapped in a new single-element ArrayList; an existing List passes
		// through.
		if (List.class.isAssignableFrom(requiredType)) {
			if (!(javaValue instanceof List)) {
				final List list = new ArrayList();
				list.add(javaValue);
				return list;
			}
			return javaValue;
		}

		return javaValue;
	}

	/**
	 * The zone used is whatever the shared format currently holds, which becomes GMT once
	 * castToType has parsed text containing a colon.
	 */
	public static String asStandardDateTimeString(Date date) {
		assert date != null;
		synchronized (STANDARD_DATETIME_FORMAT) {
			return STANDARD_DATETIME_FORMAT.format(date);
		}
	}

	public static void injectParameters(Object intoObject, List<IPropertyValue<String>> parameterValues) {

		assert intoObject != null;

		// getFields returns only public fields, inherited ones included, so non-public Parameter
		// fields are never injected.
		for (final Field field : intoObject.getClass().getFields()) {
			// Must be annotated as a Parameter
			final Parameter parameter = field.getAnnotation(Parameter.class);
			if (parameter != null) {
				final boolean isList = field.getType().equals(List.class);
				// Only String, int and List fields are accepted; any other type fails before
				// values are looked up.
				if (!isList && !field.getType().equals(String.class) && !field.getType().equals(int.class)) {
					throw new TestError(
							TypeSupport.class, "createTestExecutionContainer", "fieldType", "Parameter must be String, int or List<String>.  TestExecutionContainerFactoryClassName: {1}, Parameter Name: {2}, Type: {3}.",
									intoObject.getClass().getCanonicalName(),
							field.getName(), field.getType().getCanonicalName());
				}

				String paramName = field.getName();
				// A List field takes its values under the annotation's itemName instead of the
				// field name when itemName is non-empty.
				if (isList && (parameter.itemName() != null) && !parameter.itemName().isEmpty()) {
					paramName = parameter.itemName();
				}

				final List<String> valueStrings = new ArrayList<>();
				if (parameterValues != null) {
					for (final IPropertyValue<String> paramValue : parameterValues) {
						// Every matching entry is collected in order, so repeated names build up a
						// list; a single-value field uses only the first.
						if (paramValue.getPropertyName().equals(paramName)) {
							valueStrings.add(paramValue.getValue());
						} else {
							// A list field may be named as the plural of the
							// name carried by the values that supply it.
							if (isList && ((paramValue.getPropertyName() + 's').equals(field.getName()))) {
								// For example, values under "host" fill a List field named "hosts"
								// when paramName is something else.
								valueStrings.add(paramValue.getValue());
							}
						}
					}
				}

				// Is there a default value
				if (valueStrings.isEmpty() && (parameter.defaultValue() != null) && !parameter.defaultValue().isEmpty())
				{
					// The default applies only when no value matched; it is one string, so a List
					// field gets a one-element list.
					valueStrings.add(parameter.defaultValue());
				}

				// Is it mandatory
				if (parameter.mandatory() && valueStrings.isEmpty()) {
					// Checked after defaults are applied, so a mandatory parameter with a
					// non-empty default never fails here.
					throw new TestError(
							TypeSupport.class, "injectParameters", "mandatoryCheck", "No value supplied for mandatory parameter.  Class Name: {1}, Parameter Name: {2}",
							intoObject.getClass().getCanonicalName(), field.getName());
				}

				if (isList) {
					// Set the List
					try {
						// The collected list is assigned directly, and a new list is built for
						// each field.
						field.set(intoObject, valueStrings);
					} catch (final Exception ex) {
						throw new TestError(
								ex, TypeSupport.class, "createTestExecutionContainer", "Error injecting parameter value.  TestExecutionContainerFactoryClassName: {1}, Parameter Name: {2}, Messages: {3}.",
										intoObject.getClass().getCanonicalName(),
								field.getName(), ex.getMessage());
					}
				} else {
					// Set a single value
					if (valueStrings.size() > 0) {
						// With no value and no default, the field keeps its current value.
						final String valueString = valueStrings.get(0);
						// For int fields the string is rounded through castToType, so "7.5"
						// becomes 8.
						final Object value = TypeSupport.castToType(valueString, field.getType());
						try {
							field.set(intoObject, value);
						} catch (final Exception ex) {
							throw new TestError(
									ex, TypeSupport.class, "createTestExecutionContainer", "Error injecting parameter value.  TestExecutionContainerFactoryClassName: {1}, Parameter Name: {2}, String Value: {3}, Messages: {4}.",
											intoObject.getClass().getCanonicalName(),
									field.getName(), valueString, ex.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Primitive values are unwrapped to their content, and list values are cast to Map or List, so
	 * they must also implement those interfaces; anything else comes back as is.
	 */
	public static Object toJavaValue(final IValue iValue) {
		if (iValue instanceof IPrimitiveValue) {
			return ((IPrimitiveValue) iValue).getValue();
		} else if (iValue instanceof INamedValueListValue) {
			return (Map) iValue;
		} else if (iValue instanceof IValueListValue) {
			return (List) iValue;
		} else {
			return iValue;
		}
	}

}
