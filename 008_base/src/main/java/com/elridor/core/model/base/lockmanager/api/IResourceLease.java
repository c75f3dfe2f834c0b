/*
 * Portable lease that ties a requestor, a resource and lock options to a lease id and the id of
 * its lock manager, with a granted flag.
 */
package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.serialization.api.IPortable;

public interface IResourceLease extends IPortable {

	final static String PORTABLE_TAG = "lease";
	
	String getLeaseId();
	String getLockManagerId();
	ILockableResource getLockableResource();
	ILockRequestor getLockRequestor();
	ILockOptions getLockOptions();
	boolean isGranted();
	
}
