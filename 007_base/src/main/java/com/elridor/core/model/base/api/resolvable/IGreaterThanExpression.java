package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable greater-than expression.
 */
public interface IGreaterThanExpression extends IRelationalExpression {
}
