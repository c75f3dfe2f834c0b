package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 * VariableValuePath that navigates into a column or field of a Record/Row that
 * matches the criteria of the condition value string expression. The object
 * model of the matched element is targeted for navigation by subsequent path
 * elements.
 *
 */
public interface IVariableValueCondition extends IVariableValuePathFilter, IResolvableValue {
	
	/**
	 * The condition is itself a value, so it may need resolving before rows are matched.
	 */
	IValue getCondition();

}
