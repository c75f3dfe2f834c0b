/*
 * Converts plain Java objects into value trees. The type tests run in order. An existing IValue
 * comes back as it is. A List becomes a ValueListValueImpl and a Map with String keys becomes a
 * NamedValueListValueImpl, both built by recursive conversion. Null or Serializable becomes a
 * PrimitiveValueImpl, and anything else is anchored. The shorter overloads default to sequences
 * -1, Immutable, no managing reference and escaping left on.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ValueFactory {
	public static IValue makeValue(Object val) {
		return makeValue(val, -1, -1, ValueMutability.Immutable, null);
	}

	public static IValue makeValue(Object val, boolean disableEscaping) {
		return makeValue(val, -1, -1, ValueMutability.Immutable, null, disableEscaping);
	}

	public static IValue makeValue(Object val, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability mutability, IReference managingTecId) {
		return makeValue(val, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId, false);
	}
		
	/**
	 * The order of the tests decides the result: an ArrayList or a HashMap is also Serializable,
	 * so the List and Map tests must come before the Serializable one or collections would be
	 * wrapped as single primitives.
	 */
	public static IValue makeValue(Object val, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability mutability, IReference managingTecId, boolean disableEscaping) {
		if (val instanceof IValue) {
			// Sequences, mutability and the managing reference are ignored for an existing value.
			return (IValue)val;
		}
		
		if (val instanceof AbstractUriBasedValue) {
			// The created sequence is filled in only when it is still unset (negative), while the
			// updated sequence is always overwritten.
			if (((AbstractUriBasedValue)val).getCreatedUpdateSeq() < 0) {
				((AbstractUriBasedValue)val).setCreatedUpdateSeq(createdUpdateSeq);
			}
			((AbstractUriBasedValue)val).setUpdatedUpdateSeq(updatedUpdateSeq);
			return (AbstractUriBasedValue)val;
		}

		if (val instanceof IValue) {
			IValue iValue = (IValue)val;

			if (iValue.getValueMutability() == ValueMutability.Mutable) {
				return iValue;
			}

			if (iValue.getCreatedUpdateSeq() == createdUpdateSeq &&
				iValue.getUpdatedUpdateSeq() == updatedUpdateSeq) {
				return iValue;
			}

			val = TypeSupport.toJavaValue((IValue)val);
		}

		
		if (val instanceof List) {
			List<IValue> list = new ArrayList<>();
			// The wrapper is given the same list object, which the constructor stores without
			// copying, so the elements added below end up inside it.
			ValueListValueImpl valueList = new ValueListValueImpl(list, createdUpdateSeq, updatedUpdateSeq, mutability);

			for (Object o : (List)val) {
				// Nested elements go through the overload without the escaping flag, so primitives
				// inside a collection keep escaping on.
				IValue iValue = makeValue(o, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId);
				list.add(iValue);
			}

			return valueList;
		}

		if (val instanceof Map) {
			Map map = (Map)val;

			List<INamedValue> list = new ArrayList<>();
			for (Object mapKey : map.keySet()) {
				// A single non-String key, null included, turns the whole map into an anchored
				// value and drops any entries already converted; for example, a map keyed by the
				// Integer 1 is anchored.
				if (!(mapKey instanceof String)) {
					System.err.println("Returning AnchoredValueImpl because map key isn't a string.");
					System.err.println("Class: " + ((mapKey == null) ? "null" : mapKey.getClass().getCanonicalName()));
					System.err.println("Key: " + mapKey);
					return new AnchoredValueImpl(val, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId);
				}
				
				Object mapVal = map.get(mapKey);
				IValue iValue = makeValue(mapVal, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId);
				// Entries follow the map's key iteration order, so a HashMap gives no fixed order.
				list.add(new NamedValueImpl((String)mapKey, iValue));
			}

			return new NamedValueListValueImpl(list, createdUpdateSeq, updatedUpdateSeq, mutability);
		}

		if (val == null || val instanceof Serializable) {
			// Null is wrapped too, which makes a PrimitiveValueImpl that holds null; this is the
			// one branch where disableEscaping is applied.
			PrimitiveValueImpl pvi = new PrimitiveValueImpl((Serializable)val, createdUpdateSeq, updatedUpdateSeq, mutability);
			pvi.setDisableEscaping(disableEscaping);

			return pvi;
		}

		if (val instanceof ValueListValueImpl) {
			ValueListValueImpl valueListValue = (ValueListValueImpl)val;
			valueListValue.setCreatedUpdateSeq(createdUpdateSeq);
			valueListValue.setUpdatedUpdateSeq(updatedUpdateSeq);

			return (IValue)val;
		}

		// Objects that are none of the above keep their Java form and are anchored, together with
		// the managing reference.
		return new AnchoredValueImpl(val, createdUpdateSeq, updatedUpdateSeq, mutability, managingTecId);
	}

	public static IValue makeInvalidExpressionValue(String expressionText) {
		return new InvalidExpressionValueImpl(expressionText);
	}
	
}
