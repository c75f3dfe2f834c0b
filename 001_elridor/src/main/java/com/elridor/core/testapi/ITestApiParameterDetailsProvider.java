package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IParameter;

/**
 * ITestExecutionContext extends this, so parameter lookups go through the execution context.
 */
public interface ITestApiParameterDetailsProvider {
	/**
	 * Fetch details about a Test API parameter. This lookup will be done within the scope of the test Test API runnning.
	 * @param parameterName The name of the parameter for which to obtain details
	 * @return IParameter The parameter details or null if parameterName could not be found within the Test API scope
	 */
	IParameter getParameterDetails(String parameterName);
}
