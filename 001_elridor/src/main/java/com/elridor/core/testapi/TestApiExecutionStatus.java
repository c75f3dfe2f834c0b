package com.elridor.core.testapi;

/**
 * Values fall into three groups. Outcomes are PENDING, SUCCEEDED, FAILED, SKIPPED and
 * NOT_APPLICABLE. Clause sequencing signals are EXECUTE_FIRST_CLAUSE, EXECUTE_NEXT_CLAUSE and
 * RESUME_AFTER_CLAUSE_EXECUTION. Loop control signals are BREAK and CONTINUE.
 */
public enum TestApiExecutionStatus
{
	/**
	 * This api has not attempted to run yet
	 */
	PENDING,
	
	/**
	 * This api executed and succeeded
	 */
	SUCCEEDED,
	
	/**
	 * This api executed and failed
	 */
	FAILED,

	/**
	 * Indicates that the first of the sequence of test clauses should be started
	 * for a test step the ITestApi is attached to.
	 */
	EXECUTE_FIRST_CLAUSE,

	/**
	 * Indicates that the next of the sequence of test clauses should be started
	 * for a test step the ITestApi is attached to.
	 */
	EXECUTE_NEXT_CLAUSE,

	/**
	 * Indicates that the after clause execution should be run for a test step the ITestApi is attached to.
	 */
	RESUME_AFTER_CLAUSE_EXECUTION,

	/**
	 * This api indicates that the current loop execution should break and move on to the next execution step.
	 */
	BREAK,
	
	/**
	 * This api indicates that the loop state for the current loop cycle should be abandoned and a new loop iteration started.
	 */
	CONTINUE,
	
	/**
	 * This api did not run as a preceding clause returned BREAK
	 */
	SKIPPED,

	/**
	 * The ITestApi is processd in some way, for example it's clause
	 * API's are executed but it declines to provides it's own status as it may
	 * be overridden by clause API's. This is sometimes used by ITestApi implementers
	 * to provide a middle ground interface that other concrete api implementations
	 * provide a more specific context.
	 */
	NOT_APPLICABLE,
}
