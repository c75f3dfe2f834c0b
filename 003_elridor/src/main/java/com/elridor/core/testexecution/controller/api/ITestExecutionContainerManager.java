/*
 * Lookup contract for test execution containers and what they hold. Containers, test functions and
 * test APIs are found by identifier reference, and a state snapshot can be fetched either for a
 * container reference or for a test function reference.
 */
package com.elridor.core.testexecution.controller.api;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;

import java.util.List;

public interface ITestExecutionContainerManager {
	ITestExecutionContainer getTestExecutionContainer(IIdentifier testExecutionContainerReference) throws TestError;
	TestExecutionContainerState getTestExecutionContainerState(IIdentifier testExecutionContainerReference);
	ITestFunction getTestFunction(IIdentifier testFunctionReference);
	TestExecutionContainerState getTestFunctionContainerState(IIdentifier testFunctionReference);
	List<ITestExecutionContainer> getTestExecutionContainers();

	ITestApi getTestApi(IIdentifier baseTestApiReference);
}
