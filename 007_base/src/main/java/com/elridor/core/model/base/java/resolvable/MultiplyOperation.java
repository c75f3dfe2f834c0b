/*
 * Multiplies two resolved operands as BigDecimals. Both must convert through toBigDecimal, or
 * resolution fails with an error naming each side's type. AnyValue on either side yields AnyValue.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;
import java.math.BigDecimal;

public class MultiplyOperation extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "mult";

    public MultiplyOperation() {
        super();
    }

    public MultiplyOperation(IValue lhs, IValue rhs) {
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
                // The scales add and no rounding is applied, so 1.5 times 2.00 gives 3.000.
                Serializable result = lhsBD.multiply(rhsBD);
                return context.makePortableValue(result);

            } else {
                // For example, true times 2 fails with "found Boolean and numeric". A null operand
                // is reported using the context's null display text.
                throw new ValueResolutionFailure(this, "Expecting numeric values, but found " + toNumericTypeName(context, lhs, lhsBD) + " and " + toNumericTypeName(context, rhs, rhsBD));
            }
        }
    }
}
