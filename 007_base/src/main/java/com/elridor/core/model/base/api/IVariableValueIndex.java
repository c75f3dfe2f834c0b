package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 *
 *         VariableValuePath that navigates into a specific column or field of a
 *         Record/Row. The object model of the element so indexed is targeted for
 *         navigation by subsequent path elements.
 */
public interface IVariableValueIndex extends IVariableValuePathFilter, IResolvableValue {
	
	IValue getIndexValue();
	/**
	 * When true, index 1 selects the first element; otherwise index 0 does.
	 */
	boolean isOneBased();	// Should this index be treated as 1 based ?

}
