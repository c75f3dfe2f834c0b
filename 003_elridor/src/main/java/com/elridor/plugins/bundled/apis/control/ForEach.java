/*
 * Runs the substeps clause once per list entry by being called again and again: each call reads
 * how the previous pass ended, moves a position through the list, stores the current entry under
 * valueName in Local scope, and asks the caller to run the substeps and call back. The position
 * and failureCount fields carry state from one call to the next, and a PENDING status marks the
 * first call. The loop ends SUCCEEDED when no pass failed and FAILED otherwise. It stops early on
 * a break, and on a failed pass unless continueOnFailure is set.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.NumericType;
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

import java.util.List;
import java.util.logging.Logger;

/**
 * For Each API
 * <p>
 * Executes the contained test steps against each entry in a list of values.
 * </p>
 *
 */
@TestApi(title = "For Each", summary = "Executes the contained test steps against each entry in a list of values.",
        remarks = "", defaultApiGroups = {"Control"}, apiCallTitleExpression = "For Each: {list}=>{valueName}",
        aliases = {"com.otgsolutions.testbench.apis.bundled.control.ForEach"},
        iterative = true
)
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "list", title = "List"),
        @TestApiParameterGroup(groupName = "variable", title = "Value Name"),
        @TestApiParameterGroup(groupName = "errorhandling", title = "Error Handling")
})
@TestApiClauses(enforceOrder = true, clauses = {
        @TestApiClause(name = "substeps", title = "Sub Steps", minOccurances = 1, maxOccurances = 1, hideClause = true)
})
public class ForEach {

    @TestApiParameter(seq = 1, parameterGroup = "list", summary = "The list to be processed.", remarks = "", mandatory = true)
    public List<?> list;

    @TestApiParameter(seq = 3, parameterGroup = "list", summary = "The item number at which execution will start (1-based).", remarks = "Can be used to skip the initial entries in list.", mandatory = false, defaultValue = "1")
    @NumericType(length = 6, minValue = "1")
    public int fromItem;

    @TestApiParameter(seq = 4, parameterGroup = "variable", summary = "The name that the current entry will be made available to the sub-Test Steps as.", remarks = "This always has the 'Local' scope.", mandatory = true)
    @TestApiResultName
    public String valueName;

    @TestApiParameter(seq = 5, parameterGroup = "errorhandling", summary = "Whether the remaining items should be processed when one fails.", mandatory = false)
    public boolean continueOnFailure;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestApiExecutionResult
    public ITestApiExecutionResult testApiExecutionResult;

    @TestLogger
    public Logger testLogger;

    // Zero-based index of the entry handed to the current pass. It is -1 until the first call sets
    // it from fromItem, and each later call moves it forward by one.
    private int position = -1;
    // Number of passes that ended FAILED or BREAK_AND_FAILED. Any non-zero count turns a normal
    // end or a plain BREAK into FAILED.
    private int failureCount = 0;

    @TestApiExecutor
    public void execute() {
        // These branches handle how the previous substeps pass ended, before any new entry is
        // chosen. A plain BREAK stops the loop but still reports earlier failures.
        if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK) {
            testLogger.info("BREAK encountered - exiting.");
            testApiExecutionResult.setTestApiExecutionStatus(failureCount == 0 ? TestApiExecutionStatus.SUCCEEDED : TestApiExecutionStatus.FAILED);
            return;
        } else if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED) {
            failureCount++;
            testLogger.info("BREAK encountered - exiting.");
            testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            return;
        } else if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED) {
            // A failed pass is counted either way. With continueOnFailure set, the code falls
            // through to the next entry, and the count later makes the final result FAILED.
            failureCount++;
            if (!continueOnFailure) {
                testLogger.severe("Sub-Test Steps failed for iteration " + (position + 1));
                testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
                return;
            }
        }

        // Checked on every call, so a null or empty list ends with SUCCEEDED at once, before
        // position is touched.
        if (CollectionSupport.isNullOrEmpty(list)) {
            testLogger.info("The list is empty.");
            testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
            return;
        }

        // PENDING marks the first call, where fromItem is turned from 1-based into a 0-based index
        // and 0 is also mapped to the first entry: fromItem 3 gives position 2, and fromItem 0
        // gives 0.
        if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.PENDING) {
            // First call

            position = (fromItem == 0 ? 0 : (fromItem - 1));
            // A negative fromItem gives a negative position. A fromItem past the end gives a
            // position at or beyond the size: for example, 6 on a 5-entry list gives 5. Both fail
            // before any pass runs.
            if (position < 0) {
                testLogger.severe("The From Item must at least 1 (it is 1-based, so the first entry is 1).  From item: " + fromItem);
                testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
                return;
            } else if (position >= list.size()) {
                testLogger.severe("The From Item is larger than the list size (it is 1-based, so the first entry is 1).  From item: " + fromItem + ", list size: " + list.size());
                testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
                return;
            }
        } else {
            // Later calls follow a pass of the substeps, so the next entry is taken.
            position++;
        }

        // Only a later call can get here. With 5 entries and fromItem 3, passes run at positions
        // 2, 3 and 4, and the fourth call stops here with position 5.
        if (position >= list.size()) {
            testLogger.info("Reached the end of the List.");
            testApiExecutionResult.setTestApiExecutionStatus(failureCount == 0 ? TestApiExecutionStatus.SUCCEEDED : TestApiExecutionStatus.FAILED);
            return;
        }

        testLogger.info("Start of iteration " + (position + 1) + " of " + (list == null ? 0 : list.size()) + ".");

        Object listItem = list.get(position);
        // The current entry is exposed to the sub steps under valueName with Local scope.
        testExecutionContext.setValue(valueName, listItem, ValueScope.Local);

        // Asks the caller to run the substeps clause and then call execute again, which drives the
        // next iteration. The iteration index passed on is the 0-based position.
        testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
        testApiExecutionResult.setClauseName("substeps");
        testApiExecutionResult.setReinvokeAfterClauseExecution(true);
        testApiExecutionResult.setIterationIndex(position);

        // Only with continueOnFailure is the failure behaviour set to Continue. Otherwise it is
        // left unchanged.
        if (continueOnFailure) {
            testApiExecutionResult.setFailureBehaviour(FailureBehaviour.Continue);
        }
    }
}
