package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 *
 *         An IValue that can be specified as the filter of an
 *         VariableValuePath, either as a string or actual value.
 */
public interface IVariableValuePathFilter extends IValue, IResolvableValue, IPortable {

}
