package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockDebugInfo;
import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.List;

/**
 * Class represents an existing lease. This includes both leases that are in the queue and leases that have been granted.
 */
public class ResourceLease implements IPortable
{
	public static final String PORTABLE_TAG = "lease"; //$NON-NLS-1$

	private String leaseId;
	private ILockRequestor lockRequestor;
	private ILockOptions lockOptions;
	private List<ILockDebugInfo> debugInfos;

	/**
	 * A grantedUtc of 0 means not granted. isGranted tests for a value above 0, so any
	 * non-positive value counts as not granted.
	 */
	private long requestedUtc;
	private long grantedUtc;

	private String taskName;
	private String subTaskName;
	private int totalWork;
	private int worked;
	private boolean started;
	private boolean completed;
	private boolean canceled;

	/**
	 * Empty constructor for deserialization.
	 */
	protected ResourceLease()
	{
	}

	/**
	 * Constructor.
	 * @param leaseId The id of the lease.
	 * @param lockRequestor The {@link ILockRequestor} for the process that requested the lease.
	 * @param lockOptions The requested lock options.
	 * @param debugInfos The contributed, optional debug information.
	 * @param requestedUtc The UTC timestamp for when the lease was requested.
	 * @param grantedUtc The UTC timestamp for when the lease was granted (0 if not granted).
	 * @param progressLease Progress information to seed the lease (nullable).
	 */
	public ResourceLease(String leaseId, ILockRequestor lockRequestor, ILockOptions lockOptions, List<ILockDebugInfo> debugInfos,
		long requestedUtc, long grantedUtc, ResourceLease progressLease)
	{
		this.leaseId = leaseId;
		this.lockRequestor = lockRequestor;
		this.lockOptions = lockOptions;
		this.debugInfos = debugInfos;
		this.requestedUtc = requestedUtc;
		this.grantedUtc = grantedUtc;

		// Only the task names and work counts are carried over from progressLease. The started,
		// completed and canceled flags on the new lease always start false.
		if (progressLease != null)
		{
			taskName = progressLease.taskName;
			subTaskName = progressLease.subTaskName;
			totalWork = progressLease.totalWork;
			worked = progressLease.worked;
		}
	}

	/**
	 * @return The id of the lease.
	 */
	public String getLeaseId()
	{
		return leaseId;
	}

	/**
	 * @return The {@link ILockRequestor} for the process that requested the lease.
	 */
	public ILockRequestor getLockRequestor()
	{
		return lockRequestor;
	}

	/**
	 * Sets the lock requestor.
	 *
	 * @param lockRequestor new value for lockRequestor
	 */
	public void setLockRequestor(ILockRequestor lockRequestor)
	{
		this.lockRequestor = lockRequestor;
	}

	/**
	 * @return The requested lock options.
	 */
	public ILockOptions getLockOptions()
	{
		return lockOptions;
	}

	/**
	 * Sets the lock options.
	 *
	 * @param lockOptions new value for lockOptions
	 */
	public void setLockOptions(ILockOptions lockOptions)
	{
		this.lockOptions = lockOptions;
	}

	/**
	 * @return The contributed, optional debug information.
	 */
	public List<ILockDebugInfo> getDebugInfos()
	{
		return debugInfos;
	}

	/**
	 * Sets the contributed, optional debug information.
	 *
	 * @param debugInfos new value for debugInfos
	 */
	public void setDebugInfos(List<ILockDebugInfo> debugInfos)
	{
		this.debugInfos = debugInfos;
	}

	/**
	 * @return the requestedUtc timestamp for when the lease was requested.
	 *
	 */
	public long getRequestedUtc()
	{
		return requestedUtc;
	}

	/**
	 * Sets the requestedUtc timestamp for when the lease was requested.
	 *
	 * @param requestedUtc new value for the UTC timestamp for when the lease was requested
	 */
	public void setRequestedUtc(long requestedUtc)
	{
		this.requestedUtc = requestedUtc;
	}

	/**
	 * @return The UTC timestamp for when the lease was granted (0 if not granted).
	 */
	public long getGrantedUtc()
	{
		return grantedUtc;
	}

	/**
	 * Sets the UTC timestamp for when the lease was granted (0 if not granted).
	 *
	 * @param grantedUtc new value for the UTC timestamp for when the lease was granted
	 */
	public void setGrantedUtc(long grantedUtc)
	{
		this.grantedUtc = grantedUtc;
	}

	/**
	 * @return true if the lease is granted, false otherwise.
	 */
	public boolean isGranted()
	{
		// Granted state is derived from the timestamp alone, so setGrantedUtc(0) revokes it.
		return (grantedUtc > 0);
	}

	/**
	 * @return The current task name.
	 */
	public String getTaskName()
	{
		return taskName;
	}

	/**
	 * @return The current sub-task name.
	 */
	public String getSubTaskName()
	{
		return subTaskName;
	}

	/**
	 * @return The total work value associated with the current task or sub-task.
	 */
	public int getTotalWork()
	{
		return totalWork;
	}

	/**
	 * @return The incremental worked value associated with the current task or sub-task.
	 */
	public int getWorked()
	{
		return worked;
	}

