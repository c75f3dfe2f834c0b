/*
 * Less-than test between two resolved operands, returning a boolean, or the wildcard when either
 * side is the wildcard. Null sorts below every non-null value, so a null left is less than a
 * non-null right and two nulls give false. Non-null operands of different classes are first
 * coerced to a common pair, and strings are optionally normalised before comparing.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.BaseModelSupport;

import java.io.Serializable;

public class LessThanExpression extends BinaryExpressionBase
        implements IEqualToExpression {

    public static final String PORTABLE_TAG = "lt";
    
    public LessThanExpression() {
    }

    public LessThanExpression(final IValue lhsValue, final IValue rhsValue) {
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
            result = false;
        
        else if (lhsValue == null) {
            result = true;
        }
        else if (rhsValue == null) {
            result = false;
        }
        else {
            // Working copies receive the coerced or normalised values while the originals still
            // drive the class check.
            Serializable lhsValue2 = lhsValue;
            Serializable rhsValue2 = rhsValue;

            // Coercion runs only when the raw classes differ; same-class operands such as two
            // Strings go straight to comparison.
            if (!lhsValue.getClass().equals(rhsValue.getClass())) {
                final ResolvableSupport.CoercedValues testValues = ResolvableSupport.coerceValues(lhsValue, rhsValue);
                lhsValue2 = testValues.getValue1();
                rhsValue2 = testValues.getValue2();
            }

            if (context.isNormaliseStrings()) {
                lhsValue2 = (lhsValue2 instanceof String) ?
                        BaseModelSupport.normalize((String) lhsValue2, true, true) : lhsValue2;
                rhsValue2 = (rhsValue2 instanceof String) ?
                        BaseModelSupport.normalize((String) rhsValue2, true, true) : rhsValue2;
            }

            // Two Comparable values use their natural order, otherwise their toString forms are
            // compared; string order is by character code, so "Z" is less than "a" and "apple"
            // less than "banana".
            if ((lhsValue2 instanceof Comparable)
                    && (rhsValue2 instanceof Comparable))
                result = ((Comparable) lhsValue2).compareTo(rhsValue2) < 0;
            else {
                result = lhsValue2.toString().compareTo(rhsValue2.toString()) < 0;
            }
        }
 
        return context.makePortableValue(result);
    }
}
