/*
 * Gives an object an ordered list of parameter value sources that can be replaced, appended to,
 * inserted into at a position, or pruned.
 */
package com.elridor.core.model.test.api;

import java.util.List;

public interface IHasParameterValueSources {

	List<IParameterValueSource> getParameterValueSources();
	
	void setParameterValueSources(List<IParameterValueSource> parameterValueSources);
	
	void addParameterValueSource(IParameterValueSource parameterValueSource);

	void addParameterValueSource(IParameterValueSource parameterValueSource, int index);

	void removeParameterValueSource(IParameterValueSource parameterValueSource);
	
}
