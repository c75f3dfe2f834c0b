/*
 * Tests two resolved operands for inequality and returns a Boolean. AnyValue on either side yields
 * AnyValue. Operands of different classes are first passed through ResolvableSupport.coerceValues,
 * and the coerced pair is what gets compared.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class NotEqualToExpression extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "ne";

    public NotEqualToExpression() {
        super();
    }

    public NotEqualToExpression(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure {
        if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
            return context.makePortableValue(AnyValue.INSTANCE);
        } else {
            boolean result;

            if (lhs == null || rhs == null) {
                // Exactly one null gives true, and two nulls give false.
                result = lhs != null || rhs != null;
            } else {
                if (!lhs.getClass().equals(rhs.getClass())) {
                    ResolvableSupport.CoercedValues coercedValues = ResolvableSupport.coerceValues(lhs, rhs);
                    lhs = coercedValues.getValue1();
                    rhs = coercedValues.getValue2();
                }

                // compareTo is used whenever both operands are Comparable, so BigDecimal 2.0 and
                // 2.00 count as not unequal even though equals says they differ.
                if (lhs instanceof Comparable && rhs instanceof Comparable) {
                    result = ((Comparable) lhs).compareTo(rhs) != 0;
                } else {
                    result = !lhs.equals(rhs);
                }
            }

            return context.makePortableValue(result);
        }
    }
}
