/*
 * Holds the outcome of one test item: a status that can be replaced after construction, and three
 * child counts that are fixed when the object is built.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.testexecution.common.api.ITestItemExecutionResult;
import com.elridor.core.testexecution.common.api.TestItemExecutionStatus;

/**
 * Outcome of one test item execution, with the counts of its direct children that succeeded,
 * failed or were skipped.
 */
public class TestItemExecutionResultImpl implements ITestItemExecutionResult {
	/**
	 * Not final, unlike the counts, so setTestItemExecutionStatus can change the status while the
	 * child counts stay as constructed.
	 */
	private TestItemExecutionStatus testItemExecutionStatus;
	private final int succeededChildCount;
	private final int failedChildCount;
	private final int skippedChildCount;

	/**
	 * Stores the arguments as given, with no check that the counts are non-negative or agree with
	 * the status.
	 */
	public TestItemExecutionResultImpl(TestItemExecutionStatus testItemExecutionStatus, int succeededChildCount,
			int failedChildCount, int skippedChildCount) {
		this.testItemExecutionStatus = testItemExecutionStatus;
		this.succeededChildCount = succeededChildCount;
		this.failedChildCount = failedChildCount;
		this.skippedChildCount = skippedChildCount;
	}

	@Override
	public TestItemExecutionStatus getTestItemExecutionStatus() {
		return testItemExecutionStatus;
	}

	@Override
	public void setTestItemExecutionStatus(TestItemExecutionStatus testItemExecutionStatus) {
		this.testItemExecutionStatus = testItemExecutionStatus;
	}

	@Override
	public int getSucceededChildCount() {
		return succeededChildCount;
	}

	@Override
	public int getFailedChildCount() {
		return failedChildCount;
	}

	@Override
	public int getSkippedChildCount() {
		return skippedChildCount;
	}
}
