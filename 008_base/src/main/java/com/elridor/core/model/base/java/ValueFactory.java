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

/**
 * Utility class to create an IValue from a Java value.
 */
public class ValueFactory {

	/**
	 * Make a new IValue from the specified value.
	 * 
	 * @param value value to be represented in the IValue.
	 * @return new IValue.
	 */
	public static IValue makeValue(Object value) {
		// Both update sequences are -1, the value a later call treats as not yet set (a created
		// sequence below zero is overwritten). A null value ends up in the Serializable overload
		// and gives null back, unlike the no-argument makeValue().
		return makeValue(value, -1, -1, ValueMutability.Immutable, null, false);
	}

	/**
	 * Make a new IValue from the specified value.
	 * 
	 * @param value value to be represented in the IValue.
	 * @param disableEscaping if true then the IValue does not escape its string.
	 * @return new IValue.
	 */
	public static IValue makeValue(Object value, boolean disableEscaping) {
		return makeValue(value, -1, -1, ValueMutability.Immutable, null, disableEscaping);
	}		

	/**
	 * Make a new IValue from the specified value
	 * 
	 * @param value value to be represented in the IValue.
	 * @param createdUpdateSeq update sequence number to set in the created IValue.
	 * @param updatedUpdateSeq update sequence number to set in the created IValue.
	 * @param mutability mutability attribute of the new IValue.
	 * @param managingValueRef reference of the managing value if any - maybe null.
	 * @return new IValue.
	 */
	public static IValue makeValue(
			Object value, 
			int createdUpdateSeq, 
			int updatedUpdateSeq, 
			ValueMutability mutability,
			IReference managingValueRef) {
		return makeValue(value, createdUpdateSeq, updatedUpdateSeq, mutability, managingValueRef, false);
	}

	/**
	 * Make a new IValue from the specified value
	 * 
	 * @param value value to be represented in the IValue.
	 * @param createdUpdateSeq update sequence number to set in the created IValue.
	 * @param updatedUpdateSeq update sequence number to set in the created IValue.
	 * @param mutability mutability attribute of the new IValue.
	 * @param managingValueRef reference of the managing value if any - maybe null.
	 * @param disableEscaping if true then the IValue does not escape its string.
	 * @return new IValue.
	 */	
	public static IValue makeValue(
			Object value, 
			int createdUpdateSeq, 
			int updatedUpdateSeq, 
			ValueMutability mutability,
			IReference managingValueRef, 
			boolean disableEscaping) {

		if (value instanceof IValue) {
			return (IValue)value;
		} else if (value instanceof AbstractUriBasedValue) {
			// Only an unset (negative) created sequence is filled in, so a value keeps its first
			// creation sequence. The updated sequence is overwritten on every call.
			if (((AbstractUriBasedValue)value).getCreatedUpdateSeq() < 0) {
				((AbstractUriBasedValue)value).setCreatedUpdateSeq(createdUpdateSeq);
			}
			((AbstractUriBasedValue)value).setUpdatedUpdateSeq(updatedUpdateSeq);
			return (AbstractUriBasedValue)value;
		} else if (value instanceof IValue) {
			IValue currentValue = (IValue)value;
			if (currentValue.getValueMutability() == ValueMutability.Mutable) {
				return currentValue;
			} else if (currentValue.getCreatedUpdateSeq() != createdUpdateSeq ||
					currentValue.getUpdatedUpdateSeq() != updatedUpdateSeq) {
				value = TypeSupport.toJavaValue((IValue)value);
			} else {
				return currentValue;
			}
		} 

		// List and Map are checked before Serializable because common implementations such as
		// ArrayList and HashMap are Serializable and would otherwise become primitive values.
		if (value instanceof List) {
			List<IValue> subValues = new ArrayList<IValue>();
			// The list value keeps the subValues reference it is given, so items added in the loop
			// below show up in rv.
			ValueListValueImpl rv = new ValueListValueImpl(subValues, createdUpdateSeq, updatedUpdateSeq);
			/*
			 * Make values for each item
			 */
			for (Object subValue : (List<?>)value) {
				// Items are made with the five-argument overload, so escaping stays enabled for
				// them whatever disableEscaping was.
				subValues.add(makeValue(subValue, createdUpdateSeq, updatedUpdateSeq, mutability, managingValueRef));
			}

			return rv;

		} else if (value instanceof Map) {
			Map<?,?> valueMap = (Map<?,?>)value;
			List<INamedValue> namedValues = new ArrayList<INamedValue>();
			for (Object key : valueMap.keySet()) {
				// A single key that is not a String, null included, turns the whole map into one
				// anchored value. Named values already built for earlier keys are dropped.
				if (!(key instanceof String)) {
					System.err.println("Returning AnchoredValueImpl because map key isn't a string.");
					System.err.println("Class: " + (key == null ? "null" : key.getClass().getCanonicalName()));
					System.err.println("Key: " + key);

					return new AnchoredValueImpl(value, createdUpdateSeq, updatedUpdateSeq, mutability, managingValueRef);
				}
				Object subValue = valueMap.get(key);
				IValue valueValue = makeValue(subValue, createdUpdateSeq, updatedUpdateSeq, mutability, managingValueRef);
				namedValues.add(makeNamedValue((String)key, valueValue));
			}
			// Named values follow the map's own key iteration order.
			return new NamedValueListValueImpl(namedValues, createdUpdateSeq, updatedUpdateSeq);
		} else if (value == null || value instanceof Serializable) {
			IPrimitiveValue pvi = makeValue((Serializable)value, createdUpdateSeq, updatedUpdateSeq, mutability, disableEscaping);
			return pvi;
		} else if (value instanceof ValueListValueImpl){
			ValueListValueImpl vi = (ValueListValueImpl)value;
			vi.setCreatedUpdateSeq(createdUpdateSeq);
			vi.setUpdatedUpdateSeq(updatedUpdateSeq);
			return (IValue)value;
		}
		// Objects that are neither lists, maps nor Serializable are wrapped as anchored values
		// with the given manager reference.
		return new AnchoredValueImpl(value, createdUpdateSeq, updatedUpdateSeq, mutability, managingValueRef);
	}

