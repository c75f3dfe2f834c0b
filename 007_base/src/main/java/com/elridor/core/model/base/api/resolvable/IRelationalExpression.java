package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable binary expression which compares two values.
 */
public interface IRelationalExpression extends IBinaryOperation {
}
