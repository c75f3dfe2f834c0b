/*
 * Mutable result of running a Test API clause, with a getter and setter for each value. It holds
 * an overall status and a separate clause status, and the exception type, class name, message and
 * stack trace. It also holds the clause name, the iteration index, the failure behaviour and two
 * flags that ask for the clause to be invoked again after execution or if popped.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.FailureBehaviour;

/**
 * Interface supporting the access to the results from executing Test API clauses.
 */
public interface ITestApiExecutionResult {

	TestApiExecutionStatus getTestApiExecutionStatus();
	void setTestApiExecutionStatus(TestApiExecutionStatus status);
	String getExceptionType();
	void setExceptionType(String exceptionType);
	String getExceptionClassName();
	void setExceptionClassName(String exceptionClassName);
	String getMessage();
	void setMessage(String message);
	String getStackTrace();
	void setStackTrace(String stackTrace);
	String getClauseName();
	void setClauseName(String clauseName);
	TestApiExecutionStatus getClauseExecutionStatus();
	void setClauseExecutionStatus(TestApiExecutionStatus clauseExecutionStatus);
	void setReinvokeAfterClauseExecution(boolean reinvokeAfterClauseExecution);
	boolean getReinvokeAfterClauseExecution();
	void setReinvokeIfPopped(boolean reinvokeIfPopped);
	boolean getReinvokeIfPopped();
	int getIterationIndex();
	void setIterationIndex(int iterationIndex);
	FailureBehaviour getFailureBehaviour();
	void setFailureBehaviour(FailureBehaviour failureBehaviour);
}
