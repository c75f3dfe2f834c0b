/*
 * Inequality test between two resolved operands, producing a logged boolean, or the wildcard when
 * either side is the wildcard. With a null side, empty strings count as null and the result is
 * true if either side is still non-null; no normalisation happens on that path. Otherwise
 * mismatched classes are coerced and strings optionally normalised. Comparable operands are then
 * compared with compareTo, and others with equals.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.BaseModelSupport;

import java.io.Serializable;

public class NotEqualToExpression extends BinaryExpressionBase implements IEqualToExpression {

	public static final String PORTABLE_TAG = "ne";

	public NotEqualToExpression() {
	}

	public NotEqualToExpression(final IValue lhsValue, final IValue rhsValue) {
		super(lhsValue, rhsValue);
	}

	@Override
	protected IValue resolve(final IValueResolutionContext context, Serializable lhsValue,
			Serializable rhsValue) throws ValueResolutionFailure {

		if ((lhsValue instanceof AnyValue) || (rhsValue instanceof AnyValue)) {
			context.logRelational("Testing condition.  " + lhsValue + " != " + rhsValue + ", result: " + AnyValue.INSTANCE);
			return context.makePortableValue(AnyValue.INSTANCE);
		}

		final boolean result;
		if ((lhsValue == null) || (rhsValue == null)) {

			if ((lhsValue instanceof String) && ((String) lhsValue).isEmpty()) {
				lhsValue = null;
			}

			if ((rhsValue instanceof String) && ((String) rhsValue).isEmpty()) {
				rhsValue = null;
			}

			// Example: null against "" gives false, null against "x" gives true.
			result = (lhsValue != null) || (rhsValue != null);
		}

		else {
			// Coercion runs only when the raw classes differ.
			if (!lhsValue.getClass().equals(rhsValue.getClass())) {
				final ResolvableSupport.CoercedValues testValues = ResolvableSupport.coerceValues(lhsValue, rhsValue);
				lhsValue = testValues.getValue1();
				rhsValue = testValues.getValue2();
			}

			// only normalise the string value
			if (context.isNormaliseStrings()) {
				if (lhsValue instanceof String) {
					lhsValue = BaseModelSupport.normalize((String) lhsValue, true, true);
				}
				if (rhsValue instanceof String) {
					rhsValue = BaseModelSupport.normalize((String) rhsValue, true, true);
				}
			}

			// Two Comparable values use compareTo, so BigDecimal 2.0 against 2.00 counts as equal
			// and gives false.
			if ((lhsValue instanceof Comparable) && (rhsValue instanceof Comparable)) {
				result = ((Comparable) lhsValue).compareTo(rhsValue) != 0;
			}
			else {
				result = !lhsValue.equals(rhsValue);
			}
		}

		// The log shows the operands after coercion and normalisation.
		context.logRelational("Resolving NotEqualTo.  " + lhsValue + " = " + rhsValue + ", result: " + result);
		return context.makePortableValue(result);
	}
}
