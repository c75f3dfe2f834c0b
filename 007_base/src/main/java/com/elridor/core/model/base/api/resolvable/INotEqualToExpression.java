package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable inequality expression.
 */
public interface INotEqualToExpression extends IRelationalExpression {
}
