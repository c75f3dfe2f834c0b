package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionState;

/**
 * ITestExecutionContext extends this interface and redeclares updateConnectionState, so handlers
 * reach it through the execution context.
 */
public interface IConnectionStateUpdater {
	/**
	 * Allows a Connection Handler to update connection status in the Connections Dashboard.
	 * For any ios requests previously registered with this ITestExecutionContext
	 * (or, to be more specific, the run identified by this.getRunId()),
	 * updates the most recent io record for this connectionState
	 * @param connectionState the new state of the connection
	 */
	public void updateConnectionState(IConnectionState connectionState);
}
