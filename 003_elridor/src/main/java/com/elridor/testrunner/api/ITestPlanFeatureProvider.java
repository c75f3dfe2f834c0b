package com.elridor.testrunner.api;

import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.testapi.ITestExecutionContext;

import java.util.ArrayList;

/**
 * Interface that plugins can use to provide TestPlan features that can be invoked at different points in the Test Plan processing lifecycle
 */
public interface ITestPlanFeatureProvider {
  /**
   * Returns a list of supported TestPlan features with details
   * @return A list of ITestPlanFeature items
   */
  ArrayList<ITestPlanFeature> getSupportedFeatures();
  
  /**
   * Called at the start of a test run containing a Test Plan Model
   * @param testExecutionContext The current context for test execution
   * @param executionItem The execution item for the top level test plan
   */
  void testPlanRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem);

  /**
   * Called before the Test Plan Instances with TestPlan Settings have started execution
   * @param testExecutionContext The current context for test execution
   * @param executionItem The test plan instance
   */
  void testPlanInstanceRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem);
  
  /**
   * Called after the Test Plan Instances with TestPlan Settings have been executed
   * @param testExecutionContext The current context for test execution
   * @param executionItem The test plan instance
   */
  void testPlanInstanceRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem);
  
  /**
   * Called after a test run containing a Test Plan Model
   * @param testExecutionContext The current context for test execution
   * @param executionItem The execution item for the top level test plan
   */
  void testPlanRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem);
}
