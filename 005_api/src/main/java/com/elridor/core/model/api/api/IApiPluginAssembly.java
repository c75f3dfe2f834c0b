/*
 * Read-only description of a plugin assembly: its path, its module reference, and the requirements
 * its test execution container must meet.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;

public interface IApiPluginAssembly extends IHasId, IHasName
{
	ITestExecutionContainerRequirements getTestExecutionContainerRequirements();
	IApiPluginModuleReference getApiPluginModuleReference();
	String getAssemblyPath();
}
