/*
 * Groups connections under a name as a connection tree item. Connections can be looked up by
 * identifier, appended, inserted at a position or removed, and the group reports property changes
 * and can be serialised.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IConnectionClass extends IHasName, IHasTestProject, IWithPropertyChangeSupport,IPortable,
IConnectionTreeItem {
	
	List<IConnection> getConnections();
	
	IConnection getConnection(IIdentifier id);
	
	void setConnections(List<IConnection> connections);
	
	void addConnection(IConnection connection);
	
	void addConnection(int index, IConnection connection);
	
	void removeConnection(IConnection connection);
}
