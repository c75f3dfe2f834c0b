/*
 * A portable value addressed by a URI string, serialised under its own tag.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface IUiTargetValue extends IValue, IHasUriString, IPortable {
	
	String PORTABLE_TAG = "uiTarget";
	
}
