/*
 * Tests two resolved operands for equality and returns a Boolean. AnyValue on either side yields
 * AnyValue. Two nulls are equal and a single null is not. Operands of different classes are first
 * passed through ResolvableSupport.coerceValues, and the coerced pair is what gets compared.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class EqualToExpression extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "eq";

    public EqualToExpression() {
        super();
    }

    public EqualToExpression(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure {
        if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
            return context.makePortableValue(AnyValue.INSTANCE);
        } else {
            boolean result;

            if (lhs != null && rhs != null) {
                if (!lhs.getClass().equals(rhs.getClass())) {
                    // get some kind of lowest common denominator representation
                    ResolvableSupport.CoercedValues coercedValues = ResolvableSupport.coerceValues(lhs, rhs);
                    lhs = coercedValues.getValue1();
                    rhs = coercedValues.getValue2();
                }

                // compareTo is preferred so that equal magnitudes with different scales match:
                // BigDecimal 2.0 and 2.00 compare as 0 even though equals says false. If coercion
                // still leaves two different classes, plain equals decides.
                if (lhs instanceof Comparable && rhs instanceof Comparable && lhs.getClass().equals(rhs.getClass())) {
                    result = ((Comparable) lhs).compareTo(rhs) == 0;
                } else {
                    result = lhs.equals(rhs);
                }

            } else {
                result = lhs == null && rhs == null;
            }

            return context.makePortableValue(result);
        }
    }
}
