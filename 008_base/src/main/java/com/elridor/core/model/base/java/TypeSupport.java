/*
 * Converts values between the scripting model and plain Java types, and fills annotated fields of
 * an object from named string properties. castToType does the conversion: it unwraps model values
 * through toJavaValue, then runs an ordered series of checks (URI values, enums, primitives,
 * assignability, numbers, characters, booleans, dates, lists). It returns the first conversion
 * that applies, or the input unchanged when none does. injectParameters collects the matching
 * property strings for each @Parameter field and passes scalar ones through castToType. The two
 * shared date formatters hold mutable state, so each use of them here takes a lock on that
 * formatter.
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
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Class allowing simple operations on the standard Java data types to allow conversion between
 * Java and the test scripting model and support reading config data.
 *
 */
public class TypeSupport {

    /**
     * Formatter supporting standard date/time string format.
     */
    public static final DateFormat STANDARD_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    /**
     * Fallback pattern with no seconds or zone, tried only after the standard pattern fails to
     * consume the whole string.
     */
    public static final DateFormat SHORT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Boxed values that castToType returns when a primitive type gets null or empty input and
     * defaulting is on; for example int with "" gives 0.
     */
    public static final Boolean BOOLEAN_DEFAULT = Boolean.valueOf(false);
    public static final Byte BYTE_DEFAULT = new Byte((byte) 0);
    public static final Short SHORT_DEFAULT = new Short((short) 0);
    public static final Integer INT_DEFAULT = new Integer(0);
    public static final Long LONG_DEFAULT = new Long(0L);
    public static final Float FLOAT_DEFAULT = new Float(0f);
    public static final Double DOUBLE_DEFAULT = new Double(0.0);
    public static final Character CHAR_DEFAULT = new Character('\0');

    /**
     * Always defaults primitives, so null or "" requested as int yields 0 rather than an
     * IllegalArgumentException.
     */
    public static Object castToType(Object value, Class<?> requiredType) {

        return castToType(value, requiredType, true);
    }

