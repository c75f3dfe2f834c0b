/*
 * Owner of an argument list. It supports lookup by name or by parameter, replacing the whole list,
 * setting a value by name, adding, removing and moving one argument.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasArguments {
	List<IArgument> getArguments();

	IArgument getArgument(String name);

	IArgument getArgument(IParameter parameter);

	void setArguments(List<IArgument> arguments);

	void setArgument(String name, IValue value);

	void addArgument(IArgument argument);

	void removeArgument(IArgument argument);

	void moveArgument(int currentIndex, IArgument argument);
}
