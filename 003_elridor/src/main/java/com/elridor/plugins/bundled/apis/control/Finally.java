/*
 * Wraps a group of steps whose outcome becomes this step's result, using the same two-call
 * protocol as DesignStep. The first call requests the hidden clause and a reinvocation afterwards.
 * The reinvoked call, marked by RESUME_AFTER_CLAUSE_EXECUTION, turns the clause status into FAILED
 * or SUCCEEDED. The description parameter is documentation only and is not read by execute.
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

@TestApi(
	title="Finally",
	summary="A group of test steps that are always executed, even if prior test steps have failed.",
	remarks="Can be used to do reporting steps, like updating the test result into a spreadsheet.",
	userSelectable=true,
	defaultApiGroups="Control",
	apiCallTitleExpression="Finally: {description}")
@TestApiParameterGroups(
	parameterGroups={
	@TestApiParameterGroup(groupName="description", title="Description")
})
@TestApiClauses(
	clauses={
	@TestApiClause(name="hidden", title="Steps", minOccurances=1, maxOccurances=1, hideClause=true)
})
public class Finally
{
	//
	// PARAMETERS
	//

    @TestApiParameter(seq=1, parameterGroup="description", summary="A short description for documentation and test readability.", mandatory=true)
    @TextType(maxLength=100)
    public Object description;

	//
	// CONTEXT VARIABLES
	//

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	@TestApiExecutionResult
	public ITestApiExecutionResult testApiExecutionResult;

	//
	// EXECUTE LOGIC
	//

	@TestApiExecutor
	public void execute()
	{
		// This is the call after the steps have run. A FAILED or BREAK_AND_FAILED clause fails
		// this step; anything else, BREAK included, counts as success.
		if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION)
		{
			if (testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.FAILED
					|| testApiExecutionResult.getClauseExecutionStatus() == TestApiExecutionStatus.BREAK_AND_FAILED)
			{
				testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			}
			else
			{
				testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
			}
		}
		else
		{
			// Reached on the first call, with any status other than RESUME_AFTER_CLAUSE_EXECUTION.
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
			// No clause name is given; the hidden clause is the only one declared, with exactly
			// one occurrence.
			testApiExecutionResult.setClauseName(null);
			// Without this request there would be no second call to turn the clause outcome into
			// this step's status.
			testApiExecutionResult.setReinvokeAfterClauseExecution(true);
		}
	}
}
