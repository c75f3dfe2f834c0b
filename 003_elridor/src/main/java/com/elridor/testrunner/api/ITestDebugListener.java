/*
 * Callbacks for debugging events in a run: pausing, paused (with the PauseType involved), resumed
 * and stepping, each given the project, the controller and the item. pauseOnErrorToggled differs
 * in taking the concrete TestExecutionControllerImpl instead of ITestExecutionController, and it
 * also receives the new flag value.
 */
package com.elridor.testrunner.api;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.core.testexecution.controller.java.TestExecutionControllerImpl;

public interface ITestDebugListener {
    void testExecutionPaused(ITestProject testProject, ITestExecutionController testExecutionController, IExecutionItem exportItem, IExecutionItem.PauseType pauseType);
    void testExecutionResumed(ITestProject testProject, ITestExecutionController testExecutionController, IExecutionItem exportItem);
    void testExecutionPausing(ITestProject testProject, ITestExecutionController testExecutionController, IExecutionItem exportItem);
    void testExecutionStepping(ITestProject testProject, ITestExecutionController testExecutionController, IExecutionItem exportItem);
    
    void pauseOnErrorToggled(ITestProject testProject, TestExecutionControllerImpl controller, IExecutionItem exportItem, boolean pauseOnError);
}