	/**
	 * @return The started indicator.
	 */
	public boolean isStarted()
	{
		return started;
	}

	/**
	 * @return The completed indicator.
	 */
	public boolean isCompleted()
	{
		return completed;
	}

	/**
	 * @return The canceled indicator.
	 */
	public boolean isCanceled()
	{
		return canceled;
	}

	/**
	 * Set the canceled flag for the lease.
	 *
	 * @param value new value for the canceled flag for the lease
	 */
	public void setCanceled(boolean value)
	{
		// canceled is the only state flag with a setter. started and completed change only through
		// fromPortable, since progressUpdate discards them.
		canceled = value;
	}

	/**
	 * This method is used as a proxy for the actual progress monitor.
	 * @param taskName The task name.
	 * @param subTaskName The sub task name.
	 * @param totalWork The total work for the task or progress.
	 * @param worked The work completed.
	 * @param started Indicator that the task has been started. Typically used at the beginning of a task to initialize some caching.
	 * @param completed Indicator that the task has been completed. Used to trigger notification of progress monitor completion, including AFTER a
	 * cancellation.
	 * @param cancelled Indicator that a request was made to cancel the task.
	 */
	public void progressUpdate(String taskName, String subTaskName, int totalWork, int worked, boolean started, boolean completed,
		boolean cancelled)
	{
		// started, completed and cancelled are not stored here
		this.taskName = taskName;
		this.subTaskName = subTaskName;
		this.totalWork = totalWork;
		this.worked = worked;
	}

	/**
	 * Load from portable.
	 * @param serializer Serialization helper.
	 * @return The object being serialized into.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Missing fields fall back to the defaults given here: null strings, 0 for timestamps and
		// counts, and false for flags. A record without "granted" therefore loads as not granted.
		leaseId = serializer.getString(1, "id", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		requestedUtc = serializer.getLong(2, "requested", FieldPlacement.AsAttribute, 0L); //$NON-NLS-1$
		grantedUtc = serializer.getLong(3, "granted", FieldPlacement.AsAttribute, 0L); //$NON-NLS-1$

		taskName = serializer.getString(10, "taskName", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		subTaskName = serializer.getString(11, "subTaskName", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		totalWork = serializer.getInt(12, "totalWork", FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		worked = serializer.getInt(13, "worked", FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		started = serializer.getBoolean(14, "started", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		completed = serializer.getBoolean(15, "completed", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		canceled = serializer.getBoolean(16, "canceled", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$

		// The requestor and options use AsContent placement here, unlike ResourceLeaseImpl. Ids,
		// names, tags and placement must match toPortable exactly.
		lockRequestor = (ILockRequestor)serializer.getPortable(20, "requestor", "requestor", FieldPlacement.AsContent, null); //$NON-NLS-1$ //$NON-NLS-2$
		lockOptions = (ILockOptions)serializer.getPortable(21, "options", "lockOptions", FieldPlacement.AsContent, null); //$NON-NLS-1$ //$NON-NLS-2$

		// This stays null when the field is absent. Because toPortable skips an empty list, an
		// empty debugInfos list comes back as null after a round trip.
		debugInfos = serializer.getList(22, "debug", FieldPlacement.AsElement, null); //$NON-NLS-1$

		return this;
	}

	/**
	 * Save to portable.
	 * @param serializer Serialization helper.
	 */
	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(leaseId, 1, "id", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(requestedUtc, 2, "requested", FieldPlacement.AsAttribute, 0L); //$NON-NLS-1$
		serializer.put(grantedUtc, 3, "granted", FieldPlacement.AsAttribute, 0L); //$NON-NLS-1$

		serializer.put(taskName, 10, "taskName", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(subTaskName, 11, "subTaskName", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(totalWork, 12, "totalWork", FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		serializer.put(worked, 13, "worked", FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		serializer.put(started, 14, "started", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		serializer.put(completed, 15, "completed", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		serializer.put(canceled, 16, "canceled", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$

		serializer.put(lockRequestor, 20, "requestor", "requestor", FieldPlacement.AsContent, null); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.put(lockOptions, 21, "options", "lockOptions", FieldPlacement.AsContent, null); //$NON-NLS-1$ //$NON-NLS-2$

		// Null and empty lists are both skipped, so no "debug" field is written for them.
		if (debugInfos != null && !debugInfos.isEmpty())
		{
			serializer.put(debugInfos, 22, "debug", FieldPlacement.AsElement, null); //$NON-NLS-1$
		}
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Identity rests on leaseId alone, so leases with the same id but different progress or
		// timestamps hash alike. A null id gives 31 * 1 + 0 = 31.
		result = prime * result + ((leaseId == null) ? 0 : leaseId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This compares exact classes rather than using instanceof. A subclass instance never
		// equals a plain ResourceLease with the same id, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		ResourceLease other = (ResourceLease)obj;
		// Two leases with null ids are equal, matching the hashCode of 31 for both.
		if (leaseId == null)
		{
			if (other.leaseId != null)
				return false;
		}
		else if (!leaseId.equals(other.leaseId))
		{
			return false;
		}
		return true;
	}
}
