/*
 * Exposes the list of features that a test execution host offers.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IFeature;

import java.util.List;

public interface ITestExecutionHost
{
	List<IFeature> getHostFeatures();
}
