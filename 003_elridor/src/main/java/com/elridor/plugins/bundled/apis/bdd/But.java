/*
 * Defines the "But" step used to document Behaviour-Driven Development cases, whose result mirrors
 * its single hidden clause of steps. Execution is two-phase over the injected result object. First
 * execute requests the hidden clause and a re-invocation. Once the clause has run, execute sees
 * RESUME_AFTER_CLAUSE_EXECUTION and turns the clause status into this step's FAILED or SUCCEEDED.
 */
package com.elridor.plugins.bundled.apis.bdd;

import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiClause;
import com.elridor.core.testapi.annotations.TestApiClauses;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TextType;

/**
 * A description of "no error is shown" gives the call title "But: no error is shown". The clause
 * bounds of 1 and 1 mean the hidden step list always occurs exactly once.
 */
@TestApi(
        title = "But",
        summary = "Describes the required state that must exist before the Then behavior is carried out.",
        remarks = "Used to document test cases in Behaviour-Driven Development.",
        userSelectable = true,
        defaultApiGroups = "Design",
        apiCallTitleExpression = "But: {description}"
)
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "description", title = "Requirement")
})
@TestApiClauses(clauses={
        @TestApiClause(
                name = "hidden",
                title = "Steps",
                minOccurances = 1,
                maxOccurances = 1,
                hideClause = true
        )
})
public class But {

    // Required, with a minimum length of 3: "no" fails the check and "none" passes. The value
    // appears in the call title and is not read by execute.
    @TestApiParameter(seq = 1, parameterGroup = "description", title = "But", summary = "Describes the required state that must exist before the Then behavior is carried out.", mandatory = true)
    @TextType(minLength = 3)
    public Object description;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestApiExecutionResult
    public ITestApiExecutionResult testApiExecutionResult;

    @TestApiExecutor
    public void execute() {
        // Called again once the hidden clause has run: pass on its outcome.
        if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION) {
            // Both failure kinds from the clause collapse to FAILED, and no break status is passed
            // upward.
            if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED
                    || testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED) {
                testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            } else {
                // Any clause status other than FAILED or BREAK_AND_FAILED counts as success.
                testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
            }
        } else {
            // The first entry starts the hidden clause instead of setting a final status.
            testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
            testApiExecutionResult.setClauseName(null);
            // Requests the later call that the resume branch handles; without it, the clause
            // outcome would not be mapped onto this step.
            testApiExecutionResult.setReinvokeAfterClauseExecution(true);
        }
    }
}
