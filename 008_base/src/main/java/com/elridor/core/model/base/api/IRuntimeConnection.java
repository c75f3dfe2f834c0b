package com.elridor.core.model.base.api;

/**
 * Common interface for a run-time connection eg REST, API etc.
 *
 */
public interface IRuntimeConnection extends IManagedResource, IHasName {

	IConnectionDetails getConnectionDetails();

	/**
	 * Links this connection to a parent connection; setParentConnection changes the link.
	 */
	IRuntimeConnection getParentConnection();

	void setParentConnection(IRuntimeConnection parentConnection);

	String getResultName();

	void setResultName(String resultName);

}
