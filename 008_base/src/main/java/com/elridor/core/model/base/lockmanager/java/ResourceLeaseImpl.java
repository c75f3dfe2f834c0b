package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * Base implementation of {@link IResourceLease}.
 */
public abstract class ResourceLeaseImpl implements IResourceLease
{
	/** The id of the lease. */
	protected String leaseId;

	/** The id of the lock manager. */
	protected String lockManagerId;

	/** The lockable resource associated with the lease. */
	protected ILockableResource lockableResource;

	/** The lock options associated with the lease (nullable). */
	protected ILockOptions lockOptions;

	/**
	 * Empty constructor for deserialization.
	 */
	protected ResourceLeaseImpl()
	{
	}

	/**
	 * Base constructor.
	 * 
	 * @param leaseId The id of the lease.
	 * @param lockManagerId The id of the lock manager.
	 * @param lockableResource The lockable resource associated with the lease.
	 * @param lockOptions The lock options associated with the lease (nullable).
	 */
	protected ResourceLeaseImpl(String leaseId, String lockManagerId, ILockableResource lockableResource, ILockOptions lockOptions)
	{
		// No argument is checked. lockOptions may be null, as documented, and the other values are
		// stored as given.
		this.leaseId = leaseId;
		this.lockManagerId = lockManagerId;
		this.lockableResource = lockableResource;
		this.lockOptions = lockOptions;
	}

	/**
	 * @return The id of the lock manager.
	 */
	@Override
	public String getLockManagerId()
	{
		return lockManagerId;
	}

	/**
	 * @return The lockable resource associated with the lease.
	 */
	@Override
	public ILockableResource getLockableResource()
	{
		return lockableResource;
	}

	/**
	 * @return null, because this lease keeps no {@link ILockRequestor}.
	 */
	@Override
	public ILockRequestor getLockRequestor()
	{
		return null;
	}

	/**
	 * @return The lock options associated with the lease.
	 */
	@Override
	public ILockOptions getLockOptions()
	{
		return lockOptions;
	}

	/**
	 * @return The id of the lease.
	 */
	@Override
	public String getLeaseId()
	{
		return leaseId;
	}

	/**
	 * Load from portable.
	 * @param serializer Serialization helper.
	 * @return The object being serialized into.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// The base class uses ids 1, 2, 10 and 11. Subclasses that append fields after calling
		// this must pick other ids; QueuedResourceLeaseImpl uses 20.
		leaseId = serializer.getString(1, "leaseId", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		lockManagerId = serializer.getString(2, "lockManagerId", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		lockableResource = (ILockableResource)serializer.getPortable(10, "lockableResource", "resource", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$ //$NON-NLS-2$
		// lockOptions loads as null when absent, which matches the nullable contract of the
		// constructor.
		lockOptions = (ILockOptions)serializer.getPortable(11, "lockOptions", "lockOptions", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$ //$NON-NLS-2$
		return this;
	}

	/**
	 * Save to portable.
	 * @param serializer Serialization helper.
	 */
	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		// Subclasses call this before writing their own fields, so base field ids and names must
		// stay in step with fromPortable.
		serializer.put(leaseId, 1, "leaseId", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(lockManagerId, 2, "lockManagerId", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(lockableResource, 10, "lockableResource", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
		serializer.put(lockOptions, 11, "lockOptions", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
	}
}
