/*
 * Brings a pair of operand values to one common type. If both are Numbers and both parse, both
 * become BigDecimal; otherwise both become strings. The CoercedValues holder starts with the
 * original values and is updated in place.
 */
package com.elridor.core.model.base.java.resolvable;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResolvableSupport {
	public static class CoercedValues {
		private Serializable value1;
		private Serializable value2;

		public CoercedValues(Serializable value1, Serializable value2) {
			super();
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

		// Example: Integer 5 and Double 2.5 become BigDecimal 5 and 2.5. A value that is already a
		// BigDecimal is kept as it is.
		if (value1 instanceof Number && value2 instanceof Number) {
			// both treated as numeric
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

			return result;
		}

		// otherwise, both are treated as strings
		result.setValue1(value1.toString());
		result.setValue2(value2.toString());

		return result;
	}

}
