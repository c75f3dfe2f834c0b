/*
 * Owner of input parameters, found by IIdentifier or by name. Parameters can be appended, inserted
 * at an index or removed, and the whole list can be replaced.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasParameters {
	List<IParameter> getParameters();

	IParameter getParameter(IIdentifier parameterId);

	IParameter getParameter(String targetName);

	void setParameters(List<IParameter> parameters);

	void addParameter(IParameter parameter);

	void addParameter(int index, IParameter parameter);

	void removeParameter(IParameter parameter);
}
