/*
 * Repeats a single hidden sub-step clause while a condition holds, optionally counting iterations
 * between a start value and an inclusive end value. Each execute call first looks at how the
 * previous iteration's clause ended, then checks the condition, then advances position and
 * counter. It then either finishes with SUCCEEDED or FAILED or requests one more run of the
 * substeps clause with reinvocation. position, counter and failureCount live in instance fields,
 * so the sequence relies on execute being called again on the same object after each iteration. A
 * PENDING status marks the first call and resets the counters.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.ValueScope;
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
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestApi(
        // UI and search attributes...
        title="While",
        summary="Executes the contained test steps repeatedly while the specified condition is true or a BREAK is encountered, with an optional loop counter.",
        remarks="",
        defaultApiGroups="Control",
        apiCallTitleExpression="While: {condition}",
        iterative=true)
@TestApiParameterGroups(
	parameterGroups={
	@TestApiParameterGroup(groupName="condition", title="While"),
	@TestApiParameterGroup(groupName="counter", title="Loop Counter"),
	@TestApiParameterGroup(groupName="errorhandling", title="Error Handling")
})
@TestApiClauses(
	enforceOrder=true,
	clauses={
	@TestApiClause(name="substeps", title="Sub Steps", minOccurances=1, maxOccurances=1, hideClause=true)
})
public class DoWhile
{
	//
	// PARAMETERS
	//

    @TestApiParameter(seq=1, title="Condition", parameterGroup="condition", summary="The controlling condition.<p/>Looping will continue while this condition is true (or the End counter value is passed).", remarks="", mandatory=true)
    @ConditionType
    public Boolean condition;

    // Optional; when non-empty, the current counter value is stored under this name in local scope
    // before each iteration.
    @TestApiParameter(seq=10, title="Counter Name", parameterGroup="counter", summary="The name of the loop counter (optional).", remarks="", mandatory=false, defaultValue="LoopCounter")
    @TestApiResultName
    public String counterName;

    // Null means the counter starts at 1, and it also rules out counting down, which needs both a
    // start and an end value.
    @TestApiParameter(seq=11, title="Start Value", parameterGroup="counter", summary="The starting value for the counter.", remarks="", mandatory=false, defaultValue="1")
    public Integer counterStart;

    // Inclusive bound: with start 1 and end 3 the substeps run with counter 1, 2 and 3, and the
    // fourth call, at counter 4, ends the loop. Null means no counter limit, so only the
    // condition, a break or a stopping failure ends the loop.
    @TestApiParameter(seq=12, title="End Value", parameterGroup="counter", summary="The ending value for the counter.<p/>Looping will automatically end when this value is passed. If the value is less than the Start Value then the counter will decrease with each execution.", remarks="The loop will be executed with the ending value (i.e. the value is inclusive).", mandatory=false)
    public Integer counterEnd;

    // When true, a failed iteration is counted but looping goes on, and the result is told to
    // continue on failure; the loop's final status is still FAILED.
    @TestApiParameter(seq=5, parameterGroup="errorhandling", summary="Whether the looping should continue if one of the contained steps fails.", mandatory=false)
    public boolean continueOnFailure;

	//
	// CONTEXT VARIABLES
	//

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	@TestApiExecutionResult
	public ITestApiExecutionResult testApiExecutionResult;

	@TestLogger
	public Logger testLogger;
	
	//
	// EXECUTE LOGIC
	//

	private int position=-1, counter=-1;
	// Counts failed iterations across calls; any non-zero count turns an otherwise normal exit
	// into FAILED.
	private int failureCount = 0;

    @TestApiExecutor()
    public void execute()
    {	
    	if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK)
    	{
    		testLogger.info("BREAK encountered - exiting.");

    		// If we got a break, that's OK as long as we haven't had any failures
    		testApiExecutionResult.setTestApiExecutionStatus(failureCount == 0 ? TestApiExecutionStatus.SUCCEEDED : TestApiExecutionStatus.FAILED);
            return;
    	}
    	else if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED)
    	{
    		failureCount++;
    		testLogger.info("BREAK encountered - exiting.");

    		// If we got a break and failed, that's never OK even if we've had lots of previous successes
    		testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            return;
    	}
    	else if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED)
    	{
    		failureCount++;
    		if (continueOnFailure)
    		{
    			// If we're continuing on failure, do not fall out of the loop!
    		}
    		else
    		{
	            // position has not advanced yet, so position+1 is the number of the iteration that
	            // just failed.
	            testLogger.severe("Sub-Test Steps failed for iteration " + (position+1));
        		testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
	            return;    			
    		}
    	}

        // Only an explicit FALSE stops the loop; a null condition keeps it going. The check runs
        // before the counter moves, so a false condition on the first call runs no iterations.
        if (condition != null && Boolean.FALSE.equals(condition))
        {
            testLogger.info("Looping ending because the condition is not TRUE.");

			// If this was a normal loop exit, then we succeed if we had no failures of the sub-test steps
            testApiExecutionResult.setTestApiExecutionStatus(failureCount == 0 ? TestApiExecutionStatus.SUCCEEDED : TestApiExecutionStatus.FAILED);
            return;
        }

        // PENDING marks the first call: position and counter are set to their starting values
        // instead of advanced.
        if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.PENDING)
        {
            position = 0;
            if (counterStart != null)
            {
            	counter = counterStart.intValue();
            }
            else
            {
            	counter = 1;
            }
        }
        else
        {
        	position++;
            // Counts down only when both bounds are given and end is below start. For example,
            // start 5 and end 3 give 5, 4, 3, while a null start always counts up from 1.
            if (counterStart != null && counterEnd != null && counterEnd.intValue() < counterStart.intValue()) // Decreasing Counter?
            {
            	counter--;
            }
            else
            {
            	counter++;
            }
        }

        if (counterEnd != null) // Counter specified?
        {
        	// Having incremented our position and our counter, is it time to finish up?
        	boolean passedEnd = false;
        	if (counterStart != null && counterEnd.intValue() < counterStart.intValue()) // Decreasing Counter?
        	{
        		// When counting down, the loop ends once the counter drops below the end value;
        		// start 5 and end 3 stop at counter 2.
        		passedEnd = (counterEnd.intValue() > counter);
        	}
        	else
        	{
        		// When counting up, the loop ends once the counter exceeds the end value.
        		passedEnd = (counterEnd.intValue() < counter);
        	}

        	if (passedEnd)
        	{
	            testLogger.info("Looping ending because the Counter's End Value has been passed.");

				// If this was a normal loop exit, then we succeed if we had no failures of the sub-test steps
	            testApiExecutionResult.setTestApiExecutionStatus(failureCount == 0 ? TestApiExecutionStatus.SUCCEEDED : TestApiExecutionStatus.FAILED);
	            return;
        	}
        }

        // The counter is left out of the log only when counterName and counterStart are both null;
        // iterations are numbered from 1 here.
        testLogger.info("Start of iteration " + (position+1) + (counterName == null && counterStart == null ? "" : ".  Loop Counter: " + counter) + '.');

        if (!StringUtils.isEmpty(counterName))
        {
            // Written before the clause is requested, so each iteration's value is in place while
            // that iteration's substeps run.
            testExecutionContext.setValue(counterName, counter, ValueScope.Local);
        }

        testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
        // Unlike DesignStep, the clause is named explicitly, matching the single substeps clause
        // declared above.
        testApiExecutionResult.setClauseName("substeps");
        // Requests another call after the substeps, and that call drives the next iteration
        // through the checks above.
        testApiExecutionResult.setReinvokeAfterClauseExecution(true);
        // Zero-based index of this iteration, one less than the number in the log line.
        testApiExecutionResult.setIterationIndex(position);
		if (continueOnFailure)
		{
			// Only set when continueOnFailure is true; otherwise the failure behaviour is left
			// unchanged.
			testApiExecutionResult.setFailureBehaviour(FailureBehaviour.Continue);			
		}
    }
}
