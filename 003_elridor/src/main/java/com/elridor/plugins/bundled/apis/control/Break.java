/*
 * Ends the nearest enclosing loop or switch by reporting a BREAK status, which the containing step
 * reads back as its clause status. DoWhile stops iterating on it and succeeds only if no earlier
 * iteration failed, while DesignStep and Finally treat it as success.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(
        // UI and search attributes...
        title="Break",
        summary="Exits the enclosing loop (For Each, While) or Switch.",
        remarks="",
        defaultApiGroups="Control",
        apiCallTitleExpression="Break",
        aliases="com.otgsolutions.testbench.apis.bundled.control.Break")
public class Break 
{
	//
	// CONTEXT VARIABLES
	//

	@TestLogger
	public Logger testLogger;

	@TestApiExecutionResult
	public ITestApiExecutionResult testApiExecutionResult;

	//
	// EXECUTE LOGIC
	//

    @TestApiExecutor()
    public void execute()
    {
        testLogger.info("BREAK");
        // Both statuses are set: the step's own status, and the clause status that enclosing steps
        // such as DoWhile and DesignStep inspect when they are called again.
        testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.BREAK);
        testApiExecutionResult.setClauseExecutionStatus(TestApiExecutionStatus.BREAK);
    }
}
