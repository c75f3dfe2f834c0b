package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.serialization.api.IPortable;

public interface ILockRequestor extends IPortable {

	final static String PORTABLE_TAG = "requestor";
	
	/** This identifies the LockManager that created this requestor. */
	String getLockManagerId();

	/**
	 * LockFactory fills this from the thread's name; alone it is not unique, since threads get
	 * reused.
	 */
	String getThreadId();

	/**
	 * This is a local identifier for this lock request. It identifies a
	 * logical flow of operations that caused this resource to be requested. A
	 * thread may be reused for a completely different purpose, so we require
	 * that this be allocated for each request. The thread id plus the requestId
	 * is sufficient to identify a logical request flow.
	 * 
	 */
	String getRequestId();

}
