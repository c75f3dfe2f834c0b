package com.elridor.core.model.base.api;

import java.util.List;

/**
 * The wildcard return type lets callers read parameters but add nothing except null.
 */
public interface IParameterSource {

	/**
	 * Creates a set of parameter instances from a parameter source definition.
	 *
	 * @param propertyValues	The property values from which the parameters can be generated.
	 * @return					A list of instances of parameters to be added to the child test.
	 */
	List<? extends IParameter> generateParameters(List<IPropertyValue<String>> propertyValues);
}
