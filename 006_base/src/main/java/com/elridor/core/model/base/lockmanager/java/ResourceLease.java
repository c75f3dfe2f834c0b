/*
 * Records one lease on a lockable resource: its id, requestor, options, debug details, request and
 * grant times, and the progress of the task running under it. The public constructor can seed the
 * task name, subtask name, total and worked counts from an earlier lease, and progressUpdate later
 * overwrites those same four values. All fields round-trip through the portable serializer, with
 * scalars as attributes, requestor and options as nested content and debug infos as elements.
 * Equality and hashing use only the lease id.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockDebugInfo;
import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.List;

public class ResourceLease implements IPortable {

	public static final String PORTABLE_TAG = "lease"; //$NON-NLS-1$
	private String leaseId;
	private ILockRequestor lockRequestor;
	private ILockOptions lockOptions;
	private List<ILockDebugInfo> debugInfos;
	/**
	 * Timestamps held as long values; a grantedUtc of zero or less means the lease is not yet
	 * granted, as isGranted checks.
	 */
	private long requestedUtc;
	private long grantedUtc;
	
	/**
	 * Progress state reported for the task that holds the lease, carried along with the lease when
	 * it is serialized.
	 */
	private String taskName;
	private String subTaskName;
	private int totalWork;
	private int worked;
	private boolean started;
	private boolean completed;
	private boolean canceled;
	
	/**
	 * For deserialization; every field is filled in by fromPortable.
	 */
	protected ResourceLease() {
	}

	public ResourceLease(String leaseId, ILockRequestor lockRequestor, ILockOptions lockOptions, List<ILockDebugInfo> debugInfos, long requestedUtc, long grantedUtc, ResourceLease progressLease) {
		this.leaseId = leaseId;
		this.lockRequestor = lockRequestor;
		this.lockOptions = lockOptions;
		this.debugInfos = debugInfos;
		this.requestedUtc = requestedUtc;
		this.grantedUtc = grantedUtc;
		
		// With a null progressLease, the progress fields keep their Java defaults: null names and
		// zero counts.
		if (progressLease != null) {
			this.taskName = progressLease.taskName;
			this.subTaskName = progressLease.subTaskName;
			this.totalWork = progressLease.totalWork;
			this.worked = progressLease.worked;
		}
	}

	public String getLeaseId() {
		return leaseId;
	}
	
	public ILockRequestor getLockRequestor() {
		return lockRequestor;
	}
	public void setLockRequestor(ILockRequestor lockRequestor) {
		this.lockRequestor = lockRequestor;
	}

	public ILockOptions getLockOptions() {
		return lockOptions;
	}
	public void setLockOptions(ILockOptions lockOptions) {
		this.lockOptions = lockOptions;
	}
	
	public List<ILockDebugInfo> getDebugInfos() {
		return debugInfos;
	}
	public void setDebugInfos(List<ILockDebugInfo> debugInfos) {
		this.debugInfos = debugInfos;
	}

	public long getRequestedUtc() {
		return requestedUtc;
	}
	public void setRequestedUtc(long requestedUtc) {
		this.requestedUtc = requestedUtc;
	}

	public long getGrantedUtc() {
		return grantedUtc;
	}
	public void setGrantedUtc(long grantedUtc) {
		this.grantedUtc = grantedUtc;
	}

	public boolean isGranted() {
		// Any positive grant time counts as granted, so the deserialization default of 0L reads as
		// not granted.
		if (grantedUtc > 0) {
			return true;
		}
		return false;
	}
	
	public String getTaskName() {
		return taskName;
	}
	
	public String getSubTaskName() {
		return subTaskName;
	}

	public int getTotalWork() {
		return totalWork;
	}
	
	public int getWorked() {
		return worked;
	}

	public boolean isStarted() {
		return started;
	}
	
	public boolean isCompleted() {
		return completed;
	}

	public boolean isCanceled() {
		return canceled;
	}
	
	public void setCanceled(boolean value) {
		canceled = value;
	}

	/**
	 * Overwrites taskName, subTaskName, totalWork and worked with the values given.
	 */
	public void progressUpdate(String taskName, String subTaskName, int totalWork, int worked, boolean started, boolean completed, boolean canceled) {
		this.taskName = taskName;
		this.subTaskName = subTaskName;
		this.totalWork = totalWork;
		this.worked = worked;
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		leaseId = serializer.getString(1, "id", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		// Missing times read as 0, so a lease read without a "granted" attribute is not granted.
		requestedUtc = serializer.getLong(2, "requested", FieldPlacement.AsAttribute, 0L); //$NON-NLS-1$
		grantedUtc = serializer.getLong(3, "granted", FieldPlacement.AsAttribute, 0L); //$NON-NLS-1$
		
		// Progress fields use ids 10 to 16 and nested objects use ids 20 to 22; every id and name
		// here must match toPortable.
		taskName = serializer.getString(10, "taskName", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		subTaskName = serializer.getString(11, "subTaskName", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		totalWork = serializer.getInt(12, "totalWork", FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		worked = serializer.getInt(13, "worked", FieldPlacement.AsAttribute, 0);       //$NON-NLS-1$
		started = serializer.getBoolean(14, "started", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		completed = serializer.getBoolean(15, "completed", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		canceled = serializer.getBoolean(16, "canceled", FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
		
		// Requestor and options are read as nested portable objects under their element names; an
		// absent one gives null.
		lockRequestor = serializer.getPortable(20, "requestor", "requestor", FieldPlacement.AsContent, null); //$NON-NLS-1$  //$NON-NLS-2$
		lockOptions = serializer.getPortable(21, "options", "lockOptions", FieldPlacement.AsContent, null); //$NON-NLS-1$  //$NON-NLS-2$
		debugInfos = serializer.getList(22, "debug", FieldPlacement.AsElement, null); //$NON-NLS-1$ // Handles null. Not persisted if null  or empty.
		
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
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

		serializer.put(lockRequestor, 20, "requestor", "requestor", FieldPlacement.AsContent, null); //$NON-NLS-1$  //$NON-NLS-2$
		serializer.put(lockOptions, 21, "options", "lockOptions", FieldPlacement.AsContent, null); //$NON-NLS-1$  //$NON-NLS-2$
		// Writing nothing for a null or empty list means a later fromPortable gets the default
		// passed to getList, null, rather than an empty list.
		if (debugInfos != null && !debugInfos.isEmpty()) {
			serializer.put(debugInfos, 22, "debug", FieldPlacement.AsElement, null); //$NON-NLS-1$
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only leaseId feeds the hash, matching equals, so two leases with the same id are equal
		// whatever their progress or grant state.
		result = prime * result + ((leaseId == null) ? 0 : leaseId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceLease other = (ResourceLease) obj;
		if (leaseId == null) {
			if (other.leaseId != null)
				return false;
		} else if (!leaseId.equals(other.leaseId))
			return false;
		return true;
	}
}
