/*
 * Value for an expression that is not valid. Its content comes back as a String.
 */
package com.elridor.core.model.base.api;

public interface IInvalidExpressionValue extends IValue {

	String getValue();

}
