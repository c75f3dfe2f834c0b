/*
 * Holds the task name, thread name and stack trace text recorded with a lock, and writes and reads
 * them as three portable attributes. Values are set by the public constructor or filled in by
 * fromPortable, and the getters return them as stored.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockDebugInfo;
import com.elridor.core.serialization.api.IPortableSerializer;

public class LockDebugInfoImpl implements ILockDebugInfo {

	private String taskName;
	private String threadName;
	private String stackTrace;

	protected LockDebugInfoImpl() {}
	
	public LockDebugInfoImpl(String taskName, String threadName, String stackTrace) {
		this.taskName = taskName;
		this.threadName = threadName;
		this.stackTrace = stackTrace;
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public String getThreadName() {
		return threadName;
	}

	@Override
	public String getStackTrace() {
		return stackTrace;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Field numbers 1 to 3 and the short names task, thread and stack must match the ones
		// toPortable writes.
		taskName = serializer.getString(1, "task", FieldPlacement.AsAttribute, null);
		threadName = serializer.getString(2, "thread", FieldPlacement.AsAttribute, null);
		stackTrace = serializer.getString(3, "stack", FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(taskName, 1, "task", FieldPlacement.AsAttribute, null);
		serializer.put(threadName, 2, "thread", FieldPlacement.AsAttribute, null);
		serializer.put(stackTrace, 3, "stack", FieldPlacement.AsAttribute, null);
	}


}
