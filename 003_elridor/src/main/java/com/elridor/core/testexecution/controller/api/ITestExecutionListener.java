/*
 * Callback contract for observers of a test run. Each test item callback receives the controller,
 * so a listener can call stop, together with the test item and its execution. Separate callbacks
 * report items not executed or skipped with a reason, and the start, restart and end of an item.
 * Others report the points before and after its children, repositioning to a new execution, logged
 * output, and connection closing and closed states.
 */
package com.elridor.core.testexecution.controller.api;

import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.testexecution.common.api.ITestItemExecution;
import com.elridor.core.testexecution.common.api.ITestItemExecutionResult;

import java.util.logging.Level;

public interface ITestExecutionListener {
	public void testItemExecutionNotExecuted(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution, String reason);

	public void testItemExecutionSkipped(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution, String reason);

	public void testItemExecutionStarting(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution);

	public void testItemExecutionStarted(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution);

	public void testItemExecutionRestarted(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution);

	public void testItemExecutionBeforeChildren(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution);

	public void testItemExecutionAfterChildren(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution);

	public void testItemExecutionEnded(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution, ITestItemExecutionResult result);

	/**
	 * Carries a sequence number for each log record plus the sequence number of a parent record,
	 * along with the java.util.logging level and the execution's own logging level and state.
	 */
	public void testOutputLogged(Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message, Throwable cause,
	        TestExecutionLoggingLevel testExecutionLoggingLevel, TestExecutionState testExecutionState);

	/**
	 * Reports both the current execution and the new execution it is repositioned to.
	 */
	public void testExecutionRepositioned(ITestExecutionController controller, ITestItem testItem,
	        ITestItemExecution testItemExecution, ITestItemExecution newTestItemExecution);

	public void closingConnectionState(ITestExecutionController testExecutionController, int forcedStatus,
	        int countdown, String connectionReference, IConnectionState connectionState);

	public void closedConnectionState(ITestExecutionController testExecutionController, int status, int lastStatus,
	        String connectionReference, IConnectionState connectionState);
}
