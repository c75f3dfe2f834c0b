/*
 * A queued lease that also reports the requestor named as the lock holder.
 */
package com.elridor.core.model.base.lockmanager.api;

public interface IQueuedResourceLease extends IResourceLease {

	static final String PORTABLE_TAG = "queuedLease";

	ILockRequestor getLockHolder();

}
