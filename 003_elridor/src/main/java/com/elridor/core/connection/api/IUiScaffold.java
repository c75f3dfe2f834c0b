package com.elridor.core.connection.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.testapi.ITestExecutionContext;

import java.util.Map;

/**
 * Implemented by UI Scaffolding.<br />
 * This extension point allows implementers to interact with the UI scaffold.
 * 
 *
 */
public interface IUiScaffold
{	
	/**
	 * Determines if this UI Scaffold applies to the given test item
	 * @param runtimeConfiguration the runtime configuration
	 * @param connectionDetails the connection details
	 * @param testItem the test item
	 * @return true if the UI scaffold applies to the test item
	 * @throws Exception
	 */
	boolean appliesToTestItem(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, ITestItem testItem) throws Exception;

	/**
	 * Updates the parameters map for the given API call.
	 * @param runtimeConfiguration the runtime configuration
	 * @param connectionDetails the connection details
	 * @param apiCall the apicall
	 * @param parameters the parameters map
	 */
	void updateApiCallParameters(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IApiCall apiCall, Map<String,String> parameters);

	/**
	 * Performs a scaffolding navigation call
	 * @param executionContext the execution context
	 * @param runtimeConnection the runtime connection
	 * @param values the values
	 * @param parameters parameters used to execute the call if any
	 * @param isCaptureFields
	 */
	String doScaffoldNavigation(ITestExecutionContext executionContext, IRuntimeConnection runtimeConnection, Map<String, IValue> values, Map<String, Object> parameters, Object snapshotWindow, String useCurrentWindow, boolean isCaptureFields, String verifyNavigation);

	/**
	 * Performs a scaffolding close call
	 * @param executionContext the execution context
	 * @param runtimeConnection the runtime connection
	 * @param values the values
	 * @param parameters parameters used to execute the call if any
	 * @param messages IO context messages
	 * @return if the window has closed
	 */
	boolean performScaffoldClose(ITestExecutionContext executionContext, IRuntimeConnection runtimeConnection, Map<String, IValue> values, Map<String, Object> parameters, Object messages);

}
