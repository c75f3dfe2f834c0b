package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.serialization.api.IPortable;

public interface ILockableResource extends IPortable {

	final static String PORTABLE_TAG = "resource";

	/**
	 * Every resource belongs to one locking domain, which can turn it into a File.
	 */
	ILockingDomain getDomain();

	/** Returns the resourcePath in its URL format */
	String getResourcePath();

	boolean isChildOf(String parentPath);

	boolean isParentOf(String childPath);

	/**
	 * Get a sub-resource 
	 * @param resourcePaths one or more String-escaped paths to hierarchical levels
	 * @return The lockableResource for the concatenated path
	 */
	ILockableResource subResource(String... resourcePaths);

}
