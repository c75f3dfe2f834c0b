package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable less-than-or-equal-to expression.
 */
public interface ILessThanOrEqualToExpression extends IRelationalExpression {
}
