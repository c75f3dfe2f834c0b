/*
 * A portable value addressed by a URI string; it adds no members of its own.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface IUiWaitValue extends IValue, IHasUriString, IPortable {

}
