/*
 * Runs Case and Default child steps in order, starting at the first Case whose value equals the
 * Switch value and falling through later cases until a Break. execute is called once with a
 * pending status and then again after each child clause finishes, because it asks to be reinvoked
 * every time. On each call it reads how the last clause ended and stops on a Break or a failure.
 * Otherwise it passes the Switch value and the matched flag down as child parameters before asking
 * for the next clause.
 */
package com.elridor.plugins.bundled.apis;

import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiClause;
import com.elridor.core.testapi.annotations.TestApiClauseApi;
import com.elridor.core.testapi.annotations.TestApiClauses;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;

@TestApi(summary = "Executes from the first Case value that matches the specified Value onwards, continuing until a Break is reached.  The Default is executed if no match is found or if there is no Break after a match.",
        remarks = "",
        defaultApiGroups = "Control",
        apiCallTitleExpression = "Switch: {value}",
		aliases = "com.otgsolutions.testbench.apis.bundled.Switch"
)
@TestApiClauses(enforceOrder = true, clauses = {
        @TestApiClause(name = "case", title = "Case", hideClause = true, minOccurances = 1, maxOccurances = -1, permittedChildApis = {@TestApiClauseApi(permittedApi = SwitchCase.class, minOccurances = 1, maxOccurances = 1)}),
        @TestApiClause(name = "default", title = "Default", hideClause = true, minOccurances = 0, maxOccurances = 1, permittedChildApis = {@TestApiClauseApi(permittedApi = SwitchDefault.class, minOccurances = 1, maxOccurances = 1)})
})
public class Switch {

    // These names equal the internal parameter fields alreadyMatched and switchValue of
    // SwitchCase.
    public static final String ALREADY_MATCHED_VALUE_VARIABLE_NAME = "alreadyMatched";
    public static final String SWITCH_VALUE_VARIABLE_NAME = "switchValue";

    @TestApiParameter(seq = 1, summary = "The Condition.", remarks = "If the Condition evaluates to true then the Then steps will be executed, otherwise the Else steps.", mandatory = true)
    public Object value;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestApiExecutionResult
    public ITestApiExecutionResult testApiExecutionResult;

    // Set once a clause ends with SUCCEEDED and never cleared inside execute, so from then on
    // every later case runs too.
    private boolean alreadyMatched;

    @TestApiExecutor
    public void execute() {
        // A Break ends the switch with success; execute returns before requesting another clause.
        if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK) {
            testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
            return;
        }

        // A Break that carries a failure, like the plain failure below, ends the switch as failed.
        if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED) {
            testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            return;
        }

        if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED) {
            testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            return;
        }

        // A case ran without hitting a Break, so the following cases fall through
        if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.SUCCEEDED) {
            alreadyMatched = true;
        }

        // Set before the next clause is requested, so the child step sees the current flag and
        // value.
        testExecutionContext.setChildParameter(ALREADY_MATCHED_VALUE_VARIABLE_NAME, alreadyMatched);
        testExecutionContext.setChildParameter(SWITCH_VALUE_VARIABLE_NAME, value);

        // Only the first call sees PENDING and asks for the first clause; each reinvocation moves
        // on. Example with value b and cases a, b, c: a is skipped, b matches and succeeds without
        // a Break, so alreadyMatched becomes true and c runs without comparing.
        testApiExecutionResult.setTestApiExecutionStatus(testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.PENDING ? TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE : TestApiExecutionStatus.EXECUTE_NEXT_CLAUSE);
        testApiExecutionResult.setClauseName(null);
        testApiExecutionResult.setReinvokeAfterClauseExecution(true);
    }
}
