/*
 * Adds no members of its own and carries only what IHasId declares.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasId;

public interface IApiPluginModuleReference extends IHasId
{
}
