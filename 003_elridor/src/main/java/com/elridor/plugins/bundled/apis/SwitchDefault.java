/*
 * Runs the default steps of a Switch whenever the Switch reaches it, with no comparison and no use
 * of the matched flag. The first call requests the steps clause with reinvocation on. The second
 * call copies the clause result into its own status for the Switch to read.
 */
package com.elridor.plugins.bundled.apis;

import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiClause;
import com.elridor.core.testapi.annotations.TestApiClauses;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestExecutionContext;

@TestApi(title = "Default", summary = "", remarks = "",
        userSelectable = false,
        apiCallTitleExpression = "Default",
		aliases = "com.otgsolutions.testbench.apis.bundled.SwitchDefault"
)
@TestApiClauses(clauses = {
        @TestApiClause(name = "steps", title = "Steps", hideClause = true, minOccurances = 1, maxOccurances = 1),
})
public class SwitchDefault {

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestApiExecutionResult
    public ITestApiExecutionResult testApiExecutionResult;

    @TestApiExecutor
    public void execute() {
        // Resume branch: a Break or a failure in the default steps is passed up unchanged.
        if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION) {
            testApiExecutionResult.setTestApiExecutionStatus(testApiExecutionResult.getClauseExecutionStatus());
            return;
        }

        // Unlike SwitchCase there is no SKIPPED path, so reaching the default always runs its
        // steps.
        testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
        testApiExecutionResult.setClauseName(null);
        testApiExecutionResult.setReinvokeAfterClauseExecution(true);
    }
}
