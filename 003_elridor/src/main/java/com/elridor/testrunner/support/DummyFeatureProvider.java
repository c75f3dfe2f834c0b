/*
 * Implements the test plan feature provider contract with no features of its own: it reports an
 * empty supported feature list and, at each of the four run stages, writes one info line to the
 * test logger of the execution context. Each line holds the stage name followed by the item's id,
 * feature type and feature name, separated by a colon.
 */
package com.elridor.testrunner.support;

import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestPlanFeatureProvider;

import java.util.ArrayList;
import java.util.logging.Logger;

public class DummyFeatureProvider implements ITestPlanFeatureProvider {

	/**
	 * One static, initially empty list shared by every instance; the anonymous subclass only
	 * carries a serialVersionUID.
	 */
	static final ArrayList<ITestPlanFeature> supportedFeatures = new ArrayList<ITestPlanFeature>() {
		private static final long serialVersionUID = 1L;
	};

	/*
	 * (non-Javadoc)
	 * @see com.elridor.testrunner.api.ITestPlanFeatureProvider#getSupportedFeatures()
	 */
	@Override
	public ArrayList<ITestPlanFeature> getSupportedFeatures() {
		// Returns the shared list itself, so anything a caller adds is seen by all instances and
		// by later calls.
		return supportedFeatures;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elridor.testrunner.api.ITestPlanFeatureProvider#testPlanRunStarting(com.elridor.core.testapi.ITestExecutionContext, com.elridor.testrunner.api.IExecutionItem)
	 */
	@Override
	public void testPlanRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
		// Both arguments are dereferenced, so neither may be null; output goes wherever the
		// context's logger is set up to write.
		Logger logger = testExecutionContext.getTestLogger();
		logger.info("testPlanRunStarting: " + executionItem.getId() + " : " + executionItem.getExecutingFeatureType() + " : " + executionItem.getExecutionFeatureName());
			
	}

	/*
	 * (non-Javadoc)
	 * @see com.elridor.testrunner.api.ITestPlanFeatureProvider#testPlanInstanceRunStarting(com.elridor.core.testapi.ITestExecutionContext, com.elridor.testrunner.api.IExecutionItem)
	 */
	@Override
	public void testPlanInstanceRunStarting(ITestExecutionContext testExecutionContext,
				IExecutionItem executionItem) {
		// Same message format as the plan-level calls; only the stage name in front differs.
		Logger logger = testExecutionContext.getTestLogger();
		logger.info("testPlanInstanceRunStarting: " + executionItem.getId() + " : " + executionItem.getExecutingFeatureType() + " : " + executionItem.getExecutionFeatureName());
			
	}

	/*
	 * (non-Javadoc)
	 * @see com.elridor.testrunner.api.ITestPlanFeatureProvider#testPlanInstanceRunCompleted(com.elridor.core.testapi.ITestExecutionContext, com.elridor.testrunner.api.IExecutionItem)
	 */
	@Override
	public void testPlanInstanceRunCompleted(ITestExecutionContext testExecutionContext,
				IExecutionItem executionItem) {
		// Logs the instance completion with the same fields as its starting message, so the two
		// lines can be matched by id.
		Logger logger = testExecutionContext.getTestLogger();
		logger.info("testPlanInstanceRunCompleted: " + executionItem.getId() + " : " + executionItem.getExecutingFeatureType() + " : " + executionItem.getExecutionFeatureName());
			
	}

	/*
	 * (non-Javadoc)
	 * @see com.elridor.testrunner.api.ITestPlanFeatureProvider#testPlanRunCompleted(com.elridor.core.testapi.ITestExecutionContext, com.elridor.testrunner.api.IExecutionItem)
	 */
	@Override
	public void testPlanRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
		Logger logger = testExecutionContext.getTestLogger();
		// Nothing is returned or changed here; the log line is the only effect of this callback.
		logger.info("testPlanRunCompleted: " + executionItem.getId() + " : " + executionItem.getExecutingFeatureType() + " : " + executionItem.getExecutionFeatureName());
	}

}
