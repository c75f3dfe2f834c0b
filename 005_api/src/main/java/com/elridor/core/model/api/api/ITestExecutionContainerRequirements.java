/*
 * Lists the feature requirements that a test execution container must satisfy.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IFeatureRequirement;

import java.util.List;

public interface ITestExecutionContainerRequirements
{
	List<IFeatureRequirement> getFeatureRequirements();
}
