/*
 * Takes the BigDecimal remainder of two resolved operands. Both must convert through toBigDecimal,
 * or resolution fails with an error naming each side's type. AnyValue on either side yields
 * AnyValue.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;
import java.math.BigDecimal;

public class ModulusOperation extends BinaryExpressionBase implements IEqualToExpression {

    static final public String PORTABLE_TAG = "mod";

    public ModulusOperation() {
        super();
    }

    public ModulusOperation(IValue lhs, IValue rhs) {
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
                // The sign follows the dividend: -7 mod 3 gives -1, 7 mod -3 gives 1, and 5.5 mod
                // 2 gives 1.5. A zero divisor fails resolution.
                if (rhsBD.signum() == 0)
                    throw new ValueResolutionFailure(this, "Cannot divide " + lhsBD + " by " + rhsBD);
                // The remainder keeps the operands' scale, so 7.50 mod 2 gives 1.50.
                Serializable result = lhsBD.remainder(rhsBD);
                return context.makePortableValue(result);

            } else {
                // Null is not numeric here, so a null operand fails with the context's null
                // display text, whereas AddOperation concatenates null.
                throw new ValueResolutionFailure(this, "Expecting numeric values, but found " + toNumericTypeName(context, lhs, lhsBD) + " and " + toNumericTypeName(context, rhs, rhsBD));
            }
        }
    }
}
