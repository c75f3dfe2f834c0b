package com.elridor.core.testapi;

/**
	 * Indicates the statuses a clause agregation
	 * API can return
	 *
	 */
	public enum TestClauseExecutionStatus
	{
		/**
		 * Indicates a clause aggregator did not consider the status of its subclause.
		 * 
		 * The calling code is expected to provide its own status
		 */
		NOT_APPLICABLE,
	
		/**
		 * All sub clause apis succeeded
		 */
		SUCCEEDED,
		
		/**
		 * A sub clause API failed
		 */
		FAILED,
		
		/**
		 * Calling code has not run yet
		 */
		SKIPPED,
		
		/**
		 * A sub clause API broke (e.g. a break clause was executed)
		 */
		BREAK,
		
		/**
		 * A sub clause API continued (e.g. a continue clause was executed).
		 */
		CONTINUE,
	}