	public static IValue makeInvalidExpressionValue(String expressionText) {
		return new InvalidExpressionValueImpl(expressionText);
	}

	public static IPrimitiveValue makeValue() {
		return new PrimitiveValueImpl(null);
	}
	
	/**
	 * Null in gives null out, whereas makeValue() builds a primitive holding null.
	 */
	public static IPrimitiveValue makeValue(String value) {
		if (value == null) {
			return null;
		}

		return new PrimitiveValueImpl(value);
	}

	public static IPrimitiveValue makeValue(Date value) {
		if (value == null) {
			return null;
		}

		return new PrimitiveValueImpl(value);
	}

	public static IPrimitiveValue makeValue(BigDecimal value) {
		if (value == null) {
			return null;
		}

		return new PrimitiveValueImpl(value);
	}

	public static IPrimitiveValue makeValue(int value) {
		// Integers are stored as BigDecimal, the same form the Serializable overload normalizes
		// to.
		return new PrimitiveValueImpl(new BigDecimal(value));
	}

	public static IPrimitiveValue makeValue(boolean value) {
		return new PrimitiveValueImpl(Boolean.valueOf(value));
	}

	public static IPrimitiveValue makeValue(Serializable value) {
		return makeValue(value, -1, -1, ValueMutability.Immutable, false);
	}
	
	public static IPrimitiveValue makeValue(
			Serializable value, 
			int createdUpdateSeq, 
			int updatedUpdateSeq, 
			ValueMutability valueMutability) {
		return makeValue(value, createdUpdateSeq, updatedUpdateSeq, valueMutability, false);
	}

