/*
 * Logical OR of two operand values that have already been resolved to Serializable form. Either
 * operand being an AnyValue yields AnyValue, and otherwise the result is a portable boolean.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IEqualToExpression;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.io.Serializable;

public class OrExpression extends BinaryExpressionBase implements IEqualToExpression {
	public static final String PORTABLE_TAG = "or";
	
	public OrExpression() {
		super();
	}

	public OrExpression(IValue lhs, IValue rhs) {
		super(lhs, rhs);
	}

	@Override
	protected IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs)
			throws ValueResolutionFailure {
		// The wildcard check comes before the boolean test, so true OR AnyValue gives AnyValue
		// rather than true.
		if (lhs instanceof AnyValue || rhs instanceof AnyValue) {
			return context.makePortableValue(AnyValue.INSTANCE);
		}

		boolean result = false;
		// Only a real Boolean true counts. Null, the String "true" or the number 1 all count as
		// false.
		if (lhs instanceof Boolean && ((boolean) (Boolean) lhs) == true) {
			result = true;
		} else if (rhs instanceof Boolean && ((boolean) (Boolean) rhs) == true) {
			result = true;
		}
		return context.makePortableValue(result);
	}
}
