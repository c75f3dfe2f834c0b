/*
 * A lease that was not granted. It keeps the lease id and lock manager id but carries no resource
 * and no options, and always answers false to isGranted.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ICanceledResourceLease;

public class CanceledResourceLeaseImpl extends ResourceLeaseImpl implements ICanceledResourceLease {

	@SuppressWarnings("unused")
	protected CanceledResourceLeaseImpl() {
		
		super();
		
	}

	public CanceledResourceLeaseImpl(String leaseId, String lockManagerId) {
		
		// Resource and lock options are passed as null, so toString prints null for both.
		super(leaseId, lockManagerId, null, null);
		
	}

	@Override
	public boolean isGranted() {
		
		return false;
		
	}

	@Override
	public String toString() {
		
		return new StringBuilder("CanceledResourceLeaseImpl [leaseId=").append(leaseId).append(", lockableResource=").append(lockableResource).append(", lockOptions=")
				.append(lockOptions).append("]").toString();
		
	}

}
