/*
 * Wraps a hidden clause of steps in a group that runs in two calls to execute. The first call asks
 * the caller to run the first clause and call execute again afterwards. The second call, marked by
 * the RESUME_AFTER_CLAUSE_EXECUTION status, turns the clause's outcome into the group's result.
 * The description appears in the step title through the title expression, and execute never reads
 * it.
 */
package com.elridor.plugins.bundled.apis.control;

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
 * Step Group
 * <p>
 * Groups a specific set of Test Steps within your Test Case.
 * </p>
 *
 */
@TestApi(title = "Group Steps", summary = "Creates an expandable group of Test Steps within your Test Case with the supplied Title.",
        remarks = "Can be used to make your Test Cases more readable.", userSelectable = true,
        defaultApiGroups = {"Control"}, apiCallTitleExpression = "{description}",
        aliases = {"com.otgsolutions.testbench.apis.bundled.control.StepGroup"})
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "description", title = "Description")
})
@TestApiClauses(clauses = {
        @TestApiClause(name = "hidden", title = "Steps", minOccurances = 1, maxOccurances = 1, hideClause = true)
})
public class StepGroup {

    // Typed as Object but annotated with a length limit of 3 to 100 characters.
    @TestApiParameter(seq = 1, parameterGroup = "description", summary = "Description", remarks = "A short description for documentation and test readability.", mandatory = true)
    @TextType(minLength = 3, maxLength = 100)
    public Object description;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestApiExecutionResult
    public ITestApiExecutionResult testApiExecutionResult;

    @TestApiExecutor
    public void execute() {
        // The second call comes after the steps clause has run. The group mirrors the clause:
        // FAILED if the clause failed or broke after a failure, and SUCCEEDED for every other
        // clause status.
        if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION) {
            if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED
                    || testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED) {
                testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            } else {
                testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
            }
            return;
        }
        // Reached on the first call, which requests a run of the first clause.
        testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
        // The clause name is set to null here, while ForEach names its clause; this group declares
        // a single clause.
        testApiExecutionResult.setClauseName(null);
        // Reinvocation brings the second call, which sets SUCCEEDED or FAILED.
        testApiExecutionResult.setReinvokeAfterClauseExecution(true);
    }
}
