package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable less-than expression.
 */
public interface ILessThanExpression extends IRelationalExpression {
}
