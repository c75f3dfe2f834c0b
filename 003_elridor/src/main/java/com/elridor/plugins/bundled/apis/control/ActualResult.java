/*
 * Writes a design step's actual-result text to the test log and then hands control to its single
 * hidden clause. The mandatory result parameter is logged through the execution context's logger.
 * The executor then sets EXECUTE_FIRST_CLAUSE without asking to be reinvoked, unlike DesignStep
 * and Finally.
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
 * <p>Log the supplied result value.
 */
@TestApi(
	title="Actual Result",
	summary="Text that is included in the enclosing Design Step's Actual Results.",
	userSelectable=true,
	defaultApiGroups="Design",
	apiCallTitleExpression="{result}")
@TestApiParameterGroups(
	parameterGroups={
	@TestApiParameterGroup(groupName="result", title="Actual Result")
})
@TestApiClauses(
	clauses={
	@TestApiClause(name="hidden", title="Steps", minOccurances=1, maxOccurances=1, hideClause=true)
})
public class ActualResult
{
	//
	// PARAMETERS
	//

    @TestApiParameter(seq=1, parameterGroup="result", summary="The result to be reported", mandatory=true)
    @TextType(minLength=3, maxLength=100)
    public Object result;

	//
	// CONTEXT VARIABLES
	//

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	// Set here to run the hidden clause once; execute is not called again afterwards.
	@TestApiExecutionResult
	public ITestApiExecutionResult testApiExecutionResult;

	//
	// EXECUTE LOGIC
	//

	@TestApiExecutor
	public void execute()
	{
		// A null result is logged as the literal "<empty>" instead of causing an exception. Any
		// other value is logged through its toString, so a non-string parameter still produces
		// text.
		testExecutionContext.getTestLogger().info(result == null ? "<empty>": result.toString());
		// No clause name is set, leaving EXECUTE_FIRST_CLAUSE to pick the clause; the hidden
		// clause allows exactly one occurrence, so there is only one to choose.
		testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
	}
}
