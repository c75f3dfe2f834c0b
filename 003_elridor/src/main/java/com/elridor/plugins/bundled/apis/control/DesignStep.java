/*
 * Groups sub-steps under a named, described design step and turns their combined outcome into the
 * step's pass or fail result. execute runs in two phases over the shared ITestApiExecutionResult.
 * The first call asks for the hidden clause to run and for a second call afterwards. The second
 * call, recognised by RESUME_AFTER_CLAUSE_EXECUTION, maps the clause status to FAILED or
 * SUCCEEDED. The three mandatory text parameters only describe the step and are not read by
 * execute.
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
	title="Design Step",
	summary="A high-level group of steps that is reported on in ALM execution reports.",
	remarks="Can be used to make your Test Cases more readable.",
	userSelectable=true,
	defaultApiGroups="Design",
	apiCallTitleExpression="{name}")
@TestApiParameterGroups(
	parameterGroups={
	@TestApiParameterGroup(groupName="step", title="Step")
})
@TestApiClauses(
	clauses={
	@TestApiClause(name="hidden", title="Steps", minOccurances=1, maxOccurances=1, hideClause=true)
})
public class DesignStep
{
	//
	// PARAMETERS
	//

    @TestApiParameter(seq=1, parameterGroup="step", summary="The name of the step", remarks="A short name that appears in the step table.", mandatory=true)
    @TextType(minLength=3, maxLength=100)
    public Object name;

    @TestApiParameter(seq=2, parameterGroup="step", summary="Fuller description of the step", remarks="Appears in the step details.", mandatory=true)
    @TextType
    public Object description;

    @TestApiParameter(seq=3, parameterGroup="step", summary="The expected outcome of the step's contents.", remarks="Appears in the step details.", mandatory=true)
    @TextType
    public Object expectedResult;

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
		// This is the second call, after the hidden clause has finished. A FAILED or BREAK_AND_FAILED
		// clause fails the step; any other clause status, BREAK included, counts as success.
		if (testApiExecutionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION)
		{
			// The clause status read here is the one reported by the steps inside the hidden
			// clause; a Break inside it, for example, sets BREAK.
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
			// Any status other than RESUME_AFTER_CLAUSE_EXECUTION, including whatever the result
			// holds on the very first call, is treated as the first phase.
			testApiExecutionResult.setTestApiExecutionStatus(TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE);
			// A null clause name leaves the choice to EXECUTE_FIRST_CLAUSE; only one hidden clause
			// is declared, with exactly one occurrence.
			testApiExecutionResult.setClauseName(null);
			// Requests the second call that the branch above handles; it is what lets the clause
			// outcome become this step's status.
			testApiExecutionResult.setReinvokeAfterClauseExecution(true);
		}
	}
}
