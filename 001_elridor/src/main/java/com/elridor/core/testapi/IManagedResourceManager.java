package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IManagedResource;

import java.util.List;

/**
 * Keeps a registry of resources keyed by the identifier that registration returns.
 * closeManagedResource both closes the resource and removes its entry, so a later
 * getManagedResource with that identifier returns null.
 */
public interface IManagedResourceManager
{
	/**
	 * Registers the {@link IManagedResource} resource with the test 
	 * execution manager, so that it can be closed at the correct points during test execution.
	 *
	 * @param managedResource the resource to register.
	 * @return an identifier that can be used to locate the resource in the future. 
	 * This is normally the test API Actions concrete instance identifier that was used  to create the resource.
	 */
	public String registerManagedResource(IManagedResource managedResource);
	
	/**
	 * Closes the managed resource and removes it from the managed resource registry managed by the manager.
	 * 
	 * @param resourceId the resource identifier as returned from registerManagedResource
	 */
	public void closeManagedResource(String resourceId);

	/**
	 * 
	 * @return the identifiers of the currently managed resources.  
	 * This is a Test Api Action's concrete instance identifier of the resource.  e.g. a connection name
	 */
	public List<String> getManagedResources();
	
	/**
	 * 
	 * @param resourceId the resource identifier as returned from getManagedResources, or from registerManagedResource.
	 * @return the managed resource with the given identifier, or null if no resource with the given identifier exists.
	 */
	public IManagedResource getManagedResource(String resourceId);

}
