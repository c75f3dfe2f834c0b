/*
 * Callback for test case additions, updates and deletions, each reported together with its test
 * project.
 */
package com.elridor.core.model.test.api;

public interface ITestCaseListener {
	
	void testCaseAdded(ITestProject testProject, ITestCase testCase);
	
	void testCaseUpdated(ITestProject testProject, ITestCase testCase);

	void testCaseDeleted(ITestProject testProject, ITestCase testCase);
	
}
