/*
 * A named managed connection that carries its details and can be linked to a settable parent
 * connection.
 */
package com.elridor.core.model.base.api;

public interface IRuntimeConnection extends IManagedResource {
	
	String getName();
	IConnectionDetails getConnectionDetails();
	IRuntimeConnection getParentConnection();
	void setParentConnection(IRuntimeConnection parentConnection);
	
}
