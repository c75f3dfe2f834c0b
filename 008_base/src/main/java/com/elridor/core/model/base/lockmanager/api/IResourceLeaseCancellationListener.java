/*
 * Callback registered through ILockManager's add and remove methods, receiving the manager and the
 * cancelled lease.
 */
package com.elridor.core.model.base.lockmanager.api;

public interface IResourceLeaseCancellationListener {

	void resourceLeaseCancelled(ILockManager lockManager, IResourceLease cancelledLease);

}
