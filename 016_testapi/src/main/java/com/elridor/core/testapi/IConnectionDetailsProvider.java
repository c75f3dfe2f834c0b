/*
 * Declares lookups returning IConnectionDetails by identifier, by path, by path with an
 * external-only flag, or by project name plus path. It also declares adding and removing
 * PropertyChangeListener instances for connection refresh.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IIdentifier;

import java.beans.PropertyChangeListener;

public interface IConnectionDetailsProvider {
	IConnectionDetails getConnectionDetails(IIdentifier identifier, boolean searchInheritedProjects);
	IConnectionDetails getConnectionDetails(String connectionDetailsPath);
	IConnectionDetails getConnectionDetails(String connectionDetailsPath, boolean externalOnly);
	IConnectionDetails getConnectionDetails(String projectFullName, String connectionDetailsPath);
	void addConnectionRefreshPropertyChangeListener(PropertyChangeListener listener);
	void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener listener);
}