    /**
     * Cast a generic object to a given type.  Returns the value unchanged if the cast is not supported.
     *
     * @param value                 The value to cast.
     * @param requiredType          The type to cast to.
     * @param defaultPrimitivesIfNull Whether a null or empty value for a primitive type gets the primitive's default.
     * @return The value cast to the required type.  We can only return types that exist in Java and
     * anchored values will have to be dereferenced somewhere else before calling this method.
     * @throws IllegalArgumentException If value is null/empty for a primitive type and primitives are not
     *                                  defaulted to an initial value
     */
    public static Object castToType(Object value, Class<?> requiredType, boolean defaultPrimitivesIfNull) throws IllegalArgumentException {
        assert requiredType != null;

        // URI-based values are checked before unwrapping. A String target gets the URI text, a
        // URI-based target gets the value itself, and any other target carries on below.
        if (value instanceof AbstractUriBasedValue) {
            if (requiredType.equals(String.class)) {
                return ((AbstractUriBasedValue) value).getUriString();
            } else if (AbstractUriBasedValue.class.isAssignableFrom(requiredType)) {
                return value;
            }
        }

        // Model values are reduced to their Java form first, so a primitive model value holding
        // "5" is then treated like a plain "5".
        if (value instanceof IValue) {
            value = toJavaValue((IValue) value);
        }

        // Worked out after IValue unwrapping, so an IValue holding null or an empty string counts
        // as empty here.
        boolean nullOrEmptyString = (value == null || (value instanceof String && (((String) value).isEmpty())));

        // Enums are only converted from non-empty strings; anything else gives a null value.
        if (requiredType.isEnum()) {

            if (nullOrEmptyString || !(value instanceof String)) {
                return null;
            }
            if (value instanceof String) {
                try {
                    // Looks up the constant by name first, and the match is case-sensitive.
                    return Enum.valueOf((Class<Enum>) requiredType, (String) value);
                } catch (IllegalArgumentException ex) {
                    // This may be because the value is from a dynamic enum type - look through the enum values
                    // looking for one with a matching value.

                    for (Object enumConstant : requiredType.getEnumConstants()) {
                        String name = enumConstant.toString();

                        // Try to see if it has a getInternalValue method whose result matches what we need
                        try {
                            // Falls back to a reflective getInternalValue() on each constant.
                            // Constants lacking it, or whose call throws, are skipped by the empty
                            // catch. If nothing matches, the string goes through the remaining
                            // checks and comes back unchanged.
                            Method getInternalValueMethod = enumConstant.getClass().getMethod("getInternalValue");
                            Object val = getInternalValueMethod.invoke(enumConstant);

                            if (val == null || val instanceof String) {
                                if (val == value || val.equals(value)) {
                                    return enumConstant;
                                }
                            }
                        } catch (Exception ex2) {
                        }
                    }
                }
            }
        }

        // Each primitive branch either answers null or empty input directly or swaps in the
        // wrapper class, so the boxed conversions below finish the job; int with "42" continues as
        // Integer and yields 42.
        boolean primitiveRequired = requiredType.isPrimitive();
        if (primitiveRequired) {
            // Primitive types can't be assigned a value of NULL in Java (but you get a class cast exception instead)

            if (boolean.class.equals(requiredType)) {

                // Every primitive repeats this rule: null or "" gives the boxed default, or an
                // IllegalArgumentException when defaultPrimitivesIfNull is false.
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return BOOLEAN_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Boolean.class;
                }
            } else if (byte.class.equals(requiredType)) {
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return BYTE_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Byte.class;
                }
            } else if (short.class.equals(requiredType)) {
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return SHORT_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Short.class;
                }
            } else if (char.class.equals(requiredType)) {
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return CHAR_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Character.class;
                }
            } else if (int.class.equals(requiredType)) {
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return INT_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Integer.class;
                }
            } else if (long.class.equals(requiredType)) {
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return LONG_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Long.class;
                }
            } else if (float.class.equals(requiredType)) {
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return FLOAT_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Float.class;
                }
            } else if (double.class.equals(requiredType)) {
                if (nullOrEmptyString) {
                    if (defaultPrimitivesIfNull) {
                        return DOUBLE_DEFAULT;
                    } else {
                        throw new IllegalArgumentException("A value must be supplied");
                    }
                } else {
                    requiredType = Double.class;
                }
            }
        }

        if (value == null) {
            // Primitives really shouldn't ever get this far.
            return null;
        }

        Class<?> valueType = value.getClass();
        // A value that is already an instance of the target, such as a String for Object, is
        // returned as the same object.
        if (requiredType.isAssignableFrom(valueType)) {
            // Trivial case
            return value;
        }

        // Also true for supertypes of String such as CharSequence or Comparable, so an Integer 5
        // requested as CharSequence becomes "5".
        if (requiredType.isAssignableFrom(String.class)) {
            return value.toString();
        }

        if (Number.class.isAssignableFrom(requiredType)) {

            // Empty strings should not be cast to the 'object' boxed types.
            if (nullOrEmptyString) {
                return null;
            }

            String valueString = value.toString();

            BigDecimal valueBigDecimal;
            try {
                valueBigDecimal = new BigDecimal(valueString);
            } catch (java.lang.NumberFormatException ex) {
                // Text that is not a decimal number, such as "abc", is returned unchanged instead
                // of raising an error.
                return value;
            }

            if (requiredType.equals(Integer.class)) {
                // Integral targets round half up and then need an exact fit: "2.5" gives 3 and
                // "-2.5" gives -3, but "3000000000" for Integer throws ArithmeticException.
                return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).intValueExact();
            } else if (requiredType.equals(Long.class)) {
                return valueBigDecimal.setScale(0, RoundingMode.HALF_UP).longValueExact();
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
                // BigInteger is built from the rounded value's plain text, so "7.5" gives 8.
                return new BigInteger(valueBigDecimal.setScale(0, RoundingMode.HALF_UP).toPlainString());
            } else {
                // Other Number subclasses get the original value back.
                return value;
            }
        }

        if (Character.class.isAssignableFrom(requiredType)) {

            if (nullOrEmptyString) {
                return null;
            }

            String charString = value.toString();
            // Only the first character is kept: "abc" gives 'a' and an Integer 42 gives '4'.
            return charString.charAt(0);
        }

        if (Boolean.class.isAssignableFrom(requiredType)) {

            // Empty strings should not be cast to the 'object' boxed types.
            if (nullOrEmptyString) {
                return null;
            }

            String boolString = value.toString();
            // The words match in any letter case, but the digits must match exactly, so "01" is
            // returned unchanged.
            if (boolString.equalsIgnoreCase("true") || boolString.equalsIgnoreCase("yes") || boolString.equals("1")) {
                return Boolean.TRUE;
            } else if (boolString.equalsIgnoreCase("false") || boolString.equalsIgnoreCase("no") || boolString.equals("0")) {
                return Boolean.FALSE;
            } else {
                // Value cannot be parsed as a boolean, so return it untouched.
                return value;
            }
        }

        if (Date.class.isAssignableFrom(requiredType)) {
            // Dates may be given as Long values, formatted strings or strings holding a UTC millisecond value.

            if (value instanceof Long) {
                return new Date(((Long) value).longValue());
            }

            String dateString = value.toString();
            if (dateString == null || dateString.isEmpty()) {
                return null;
            }

            // A colon marks a formatted date-time. Text without one is tried below as a count of
            // epoch milliseconds.
            if (dateString.indexOf(':') >= 0) {
                Date valueDate;
                synchronized (STANDARD_DATETIME_FORMAT) {
                    // The settings are reapplied on every call because the formatter is public and
                    // shared. Non-lenient parsing rejects out-of-range fields such as month 13.
                    STANDARD_DATETIME_FORMAT.setLenient(false);
                    STANDARD_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));   // Must force this - otherwise local time is assumed!

                    ParsePosition parsePosition = new ParsePosition(0);
                    valueDate = STANDARD_DATETIME_FORMAT.parse(dateString, parsePosition);
                    // The whole string must be consumed; a match followed by trailing text counts
                    // as a failure. A successful parse yields a Timestamp.
                    if (valueDate != null && parsePosition.getIndex() == dateString.length()) {
                        return new Timestamp(valueDate.getTime());
                    }
                }

                synchronized (SHORT_DATETIME_FORMAT) {
                    SHORT_DATETIME_FORMAT.setLenient(false);
                    SHORT_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));   // Must force this - otherwise local time is assumed!
                    ParsePosition parsePosition = new ParsePosition(0);
                    valueDate = SHORT_DATETIME_FORMAT.parse(dateString, parsePosition);
                    if (valueDate != null && parsePosition.getIndex() == dateString.length()) {
                        return new Timestamp(valueDate.getTime());
                    } else {
                        return value;
                    }
                }
            }

            try {
                // A digit string such as "1000" becomes the Date 1000 ms after the epoch; any
                // other text is returned unchanged.
                long utc = Long.parseLong(dateString);
                return new Date(utc);

            } catch (NumberFormatException ex) {
                return value;
            }
        }

        if (List.class.isAssignableFrom(requiredType)) {
            // An existing List is returned as the same instance; any other value is wrapped in a
            // new one-element ArrayList.
            if (value instanceof List) {
                return value;
            }
            List value2 = new ArrayList<Object>();
            value2.add(value);
            return value2;
        }


        // Return the original value if there was no conversion.
        return value;
    }

    /**
     * Format a date as a standard string.
     *
     * @param date A date to format
     * @return The date as a String
     */
    public static String asStandardDateTimeString(Date date) {
        assert date != null;

        // Formats under the formatter's lock, so the output carries the zone offset the shared
        // formatter currently holds.
        synchronized (STANDARD_DATETIME_FORMAT) {
            return STANDARD_DATETIME_FORMAT.format(date);
        }
    }

    public static void injectParameters(Object intoObject, List<IPropertyValue<String>> parameterValues) {

        assert intoObject != null;

        for (Field field : intoObject.getClass().getFields()) {

            Parameter parameter = field.getAnnotation(Parameter.class);
            if (parameter != null) {
                // The type is compared to List exactly, so an ArrayList or Collection field fails
                // the check below.
                boolean isList = field.getType().equals(List.class);
                if (!isList && !field.getType().equals(String.class) && !field.getType().equals(int.class)) {
                    throw new TestError(TypeSupport.class, "createTestExecutionContainer", "fieldType",
                            new StringBuilder()
                                    .append("Parameter must be String, int or List<String>.  ")
                                    .append("TestExecutionContainerFactoryClassName: {1}, Parameter Name: {2}, ")
                                    .append("Type: {3}.")
                                    .toString(),
                            intoObject.getClass().getCanonicalName(),
                            field.getName(),
                            field.getType().getCanonicalName());
                }

                String paramName = field.getName();
                if (isList && (parameter.itemName() != null) && (!parameter.itemName().isEmpty())) {
                    paramName = parameter.itemName();
                }

                // Look through all the parameterValues for it
                List<String> valueStrings = new ArrayList<String>();

                if (parameterValues != null) {
                    for (IPropertyValue<String> param : parameterValues) {
                        // Every match is collected in input order, so duplicates accumulate. A
                        // list field also matches a property whose name plus "s" equals the field
                        // name: a field hosts with no itemName collects both "hosts" and "host".
                        if (param.getPropertyName().equals(paramName)) {
                            valueStrings.add(param.getValue());
                        } else if (isList && ((param.getPropertyName()) + "s").equals(field.getName())) {
                            valueStrings.add(param.getValue());
                        }
                    }
                }

                // A non-empty default is used only when nothing matched, and then as a single
                // value; a list field gets a one-element list.
                if (valueStrings.isEmpty()) {
                    if (parameter.defaultValue() != null && (!parameter.defaultValue().isEmpty())) {
                        valueStrings.add(parameter.defaultValue());
                    }
                }

                // This runs after defaults, so a parameter with a non-empty default always passes.
                if (parameter.mandatory()) {
                    if (valueStrings.isEmpty()) {
                        throw new TestError(TypeSupport.class, "injectParameters", "mandatoryCheck",
                                "No value supplied for mandatory parameter.  Class Name: {1}, Parameter Name: {2}",
                                intoObject.getClass().getCanonicalName(),
                                field.getName());
                    }
                }

                if (isList) {
                    try {
                        field.set(intoObject, valueStrings);
                    } catch (Exception ex) {
                        throw new TestError(ex, TypeSupport.class, "createTestExecutionContainer",
                                new StringBuilder()
                                        .append("Error injecting parameter value.  ")
                                        .append("TestExecutionContainerFactoryClassName: {1}, ")
                                        .append("Parameter Name: {2}, Messages: {3}.")
                                        .toString(),
                                intoObject.getClass().getCanonicalName(),
                                field.getName(),
                                ex.getMessage());
                    }
                } else {
                    // A scalar field takes only the first value, and keeps its old value when
                    // there is none. castToType runs outside the try, so an ArithmeticException
                    // for "3000000000" on an int propagates as is. By contrast "abc" comes back as
                    // a String, fails in field.set and becomes a TestError.
                    if (valueStrings.size() > 0) {
                        String valueString = valueStrings.get(0);
                        Object value = TypeSupport.castToType(valueString, field.getType());

                        try {
                            field.set(intoObject, value);
                        } catch (Exception ex) {
                            throw new TestError(ex, TypeSupport.class, "createTestExecutionContainer",
                                    new StringBuilder()
                                            .append("Error injecting parameter value.  ")
                                            .append("TestExecutionContainerFactoryClassName: {1}, ")
                                            .append("Parameter Name: {2}, String Value: {3}, Messages: {4}.")
                                            .toString(),
                                    intoObject.getClass().getCanonicalName(),
                                    field.getName(),
                                    valueString,
                                    ex.getMessage());
                        }
                    }
                }
            }
        }


    }

    /**
     * Primitive model values give their contained object. Named lists and lists come back as the
     * same object, typed as Map or List. Anything else, null included, is returned as is. The
     * primitive test comes first.
     */
    public static Object toJavaValue(IValue iValue) {

        if (iValue instanceof IPrimitiveValue) {
            return ((IPrimitiveValue) iValue).getValue();
        }

        if (iValue instanceof INamedValueListValue) {
            return (Map<String, IValue>) iValue;
        }

        if (iValue instanceof IValueListValue) {
            return (List<IValue>) iValue;
        }

        return iValue;
    }
}
