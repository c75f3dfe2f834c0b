package com.elridor.core.model.base.java;

import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.exceptions.TestError;

import java.lang.reflect.Field;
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

/**
 * Common static functions that help with the Java types.
 */
public class TypeSupport {
	/**
	 * Shared by all threads, so every use synchronizes on it, since SimpleDateFormat keeps mutable
	 * parse and format state.
	 */
	public static final DateFormat STANDARD_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

	/**
	 * Returned for primitive target types when the input is null or an empty String, because a
	 * primitive cannot hold null.
	 */
	public static final Boolean BOOLEAN_DEFAULT = Boolean.FALSE;
	public static final Byte BYTE_DEFAULT = Byte.valueOf((byte) 0);
	public static final Short SHORT_DEFAULT = Short.valueOf((short) 0);
	public static final Integer INT_DEFAULT = Integer.valueOf(0);
	public static final Long LONG_DEFAULT = Long.valueOf(0L);
	public static final Float FLOAT_DEFAULT = Float.valueOf(0F);
	public static final Double DOUBLE_DEFAULT = Double.valueOf(0D);
	public static final Character CHAR_DEFAULT = Character.valueOf((char) 0);

	/**
	 * Cast the object to the required java type.
	 *
	 * <p>
	 * If the object is null, or an empty String an attempt will be made to return an suitable default value where the requiredType is a Java
	 * primitive such as false, 0, etc. Otherwise null will be returned if the object is null. If the Object cannot be cast to the required type
	 * it will be returned as is.
	 *
	 * @param value
	 *            Old Java style object that we might want to cast.
	 * @param requiredType
	 *            Java type
	 * @return the converted value
	 */
	public static Object castToType(Object value, Class<?> requiredType) {
		assert requiredType != null;

		// Checked first, so URI-based values become their URI string for String targets or pass
		// through for URI-based targets; other targets fall through to the general rules.
		if (value instanceof AbstractUriBasedValue) {
			// For URI based value, we accept Java String
			// representations of the value, or can keep the
			// content as is if the requiredType is assignable.
			if (requiredType.equals(String.class)) {
				return ((AbstractUriBasedValue) value).getUriString();
			} else if (AbstractUriBasedValue.class.isAssignableFrom(requiredType)) {
				return value;
			}
		}

		// Allow for a Provar IValue if necessary to interact with something
		// expecting a old Java type and we haven't copied it yet
		if (value instanceof IValue)
			value = toJavaValue((IValue) value);

		// Initialise flag here to indicate if primitive needs convert to the
		// non-primitive
		// type so the fact we have a null value that cannot be converted to the
		// primitive
		// is retained if the caller treats null as meaning unbound.
		boolean nullOrEmptyString = (value == null || (value instanceof String && ((String) value).isEmpty()));

		// Enums are only resolved from their name
		if (requiredType.isEnum()) {
			// Non-String values and empty names give null. An unknown name throws
			// IllegalArgumentException from Enum.valueOf.
			if (nullOrEmptyString || !(value instanceof String))
				return null;
			return Enum.valueOf((Class<Enum>) requiredType, (String) value);
		}

		// Primitive targets are swapped for their wrapper classes so the assignability checks and
		// conversions below can work on objects.
		boolean primitiveRequired = requiredType.isPrimitive();
		if (primitiveRequired) {
			if (boolean.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return BOOLEAN_DEFAULT;
				requiredType = Boolean.class;
			} else if (byte.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return BYTE_DEFAULT;
				requiredType = Byte.class;
			} else if (short.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return SHORT_DEFAULT;
				requiredType = Short.class;
			} else if (char.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return CHAR_DEFAULT;
				requiredType = Character.class;
			} else if (int.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return INT_DEFAULT;
				requiredType = Integer.class;
			} else if (long.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return LONG_DEFAULT;
				requiredType = Long.class;
			} else if (float.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return FLOAT_DEFAULT;
				requiredType = Float.class;
			} else if (double.class.equals(requiredType)) {
				if (nullOrEmptyString)
					return DOUBLE_DEFAULT;
				requiredType = Double.class;
			}
		}

		if (value == null)
			return null;

		Class<?> valueType = value.getClass();
		if (requiredType.isAssignableFrom(valueType)) {
			// Return as is
			return value;
		}

		// Any supertype of String, e.g. CharSequence, gets the toString() form of the value.
		if (requiredType.isAssignableFrom(String.class)) {
			// Return string representation
			return value.toString();
		} else if (Number.class.isAssignableFrom(requiredType)) {
			// Conversion to number types
			if (nullOrEmptyString)
				return null;
			String valueString = value.toString();
			try {
				// Going through BigDecimal lets text such as "2.5" or "1e3" reach every numeric
				// target listed below.
				BigDecimal valueBigDecimal = new BigDecimal(valueString); // use
																			// big
																			// decimal,
																			// for
																			// safe
																			// conversion
				if (requiredType.equals(Integer.class)) {
					// HALF_UP rounds ties away from zero: "2.5" becomes 3 and "-2.5" becomes -3.
					return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).intValueExact();
				} else if (requiredType.equals(Long.class)) {
					return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
				} else if (requiredType.equals(Byte.class)) {
					return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).byteValueExact();
				} else if (requiredType.equals(Short.class)) {
					return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).shortValueExact();
				} else if (requiredType.equals(Float.class)) {
					return valueBigDecimal.floatValue();
				} else if (requiredType.equals(Double.class)) {
					return valueBigDecimal.doubleValue();
				} else if (requiredType.equals(BigDecimal.class)) {
					return valueBigDecimal;
				} else if (requiredType.equals(BigInteger.class)) {
					// Only whole numbers, modify scale for BigDecimal before
					// converting
					return new BigInteger(valueBigDecimal.setScale(0, RoundingMode.HALF_UP).toPlainString());
				}
				return value;
			} catch (NumberFormatException | ArithmeticException nfEx) {
				// Text that is not a number comes back unchanged rather than failing, so callers
				// must check the result type.
				return value;
			}
		} else if (Character.class.isAssignableFrom(requiredType)) {
			// Character conversation
			if (nullOrEmptyString)
				return null;
			String charString = value.toString();
			// Only the first character is kept, e.g. "yes" gives 'y'.
			return charString.charAt(0);
		} else if (Boolean.class.isAssignableFrom(requiredType)) {
			// Boolean conversation
			if (nullOrEmptyString)
				return null;
			String boolString = value.toString();
			// "true"/"yes" and "false"/"no" match in any case, "1" and "0" only exactly. Anything
			// else, e.g. "maybe", is returned unchanged.
			if (boolString.equalsIgnoreCase("true") || boolString.equalsIgnoreCase("yes") || boolString.equals("1"))
				return Boolean.TRUE;
			if (boolString.equalsIgnoreCase("false") || boolString.equalsIgnoreCase("no") || boolString.equals("0"))
				return Boolean.FALSE;
			return value;
		} else if (Date.class.isAssignableFrom(requiredType)) {
			// A Long is read as milliseconds since the epoch in UTC.
			if (value instanceof Long)
				return new Date(((Long) value).longValue()); // acceptable raw
																// format from
																// UTC millis
			String dateString = value.toString();
			if (dateString == null || dateString.isEmpty())
				return null;
			// A colon marks text in the standard date-time format. Text without one is read as
			// epoch milliseconds, e.g. "1000" is one second after the epoch.
			if (dateString.indexOf(':') >= 0) {
				// Assume has a time component
				synchronized (STANDARD_DATETIME_FORMAT) {
					// Strict parsing plus the full-length check rejects trailing text and
					// out-of-range fields, such as month 13, instead of rolling them over.
					STANDARD_DATETIME_FORMAT.setLenient(false);
					ParsePosition parsePosition = new ParsePosition(0);
					Date valueDate = STANDARD_DATETIME_FORMAT.parse(dateString, parsePosition);
					if (valueDate == null || parsePosition.getIndex() != dateString.length())
						return value; // failed to parse
					return valueDate;
				}
			} else {
				// Otherwise assume UTC millis
				try {
					long utc = Long.parseLong(dateString);
					return new Date(utc);
				} catch (NumberFormatException ex) {
					return value; // failed to parse
				}
			}
		} else if (List.class.isAssignableFrom(requiredType)) {
			// A single non-list value is wrapped in a one-element ArrayList. An existing List is
			// returned as is.
			if (!(value instanceof List)) {
				List list = new ArrayList();
				list.add(value);
				return list;
			}
		}

		return value;
	}

	/**
	 * Render java date as a String using the standard format used when passing raw date objects to Provar for parsing.
	 *
	 * @param date
	 *            A Java date.
	 * @return text representation of the date.
	 */
	public static String asStandardDateTimeString(Date date) {
		assert date != null;
		// The output uses the same pattern castToType reads back when the text contains a colon.
		synchronized (STANDARD_DATETIME_FORMAT) {
			return STANDARD_DATETIME_FORMAT.format(date);
		}
	}

	/**
	 * Use reflection to inject parameters to the object.
	 *
	 * @param intoObject
	 *            The object instance.
	 * @param parameterValues
	 *            Parameter values supplied by caller.
	 */
	public static void injectParameters(Object intoObject, List<IPropertyValue<String>> parameterValues) {
		assert intoObject != null;

		// Only public fields are scanned, inherited ones included. Annotated fields must be
		// String, int or List, otherwise a TestError is thrown.
		for (Field field : intoObject.getClass().getFields()) {
			Parameter parameter = field.getAnnotation(Parameter.class);
			if (parameter != null) {
				// The field type must be exactly List, not a List implementation such as
				// ArrayList.
				boolean isList = field.getType().equals(List.class);
				if (isList || field.getType().equals(String.class) || field.getType().equals(int.class)) {
					String paramName = field.getName();
					// For list fields itemName replaces the field name when matching. The plural
					// rule still compares against the field name, e.g. field "items" collects
					// every property named "item".
					if (isList && (parameter.itemName() != null && !parameter.itemName().isEmpty())) {
						// If the parameter for multiple values has an
						// explicitly specified item, name use this for
						// join to the parameter values.
						paramName = parameter.itemName();
					}
					List<String> valueStrings = new ArrayList<String>();
					if (parameterValues != null) {
						for (IPropertyValue<String> paramValue : parameterValues) {
							if (paramValue.getPropertyName().equals(paramName)) {
								valueStrings.add(paramValue.getValue());
							} else if (isList && (paramValue.getPropertyName() + 's').equals(field.getName())) {
								// Try a plural match
								valueStrings.add(paramValue.getValue());
							}
						}
					}
					// The default applies only when nothing matched. The mandatory check runs
					// afterwards, so a non-empty default satisfies it.
					if (valueStrings.isEmpty() && parameter.defaultValue() != null && !parameter.defaultValue().isEmpty())
						valueStrings.add(parameter.defaultValue());
					if (parameter.mandatory() && valueStrings.isEmpty())
						throw new TestError(TypeSupport.class, "injectParameters", "mandatoryCheck",
								"No value supplied for mandatory parameter.  Class Name: {1}, Parameter Name: {2}", intoObject.getClass().getCanonicalName(),
								field.getName());
					// List fields get all matching values in order, possibly an empty list. Scalar
					// fields take only the first match and are left untouched when nothing
					// matched.
					if (isList) {
						try {
							field.set(intoObject, valueStrings);
						} catch (Exception ex) {
							throw new TestError(ex, TypeSupport.class, "createTestExecutionContainer",
									"Error injecting parameter value.  TestExecutionContainerFactoryClassName: {1}, Parameter Name: {2}, Messages: {3}.",
									intoObject.getClass().getCanonicalName(), field.getName(), ex.getMessage());
						}
					} else if (valueStrings.size() > 0) {
						String valueString = valueStrings.get(0);
						// For int fields this gives an Integer, e.g. "2.5" gives 3. Unparsable
						// text stays a String, so field.set fails and a TestError is thrown.
						Object value = TypeSupport.castToType(valueString, field.getType());
						try {
							field.set(intoObject, value);
						} catch (Exception ex) {
							throw new TestError(ex, TypeSupport.class, "createTestExecutionContainer",
									"Error injecting parameter value.  TestExecutionContainerFactoryClassName: {1}, Parameter Name: {2}, String Value: {3}, Messages: {4}.",
									intoObject.getClass().getCanonicalName(), field.getName(), valueString, ex.getMessage());
						}
					}
				} else {
					throw new TestError(TypeSupport.class, "createTestExecutionContainer", "fieldType",
							"Parameter must be String, int or List<String>.  TestExecutionContainerFactoryClassName: {1}, Parameter Name: {2}, Type: {3}.",
							intoObject.getClass().getCanonicalName(), field.getName(), field.getType().getCanonicalName());
				}
			}
		}
	}

	/**
	 * Converts a Provar value instance to a suitable Java value.
	 *
	 * <p>
	 * Note, that the supplied value might not be a native Java primitive type, e.g. byte, and in these cases, it would be converted to the
	 * corresponding object such as Byte.
	 *
	 * @param iValue
	 *            Provar IValue instance.
	 * @return Java object that represents the value, which may be a simple type such as String, or a List or Map.
	 */
	public static Object toJavaValue(IValue iValue) {
		// INamedValueListValue is tested before IValueListValue, so a value implementing both
		// becomes a Map. Any other value is returned unchanged.
		if (iValue instanceof IPrimitiveValue)
			return ((IPrimitiveValue) iValue).getValue();
		else if (iValue instanceof INamedValueListValue)
			return (Map) iValue;
		else if (iValue instanceof IValueListValue)
			return (List) iValue;
		else
			return iValue;
	}

}
