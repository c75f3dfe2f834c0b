/*
 * Evaluates lhs <= rhs on resolved operands and returns a Boolean. AnyValue on either side yields
 * AnyValue. Null ranks below every value, so null <= null and null <= X are true, while X <= null
 * is false.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class LessThanOrEqualToExpression extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "le";

    public LessThanOrEqualToExpression() {
        super();
    }

    public LessThanOrEqualToExpression(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure{
        if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
            return context.makePortableValue(AnyValue.INSTANCE);
        } else {
            boolean result;

            if (lhs == null && rhs == null) {
                result = true;
            } else if (lhs == null) {
                result = true;
            } else if (rhs == null) {
                result = false;
            } else {
                // Operands of mixed classes go through ResolvableSupport.coerceValues first, and
                // the comparison below uses its outputs.
                if (!lhs.getClass().equals(rhs.getClass())) {
                    ResolvableSupport.CoercedValues coercedValues = ResolvableSupport.coerceValues(lhs, rhs);
                    lhs = coercedValues.getValue1();
                    rhs = coercedValues.getValue2();
                }

                if (lhs instanceof Comparable && rhs instanceof Comparable) {
                    result = ((Comparable) lhs).compareTo(rhs) <= 0;
                } else {
                    // This fallback compares string forms by character code. Equal strings give
                    // true, and "9" <= "10" gives false.
                    result = lhs.toString().compareTo(rhs.toString()) <= 0;
                }
            }

            return context.makePortableValue(result);
        }
    }
}
