/*
 * Owner of output parameters, found by IIdentifier or by name. It supports appending, indexed
 * insertion, replacing the whole list and removal, in the same shape as IHasParameters for the
 * output side.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasOutputParameters {
	List<IParameter> getOutputParameters();

	IParameter getOutputParameter(IIdentifier parameterId);

	IParameter getOutputParameter(String targetName);

	void setOutputParameters(List<IParameter> outputParameters);

	void addOutputParameter(IParameter outputParameter);

	void addOutputParameter(int index, IParameter outputParameter);

	void removeOutputParameter(IParameter outputParameter);
}
