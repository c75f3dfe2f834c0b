package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable binary operation representing the addition of two values.
 */
public interface IAddOperation extends IBinaryOperation {
}
