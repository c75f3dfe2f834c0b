package com.elridor.core.model.test.api;

import java.util.List;

/**
 * This interface defines a test step in the scenario where a set of test steps
 * is treated as a single unit of execution. The provided test step defines a list
 * of test sets, each one of these will be treated as a single test step.
 *
 */
public interface ICompoundTestStep extends IApiCall {

	 /**
	  * The list of ITestClauses corresponding to the list of
	  * subordinate test step sets that all need the same treatment as a single test step.
	  *
	  * @return The list of test step sets.
	  */
	@Override
	List<ITestClause> getTestClauses();

	 /**
	  * This operation is provided to set the set of subordinate test step sets the compound step contains.
	  *
	  * @param stepSets - the step sets to be set to the list
	  */
	void setSubTestStepSets(List<ITestClause> stepSets);
}
