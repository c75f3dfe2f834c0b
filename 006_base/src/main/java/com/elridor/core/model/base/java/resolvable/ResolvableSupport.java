/*
 * Brings two operands to a common form before they are ordered. Numbers and numeric text become
 * BigDecimal where parsing succeeds, and when it fails both sides fall back to their toString
 * text. The comparison expressions call coerceValues and read the pair back through CoercedValues.
 */
package com.elridor.core.model.base.java.resolvable;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResolvableSupport {
	/**
	 * Mutable pair holding the two operands, in their original order, after coercion.
	 */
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
		
		// With two Numbers, each non-BigDecimal side is reparsed from its text, so Integer 3 and
		// Double 2.5 become BigDecimal 3 and 2.5. A Double NaN has text that does not parse, so
		// both sides turn into Strings.
		if (value1 instanceof Number && value2 instanceof Number) {
			if (!(value1 instanceof BigDecimal)) {
				try {
					result.setValue1(new BigDecimal(value1.toString()));
				} catch (NumberFormatException nfe) {
					result.setValue1(value1.toString());
					result.setValue2(value2.toString());
					return result;
				}
			}
			if (!(value2 instanceof BigDecimal)) {
				try {
					result.setValue2(new BigDecimal(value2.toString()));
				} catch (NumberFormatException nfe) {
					result.setValue1(value1.toString());
					result.setValue2(value2.toString());
					return result;
				}
			}
		} else if (value1 instanceof Number) {
			// With one Number, only the other side is parsed and the Number keeps its own type; 5
			// against "abc" ends as "5" and "abc".
			try {
				result.setValue2(new BigDecimal(value2.toString()));
			} catch (NumberFormatException nfe) {
				result.setValue1(value1.toString());
				result.setValue2(value2.toString());
				return result;
			}
		} else if (value2 instanceof Number) {
			try {
				result.setValue1(new BigDecimal(value1.toString()));
			} catch (NumberFormatException nfe) {
				result.setValue1(value1.toString());
				result.setValue2(value2.toString());
				return result;
			}
		} else if (value1 instanceof String && value2 instanceof String) {
			try {
				BigDecimal convertedValue1 = new BigDecimal(value1.toString());
				BigDecimal convertedValue2 = new BigDecimal(value2.toString());
				result.setValue1(convertedValue1);
				result.setValue2(convertedValue2);
				return result;
			} catch (NumberFormatException nfe) {
				result.setValue1(value1.toString());
				result.setValue2(value2.toString());
				return result;
			}
		} else {
			// Any other mix, such as a Date against a Boolean, is compared as text.
			result.setValue1(value1.toString());
			result.setValue2(value2.toString());
		}
		return result;
	}
}
