/*
 * Equality test between two resolved operands, producing a logged boolean, or the wildcard when
 * either side is the wildcard. When either side is null, empty strings count as null and the
 * result is true only if both end up null. Otherwise mismatched classes are coerced to a common
 * pair and strings are optionally normalised. Values of one Comparable class are then compared
 * with compareTo, and anything else with equals.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.BaseModelSupport;

import java.io.Serializable;

public class EqualToExpression extends BinaryExpressionBase
        implements IEqualToExpression {

    public static final String PORTABLE_TAG = "eq";

    public EqualToExpression() {
    }

    public EqualToExpression(final IValue lhsValue, final IValue rhsValue) {
        super(lhsValue, rhsValue);
    }

    @Override
    protected IValue resolve(final IValueResolutionContext context,
            Serializable lhsValue, Serializable rhsValue)
            throws ValueResolutionFailure {

        if ((lhsValue instanceof AnyValue) || (rhsValue instanceof AnyValue)) {
           context.logRelational("Testing condition.  " + lhsValue + " = " + rhsValue + ", result: " + AnyValue.INSTANCE);
           return context.makePortableValue(AnyValue.INSTANCE);
        }

        final boolean result;
        if ((lhsValue == null) || (rhsValue == null)) {

            // Normalisation runs before the empty check, so any string that is empty after
            // normalisation also counts as null; e.g. null against "" gives true.
            if (context.isNormaliseStrings()) {
                if (lhsValue instanceof String) {
                    lhsValue = BaseModelSupport.normalize((String) lhsValue, true, true);
                }
                if (rhsValue instanceof String) {
                    rhsValue = BaseModelSupport.normalize((String) rhsValue, true, true);
                }
            }

            // an empty string counts as null
            if ((lhsValue instanceof String) && ((String) lhsValue).isEmpty())
                lhsValue = null;

            if ((rhsValue instanceof String) && ((String) rhsValue).isEmpty())
                rhsValue = null;

            result = (lhsValue == null) && (rhsValue == null);
        }

        else {

            // Coercion runs only when the raw classes differ; two Strings or two Integers go
            // straight to comparison.
            if (!lhsValue.getClass().equals(rhsValue.getClass())) {
                final ResolvableSupport.CoercedValues testValues = ResolvableSupport.coerceValues(lhsValue, rhsValue);
                lhsValue = testValues.getValue1();
                rhsValue = testValues.getValue2();
            }

            if (context.isNormaliseStrings()) {
                if (lhsValue instanceof String) {
                    lhsValue = BaseModelSupport.normalize((String) lhsValue, true, true);
                }
                if (rhsValue instanceof String) {
                    rhsValue = BaseModelSupport.normalize((String) rhsValue, true, true);
                }
            }

            // compareTo is used only when both classes match, so numbers differing only in scale
            // compare equal: BigDecimal 2.0 against 2.00 gives true, where equals would give
            // false.
            if ((lhsValue instanceof Comparable)
                    && (rhsValue instanceof Comparable)
                    && lhsValue.getClass().equals(rhsValue.getClass())) {

                result = ((Comparable) lhsValue).compareTo(rhsValue) == 0;
            }
            else {
                result = lhsValue.equals(rhsValue);
            }
        }

        // The log shows the operands after coercion and normalisation, not as they were resolved.
        context.logRelational("Resolving EqualTo.  " + lhsValue + " = " + rhsValue + ", result: " + result);
        return context.makePortableValue(result);
    }
}
