/*
 * Runs a polling loop as a re-entrant state machine. Each call to execute either ends the step
 * with SUCCEEDED or FAILED, or asks for the hidden "substeps" clause to run and for execute to be
 * called again afterwards. Test First picks one of two drivers, which differ only in whether the
 * Condition is checked before or after each run of the sub steps. position and failureCount live
 * on the instance and carry the attempt number and the counted sub-step failures from one call to
 * the next.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.ConditionType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiClause;
import com.elridor.core.testapi.annotations.TestApiClauses;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(title = "Wait For", summary = ""
		+ "Waits for something to happen.\n"
		+ "\n"
		+ "Any embedded test steps are executed until the Condition is met or the Maximum Attempts is reached.",
		remarks = "The Sleep For parameter specifies how long to wait between attempts.",
		defaultApiGroups = "Control",
		apiCallTitleExpression = "Wait For: {condition}=>{sleepSecs}",

		aliases = { "com.otgsolutions.testbench.apis.bundled.control.WaitFor" },
		iterative = true,
		iterationTitle = "Attempt {iterationNumber}")
@TestApiParameterGroups(parameterGroups = { 
		@TestApiParameterGroup(groupName = "condition", title = "Condition"),
		@TestApiParameterGroup(groupName = "errorhandling", title = "Error Handling") })
@TestApiClauses(enforceOrder = true, clauses = { 
		@TestApiClause(name = "substeps", title = "Sub Steps", minOccurances = 1, maxOccurances = 1, hideClause = true)
})	
public class WaitFor {
	// Only a true value on some call ends the wait with success, so this value must be able to
	// change between calls for a later attempt to succeed.
	@TestApiParameter(seq = 1, 
			title = "Condition", 
			parameterGroup = "condition", 
			summary = "The condition that is tested.  The wait ends when this is true.", 
			remarks = "",
			mandatory = true)
	@ConditionType
	public boolean condition;

	@TestApiParameter(seq = 2,
			title = "Test First",
			parameterGroup = "condition",
			summary = "Whether the Condition should be tested before the embedded Test Steps are executed or afterwards.",
			remarks = "The delay is always done after the Condition.",
			mandatory = false)
	public boolean testAtStart;

	// Only a positive value limits the loop, because both limit checks require maxIterations > 0,
	// so zero and -1 both leave it unbounded; with 5, the sub steps run at most five times in
	// either mode.
	@TestApiParameter(seq = 3, 
			title = "Max Attempts", 
			parameterGroup = "condition",
			summary = "The maximum number of waits where -1 means unlimited.  The test will fail if the condition has not been met.",
			remarks = "",
			mandatory = false, 
			defaultValue = "5")
	public int maxIterations;

	// A value of zero or below skips the sleep; otherwise it is multiplied by 1000 for
	// Thread.sleep, so 30 sleeps 30000 ms.
	@TestApiParameter(seq = 4, 
			title = "Sleep For (seconds)", 
			parameterGroup = "condition",
			summary = "The number of seconds to wait for between attempts.",
			remarks = "",
			mandatory = false, 
			defaultValue = "30")
	public int sleepSecs;

	// When false, the first FAILED clause status ends the step as FAILED; when true, the failure
	// is only counted in failureCount and the loop goes on.
	@TestApiParameter(seq = 5, 
			parameterGroup = "errorhandling",
			summary = "Whether the looping should continue if one of the contained steps fails.",
			mandatory = false)
	public boolean continueOnFailure;


	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	@TestApiExecutionResult
	public ITestApiExecutionResult testApiExecutionResult;

	@TestLogger
	public Logger testLogger;

	// Zero-based index of the current attempt, sent as the iteration index each time the sub steps
	// are requested; -1 marks that executeTestAtEnd has not started an attempt yet.
	private int position = -1;
	// Only the BREAK path reads this, turning a BREAK into FAILED when it is above zero.
	private int failureCount = 0;

	@TestApiExecutor
	public void execute() {
		if(testAtStart) {
			executeTestAtStart();
		} else {
			executeTestAtEnd();
		}
	}
		
	// A PENDING step status marks the first call and resets position to 0, and each later call
	// advances it; with Max Attempts 5, the calls at positions 0 to 4 run the sub steps, and the
	// call at position 5 checks the Condition once more before failing on the limit.
	private void executeTestAtStart() {
		// BREAK ends with SUCCEEDED only if no earlier failure was counted, which can happen only
		// under Continue On Failure; BREAK_AND_FAILED always fails.
		if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK) {
			testLogger.info("BREAK encountered - exiting.");
			testApiExecutionResult.setTestApiExecutionStatus(failureCount == 0 ? TestApiExecutionStatus.SUCCEEDED : TestApiExecutionStatus.FAILED);
			return;
		} else if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED) {
			failureCount++;
			testLogger.info("BREAK encountered - exiting.");
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			return;
		} 
		
		if(testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED) {
			failureCount++;
			if(!this.continueOnFailure) {
				testLogger.severe("Sub-Test Steps failed for attempt number " + (position + 1));
				testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
				return;
			}
		}

		if(testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.PENDING) {
			position = 0;
		}else {
			position++;
		}
		
		testLogger.info("Start of attempt " + (position + 1) + '.');
		if(condition) {
			testLogger.info("Wait ending because the condition has been met.");
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
			return;
		}
		// The limit is checked after the Condition, so a Condition met on the last check still
		// succeeds.
		if((maxIterations > 0) && (maxIterations <= position)) {
			testLogger.severe("Failing Test Step because the Loop Limit has been reached.");
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			return;
		}

		if(sleepSecs > 0) {
			testLogger.info("The condition was not met - sleeping for " + sleepSecs + " seconds.");
			// An interruption ends the wait and the step fails.
			try {
				Thread.sleep(sleepSecs * 1000);
			} catch (InterruptedException ex) {
				testLogger.warning("Sleep interrupted!");
				Thread.currentThread().interrupt();
				testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
				return;
			}
		}


		// Sets the clause name, the iteration index and the reinvoke flag together; the reinvoke
		// flag is what brings control back into execute for the next attempt.
		testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
		testApiExecutionResult.setClauseName("substeps");
		testApiExecutionResult.setReinvokeAfterClauseExecution(true);
		testApiExecutionResult.setIterationIndex(position);

	}

	// position == -1 marks the first call, which requests the clause at once without checking the
	// status, the Condition or the limit. Later calls check the Condition before advancing
	// position, so with Max Attempts 5 the fifth run brings position to 5 and the step fails,
	// after five runs and five Condition checks.
	private void executeTestAtEnd() {
		if(position == -1) {
			position = 0;
			testLogger.info("Start of attempt " + (position + 1) + '.');
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
			testApiExecutionResult.setClauseName("substeps");
			testApiExecutionResult.setReinvokeAfterClauseExecution(true);
			testApiExecutionResult.setIterationIndex(position);
			return;
		}
		
		// The clause status is handled before the Condition, so a break or a stopping failure wins
		// over a met Condition.
		if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK) {
			testLogger.info("BREAK encountered - exiting.");
			testApiExecutionResult.setTestApiExecutionStatus(failureCount == 0 ? TestApiExecutionStatus.SUCCEEDED : TestApiExecutionStatus.FAILED);
			return;
		} else if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED) {
			failureCount++;
			testLogger.info("BREAK encountered - exiting.");
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			return;
		} 
		
		if(testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED) {
			failureCount++;
			if(!this.continueOnFailure) {
				testLogger.severe("Sub-Test Steps failed for attempt number " + (position + 1));
				testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
				return;
			}
		}

		
		// A met Condition succeeds even if failures were counted under Continue On Failure.
		if(condition) {
			testLogger.info("Wait ending because the condition has been met.");
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
			return;
		}
		
		
		
		position++;

		
		if((maxIterations > 0) && (maxIterations <= position)) {
			testLogger.severe("Failing Test Step because the Max Attempts has been reached.");
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			return;
		}

		if(sleepSecs > 0) {
			testLogger.info("The condition was not met - sleeping for " + sleepSecs + " seconds.");
			try {
				Thread.sleep(sleepSecs * 1000);
			} catch (InterruptedException ex) {
				testLogger.warning("Sleep interrupted!");
				Thread.currentThread().interrupt();
				testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
				return;
			}
		}

		// Unlike the at-start driver, this driver logs the start of the attempt only after the
		// sleep.
		testLogger.info("Start of attempt " + (position + 1) + '.');
		testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
		testApiExecutionResult.setClauseName("substeps");
		testApiExecutionResult.setReinvokeAfterClauseExecution(true);
		testApiExecutionResult.setIterationIndex(position);
	}

}
