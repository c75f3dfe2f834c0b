package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable binary operation representing the remainder of dividing two values.
 */
public interface IModulusOperation extends IBinaryOperation {
}
