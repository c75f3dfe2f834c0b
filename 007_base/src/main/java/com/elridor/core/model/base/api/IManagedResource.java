package com.elridor.core.model.base.api;

public interface IManagedResource {

	/**
	 * Exposes the connection state; closing the resource takes a runtime configuration argument.
	 */
	IConnectionState getConnectionState();

	/**
	 * Close the Managed Resource connection
	 */
	void close(IRuntimeConfiguration runtimeConfiguration);

}
