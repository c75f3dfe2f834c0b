/*
 * Portable answer to waitFor, giving whether the lease was granted or canceled plus the progress
 * task, subtask and work counts.
 */
package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.serialization.api.IPortable;

public interface IResourceLeaseWaitResponse extends IPortable {

	static final String PORTABLE_TAG = "waitResponse";

	String getLeaseId();

	boolean isGranted();

	boolean isCanceled();

	int getProgressWork();

	int getProgressWorked();

	String getProgressTask();

	String getProgressSubTask();

}
