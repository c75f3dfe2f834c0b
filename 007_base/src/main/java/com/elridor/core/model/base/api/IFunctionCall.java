/*
 * Resolvable value that calls a test function identified by id, with a mutable argument list.
 * Arguments can be found by name or by their IParameter. It repeats several IHasArguments methods
 * without extending that interface.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.util.List;

public interface IFunctionCall extends IValue, IResolvableValue {
	IIdentifier getTestFunctionId();

	void setTestFunctionId(IIdentifier testFunctionId);

	List<IArgument> getArguments();

	IArgument getArgument(String name);

	IArgument getArgument(IParameter parameter);

	void setArguments(List<IArgument> arguments);

	void addArgument(IArgument argument);

	void removeArgument(IArgument argument);
}