	public static IPrimitiveValue makeValue(
			Serializable value, 
			int createdUpdateSeq, 
			int updatedUpdateSeq, 
			ValueMutability valueMutability,
			boolean disableEscaping) {
		if (value == null) {
			return null;
		}

		//Normalize numeric types to BigDecimal and calendar to date
		if (value instanceof Number) {
			//Want to convert this to the most appropriate big number form
			if (value instanceof Integer) {
				// Every Number becomes a BigDecimal, so equal numbers compare alike whatever their
				// boxed type was.
				value = new BigDecimal(((Integer)value).intValue());
			} else if (value instanceof Long) {
				value = new BigDecimal(((Long)value).longValue());
			} else if (value instanceof Float) {
				// Going through toString keeps the short decimal form: 0.1f gives 0.1, not the
				// binary expansion new BigDecimal(double) would give. NaN and infinities make
				// BigDecimal throw NumberFormatException.
				value = new BigDecimal(((Float)value).toString());
			} else if (value instanceof Double) {
				value = new BigDecimal(((Double)value).toString());
			} else if (value instanceof BigInteger) {
				value = new BigDecimal((BigInteger)value);
			} else {
				// Other Number types, e.g. Short or AtomicInteger, are parsed from their string
				// form; 5 becomes "5".
				value = new BigDecimal(value.toString());
			}
		} else if (value instanceof Calendar) {
			// Only the instant is kept; the Calendar's time zone and locale are lost.
			value = ((Calendar)value).getTime();
		} else if (value instanceof Enum<?>) {
			//Use the enum constant name
			value = ((Enum<?>)value).name();
		}

		PrimitiveValueImpl pv = new PrimitiveValueImpl(value, createdUpdateSeq, updatedUpdateSeq, valueMutability);
		// Escaping is set after construction because the four-argument constructor takes no
		// escaping flag.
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

	public static INamedValue makeNamedValue(
			String name, 
			IValue value, 
			int createdUpdateSeq, 
			int updatedUpdateSeq, 
			ValueMutability valueMutability) {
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
	 * Make a clone of the specified value.
	 * @param value value to clone.
	 * @return a newly created clone of the source.
	 */
	public static IValue clone(IValue value) {
		if (value == null) {
			return null;
		}
		// Only the wrapped value is carried over. Update sequences, mutability and escaping are
		// not passed to the clone.
		if (value instanceof IPrimitiveValue) {
			IPrimitiveValue pv = (IPrimitiveValue)value;
			return new PrimitiveValueImpl(pv.getValue());
		}

		// Lists, named lists and other value kinds cannot be cloned here.
		throw new IllegalArgumentException("Only IPrimitiveValue is supported");
	}

	public static INamedValueListValue makeNamedValueListValue() {
		return new NamedValueListValueImpl();
	}

	public static INamedValueListValue makeNamedValueListValue(
			List<INamedValue> values, 
			int cerateUpdateSeq, 
			int updateUpdateSeq) {
		return new NamedValueListValueImpl(values, cerateUpdateSeq, updateUpdateSeq);
	}

	public static INamedValueListValue makeNamedValueListValue(Map<String,? extends Serializable> valueMap) {
		return new NamedValueListValueImpl(valueMap);
	}

	public static INamedValueListValue makeNamedValueListValue(
			Object proxiedList, 
			List<INamedValue> values,
			int createUpdateSeq, 
			int updateUpdateSeq) {
		return new NamedValueListValueImpl(proxiedList, values, createUpdateSeq, updateUpdateSeq);
	}	

	public static IValueListValue makeValueListValue() {
		return new ValueListValueImpl();
	}

	public static IValueListValue makeValueListValue(List<IValue> values) {
		return new ValueListValueImpl(values);
	}

	public static IValueListValue makeValueListValue(
			List<IValue> values, 
			int createUpdateSeq, 
			int updateUpdateSeq) {
		return new ValueListValueImpl(values, createUpdateSeq, updateUpdateSeq);
	}
	
	public static INamedValueListValue makeNamedValueListValue(
			boolean ordered,
			boolean allowDuplicateKeys) {
		return new NamedValueListValueImpl(ordered, allowDuplicateKeys);
	}
	
	public static IValue makeTemplateValue(String templatePath) {
		return new TemplateValueImpl(templatePath);
	}

}
