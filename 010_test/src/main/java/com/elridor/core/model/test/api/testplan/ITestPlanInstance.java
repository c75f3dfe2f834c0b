/*
 * Extends a test plan item with the test case path it runs and updatePlanInstanceName, which takes
 * no arguments.
 */
package com.elridor.core.model.test.api.testplan;

public interface ITestPlanInstance extends ITestPlanItem {

	public String getTestCasePath();

	public void updatePlanInstanceName();

	public void setTestCasePath(String testCasePath);
}
