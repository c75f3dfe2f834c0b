package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.util.List;

public interface ILockManager {

	String getLockManagerId();
	
	/**
	 * The returned lease may not be granted yet, as isGranted reports; waitFor waits on such a
	 * lease.
	 */
	IResourceLease lock(ILockRequestor requestor, ILockableResource resource, ILockOptions options, List<ILockDebugInfo> debugInfo);
	IResourceLease tryLock(ILockRequestor requestor, ILockableResource resource, ILockOptions options, List<ILockDebugInfo> debugInfo);
	void release(IResourceLease resourceLease);
	
	/**
	 * The timeout bounds the wait, and the response reports granted, canceled and progress
	 * separately.
	 */
	IResourceLeaseWaitResponse waitFor(IResourceLease resourceLease, long timeout);
	
	/**
	 * This lets the client update the information about progress of the given operation.
	 * 
	 * @param doShowLater True if the progress should only be displayed if it takes a relatively long time, otherwise display it immediately.
	 */
	void progressUpdate(IResourceLease resourceLease, String task, String subTask, int work, int worked, boolean isIndeterminent, boolean isUserCancellable, boolean doShowLater);
	
	/**
	 * This allocates a requestId that is unique within this lock manager. This is
	 * used by threads to allow lock requests to be correlated to the current
	 * activity.
	 */
	String allocateRequestId();

	/** This returns the runtime configuration */
	IRuntimeConfiguration getRuntimeConfiguration();

	/**
	 * Listeners are told when a lease of this manager is canceled.
	 */
	void addResourceLeaseCancellationListener(IResourceLeaseCancellationListener l);

	void removeResourceLeaseCancellationListener(IResourceLeaseCancellationListener l);

	void exit();

}
