/*
 * Decides whether the left operand is less than the right, returning a context-made boolean, or
 * AnyValue when either operand is AnyValue.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.BaseModelSupport;

import java.io.Serializable;

public class LessThanExpression extends BinaryExpressionBase implements IEqualToExpression {
	public static final String PORTABLE_TAG = "lt";
	
	public LessThanExpression() {}
	
	public LessThanExpression(IValue lhs, IValue rhs) {
		super(lhs, rhs);
	}
	
	@Override
	protected IValue resolve(IValueResolutionContext context, Serializable lhs1, Serializable rhs1) throws ValueResolutionFailure {
		if (lhs1 instanceof AnyValue || rhs1 instanceof AnyValue) {
			return context.makePortableValue(AnyValue.INSTANCE);
		} else {
			boolean result;
			
			// Null sorts below every non-null value: a null left with a non-null right is true,
			// while two nulls are not less than each other.
			if (lhs1 == null && rhs1 == null) {
				result = false;
			} else if (lhs1 == null) {
				result = true;
			} else if (rhs1 == null) {
				result = false;
			} else {
				Serializable lhs = lhs1;
				Serializable rhs = rhs1;
				
				// Coercion applies to operands of different classes and to two Strings; "abc"
				// against "abd" fails to parse, stays as text, and compares true.
				if (!lhs1.getClass().equals(rhs1.getClass()) || (lhs1 instanceof String && rhs1 instanceof String)) {
					ResolvableSupport.CoercedValues coercedValues = ResolvableSupport.coerceValues(lhs1, rhs1);
					lhs = coercedValues.getValue1();
					rhs = coercedValues.getValue2();
				}
				
				// Normalising after coercion means numeric text has already become BigDecimal and
				// is left alone.
				if (context.isNormaliseStrings()) {
					if (lhs instanceof String) {
						lhs = BaseModelSupport.normalize((String)lhs, true, true);
					}
					if (rhs instanceof String) {
						rhs = BaseModelSupport.normalize((String)rhs, true, true);
					}
				}
				
				if (lhs instanceof Comparable<?> && rhs instanceof Comparable<?>) {
					@SuppressWarnings({"rawtypes","unchecked"})
					int comparisonResult = ((Comparable)lhs).compareTo(rhs);
					result = comparisonResult < 0;
				} else {
					// Non-Comparable operands are ordered by their toString text.
					result = lhs.toString().compareTo(rhs.toString()) < 0;
				}
			}

			return context.makePortableValue(result);
		}
	}
}
