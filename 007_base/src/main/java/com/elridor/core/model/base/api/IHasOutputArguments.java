/*
 * Owner of output arguments. It supports list access, lookup by name or by IParameter, adding,
 * removing and moving. It has the same shape as IHasArguments but works on IOutputArgument.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasOutputArguments {
	List<IOutputArgument> getOutputArguments();

	IOutputArgument getOutputArgument(String name);

	IOutputArgument getOutputArgument(IParameter parameter);

	void setOutputArguments(List<IOutputArgument> arguments);

	void addOutputArgument(IOutputArgument argument);

	void removeOutputArgument(IOutputArgument argument);

	void moveOutputArgument(int currentIndex, IOutputArgument argument);
}
