/*
 * Callback for connection load transitions: notifyConnectionStateChange in
 * RuntimeConnectionProviderServiceImpl passes its arguments unchanged to listeners registered
 * under the connection's name, then to those registered under null, on the notifying thread.
 */
package com.elridor.core.connection.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;

/**
 * Implemented by classes that want to listen for connection state changes
 *
 */
public interface IConnectionStateListener
{
	public enum LoadOutcome { SUCCESSFUL, FAILED };
	public enum LoadState { NOT_LOADED, LOADING, LOADED};
	
	void connectionStateChanging(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, ILockableResource owner, Object loadType, Object loadReason, LoadState fromLoadState, LoadState toLoadState, LoadOutcome loadOutcome, Throwable loadException);
}
