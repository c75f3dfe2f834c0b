/*
 * Identifies who asked for a lock by three ids: the lock manager, the thread and the request, all
 * kept as strings. They are set by the public constructor or by fromPortable, and toPortable
 * writes them back as attributes numbered 1 to 3.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.serialization.api.IPortableSerializer;

public class LockRequestorImpl implements ILockRequestor {

	private String lockManagerId;
	private String threadId;
	private String requestId;

	/**
	 * Leaves all three ids null until fromPortable fills them.
	 */
	private LockRequestorImpl() {}
	
	public LockRequestorImpl(String lockManagerId, String threadId, String requestId) {
		this.lockManagerId = lockManagerId;
		this.threadId = threadId;
		this.requestId = requestId;
	}

	@Override
	public String getLockManagerId() {
		return lockManagerId;
	}

	@Override
	public String getThreadId() {
		return threadId;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		lockManagerId = serializer.getString(1, "lockManagerId", FieldPlacement.AsAttribute, null);
		threadId = serializer.getString(2, "threadId", FieldPlacement.AsAttribute, null);
		requestId = serializer.getString(3, "requestId", FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(lockManagerId, 1, "lockManagerId", FieldPlacement.AsAttribute, null);
		serializer.put(threadId, 2, "threadId", FieldPlacement.AsAttribute, null);
		serializer.put(requestId, 3, "requestId", FieldPlacement.AsAttribute, null);
	}

}
