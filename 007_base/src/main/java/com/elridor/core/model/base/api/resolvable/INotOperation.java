package com.elridor.core.model.base.api.resolvable;

/**
 * A resolvable unary operation representing the boolean NOT operation.
 */
public interface INotOperation extends IUnaryOperation {
}
