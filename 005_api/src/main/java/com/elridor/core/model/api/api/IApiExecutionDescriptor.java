/*
 * Read-only view of an executable's name, the plugin assembly it belongs to and a reference to its
 * execution container.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IReference;

public interface IApiExecutionDescriptor extends IHasId, IHasName
{
	String getExecutableName();
	IApiPluginAssembly getAssembly();
	IReference getExecutionContainerReference();
}
