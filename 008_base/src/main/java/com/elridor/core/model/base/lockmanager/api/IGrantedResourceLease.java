/*
 * Marks a lease as granted, tagged "grantedLease" for portable serialization.
 */
package com.elridor.core.model.base.lockmanager.api;

public interface IGrantedResourceLease extends IResourceLease {

	static final String PORTABLE_TAG = "grantedLease";
	
}
