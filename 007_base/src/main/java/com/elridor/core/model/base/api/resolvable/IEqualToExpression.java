package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable equality expression.
 */
public interface IEqualToExpression extends IRelationalExpression {
}
