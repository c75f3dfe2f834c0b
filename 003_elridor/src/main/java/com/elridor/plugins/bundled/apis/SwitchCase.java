/*
 * Decides whether one case of a Switch runs its steps, and passes the outcome of those steps back
 * up. The Switch supplies switchValue and alreadyMatched as internal parameters. execute either
 * compares switchValue with value or, when a previous case already matched, runs unconditionally.
 * A run requests the single steps clause with reinvocation on, so execute is called a second time
 * to copy the clause result into its own status, which the Switch then reads.
 */
package com.elridor.plugins.bundled.apis;

import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiClause;
import com.elridor.core.testapi.annotations.TestApiClauses;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(title = "Case", summary = "", remarks = "",
        userSelectable = false,
        apiCallTitleExpression = "Case: {value}",
		aliases = "com.otgsolutions.testbench.apis.bundled.SwitchCase"
)
@TestApiClauses(clauses = {
        @TestApiClause(name = "steps", title = "Steps", hideClause = true, minOccurances = 1, maxOccurances = 1),
})
public class SwitchCase {

    @TestApiParameter(seq = 1, summary = "The value to be compared to the Switch value.", remarks = "If the values are equal when the sub-Test Steps will be executed.", mandatory = true)
    public Object value;

    // Defaults to false, so unless it is set, 'ABC' and 'abc' count as equal.
    @TestApiParameter(seq = 2, summary = "Whether upper/lower case differences cause the comparison to fail.", remarks = "", defaultValue = "No", mandatory = false)
    public boolean caseSensitive;

    // Not entered by the user; the Switch sets it through its child parameters.
    @TestApiParameter(summary = "Internal: Whether a preceeding Case step has already matched the switchValue.  If so all remaining Case and Default steps are executed until a Break is encountered.", remarks = "", internal = true)
    public boolean alreadyMatched;

    @TestApiParameter(summary = "Internal: The Value of the controlling Switch Test Step.", remarks = "", internal = true)
    public Object switchValue;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestApiExecutionResult
    public ITestApiExecutionResult testApiExecutionResult;

    @TestLogger
    public Logger testLogger;

    @TestApiExecutor
    public void execute() {
        // Second call, after the steps finish: the steps' status becomes this step's status, so a
        // Break or a failure inside them reaches the Switch.
        if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION) {
            testApiExecutionResult.setTestApiExecutionStatus(testApiExecutionResult.getClauseExecutionStatus());
            return;
        }

        final boolean executeSubTestSteps;

        // Fall-through: once a preceding case has matched, the value is not compared at all.
        if (alreadyMatched) {
            executeSubTestSteps = true;
            testLogger.info("Processing because a previous case matched (insert a Break to prevent this).");
        } else {
            // Only case sensitivity is set; every other option keeps the value of a new Options
            // object.
            ComparisonType.Options options = new ComparisonType.Options();
            options.caseInsensitive = !caseSensitive;

            // switchValue goes first and the case value second, with no negation.
            executeSubTestSteps = ComparisonType.EqualTo.Compare(switchValue, value, false, options);
            if (executeSubTestSteps) {
                testLogger.info("Processing because the values match.  Switch Value: " + switchValue + ", Value: " + value);
            } else {
                testLogger.info("Skipping because the values don't match.  Switch Value: " + switchValue + ", Value: " + value);
            }
        }

        // SKIPPED is not SUCCEEDED, so the Switch leaves its matched flag unchanged and moves on
        // to the next case.
        if (!executeSubTestSteps) {
            testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SKIPPED);
            return;
        }

        // Runs the steps clause and asks to be called again afterwards, which leads into the
        // resume branch above.
        testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
        testApiExecutionResult.setClauseName(null);
        testApiExecutionResult.setReinvokeAfterClauseExecution(true);
    }
}
