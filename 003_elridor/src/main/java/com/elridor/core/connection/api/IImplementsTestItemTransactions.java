package com.elridor.core.connection.api;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.testapi.ITestExecutionContext;

/**
 * Implemented by modules that need to start and end transactions around test items
 * 
 */
public interface IImplementsTestItemTransactions
{
	public enum TestItemType { TESTRUN, TESTFOLDER, TESTCASE };
	void testItemExecutionStarting(ITestExecutionContext executionContext, TestItemType testItemType, IIdentifier id, String testDetails);
	/**
	 * Called when a test item finishes. The counts give its passed steps, its failed steps and the
	 * steps that produced messages.
	 */
	void testItemExecutionEnding(ITestExecutionContext executionContext, TestItemType testItemType, IIdentifier id, String testDetails, int passedSteps, int failedSteps, int stepsWithMessages);
}
