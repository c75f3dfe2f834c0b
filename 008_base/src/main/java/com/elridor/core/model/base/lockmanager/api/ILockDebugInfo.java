/*
 * Portable record of the task name, thread name and stack trace behind a lock request, kept for
 * debugging.
 */
package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.serialization.api.IPortable;

public interface ILockDebugInfo extends IPortable {

	String PORTABLE_TAG = "lockDebugInfo";

	public abstract String getTaskName();

	public abstract String getThreadName();

	public abstract String getStackTrace();

}
