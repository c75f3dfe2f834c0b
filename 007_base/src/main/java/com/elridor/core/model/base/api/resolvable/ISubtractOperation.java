package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable binary operation representing the subtraction of two values.
 */
public interface ISubtractOperation extends IBinaryOperation {
}
