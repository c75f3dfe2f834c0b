/*
 * Division expression over two operands that must both convert to BigDecimal. A wildcard operand
 * short-circuits to the wildcard, and a non-numeric operand fails resolution with a message naming
 * both operand types. Otherwise the exact quotient is tried first, with a rounded quotient as the
 * fallback.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DivideOperation extends BinaryExpressionBase
        implements IEqualToExpression {

    public static final String PORTABLE_TAG = "div";

    public DivideOperation() {
    }

    public DivideOperation(final IValue lhsValue, final IValue rhsValue) {
        super(lhsValue, rhsValue);
    }

    @Override
    protected IValue resolve(final IValueResolutionContext context,
            final Serializable lhsValue, final Serializable rhsValue)
            throws ValueResolutionFailure {

        if ((lhsValue instanceof AnyValue) || (rhsValue instanceof AnyValue)) {
            return context.makePortableValue(AnyValue.INSTANCE);
        }

        final BigDecimal lhsBD_val = toBigDecimal(lhsValue);
        final BigDecimal rhsBD_val = toBigDecimal(rhsValue);

        // Example: 6 divided by "abc" fails with "Expecting numeric values, but found numeric and
        // String".
        if ((lhsBD_val == null) || (rhsBD_val == null)) {
            throw new ValueResolutionFailure(this,
                    "Expecting numeric values, but found " + toNumericTypeName(context, lhsValue, lhsBD_val) + " and " + toNumericTypeName(context, rhsValue, rhsBD_val));
        }

        Serializable result;

        try {
            // Exact division keeps a terminating result as is, e.g. 10 / 4 gives 2.5, and throws
            // when the quotient never terminates.
            result = lhsBD_val.divide(rhsBD_val);
        }
        catch (final ArithmeticException aEx) {
            // an exact quotient has no terminating expansion, so round to 16 places
            if ((aEx.getMessage() == null) || (!aEx.getMessage().contains("Non-terminating decimal expansion")))
                throw new ValueResolutionFailure(this, "Cannot divide " + lhsBD_val + " by " + rhsBD_val + ": " + aEx.getMessage());
            // For example, 1 / 3 gives 0.3333333333333333. Other ArithmeticExceptions, such as
            // division by zero, fail resolution in the check above.
            result = lhsBD_val.divide(rhsBD_val, 16, RoundingMode.HALF_UP);
        }

        // The quotient is returned as a BigDecimal wrapped by the context, even when both inputs
        // were integers.
        return context.makePortableValue(result);
    }
}
