/*
 * Less-than-or-equal test between two resolved operands, returning a boolean, or the wildcard when
 * either side is the wildcard. Null sorts below every non-null value and two nulls count as equal,
 * so both-null and a null left give true, while a null right against a non-null left gives false.
 * Non-null operands of different classes are first coerced to a common pair, and strings are
 * optionally normalised.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.BaseModelSupport;

import java.io.Serializable;

public class LessThanOrEqualToExpression extends BinaryExpressionBase
        implements IEqualToExpression {

    
    public static final String PORTABLE_TAG = "le";
    
    public LessThanOrEqualToExpression() {
    }

    public LessThanOrEqualToExpression(final IValue lhsValue, final IValue rhsValue) {
        super(lhsValue, rhsValue);
    }
    
    @Override
    protected IValue resolve(final IValueResolutionContext context,
            final Serializable lhsValue, final Serializable rhsValue)
            throws ValueResolutionFailure {
 
        if ((lhsValue instanceof AnyValue) || (rhsValue instanceof AnyValue))
            return context.makePortableValue(AnyValue.INSTANCE);

        final boolean result;
        if ((lhsValue == null) && (rhsValue == null))
            result = true;
        
        else if (lhsValue == null) {
            result = true;
        }
        else if (rhsValue == null) {
            result = false;
        }
        else {
            // Working copies receive the coerced or normalised values while the originals still
            // drive the class check.
            Serializable lhsVal = lhsValue;
            Serializable rhsVal = rhsValue;

            // Coercion runs only when the raw classes differ; same-class operands such as two
            // Integers go straight to comparison.
            if (!lhsValue.getClass().equals(rhsValue.getClass())) {
                final ResolvableSupport.CoercedValues testValues = ResolvableSupport.coerceValues(lhsValue, rhsValue);
                lhsVal = testValues.getValue1();
                rhsVal = testValues.getValue2();
            }

            if (context.isNormaliseStrings()) {
                lhsVal = (lhsVal instanceof String) ?
                        BaseModelSupport.normalize((String) lhsVal, true, true) : lhsVal;
                rhsVal = (rhsVal instanceof String) ?
                        BaseModelSupport.normalize((String) rhsVal, true, true) : rhsVal;
            }

            // Two Comparable values use their natural order, otherwise their toString forms are
            // compared lexicographically; e.g. 3 against 3 gives true, "b" against "a" gives
            // false.
            if ((lhsVal instanceof Comparable)
                    && (rhsVal instanceof Comparable))
                result = ((Comparable) lhsVal).compareTo(rhsVal) <= 0;
            else {
                result = lhsVal.toString().compareTo(rhsVal.toString()) <= 0;
            }
        }
 
        return context.makePortableValue(result);
    }
}
