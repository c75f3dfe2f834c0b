package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IManagedResource;

import java.util.List;

/**
 * Interface supporting the management of resources such as HTTP connections and sockets.
 */
public interface IManagedResourceManager {

	/**
	 * Register a managed resource
	 * @param managedResource the managed resource.
	 */
	String registerManagedResource(IManagedResource managedResource);
	
	/**
	 * Register a reference to a managed resources
	 * @param managedResource the managed resource reference.
	 */
	void referenceManagedResource(IManagedResource managedResource);
	
	/**
	 * Release a reference to a managed resources
	 * @param managedResource the managed resource reference.
	 */
	void releaseManagedResource(IManagedResource managedResource);
	
	/**
	 * Close the managed resource associated with an identifier
	 * @param testExecutionContext the test execution context for the current run.
	 * @param managedResourceId the identifier of the managed resource.
	 */
	public void closeManagedResource(ITestExecutionContext testExecutionContext, String managedResourceId);

	/**
	 * Get a list of all the managed resources registered with this manager.
	 * @return the list of managed resources registered.
	 */
	List<String> getManagedResources();

	/**
	 * Get the managed resource associated with an identifier
	 * @param managedResourceId the identifier of the managed resource.
	 * @return the managed resource or null of not found.
	 */
	IManagedResource getManagedResource(String managedResourceId);
}
