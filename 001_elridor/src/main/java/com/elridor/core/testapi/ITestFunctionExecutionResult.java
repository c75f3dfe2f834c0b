/*
 * Mutable outcome of a test function call: the exception type, class name, message and stack
 * trace, and the returned IValue.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IValue;

public interface ITestFunctionExecutionResult
{
	public String getExceptionType();
	public void setExceptionType(String exceptionType);

	public String getExceptionClassName();
	public void setExceptionClassName(String className);

    public String getMessage();
    public void setMessage(String message);

    public String getStackTrace();
	public void setStackTrace(String value);

	public IValue getReturnValue();
	public void setReturnValue(IValue value);
}
