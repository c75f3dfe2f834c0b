package com.elridor.core.model.base.api;

/**
 * Base for argument values; it declares only the raw entered text.
 */
public interface IArgumentValue {
	/**
	 * This is the value that was entered into the GUI, which could contain references
	 * and expressions.
	 */
	String getEnteredValue();
}
