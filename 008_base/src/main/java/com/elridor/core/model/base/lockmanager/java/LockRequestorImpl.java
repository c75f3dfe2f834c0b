/*
 * Identifies who asked for a lock by lock manager id, thread id and request id. These three
 * strings round-trip through toPortable and fromPortable under field numbers 1 to 3.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class LockRequestorImpl implements ILockRequestor {

	private String lockManagerId;
	private String threadId;
	private String requestId;

	/**
	 * The private no-argument constructor leaves all fields null, so an instance made this way
	 * only carries values once fromPortable fills them.
	 */
	@SuppressWarnings("unused")
	private LockRequestorImpl() {

	}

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

		// Each field reads back by the same number and name that toPortable writes it with. An
		// absent field becomes null.
		lockManagerId = serializer.getString(1, "lockManagerId", IPortable.FieldPlacement.AsAttribute, null);
		threadId = serializer.getString(2, "threadId", IPortable.FieldPlacement.AsAttribute, null);
		requestId = serializer.getString(3, "requestId", IPortable.FieldPlacement.AsAttribute, null);
		return this;

	}

	@Override
	public void toPortable(IPortableSerializer serializer) {

		serializer.put(lockManagerId, 1, "lockManagerId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(threadId, 2, "threadId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(requestId, 3, "requestId", IPortable.FieldPlacement.AsAttribute, null);

	}

}
