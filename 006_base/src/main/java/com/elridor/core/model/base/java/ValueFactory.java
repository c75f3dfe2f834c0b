/*
 * Converts arbitrary Java objects into the model's IValue tree, and offers direct constructors for
 * each concrete value kind. The general makeValue(Object, ...) entry point returns existing values
 * as they are, turns Lists into value lists and string-keyed Maps into named value lists by
 * recursing on each element, and wraps non-serializable objects as anchored values. Everything
 * else goes to the Serializable overload, which normalises numbers, calendars and enums before
 * building a primitive value. The sequence numbers, mutability and managing reference given at the
 * top are passed down to the recursive calls for nested elements. storeValue writes into a named
 * value list along a dotted path, creating intermediate lists as it goes.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiWaitValue;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.ValueMutability;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ValueFactory {
	/**
	 * Uses -1 for both sequence numbers, immutable, no managing reference and escaping enabled. A
	 * null argument passes every check and reaches the Serializable overload, so it comes back as
	 * null.
	 */
	public static IValue makeValue(Object value) {
		return makeValue(value, -1, -1, ValueMutability.Immutable, null, false);
	}

	public static IValue makeValue(Object value, boolean disableEscaping) {
		return makeValue(value, -1, -1, ValueMutability.Immutable, null, disableEscaping);
	}

	public static IValue makeValue(Object value, int createdUpdateSeq, int updatedUpdateSeq,
			ValueMutability mutability, IReference managingTecId) {
		return makeValue(value, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId, false);
	}

	public static IValue makeValue(Object value, int createdUpdateSeq, int updatedUpdateSeq,
			ValueMutability mutability, IReference managingTecId, boolean disableEscaping) {
		// Values that are already IValue are returned as they are, without applying the given
		// sequence numbers or mutability.
		if (value instanceof IValue) {
			return (IValue) value;
		}

		// A URI-based value keeps a created sequence it already has (zero or above) and only takes
		// the given one when its own is negative. Its updated sequence is overwritten in every
		// case.
		if (value instanceof AbstractUriBasedValue) {
			if (((AbstractUriBasedValue) value).getCreatedUpdateSeq() < 0) {
				((AbstractUriBasedValue) value).setCreatedUpdateSeq(createdUpdateSeq);
			}
			((AbstractUriBasedValue) value).setUpdatedUpdateSeq(updatedUpdateSeq);
			return (AbstractUriBasedValue) value;
		}

		if (value instanceof IValue) {
			IValue iValue = (IValue) value;
			if (iValue.getValueMutability() == ValueMutability.Mutable) {
				return iValue;
			}
			if (iValue.getCreatedUpdateSeq() == createdUpdateSeq && iValue.getUpdatedUpdateSeq() == updatedUpdateSeq) {
				return iValue;
			}
			value = TypeSupport.toJavaValue((IValue) value);

		}

		// Each list element is converted recursively with the same sequence numbers, mutability
		// and reference. Because the five-argument overload is used for this, elements get
		// disableEscaping false whatever was passed in.
		if (value instanceof List) {
			List<IValue> list = new ArrayList<>();
			ValueListValueImpl valueList = new ValueListValueImpl(list, createdUpdateSeq, updatedUpdateSeq);
			for (Object listItem : (List<?>) value) {
				list.add(makeValue(listItem, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId));
			}
			return valueList;
		}

		else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			List<INamedValue> list = new ArrayList<>();
			// Every key must be a String. On the first key that isn't, the entries converted so
			// far are dropped and the whole original map is wrapped as an anchored value instead.
			// For {"a": 1, "b": [2]} the result is a named value list with a = primitive
			// BigDecimal 1 and b = a value list holding primitive BigDecimal 2.
			for (Object entryKey : map.keySet()) {
				if (!(entryKey instanceof String)) {
					// Maps with non-string keys are kept as an anchored value
					System.err.println("Returning AnchoredValueImpl because map key isn't a string.");
					System.err.println("Class: " + (entryKey == null ? "null" : entryKey.getClass().getCanonicalName()));
					System.err.println("Key: " + entryKey);
					return new AnchoredValueImpl(value, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId);
				}
				Object entryValue = map.get(entryKey);
				IValue iValue = makeValue(entryValue, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId);
				// The NamedValueImpl wrapper is built without sequence numbers; only its inner
				// value carries them.
				list.add(new NamedValueImpl((String) entryKey, iValue));
			}
			return new NamedValueListValueImpl(list, createdUpdateSeq, updatedUpdateSeq);
		}

		else if (value != null && !(value instanceof Serializable)) {
			if (value instanceof ValueListValueImpl) {
				ValueListValueImpl valueListValue = (ValueListValueImpl) value;
				valueListValue.setCreatedUpdateSeq(createdUpdateSeq);
				valueListValue.setUpdatedUpdateSeq(updatedUpdateSeq);
				return (IValue) value;
			}
			// Non-serializable objects that are neither lists nor maps become an AnchoredValueImpl
			// built from the object, the sequence numbers, the mutability and the managing
			// reference.
			return new AnchoredValueImpl(value, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId);
		}

		// Anything left here is either null or Serializable, so the cast cannot fail. The call
		// resolves to the Serializable overload, which returns null for null and a primitive value
		// otherwise.
		return makeValue((Serializable) value, createdUpdateSeq, updatedUpdateSeq, mutability,
				disableEscaping);
	}

	public static IValue makeInvalidExpressionValue(String expressionText) {
		return new InvalidExpressionValueImpl(expressionText);
	}

	/**
	 * Unlike makeValue(String) with null, this yields a primitive value holding null rather than a
	 * null result.
	 */
	public static IPrimitiveValue makeValue() {
		return new PrimitiveValueImpl(null);
	}

	/**
	 * Null input gives a null result, not a primitive holding null; the Date and BigDecimal
	 * overloads below do the same.
	 */
	public static IPrimitiveValue makeValue(String value) {
		if (value == null)
			return null;
		return new PrimitiveValueImpl(value);
	}

	public static IPrimitiveValue makeValue(Date value) {
		if (value == null)
			return null;
		return new PrimitiveValueImpl(value);
	}

	public static IPrimitiveValue makeValue(BigDecimal value) {
		if (value == null)
			return null;
		return new PrimitiveValueImpl(value);
	}

	/**
	 * The int becomes an exact BigDecimal, so 7 becomes BigDecimal 7 with scale 0, matching what
	 * the Serializable overload does for Integer.
	 */
	public static IPrimitiveValue makeValue(int value) {
		return new PrimitiveValueImpl(new BigDecimal(value));
	}

	public static IPrimitiveValue makeValue(boolean value) {
		return new PrimitiveValueImpl(Boolean.valueOf(value));
	}

	public static IPrimitiveValue makeValue(Serializable value) {
		return makeValue(value, -1, -1, ValueMutability.Immutable, false);
	}

	public static IPrimitiveValue makeValue(Serializable value, int createdUpdateSeq, int updatedUpdateSeq,
			ValueMutability valueMutability) {
		return makeValue(value, createdUpdateSeq, updatedUpdateSeq, valueMutability, false);
	}

	public static IPrimitiveValue makeValue(Serializable value, int createdUpdateSeq, int updatedUpdateSeq,
			ValueMutability valueMutability, boolean disableEscaping) {
		// Scalar value
		if (value == null)
			return null; // make sure not passed a null value.

		// Standardise the values.
		if (value instanceof Number) {
			// Every Number becomes a BigDecimal, so all numeric primitives share one type. Float
			// and Double go through their decimal string form, so 0.1f becomes 0.1 instead of the
			// exact binary expansion 0.100000001490116119384765625 that the double constructor
			// would give.
			if (value instanceof Integer) {
				value = new BigDecimal(((Integer) value).intValue());
			} else if (value instanceof Long) {
				value = new BigDecimal(((Long) value).longValue());
			} else if (value instanceof Float) {
				value = new BigDecimal(((Float) value).toString());
			} else if (value instanceof Double) {
				value = new BigDecimal(((Double) value).toString());
			} else if (value instanceof BigInteger) {
				value = new BigDecimal((BigInteger) value);
			} else {
				// other number types go through their string form
				value = new BigDecimal(value.toString());
			}
		} else if (value instanceof Calendar) {
			// A Calendar is reduced to its Date instant, so the time zone held by the Calendar is
			// not kept.
			value = ((Calendar) value).getTime();
		} else if (value instanceof Enum) {
			// Enums are stored by constant name; for example, ValueMutability.Immutable becomes
			// the string "Immutable".
			value = ((Enum<?>) value).name();
		}

		PrimitiveValueImpl pv = new PrimitiveValueImpl(value, createdUpdateSeq, updatedUpdateSeq, valueMutability);
		// The escaping flag is only set on primitives built through this overload; the
		// one-argument constructors above leave it untouched.
		pv.setDisableEscaping(disableEscaping);
		return pv;
	}

	public static IUrlValue makeUrlValue(String urlString) {
		return new UrlValueImpl(urlString);
	}

	public static IUrlTargetValue makeUrlTargetValue(String urlString) {
		return new UrlTargetValueImpl(urlString);
	}

	public static INamedValue makeNamedValue(String name, IValue value) {
		return new NamedValueImpl(name, value);
	}

	public static INamedValue makeNamedValue(String name, IValue value, int createdUpdateSeq,
			int updatedUpdateSeq, ValueMutability valueMutability) {
		return new NamedValueImpl(name, value, createdUpdateSeq, updatedUpdateSeq, valueMutability);
	}

	public static IUiInteractionValue makeUiInteractionValue(String urlString) {
		return new UiInteractionValueImpl(urlString);
	}

	public static IUiLocatorValue makeUiLocatorValue(String urlString) {
		return new UiLocatorValueImpl(urlString);
	}

	public static IUiWaitValue makeUiWaitValue(String urlString) {
		return new UiWaitValueImpl(urlString);
	}

	/**
	 * Only primitive values can be cloned. The copy carries the wrapped value and the password
	 * flag, but it is built with the one-argument constructor, so the original's sequence numbers
	 * and mutability are not passed on. Null gives null, and any other kind of value throws
	 * IllegalArgumentException.
	 */
	public static IValue clone(IValue value) {
		if (value == null) {
			return null;
		}
		if (value instanceof IPrimitiveValue) {
			IPrimitiveValue pv = (IPrimitiveValue) value;
			PrimitiveValueImpl clonedPrimitiveValue = new PrimitiveValueImpl(pv.getValue());
			clonedPrimitiveValue.setIsPassword(pv.isPassword());
			return clonedPrimitiveValue;
		}
		throw new IllegalArgumentException("Only Primitive Value is supported in Global Environment Variables");
	}

	public static INamedValueListValue makeNamedValueListValue() {
		return new NamedValueListValueImpl();
	}

	public static INamedValueListValue makeNamedValueListValue(List<INamedValue> values, int createdUpdateSeq,
			int updatedUpdateSeq) {
		return new NamedValueListValueImpl(values, createdUpdateSeq, updatedUpdateSeq);
	}

	public static INamedValueListValue makeNamedValueListValue(Map<String, ? extends Serializable> valueMap) {
		return new NamedValueListValueImpl(valueMap);
	}

	public static INamedValueListValue makeNamedValueListValue(Object proxiedList, List<INamedValue> values,
			int createdUpdateSeq, int updatedUpdateSeq) {
		return new NamedValueListValueImpl(proxiedList, values, createdUpdateSeq, updatedUpdateSeq);
	}

	public static IValueListValue makeValueListValue() {
		return new ValueListValueImpl();
	}

	public static IValueListValue makeValueListValue(List<IValue> values) {
		return new ValueListValueImpl(values);
	}

	public static IValueListValue makeValueListValue(List<IValue> values, int createdUpdateSeq,
			int updatedUpdateSeq) {
		return new ValueListValueImpl(values, createdUpdateSeq, updatedUpdateSeq);
	}

	public static INamedValueListValue makeNamedValueListValue(boolean ordered, boolean allowDuplicates) {
		return new NamedValueListValueImpl(ordered, allowDuplicates);
	}

	public static IValue makeTemplateValue(String templatePath) {
		return new TemplateValueImpl(templatePath);
	}

	/**
	 * Store a value in the tree for the given name. E.g. - storeValue(root, "foo", 1)
	 * results in root:{foo: 1} - storeValue(root, "foo.bar", 1) results in
	 * root:{foo:{bar: 1}}. Missing intermediate nodes are created as named value
	 * lists. If an intermediate node already exists and its value isn't a named
	 * value list, the value is not stored.
	 *
	 * If {@code handleEscapedDoubleQuotes} is set to {@code true} then it is expected
	 * that any name part containing '.' characters is enclosed in double quotes, E.g. -
	 * storeValue(root, "Category.\"Plays.Greatest plays\"", value, true)
	 */
	public static void storeValue(INamedValueListValue resultMap, String name, Object value) {
		storeValue(resultMap, name, value, false);
	}

	public static void storeValue(INamedValueListValue resultMap, String name, Object value,
			boolean handleEscapedDoubleQuotes) {
		String[] nameParts;
		// The quote-aware pattern splits only at a dot followed by an even number of double quotes
		// up to the end of the string, meaning a dot outside any quoted section. For
		// Category."Plays.Greatest plays" it yields Category and "Plays.Greatest plays", and the
		// quotes are then stripped from each part.
		if (handleEscapedDoubleQuotes) {
			// Regex to split based upon '.' characters, but not inside quotes i.e. foo."a.b.c" is only
			// split on the first '.', not on those inside the quotes
			nameParts = name.split("\\.(?=(?:[^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)");
		} else {
			// Every dot is a separator here. String.split drops trailing empty parts, so "foo."
			// stores the value under foo.
			nameParts = name.split("\\.");
		}
		int index = 0;
		for (String namePart : nameParts) {
			namePart = handleEscapedDoubleQuotes ? namePart.replace("\"", "") : namePart;
			// Only the final part receives the value, through put; earlier parts descend into, or
			// create, nested named value lists. For a.b.c, a and b are descended into and c is put
			// in b's list.
			boolean lastPart = index == nameParts.length - 1;
			if (lastPart) {
				resultMap.put(namePart, value);
			} else {
				INamedValue partNv = resultMap.getNamedValue(namePart);
				if (partNv == null) {
					// A missing intermediate node is created as an empty named value list and
					// added before the loop descends into it.
					partNv = ValueFactory.makeNamedValue(namePart, ValueFactory.makeNamedValueListValue());
					resultMap.addNamedValue(partNv);
				}
				if (!(partNv.getValue() instanceof INamedValueListValue)) {
					// Can't handle this scenario - its overlapping duplicates
					// .e.g. foo=1 and foo.bar = 1
					break;
				}
				// resultMap now points at the child list, so the next part is resolved inside it;
				// the caller's own reference is unaffected.
				resultMap = (INamedValueListValue) partNv.getValue();
			}
			index++;
		}
	}
}
