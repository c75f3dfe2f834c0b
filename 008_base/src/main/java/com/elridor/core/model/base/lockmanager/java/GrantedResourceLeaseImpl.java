/*
 * A lease that was granted for a resource under the given lock options. It always answers true to
 * isGranted and leaves serialization to the base class.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.IGrantedResourceLease;
import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.serialization.api.IPortableSerializer;

public class GrantedResourceLeaseImpl extends ResourceLeaseImpl implements IGrantedResourceLease {

	@SuppressWarnings("unused")
	private GrantedResourceLeaseImpl() {
		
		super();
		
	}

	public GrantedResourceLeaseImpl(String leaseId, String lockManagerId, ILockableResource lockableResource, ILockOptions lockOptions) {
		
		super(leaseId, lockManagerId, lockableResource, lockOptions);
		
	}

	@Override
	public boolean isGranted() {
		
		return true;
		
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		
		// All fields live in the base class, so reading delegates there and then returns this
		// instance itself.
		super.fromPortable(serializer);
		return this;
		
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		
		super.toPortable(serializer);
		
	}

	@Override
	public String toString() {
		
		return new StringBuilder("GrantedResourceLeaseImpl [leaseId=").append(leaseId).append(", lockableResource=").append(lockableResource).append(", lockOptions=")
				.append(lockOptions).append("]").toString();

	}

}
