package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * Common value and name attributes that are used when adding name value pairs to the desired capabilities of a
 * ISelectedBrowserConfiguration or for named values used to specify connection parameters or host means criteria
 * 
 *
 */
public interface INameAndValue extends IPortable {
	
	/**
	 * Tag naming this type in its portable form; keep it stable so existing portable data still
	 * matches.
	 */
	String PORTABLE_TAG="nameAndValue";
	
    /**
     * @return the name
     */
    String getName();

    String getValue();
}
