package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 *
 *         VariableValuePath that navigates into a specific named property of a
 *         Page Object, Static Frame or Dynamic Frame. The object model of the
 *         named element is targeted for navigation by subsequent path elements.
 */
public interface IVariableValueProperty extends IVariableValuePathFilter, IResolvableValue {
	
	/**
	 * The property name is held as a value rather than a String, so it can be resolved.
	 */
	IValue getPropertyName();

}
