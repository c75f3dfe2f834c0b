/*
 * Declares a named, project-linked, portable group of connections that reports property changes
 * and appears as a node in the connection tree.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IConnectionClass extends IHasName, IHasTestProject, IWithPropertyChangeSupport, IPortable, IConnectionTreeItem {

	/**
	 * Return the non-null list of {@link IConnection}s.
	 * 
	 */
	List<IConnection> getConnections();
	
	void setConnections(List<IConnection> connections);
	
	void addConnection(IConnection connection);
	
	/**
	 * Overload that takes a position in the connection list, for callers that need to control the
	 * order.
	 */
	void addConnection(int index, IConnection connection);

	void removeConnection(IConnection connection);
	
}
