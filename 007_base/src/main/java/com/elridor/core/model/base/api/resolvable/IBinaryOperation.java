package com.elridor.core.model.base.api.resolvable;

import com.elridor.core.model.base.api.IValue;

/**
 * An resolvable expression with two operands. Examples include relational
 * expressions, and binary value operations such as Add, Subtract, etc.
 */
public interface IBinaryOperation extends IUnaryOperation {

    /**
     * Returns the value of the Right Hand Side of this binary expression.
     * 
     * @return the value of the Right Hand Side of this binary expression
     */
    IValue getRhsValue();

}
