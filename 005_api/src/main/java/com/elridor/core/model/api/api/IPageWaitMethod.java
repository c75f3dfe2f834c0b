/*
 * Named wait method that carries parameters and declares no members of its own.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameters;

public interface IPageWaitMethod extends IHasName, IHasParameters
{
}
