/*
 * Declares one no-argument callback signalling a test plan update, carrying no detail of what
 * changed.
 */
package com.elridor.core.model.test.api.testplan;

public interface ITestPlanListener {

	public void testPlanUpdated();

}
