/*
 * Plug-in contract for opening connections: the provider service sends provide or test to the
 * first registered provider whose provides returns true, and caches provide's connection or
 * exception.
 */
package com.elridor.core.connection.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.testapi.IConnectionDetailsProvider;

import java.util.Map;

public interface IRuntimeConnectionProvider 
{
	boolean provides(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetails connectionDetails);
	<T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails) throws Exception;
	/**
	 * Reached through testConnection, which involves no cache or per-connection lock.
	 */
	void test(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails, Map<String, String> options) throws Exception;
}
