package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.IResourceLeaseWaitResponse;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * Implementation of {@link IResourceLeaseWaitResponse}.
 */
public class ResourceLeaseWaitResponseImpl implements IResourceLeaseWaitResponse
{
	public static final String PORTABLE_TAG = "waitResponse"; //$NON-NLS-1$

	private String leaseId;
	private boolean granted;
	private boolean canceled;
	private int progressWork;
	private int progressWorked;
	private String progressTask;
	private String progressSubTask;

	/**
	 * Empty constructor for deserialization.
	 */
	protected ResourceLeaseWaitResponseImpl()
	{
	}

	/**
	 * Constructor.
	 * @param leaseId The id of the lease.
	 * @param granted The granted indicator.
	 * @param cancelled The cancelled indicator.
	 * @param progressTask The progress task name.
	 * @param progressSubTask The progress sub-task name.
	 * @param progressWork The progress total work value.
	 * @param progressWorked The progress incremental worked value.
	 */
	public ResourceLeaseWaitResponseImpl(String leaseId, boolean granted, boolean cancelled, String progressTask, String progressSubTask,
		int progressWork, int progressWorked)
	{
		// The argument order is strings before ints (task, subTask, work, worked), which differs
		// from the field order declared above. Callers must follow the parameter order.
		this.leaseId = leaseId;
		this.granted = granted;
		// The parameter spelled "cancelled" is stored in the field named "canceled". Nothing here
		// enforces a relation between granted and canceled.
		this.canceled = cancelled;
		this.progressWork = progressWork;
		// No relation between progressWorked and progressWork is checked; both are stored as
		// given.
		this.progressWorked = progressWorked;
		this.progressTask = progressTask;
		this.progressSubTask = progressSubTask;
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
	 * @return The granted indicator.
	 */
	@Override
	public boolean isGranted()
	{
		return granted;
	}

	/**
	 * @return The canceled indicator.
	 */
	@Override
	public boolean isCanceled()
	{
		return canceled;
	}

	/**
	 * @return THe progress total work value.
	 */
	@Override
	public int getProgressWork()
	{
		return progressWork;
	}

	/**
	 * @return THe progress incremental worked value.
	 */
	@Override
	public int getProgressWorked()
	{
		return progressWorked;
	}

	/**
	 * @return The progress task name.
	 */
	@Override
	public String getProgressTask()
	{
		return progressTask;
	}

	/**
	 * @return The progress sub-task name.
	 */
	@Override
	public String getProgressSubTask()
	{
		return progressSubTask;
	}

	/**
	 * Load from portable.
	 * @param serializer Serialization helper.
	 * @return The object being serialized into.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Absent fields default to false, 0 or null, so an empty record reads as not granted, not
		// canceled and without progress. Ids 1 to 7 and names must match toPortable.
		leaseId = serializer.getString(1, "leaseId", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		granted = serializer.getBoolean(2, "granted", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		canceled = serializer.getBoolean(3, "canceled", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		progressTask = serializer.getString(4, "task", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		progressSubTask = serializer.getString(5, "subTask", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		progressWork = serializer.getInt(6, "work", IPortable.FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		progressWorked = serializer.getInt(7, "worked", IPortable.FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		return this;
	}

	/**
	 * Save to portable.
	 * @param serializer Serialization helper.
	 */
	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(leaseId, 1, "leaseId", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		// The Boolean.FALSE and 0 defaults here are the same ones fromPortable uses, so a default
		// value and a missing field read back the same.
		serializer.put(granted, 2, "granted", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		serializer.put(canceled, 3, "canceled", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		serializer.put(progressTask, 4, "task", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(progressSubTask, 5, "subTask", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(progressWork, 6, "work", IPortable.FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		serializer.put(progressWorked, 7, "worked", IPortable.FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
	}

	/**
	 * @return The object as a string.
	 */
	@Override
	public String toString()
	{
		return "ResourceLeaseWaitResponseImpl [leaseId=" + leaseId + ", granted=" + granted + //$NON-NLS-1$ //$NON-NLS-2$
			", progressWorked=" + progressWorked + ", progressTask=" + progressTask + ", progressSubTask=" + progressSubTask + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
