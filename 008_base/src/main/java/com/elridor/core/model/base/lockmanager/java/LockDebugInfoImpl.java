/*
 * Holds a task name, thread name and stack trace as plain strings. They are set once by the
 * constructor or by fromPortable and written back by toPortable.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockDebugInfo;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class LockDebugInfoImpl implements ILockDebugInfo {

	private String taskName;
	private String threadName;
	private String stackTrace;

	/**
	 * The no-argument constructor leaves all three fields null until fromPortable fills them.
	 */
	@SuppressWarnings("unused")
	protected LockDebugInfoImpl() {

	}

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

		// Field numbers 1 to 3 and the names task, thread and stack must match toPortable exactly,
		// because each value is read back by the number and name it was written with. A missing
		// field comes back as null.
		taskName = serializer.getString(1, "task", IPortable.FieldPlacement.AsAttribute, null);
		threadName = serializer.getString(2, "thread", IPortable.FieldPlacement.AsAttribute, null);
		stackTrace = serializer.getString(3, "stack", IPortable.FieldPlacement.AsAttribute, null);
		return this;

	}

	@Override
	public void toPortable(IPortableSerializer serializer) {

		serializer.put(taskName, 1, "task", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(threadName, 2, "thread", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(stackTrace, 3, "stack", IPortable.FieldPlacement.AsAttribute, null);

	}

}
