package com.elridor.core.model.base.api;

/**
 *         Argument value holder that can represent a Value that has yet to be
 *         resolved.
 */
public interface IUnresolvedArgumentValue extends IArgumentValue {
	
	/**
	 * Retrieve the unresolved argument value as a literal String value expression. This may
	 * be a single variable expression (e.g. VAR.) or a more complex template
	 * which can contain any number of variable expressions.
	 * 
	 * @return The String expression entered in the argument input field.
	 */
	String unresolvedValue();
}
