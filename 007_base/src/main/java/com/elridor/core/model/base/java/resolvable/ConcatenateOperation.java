/*
 * Joins the string forms of two resolved operands, treating null as empty. AnyValue on either side
 * yields AnyValue. Unlike AddOperation, no numeric conversion is tried, so 2 and 3 give "23".
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class ConcatenateOperation extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "concat";

    public ConcatenateOperation() {
        super();
    }

    public ConcatenateOperation(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure {
        if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
            return context.makePortableValue(AnyValue.INSTANCE);
        } else {
            // Two nulls give the empty string, not null.
            String lhsString = (lhs == null ? "" : lhs.toString());
            String rhsString = (rhs == null ? "" : rhs.toString());
            String result = lhsString + rhsString;
            return context.makePortableValue(result);
        }
    }
}
