package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.File;
import java.io.IOException;

/**
 * The root should be a canonical absolute folder path; otherwise getResource and toFile may fail,
 * as LockFactory warns.
 */
public interface ILockingDomain extends IPortable {

	final static String PORTABLE_TAG = "domain";
	
	/**
	 * Get the root of this locking domain, which is typically the workspace folder
	 * @return The path to the folder, a String
	 */
	String getLocation();

	/**
	 * Create a ILockableResource for a file or path possibly within this LockManager.
	 * 
	 * @param url - Path expressed as a URL
	 * @return ILockableResource for the given file or resourcePath
	 */
	ILockableResource getResource(Object url) throws IOException;
	/**
	 * Takes the URL path as text and, unlike the Object overload, declares no IOException.
	 */
	ILockableResource getResource(String url);

	/**
	 * Converts a url maintained within this domain to a java File object
	 * @param resource - ILockableResource
	 * @return The File standing for that resource
	 */
	File toFile(ILockableResource resource);

}
