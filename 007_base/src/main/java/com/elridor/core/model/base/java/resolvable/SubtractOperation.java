/*
 * Subtracts the right operand from the left and returns the exact BigDecimal difference as a
 * portable value. An AnyValue operand makes the result AnyValue, and operands that cannot be
 * converted to numbers raise ValueResolutionFailure.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;
import java.math.BigDecimal;

public class SubtractOperation extends BinaryExpressionBase implements IEqualToExpression {
	public static final String PORTABLE_TAG = "sub";

	public SubtractOperation() {
		super();
	}

	public SubtractOperation(IValue lhs, IValue rhs) {
		super(lhs, rhs);
	}

	@Override
	protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs)
			throws ValueResolutionFailure {
		// This check runs before any numeric conversion, so a wildcard operand never triggers the
		// non-numeric failure.
		if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
			return context.makePortableValue(AnyValue.INSTANCE);
		}

		BigDecimal lhsBD = toBigDecimal(lhs);
		BigDecimal rhsBD = toBigDecimal(rhs);

		// The code treats a null conversion result as a non-numeric operand. The failure message
		// names the types of both operands.
		if (lhsBD == null || rhsBD == null) {
			throw new ValueResolutionFailure(this, "Expecting numeric values, but found " + toNumericTypeName(context, lhs, lhsBD) + " and " + toNumericTypeName(context, rhs, rhsBD));
		}

		// BigDecimal subtraction is exact, and the result's scale is the larger of the two operand
		// scales. For example, 5.50 minus 2 gives 3.50.
		Serializable result = lhsBD.subtract(rhsBD);
		return context.makePortableValue(result);
	}
}
