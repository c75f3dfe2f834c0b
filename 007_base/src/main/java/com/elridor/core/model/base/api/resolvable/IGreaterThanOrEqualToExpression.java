package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable greater-than-or-equal-to expression.
 */
public interface IGreaterThanOrEqualToExpression extends IRelationalExpression {
}
