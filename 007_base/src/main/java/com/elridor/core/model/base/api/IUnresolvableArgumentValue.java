package com.elridor.core.model.base.api;

import java.util.List;

/**
 *         Argument value holder that can represent a Value that has failed to
 *         resolve and maintain its unresolved value expression.
 */
public interface IUnresolvableArgumentValue extends IArgumentValue {
	
	/**
	 * Retrieve the unresolved argument value as a literal String value expression. This may
	 * be a single variable expression (e.g. VAR.) or a more complex template
	 * which can contain any number of variable expressions.
	 * 
	 * @return The String expression entered in the argument input field.
	 */
	String unresolvedValue();
	
	/**
	 * Reasons resolution failed, kept alongside the unresolved expression returned above.
	 */
	List<String> getResolutionErrors();
}
