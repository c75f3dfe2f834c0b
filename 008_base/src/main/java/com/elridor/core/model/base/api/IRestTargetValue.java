package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * A REST target reference. A value holding a target, generally used to initialise a 
 * IRestCallValue so it knows the host name etc.
 * 
 *
 */
public interface IRestTargetValue extends IValue, IHasUriString, IPortable {

	/**
	 * Portable form tag; keep it stable so saved REST targets still load.
	 */
	String PORTABLE_TAG = "restTarget";
	
	
}
