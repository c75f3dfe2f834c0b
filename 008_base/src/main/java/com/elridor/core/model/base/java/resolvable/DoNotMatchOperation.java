/*
 * Negated regular-expression test: the left operand's string form is checked against the right
 * operand's string form as a whole-string pattern, and the inverse is returned as a boolean. A
 * wildcard operand yields the wildcard instead; both outcomes are logged.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class DoNotMatchOperation extends BinaryExpressionBase
implements IEqualToExpression {

    private static final long serialVersionUID = -7171350265508080942L;

    public static final String PORTABLE_TAG = "nomatch";

    public DoNotMatchOperation() {
    }

    public DoNotMatchOperation(final IValue lhsValue, final IValue rhsValue) {
        super(lhsValue, rhsValue);
    }

    @Override
    protected IValue resolve(final IValueResolutionContext context, final Serializable lhsValue,
            final Serializable rhsValue) throws ValueResolutionFailure {

        final boolean result;
        if ((lhsValue instanceof AnyValue) || (rhsValue instanceof AnyValue)) {
           context.logRelational("Testing condition.  " + lhsValue + " !~ " + rhsValue + ", result: " + AnyValue.INSTANCE);
           return context.makePortableValue(AnyValue.INSTANCE);
        }
        else {
            // A null operand becomes the empty string, so a null pattern gives false only for an
            // empty or null left side.
            final String lhsString = lhsValue == null ? "" : lhsValue.toString();

            final String rhsString = rhsValue == null ? "" : rhsValue.toString();

            // String.matches must cover the whole string, so "abc" against "b" gives true here
            // while "abc" against "a.*" gives false.
            result = !lhsString.matches(rhsString);
            context.logRelational("Resolving DoNotMatch.  " + lhsValue + " !~ " + rhsValue + ", result: " + result);
        }

        return context.makePortableValue(result);

    }
}
