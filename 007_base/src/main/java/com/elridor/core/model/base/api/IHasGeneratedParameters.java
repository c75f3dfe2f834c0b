/*
 * Owner of generated parameters. It supports lookup by name, replacing the whole list, appending,
 * inserting at an index and removing.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasGeneratedParameters {
	List<IParameter> getGeneratedParameters();

	IParameter getGeneratedParameter(String name);

	void setGeneratedParameters(List<IParameter> parameters);

	void addGeneratedParameter(IParameter parameter);

	void addGeneratedParameter(int index, IParameter parameter);

	void removeGeneratedParameter(IParameter parameter);
}
