/*
 * Normalizes a pair of values so they can be compared the same way. When both are Numbers, each
 * one that is not already a BigDecimal is reparsed from its toString into a BigDecimal. Otherwise,
 * or if either parse fails, both values become their toString strings. The outcome comes back in a
 * mutable CoercedValues holder.
 */
package com.elridor.core.model.base.java.resolvable;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResolvableSupport {

	public static class CoercedValues {
		private Serializable value1;
		private Serializable value2;
		
		public CoercedValues(Serializable value1, Serializable value2) {
			this.value1 = value1;
			this.value2 = value2;
		}

		public Serializable getValue1() {
			return value1;
		}

		public void setValue1(Serializable value1) {
			this.value1 = value1;
		}

		public Serializable getValue2() {
			return value2;
		}

		public void setValue2(Serializable value2) {
			this.value2 = value2;
		}		
		
	}
	
	public static CoercedValues coerceValues(Serializable value1, Serializable value2) {

		CoercedValues result = new CoercedValues(value1, value2);
		
		if (value1 instanceof Number && value2 instanceof Number) {
			if (!(value1 instanceof BigDecimal)) {
				try {
					// A Double NaN or infinity has a toString such as "NaN", which BigDecimal
					// rejects, so the whole pair drops back to plain strings.
					BigDecimal d = new BigDecimal(value1.toString());

					result.setValue1(d);
				} catch (NumberFormatException e) {
					result.setValue1(value1.toString());
					result.setValue2(value2.toString());
					return result; 
				}
			}
			if (!(value2 instanceof BigDecimal)) {
				try {
					BigDecimal d = new BigDecimal(value2.toString());

					result.setValue2(d);
				} catch (NumberFormatException e) {
					result.setValue1(value1.toString());
					result.setValue2(value2.toString());
					return result; 
				}
			}
		} else {
			// Compare as strings
			result.setValue1(value1.toString());
			result.setValue2(value2.toString());
		}
		
		return result; 
	}
	
}
