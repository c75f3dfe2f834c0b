/*
 * Holds the settings for one lock request: mode, wait and lease timeouts, force, reentrant and a
 * cancel message. The fluent setters either change this object or, when it was built as immutable,
 * return a new instance, so callers chaining on a shared immutable options object never alter it.
 * fromPortable and toPortable carry the mode, both timeouts, force and reentrant with matching
 * defaults.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.LockMode;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class LockOptionsImpl implements ILockOptions {

	/**
	 * Chosen at construction. When true, every setter works on a new instance instead of this one.
	 */
	private boolean immutable;
	private LockMode lockMode;
	private long waitTimeout;
	private long leaseTimeout;
	private boolean force;
	/**
	 * Defaults to true, the same default fromPortable uses when the field is absent.
	 */
	private boolean reentrant = true;
	private String cancelWaitMessage;

	@SuppressWarnings("unused")
	protected LockOptionsImpl() {

	}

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

		// Returns the lease timeout, since both names refer to the same field.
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

		// The new instance is built from the lock mode alone, so the value set here lands on an
		// object that is not itself immutable.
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

		// An absent mode reads as SHARED. A stored name that is not a LockMode constant makes
		// valueOf throw IllegalArgumentException.
		lockMode = LockMode.valueOf(serializer.getString(1, "lockMode", IPortable.FieldPlacement.AsAttribute, LockMode.SHARED.name()));
		waitTimeout = serializer.getLong(2, "waitTimeout", IPortable.FieldPlacement.AsAttribute, 0L);
		leaseTimeout = serializer.getLong(3, "leaseTimeout", IPortable.FieldPlacement.AsAttribute, 0L);
		force = serializer.getBoolean(4, "force", IPortable.FieldPlacement.AsAttribute, false);
		reentrant = serializer.getBoolean(5, "reentrant", IPortable.FieldPlacement.AsAttribute, true);
		return this;

	}

	@Override
	public void toPortable(IPortableSerializer serializer) {

		// lockMode must be non-null here, because name() is called on it. Each default passed
		// matches the one fromPortable reads with.
		serializer.put(lockMode.name(), 1, "lockMode", IPortable.FieldPlacement.AsAttribute, LockMode.SHARED.name());
		serializer.put(waitTimeout, 2, "waitTimeout", IPortable.FieldPlacement.AsAttribute, 0L);
		serializer.put(leaseTimeout, 3, "leaseTimeout", IPortable.FieldPlacement.AsAttribute, 0L);
		serializer.put(force, 4, "force", IPortable.FieldPlacement.AsAttribute, false);
		serializer.put(reentrant, 5, "reentrant", IPortable.FieldPlacement.AsAttribute, true);

	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LockOptionsImpl [lockMode=").append(lockMode).append(", waitTimeout=").append(waitTimeout).append(", leaseTimeout=").append(leaseTimeout).append(", force=")
				.append(force).append("]");
		return builder.toString();
	}

}
