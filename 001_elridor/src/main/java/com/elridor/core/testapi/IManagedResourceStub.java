package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IIdentified;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IScopedObject;

/**
 * Allows a resource stub to be created and passed to a test API
 * without exposing the resource itself. This allows the test API to interact with the resource in a controlled manner.
 * 
 * Implementations must provide an equality of identity so that two IManagedResourceStub instances can be considered equivalent
 * to each other if they refer to the same underlying IManagedResource.  However, it is not necessary to test the equality
 * of the underlying resources as the ITestExecutionContext (and the apis that it provides) should maintain that multiple references
 * to the same ManagedResourceStub always maps to the same concrete resource.
 */
public interface IManagedResourceStub extends IIdentified, IScopedObject
{
	/**
	 * Gets the identifier of the managed resource manager that owns the resource referred to by this resource stub.  
	 * 
	 * @return the managed resource manager identifier
	 */
	public IIdentifier getOwningManagedResourceManagerId();
}
