/*
 * Carries the settings of a lock request: mode, wait and lease timeouts, force, reentrancy and a
 * cancel-wait message. Settings change through fluent methods that each return an ILockOptions. An
 * instance built with immutable true is never changed by them; it hands back a new instance made
 * from its lock mode with the one value set. Any other instance is changed in place and returned.
 * Mode, timeouts, force and reentrant are written as portable attributes with defaults.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.LockMode;
import com.elridor.core.serialization.api.IPortableSerializer;

public class LockOptionsImpl implements ILockOptions {

	/**
	 * Set only by the two-argument constructor; copies made by the fluent methods use the
	 * one-argument constructor and so are not immutable.
	 */
	private boolean immutable;
	
	private LockMode lockMode;
	private long waitTimeout;
	private long leaseTimeout;
	private boolean force;
	/**
	 * Reentrant unless turned off, matching the TRUE default used when reading.
	 */
	private boolean reentrant = true;
	private String cancelWaitMessage;
	
	protected LockOptionsImpl() {}
	
	public LockOptionsImpl(LockMode lockMode, boolean immutable) {
		this.lockMode = lockMode;
		this.immutable = immutable;
	}
	
	public LockOptionsImpl(LockMode lockMode) {
		this.lockMode = lockMode;
	}
	
	@Override
	public LockMode getLockMode() {
		return lockMode;
	}

	@Override
	public long getWaitTimeout() {
		return waitTimeout;
	}

	@Override
	public long getLockTimeout() {
		// Returns the value set through leaseTimeout.
		return leaseTimeout;
	}

	@Override
	public boolean isForce() {
		return force;
	}

	@Override
	public boolean isReentrant() {
		return reentrant;
	}
	
	@Override
	public String getCancelWaitMessage() {
		return cancelWaitMessage;
	}
	
	@Override
	public ILockOptions waitTimeout(long value) {
		// Example: on an immutable instance, waitTimeout(500) leaves this instance unchanged and
		// returns a new one with the same mode and a waitTimeout of 500.
		LockOptionsImpl result = immutable ? new LockOptionsImpl(lockMode) : this;
		result.waitTimeout = value;
		return result;
	}

	@Override
	public ILockOptions leaseTimeout(long value) {
		LockOptionsImpl result = immutable ? new LockOptionsImpl(lockMode) : this;
		result.leaseTimeout = value;
		return result;
	}

	@Override
	public ILockOptions force() {
		LockOptionsImpl result = immutable ? new LockOptionsImpl(lockMode) : this;
		result.force = true;
		return result;
	}
	
	@Override
	public ILockOptions reentrant(boolean value) {
		LockOptionsImpl result = immutable ? new LockOptionsImpl(lockMode) : this;
		result.reentrant = value;
		return result;
	}
	
	@Override
	public ILockOptions cancelWaitMessage(String value) {
		LockOptionsImpl result = immutable ? new LockOptionsImpl(lockMode) : this;
		result.cancelWaitMessage = value;
		return result;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// A missing lockMode reads as SHARED; an unknown name makes LockMode.valueOf throw
		// IllegalArgumentException.
		lockMode = LockMode.valueOf(serializer.getString(1, "lockMode", FieldPlacement.AsAttribute, LockMode.SHARED.name()));
		waitTimeout = serializer.getLong(2, "waitTimeout", FieldPlacement.AsAttribute, 0L);
		leaseTimeout = serializer.getLong(3, "leaseTimeout", FieldPlacement.AsAttribute, 0L);
		force = serializer.getBoolean(4, "force", FieldPlacement.AsAttribute, Boolean.FALSE);
		reentrant = serializer.getBoolean(5, "reentrant", FieldPlacement.AsAttribute, Boolean.TRUE);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(lockMode.name(), 1, "lockMode", FieldPlacement.AsAttribute, LockMode.SHARED.name());
		serializer.put(waitTimeout, 2, "waitTimeout", FieldPlacement.AsAttribute, 0L);
		serializer.put(leaseTimeout, 3, "leaseTimeout", FieldPlacement.AsAttribute, 0L);
		serializer.put(force, 4, "force", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(reentrant, 5, "reentrant", FieldPlacement.AsAttribute, Boolean.TRUE);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LockOptionsImpl [lockMode=");
		builder.append(lockMode);
		builder.append(", waitTimeout=");
		builder.append(waitTimeout);
		builder.append(", leaseTimeout=");
		builder.append(leaseTimeout);
		builder.append(", force=");
		builder.append(force);
		builder.append("]");
		return builder.toString();
	}

}
