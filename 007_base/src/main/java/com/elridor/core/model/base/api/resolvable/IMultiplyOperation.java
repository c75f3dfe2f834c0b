package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable binary operation representing the multiplication of two values.
 */
public interface IMultiplyOperation extends IBinaryOperation {
}
