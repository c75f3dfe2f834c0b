package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IManagedResource;

/**
 * Called to close a resource that this owner is responsible for.
 */
public interface IManagedResourceOwner
{
	/**
	 * Closes the given managed resource
	 * 
	 * @param managedResource the managed resource to close.	 
	 */
	public void closeManagedResource(IManagedResource managedResource);
}
