/*
 * Opens, caches and tests runtime connections and relays state changes to listeners. The provide
 * overloads turn a name, optionally with an environment, into connection details, throwing
 * ConnectionDetailsNotFoundException when none exist. They then return one cached outcome per
 * connection name and test environment, unless reopen forces a new provider call.
 * provideIfAlreadyLoaded only reads that cache. The provider used is the first registered one that
 * accepts the details.
 */
package com.elridor.core.connection.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.testapi.IConnectionDetailsProvider;

import java.util.Map;

/**
 * The API for the service that provides runtime connections
 * 
 */
public interface IRuntimeConnectionProviderService 
{
	<T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, String connectionName, String envVarName, boolean override) throws ConnectionDetailsNotFoundException, Exception;
	<T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, String connectionName, boolean reopen) throws ConnectionDetailsNotFoundException, Exception;
	<T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails) throws Exception;
	<T extends IRuntimeConnection> T provide(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails, boolean reopen) throws Exception;
	<T extends IRuntimeConnection> T provideIfAlreadyLoaded(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails) throws ConnectionDetailsNotFoundException, Exception;
	
	/**
	 * Goes straight to the matching provider without reading or filling the cache.
	 */
	void testConnection(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IConnectionDetailsProvider connectionDetailsProvider, IConnectionDetails connectionDetails, Map<String, String> options) throws Exception;
	/**
	 * A null name subscribes the listener to every connection; the same listener may be added
	 * twice and is then notified twice.
	 */
	void addConnectionModelStateListener(String name, IConnectionStateListener connectionModelStateListener); 
	void removeConnectionModelStateListener(String name, IConnectionStateListener connectionModelStateListener);
	/**
	 * Registration order decides which provider wins when several accept the same details.
	 */
	void registerProvider(IRuntimeConnectionProvider provider);
	/**
	 * Listeners for the details' name are called first, then those registered under null.
	 */
	void notifyConnectionStateChange(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, ILockableResource lockableResource, Object loadType, Object loadReason, IConnectionStateListener.LoadState fromLoadState, IConnectionStateListener.LoadState toLoadState, IConnectionStateListener.LoadOutcome loadOutcome, Throwable loadException);
}
