package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.serialization.api.IPortable;

public interface ILockOptions extends IPortable {

	final static String PORTABLE_TAG = "lockOptions";
	
	/**
	 * SHARED leases coexist with each other, while EXCLUSIVE excludes every other active lease.
	 */
	public abstract LockMode getLockMode();

	/**
	 * Read back as set by waitTimeout(): 0 means no wait and a negative value means wait
	 * indefinitely.
	 */
	public abstract long getWaitTimeout();

	/**
	 * How long a granted lease stays valid, as set through leaseTimeout().
	 */
	public abstract long getLockTimeout();

	/**
	 * 
	 * @return boolean, if true the waitFor() will return a lease even if isGranted is false.
	 */
	public abstract boolean isForce();

	public abstract boolean isReentrant();
	
	public abstract String getCancelWaitMessage();

	/**
	 * Setting the waitTimeout changes the amount of time to wait for the lease.
	 * A value of 0 means the thread should not wait. A negative value means the thread should wait
	 * indefinitely.
	 * 
	 * @param waitTimeout
	 */
	public abstract ILockOptions waitTimeout(long waitTimeout);

	/**
	 * The lockTimeout specifies how long a lease is valid after being granted.
	 */
	public abstract ILockOptions leaseTimeout(long lockTimeout);

	/**
	 * If force is set to true, the thread will be granted the lock, even if the lock has been canceled, or timed out.
	 */
	public abstract ILockOptions force();

	public abstract ILockOptions cancelWaitMessage(String cancelWaitMessage);

	public abstract ILockOptions reentrant(boolean reentrant);

}
