/*
 * Groups connections under a named class and keeps each member connection wired back to it. Adding
 * or setting connections gives each one this class and the current test project, and registers
 * this object as its change listener. Removing or replacing connections undoes all three. Change
 * events from any member are re-fired as list-level events, under "connections" and under the
 * connection-children property name, so tree listeners here refresh when a child changes. As the
 * tree root it reports no parent and its connections as children, and it reads and writes the name
 * and list under portable fields 1 and 10.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ApiModelProperties;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionTreeItem;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of IConnectionClass
 *
 */

public class ConnectionClassImpl extends PropertyChangeBase implements IConnectionClass, PropertyChangeListener {

	public static final String PORTABLE_TAG = "connectionClass";

    private String name;
	private ITestProject testProject;
	/**
	 * Null until a list is set or the first connection is added. Each member added through this
	 * class points back to it and has this object as listener.
	 */
	private List<IConnection> connections;


	public ConnectionClassImpl() {
	}


	/**
	 * Get connection class name
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Set connection class name
	 */
	@Override
	public void setName(final String name) {
        final String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}

	/**
	 * Get test project
	 */
	@Override
	public ITestProject getTestProject() {
		return this.testProject;
	}

	/**
	 * Set test project
	 */
	@Override
	public void setTestProject(final ITestProject testProject) {
		// Pushes the new project down to each current connection so members report the same
		// project as their class. No change event fires here.
		this.testProject = testProject;

		if (this.connections != null) {
			for (IConnection connection : connections) {
                connection.setTestProject(this.testProject);
			}
		}
	}


    /**
     * Get connection list
     * @return connection list or null
     */
	@Override
    public List<IConnection> getConnections() {
        return this.connections;
    }



    /**
     * Set connection list
     * @param connections connection list or null
     */
	@Override
    public void setConnections(final List<IConnection> connections) {
_containerList:
{
        // Detaches every old member first by clearing its project and class and dropping this
        // listener, so a connection that leaves the list stops forwarding events here. No event
        // fires for the swap itself.
        if (this.connections != null) {
            for (IConnection connection : this.connections) {
				connection.setTestProject(null);
                connection.setConnectionClass(null);
                connection.removePropertyChangeListener(this);
            }
        }
		// The caller's list object is stored directly, so members added to it later from outside
		// are not wired.
		this.connections = connections;
        if (this.connections != null) {
            for (IConnection connection : this.connections) {
				connection.setTestProject(this.testProject);
                connection.setConnectionClass(this);
                connection.addPropertyChangeListener(this);
            }
        }
}
    }


    /**
     * Add connection to connections
     * @param connection        Connection to add
     */
	@Override
    public void addConnection(final IConnection connection) {
_containerList:
{
		// The list is created lazily, and the first event announces the new empty list before the
		// element goes in.
		if (this.connections == null) {
			this.connections = new ArrayList<IConnection>();
			firePropertyChange("connections", null, this.connections);
		}
        connection.setTestProject(this.testProject);
        connection.setConnectionClass(this);
 
        // The new index equals the old size, e.g. 3 when three connections are already present.
        // Both events carry it so listeners know where the element went.
        final int atIndex = this.connections.size();
		this.connections.add(connection);
        connection.addPropertyChangeListener(this);
        firePropertyChange("connections", atIndex, null, connection);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, null, connection);
}
    }


    /**
     * Insert connection to connections
     * @param atIndex        Index to add at
     * @param connection     Connection to add
     */
	@Override
    public void addConnection(final int atIndex, final IConnection connection) {
_containerList:
{
		if (this.connections == null) {
			this.connections = new ArrayList<IConnection>();
			firePropertyChange("connections", null, this.connections);
		}
        connection.setTestProject(this.testProject);
		connection.setConnectionClass(this);

		// ArrayList.add requires 0 <= atIndex <= size and throws otherwise. The connection's
		// project and class are already set by then.
		this.connections.add(atIndex, connection);
        connection.addPropertyChangeListener(this);
        firePropertyChange("connections", atIndex, null, connection);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, null, connection);
}
    }


    /**
     * Remove connection from connections
     * @param connection     Connection to remove
     */
	@Override
    public void removeConnection(final IConnection connection) {
_containerList:
{
		// The connection is detached even when it is not a member or the list is null. Events fire
		// only when it was actually removed.
		connection.removePropertyChangeListener(this);
        connection.setTestProject(null);
        connection.setConnectionClass(null);
        if (this.connections == null) {
            // Breaking out of the labelled block acts as an early return.
            break _containerList;
        }
        // indexOf matches by equals and finds the first occurrence, so a later duplicate stays in
        // the list.
        final int atIndex = this.connections.indexOf(connection);
        if (atIndex < 0) {
            break _containerList;
        }
        this.connections.remove(atIndex);
        firePropertyChange("connections", atIndex, connection, null);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, connection, null);
}
    }



	/**
	 * Read connection class from portable format
	 *
	 * @param serializer    Value serializer
	 *
	 * @return Serialized value
	 */
	public Object fromPortable(final IPortableSerializer serializer) {
		// The name is assigned directly, so no name event fires while loading. setConnections then
		// wires each loaded connection to this class and to the project currently set, which is
		// null on a fresh instance.
		this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);

		setConnections(serializer.getList(10, "connections", IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	/**
	 * Save connection class to portable format
	 * @param serializer    Value serializer
	 */
	public void toPortable(final IPortableSerializer serializer) {
		// Field numbers and names here must match those read in fromPortable.
		serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.connections, 10, "connections", IPortable.FieldPlacement.AsElement, null);
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any change from a member, such as a renamed connection, is re-fired with a null old
        // value and the whole list as new value. Listeners therefore refresh the full list rather
        // than one index.
        if (evt.getSource() instanceof IConnection) {
            firePropertyChange("connections", null, this.connections);
            firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, null, this.connections);
        }
    }


    // IConnectionTreeItem

	@Override
    public IConnectionTreeItem getConnectionParent() {
        return null;
    }

	@Override
    public List<? extends IConnectionTreeItem> getConnectionChildren() {
        return this.connections;
    }

	@Override
    public boolean hasConnectionChildren() {
        // Returns true without checking the list, so callers can still get a null or empty list
        // from getConnectionChildren.
        return true;
    }

	@Override
    public String getConnectionDescription() {
        return this.name;
    }
   
	@Override
    public IConnection getConnection(IIdentifier withConnectionId) {
		
		// Matching uses the string form of identifiers, so two distinct identifier objects with
		// the same text match.
		String withConnectionIdString  =  withConnectionId == null? null: withConnectionId.asString();

        // Returns null when there are no connections or the requested id is null or an empty
        // string.
        if (connections == null || CollectionSupport.isNullOrEmpty(this.connections) || (StringUtils.isEmpty(withConnectionIdString))) {
            return null;
        }
        
        for (IConnection connection : connections) {
        	// A connection without an id gives null and never matches, because equals on the
        	// non-null search string is false for null. The first match in list order wins.
        	String connectionIdString  =  connection.getId() == null? null: connection.getId().asString();

        	
			if (withConnectionIdString.equals(connectionIdString)) {
				return connection;
			}
		}
        return null;
    }

}
