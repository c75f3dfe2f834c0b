package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.testapi.ITestExecutionContext;

import java.util.List;

/**
 * <p>
 * Capable of invoking (executing) a function (e.g. a Test Function or a Java Function).
 * </p>
 */
public interface ITestFunctionInvoker {

	/**
	 * Invokes the specified function with the supplied Parameters.
	 * 
	 * @param functionId The identity of the function to execute.
	 * @param parameters The parameters to provide to the function.
	 * @return The result from the invocation.
	 * @throws InterruptedException 
	 * @throws ValueResolutionFailure 
	 */
	IValue invokeFunctionCall(IIdentifier functionId, List<IArgument> parameters) throws InterruptedException, ValueResolutionFailure;

	/**
	 * Execute the given function
	 * @param testExecutionContext - The test execution context
	 * @param testFunctionId - The ID of the function
	 * @param parameters - the values to be passed to the function 
	 * @return The result of the function execution
	 * @throws InterruptedException 
	 * @throws ValueResolutionFailure 
	 */
	IValue invokeTestFunction(ITestExecutionContext testExecutionContext, IIdentifier testFunctionId,  List<IArgument> parameters) throws InterruptedException, ValueResolutionFailure;
}
