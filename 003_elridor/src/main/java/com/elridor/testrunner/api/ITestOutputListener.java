/*
 * Receives logged output for an execution item through two callbacks that share the same leading
 * parameters. These are the project, the controller, the item, a java.util.logging Level, a record
 * type, a sequence number with its parent's sequence number, the message and a throwable.
 */
package com.elridor.testrunner.api;

import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;

import java.util.logging.Level;

/**
 * Listener for output logged while tests run.
 */
public interface ITestOutputListener {
    void testOutputLogged(ITestProject testProject, ITestExecutionController testExecutionController, IExecutionItem exportItem, Level logLevel, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message, Throwable throwable, TestExecutionLoggingLevel loggingLevel, TestExecutionState testActionExecutionState);
    /**
     * Unlike testOutputLogged, this callback receives no execution logging level and no execution
     * state.
     */
    void tecOutputLogged(ITestProject testProject, ITestExecutionController testExecutionController, IExecutionItem exportItem, Level logLevel, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message, Throwable throwable);
}
