package com.elridor.core.model.base.lockmanager.api;

/**
 * Defines the client locking modes
 */
public enum LockMode {
	/** Used in case the model is being read or examined 
	 * This mode is compatible with other SHARED leases
	 */
	SHARED,

	/** Used in the case the model is being modified or used to launch test
	 * This is not compatible with any other active leases on the resource
	 */
	EXCLUSIVE, 
}
