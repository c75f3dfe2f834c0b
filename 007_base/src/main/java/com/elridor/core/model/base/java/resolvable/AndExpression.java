/*
 * Logical AND over two resolved operands, with a Boolean returned through the context. AnyValue
 * counts as true, so an unknown operand leaves the outcome to the other side.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class AndExpression extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "and";

    public AndExpression() {
        super();
    }

    public AndExpression(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure {
        if (lhs instanceof AnyValue) lhs = true;
        if (rhs instanceof AnyValue) rhs = true;
        boolean result;
        if (lhs instanceof Boolean && rhs instanceof Boolean) {
            result = (Boolean) lhs && (Boolean) rhs;
        } else {
            // Operands that are not Booleans count as false, because only Boolean.TRUE passes the
            // equals test. That includes null and the string "true".
            result = Boolean.TRUE.equals(lhs) && Boolean.TRUE.equals(rhs);
        }
        return context.makePortableValue(result);
    }
}
