/*
 * Marks a lease as canceled, tagged "canceledLease" for portable serialization.
 */
package com.elridor.core.model.base.lockmanager.api;

public interface ICanceledResourceLease extends IResourceLease {

	static final String PORTABLE_TAG = "canceledLease";
	
}
