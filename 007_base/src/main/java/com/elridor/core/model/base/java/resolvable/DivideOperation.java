/*
 * Divides two resolved operands as BigDecimals. Both must convert through toBigDecimal, or
 * resolution fails with an error naming each side's type. AnyValue on either side yields AnyValue.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DivideOperation extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "div";

    public DivideOperation() {
        super();
    }

    public DivideOperation(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure{
        if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
            return context.makePortableValue(AnyValue.INSTANCE);
        } else {
            BigDecimal lhsBD = toBigDecimal(lhs);
            BigDecimal rhsBD = toBigDecimal(rhs);

            if (lhsBD != null && rhsBD != null) {
                // BigDecimal.divide without a MathContext needs an exact quotient: 1 / 4 gives
                // 0.25, while 1 / 3 is rounded to 16 places and a zero divisor fails resolution.
                Serializable result;
                try {
                    result = lhsBD.divide(rhsBD);
                } catch (ArithmeticException e) {
                    // The zero check runs only after the exact divide has thrown. With a non-zero
                    // divisor the throw means the quotient does not terminate, so the 16-place
                    // HALF_UP division takes over, turning 2 / 3 into 0.6666666666666667.
                    if (rhsBD.signum() == 0)
                        throw new ValueResolutionFailure(this, "Cannot divide " + lhsBD + " by " + rhsBD + ": " + e.getMessage());
                    result = lhsBD.divide(rhsBD, 16, RoundingMode.HALF_UP);
                }
                return context.makePortableValue(result);

            } else {
                // For example, "abc" / 2 fails with "found String and numeric". A null operand is
                // reported using the context's null display text.
                throw new ValueResolutionFailure(this, "Expecting numeric values, but found " + toNumericTypeName(context, lhs, lhsBD) + " and " + toNumericTypeName(context, rhs, rhsBD));
            }
        }
    }
}
