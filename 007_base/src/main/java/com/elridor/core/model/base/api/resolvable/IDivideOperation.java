package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable binary operation representing the division of two values.
 */
public interface IDivideOperation extends IBinaryOperation {
}
