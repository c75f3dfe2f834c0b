package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionDetails;

import java.beans.PropertyChangeListener;

/**
 * Interface supporting the access to defined connections required during test execution.
 */
public interface IConnectionDetailsProvider {

	/**
	 * Get the connection with the specified name.
	 * @param connectionName the name of the connection to be retrieved.
	 * @return the connection details for the specified connection.
	 */
	IConnectionDetails getConnectionDetails(String connectionName);	
	
	/**
	 * Get the connection with the specified name, optionally forcing the connection to be refreshed.
	 * @param connectionName the name of the connection to be retrieved.
	 * @param refresh if <code>true</code> then the connection will be refreshed even if it is already setup.
	 * @return the connection details for the specified connection.
	 */
	IConnectionDetails getConnectionDetails(String connectionName, boolean refresh);
	
	/**
	 * Registers a listener for connection refresh change events.
	 */
	void addConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener);

	/**
	 * Unregisters a listener added through addConnectionRefreshPropertyChangeListener. Pass the
	 * instance that was registered.
	 */
	void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener);
	
	/**
	 * Get the connection with the specified name for a named environment.
	 * @param connectionName the name of the connection to be retrieved.
	 * @param environment the environment whose connection profile should apply.
	 * @return the connection details for the environment and specified connection.
	 */
	IConnectionDetails getConnectionDetails(String connectionName, String environment);
}
