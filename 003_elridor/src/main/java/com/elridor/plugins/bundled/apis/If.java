/*
 * Chooses which of two clauses of sub-steps the framework should run, based on one boolean
 * condition. execute runs no steps itself. It writes a clause name and an execute-first-clause
 * status into the injected execution result, and the framework carries out the chosen steps.
 */
package com.elridor.plugins.bundled.apis;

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
import com.elridor.core.testapi.annotations.TestExecutionContext;

@TestApi(summary = "Conditionally executes sub-steps.\n\nThe 'Then' steps are executed if the Condition is true.  Otherwise the 'Else' steps are executed (if present).",
        remarks = "",
        defaultApiGroups = "Control",
        apiCallTitleExpression = "If: {condition}",
		aliases = "com.otgsolutions.testbench.apis.bundled.If"
)
@TestApiClauses(enforceOrder = true, clauses = {
        @TestApiClause(name = "then", title = "Then", hideClause = false, minOccurances = 1, maxOccurances = 1),
        @TestApiClause(name = "else", title = "Else", hideClause = false, minOccurances = 0, maxOccurances = 1),
})
public class If {

    // Filled by the framework before execute is called; true selects then and false selects else.
    @TestApiParameter(seq = 1, title = "Condition", parameterGroup = "condition", summary = "The condition that is tested.\n\nIf it evaluates to true then the Then steps are executed, otherwise any Else steps.", remarks = "", mandatory = true)
    @ConditionType
    public boolean condition;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestApiExecutionResult
    public ITestApiExecutionResult testApiExecutionResult;

    @TestApiExecutor
    public void execute() {
        final String clauseName;

        if (condition) {
            clauseName = "then";
        } else {
            clauseName = "else";
        }

        // The status asks for a single clause to run while the name picks which one, so both
        // setters are needed together.
        testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
        testApiExecutionResult.setClauseName(clauseName);
        // With reinvocation off, this step is not called again after its clause finishes, unlike
        // Switch and its case steps.
        testApiExecutionResult.setReinvokeAfterClauseExecution(false);
    }
}
