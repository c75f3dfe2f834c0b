package com.elridor.core.testapi;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;

/**
 * Representation of a cookie supporting serialization and deserialization.
 */
public interface ICookie extends IPortable, Serializable {

	/**
	 * Tag that identifies a cookie in portable serialized form.
	 */
	public static final String PORTABLE_TAG = "cookie";
	
	String getDomain();
	String getName();
	String getPath();
	String getValue();
	boolean isSecure();
	long getExpiryUtc();
}
