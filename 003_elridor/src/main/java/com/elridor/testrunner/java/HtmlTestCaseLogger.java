/*
 * Registers as both a test run listener and a test output listener but does nothing on any
 * callback. Every method body is empty, so run, item, skip, output and stop-on-error events are
 * accepted and discarded. Attaching it has no effect on the run or on any output.
 */
package com.elridor.testrunner.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestOutputListener;
import com.elridor.testrunner.api.ITestRunListener;

import java.util.logging.Level;

public class HtmlTestCaseLogger implements ITestRunListener, ITestOutputListener {

	/**
	 * Receives the root item of the run, but nothing is kept from it, so testRunEnded has no state
	 * to close.
	 */
	@Override
	public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
	}

	@Override
	public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
	}

	@Override
	public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason) {
	}

	@Override
	public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String skippedReason) {
	}

	@Override
	public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
	}

	@Override
	public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
	}

	/**
	 * Receives the TestExecutionLoggingLevel and TestExecutionState along with the record, which
	 * tecOutputLogged does not; both are ignored here.
	 */
	@Override
	public void testOutputLogged(ITestProject testProject, ITestExecutionController testExecutionController,
			IExecutionItem currentExecutionItem, Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message,
			Throwable cause,
			TestExecutionLoggingLevel logLevel, TestExecutionState state) {

	}

	@Override
	public void tecOutputLogged(ITestProject testProject,
			ITestExecutionController testExecutionController, IExecutionItem currentExecutionItem, Level level, String logRecordType,
			long logSequenceNumber, long parentLogSequenceNumber, String message,
			Throwable cause) {

	}

	@Override
	public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
	}

	/**
	 * Receives the new value of the stop-on-error flag, but does not store it or act on it.
	 */
	@Override
	public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, boolean stopTestRunOnError) {
	}
}
