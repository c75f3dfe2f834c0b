/*
 * Returns the connection handler for a connection type and its details.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionDetails;

public interface IConnectionHandlerProvider
{
	IConnectionHandler getConnectionHandler (String type, IConnectionDetails connectionDetails);
}
