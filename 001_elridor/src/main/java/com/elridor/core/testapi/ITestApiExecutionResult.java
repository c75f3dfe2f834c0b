/*
 * Mutable outcome of one test API run. It holds the execution status, the exception type, class
 * name, message and stack trace, and the clause name. It also holds an iteration index, a failure
 * behaviour and a flag for reinvoking after clause execution. The clause execution status has a
 * getter here but no setter.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.FailureBehaviour;

public interface ITestApiExecutionResult
{
	public TestApiExecutionStatus getTestApiExecutionStatus();
	public void setTestApiExecutionStatus(TestApiExecutionStatus status);
	public String getExceptionType();
	public void setExceptionType(String exceptionType);
	public String getExceptionClassName();
	public void setExceptionClassName(String className);
    public String getMessage();
    public void setMessage(String message);
	public String getStackTrace();
	public void setStackTrace(String value);
	public String getClauseName();
	public void setClauseName(String value);
	public TestApiExecutionStatus getClauseExecutionStatus();
	public void setReinvokeAfterClauseExecution(boolean value);
	public boolean getReinvokeAfterClauseExecution();
	public int getIterationIndex();
	public void setIterationIndex(int value);
	public void setFailureBehaviour(FailureBehaviour failureBehaviour);
   public FailureBehaviour getFailureBehaviour();
}
