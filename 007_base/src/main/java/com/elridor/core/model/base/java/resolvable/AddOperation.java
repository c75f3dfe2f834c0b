/*
 * Adds two resolved operands. When toBigDecimal converts both of them, the result is their exact
 * BigDecimal sum. Otherwise their string forms are joined, and a null side adds nothing to the
 * join. AnyValue on either side yields AnyValue, so an unknown input stays unknown.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;
import java.math.BigDecimal;

public class AddOperation extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "add";

    public AddOperation() {
        super();
    }

    public AddOperation(IValue lhs, IValue rhs) {
        super(lhs, rhs);
    }

    @Override
    protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure {
        if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
            return context.makePortableValue(AnyValue.INSTANCE);
        } else {
            Serializable result;
            BigDecimal lhsBD = toBigDecimal(lhs);
            BigDecimal rhsBD = toBigDecimal(rhs);

            if (lhsBD != null && rhsBD != null) {
                result = lhsBD.add(rhsBD);

            } else {
                // For example, 2 and "x" give "2x", while "3" and 4 give 7 because a numeric
                // string parses. A null and 5 give "5", since null never converts to a number.
                result = (lhs == null ? "" : lhs.toString()) + (rhs == null ? "" : rhs.toString());
            }

            return context.makePortableValue(result);
        }
    }
}
