package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionDetails;

/**
 * Callers must handle a null result, which means the connection name is not known within the
 * current test and its result model.
 */
public interface IConnectionDetailsProvider {
	/**
	 * Fetch the IConnectionDetails instance associated with the supplied connectionName from
	 * the test results model. This lookup will be done within the scope of the test executing.
	 * @param connectionName The name of the connection for which to find the IConnectionDetails
	 * @return IConnectionDetails The connection details or null if connectionName could not be found within this
	 * test and test result model combination
	 */
	IConnectionDetails getConnectionDetails(String connectionName);
}
