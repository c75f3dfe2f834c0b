package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.IQueuedResourceLease;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * Implementation of {@link IQueuedResourceLease}.
 */
public class QueuedResourceLeaseImpl extends ResourceLeaseImpl implements IQueuedResourceLease
{
	/** The {@link ILockRequestor} for the process that currently holds the lock. */
	private ILockRequestor lockHolder;

	/**
	 * Empty constructor for deserialization.
	 */
	protected QueuedResourceLeaseImpl()
	{
	}

	/**
	 * Full constructor.
	 * @param leaseId The id of the lease.
	 * @param lockManagerId The id of the lock manager.
	 * @param lockableResource The lockable resource associated with the lease.
	 * @param lockOptions The lock options associated with the lease.
	 * @param lockHolder The {@link ILockRequestor} for the process that currently holds the lock.
	 */
	public QueuedResourceLeaseImpl(String leaseId, String lockManagerId, ILockableResource lockableResource, ILockOptions lockOptions,
		ILockRequestor lockHolder)
	{
		super(leaseId, lockManagerId, lockableResource, lockOptions);
		this.lockHolder = lockHolder;
	}

	/**
	 * Meaning always false for a queued resource lease.
	 * 
	 * @return false (meaning always false for a queued resource lease).
	 */
	@Override
	public boolean isGranted()
	{
		// A queued lease is still waiting, so this always reports false. lockHolder identifies the
		// requestor now holding the lock, not the owner of this lease.
		return false;
	}

	/**
	 * @return The {@link ILockRequestor} for the process that currently holds the lock.
	 */
	@Override
	public ILockRequestor getLockHolder()
	{
		return lockHolder;
	}

	/**
	 * Load from portable.
	 * @param serializer Serialization helper.
	 * @return The object being serialized into.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Base fields load first, under ids 1, 2, 10 and 11. Id 20 is kept clear of those, and the
		// read order must match toPortable.
		super.fromPortable(serializer);
		lockHolder = (ILockRequestor)serializer.getPortable(20, "lockHolder", "requestor", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$ //$NON-NLS-2$
		return this;
	}

	/**
	 * Save to portable.
	 * @param serializer Serialization helper.
	 */
	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		super.toPortable(serializer);
		// Written after the base fields, with the same id 20, name and tag that fromPortable
		// reads.
		serializer.put(lockHolder, 20, "lockHolder", "requestor", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return The object as a string.
	 */
	@Override
	public String toString()
	{
		return "QueuedResourceLeaseImpl [leaseId=" + leaseId + //$NON-NLS-1$
			", lockableResource=" + lockableResource + ", lockOptions=" + lockOptions + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
