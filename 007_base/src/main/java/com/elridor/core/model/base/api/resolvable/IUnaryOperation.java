package com.elridor.core.model.base.api.resolvable;

import com.elridor.core.model.base.api.IValue;

/**
 * An resolvable expression with one operand. Examples include the "not" operation in a
 * logical condition.
 */
public interface IUnaryOperation extends IValue, IResolvableValue {

    /**
     * Returns the value of the Left Hand Side of this operation.
     * 
     * @return the value of the Left Hand Side of this operation
     */
    IValue getLhsValue();

}
