/*
 * Evaluates lhs < rhs on resolved operands and returns a Boolean. AnyValue on either side yields
 * AnyValue. Null ranks below every non-null value, matching the rules in the class comment.
 * Non-null operands of different classes are coerced before they are compared.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class LessThanExpression extends BinaryExpressionBase implements IEqualToExpression {

    /*
    X < null -> false
    null < X -> true
    null < null -> false (\0 < \0)
    */

    static final public String PORTABLE_TAG = "lt";

    public LessThanExpression() {
        super();
    }

    public LessThanExpression(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure{
        if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
            return context.makePortableValue(AnyValue.INSTANCE);
        } else {
            boolean result;

            if (lhs == null && rhs == null) {
                result = false;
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
                    result = ((Comparable) lhs).compareTo(rhs) < 0;
                } else {
                    // This fallback compares string forms by character code, so "10" < "9" is
                    // true, even though the numbers order the other way.
                    result = lhs.toString().compareTo(rhs.toString()) < 0;
                }
            }

            return context.makePortableValue(result);
        }
    }
}
