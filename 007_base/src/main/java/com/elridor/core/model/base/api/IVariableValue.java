package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.util.List;

/**
 *
 *         IValue that extracts some simple value or structure instance from some
 *         other value and stores it as a value of its own.
 */
public interface IVariableValue extends IValue, IResolvableValue {
	
	boolean isTopLevel();

	/**
	 * Paths are applied in order, each navigating into the result of the previous one.
	 */
	List<IVariableValuePath> getPaths();

}
