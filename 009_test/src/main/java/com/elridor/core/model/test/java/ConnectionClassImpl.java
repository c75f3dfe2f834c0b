/*
 * Groups connections under a name and forms the top of a connection tree: it has no parent and its
 * children are its connections. A connection that joins gets this class's test project, gets this
 * class as its connection class, and gets this class as a listener. Leaving clears the first two
 * and removes the listener. Add and remove announce each change twice, under "connections" and
 * under "connectionChildren", and any event from a member connection is forwarded the same way.
 * The name and the connection list are read from and written to a portable serializer as field
 * numbers 1 and 10.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionTreeItem;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ConnectionClassImpl extends PropertyChangeBase implements IConnectionClass, PropertyChangeListener {

    public static final String PORTABLE_TAG = "connectionClass";

    private String name;
    private ITestProject testProject;

    private List<IConnection> connections;

    public ConnectionClassImpl() {
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(final String name) {
        final String oldName = this.name;
        this.name = name;
        this.firePropertyChange("name", oldName, name);
    }

    @Override
    public ITestProject getTestProject() {
        return this.testProject;
    }

    @Override
    public void setTestProject(final ITestProject testProject) {
        // Propagation stops at the connections, because ConnectionImpl.setTestProject only stores
        // the project.
        this.testProject = testProject;
        if (this.connections != null) {
            for (final IConnection connection : this.connections) {
                connection.setTestProject(this.testProject);
            }
        }
    }

    @Override
    public List<IConnection> getConnections() {
        return this.connections;
    }

    @Override
    public void setConnections(final List<IConnection> connections) {
        // The old members are unwired first so they stop forwarding events to this class. The new
        // list is stored as given, and no event fires for the swap.
        if (this.connections != null) {
            for (final IConnection connection : this.connections) {
                connection.setTestProject(null);
                connection.setConnectionClass(null);
                connection.removePropertyChangeListener(this);
            }
        }
        this.connections = connections;
        if (this.connections != null) {
            for (final IConnection connection : this.connections) {
                connection.setTestProject(this.testProject);
                connection.setConnectionClass(this);
                connection.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addConnection(final IConnection connection) {
        if (this.connections == null) {
            this.connections = new ArrayList<>();
            // Creating the list is announced as a whole-list change before the indexed insert
            // event for the first connection.
            this.firePropertyChange("connections", null, this.connections);
        }
        connection.setTestProject(this.testProject);
        connection.setConnectionClass(this);
        // Taken before the add, so it is the new element's position, for example 0 for the first
        // connection.
        final int atIndex = this.connections.size();
        this.connections.add(connection);
        connection.addPropertyChangeListener(this);
        this.firePropertyChange("connections", atIndex, null, connection);
        this.firePropertyChange("connectionChildren", atIndex, null, connection);
    }

    @Override
    public void addConnection(int atIndex, final IConnection connection) {
        if (this.connections == null) {
            this.connections = new ArrayList<>();
            this.firePropertyChange("connections", null, this.connections);
        }
        connection.setTestProject(this.testProject);
        connection.setConnectionClass(this);
        // atIndex must be between 0 and the current size, or ArrayList.add throws
        // IndexOutOfBoundsException. The project and class have already been set on the connection
        // by then, but the listener is not yet registered.
        this.connections.add(atIndex, connection);
        connection.addPropertyChangeListener(this);
        this.firePropertyChange("connections", atIndex, null, connection);
        this.firePropertyChange("connectionChildren", atIndex, null, connection);
    }

    @Override
    public void removeConnection(final IConnection connection) {
        // The connection is unwired before the membership checks, so an absent connection is still
        // detached and no event fires for it.
        connection.removePropertyChangeListener(this);
        connection.setTestProject(null);
        connection.setConnectionClass(null);
        if (this.connections == null) {
            return;
        }
        final int atIndex = this.connections.indexOf(connection);
        if (atIndex < 0) {
            return;
        }
        this.connections.remove(atIndex);
        this.firePropertyChange("connections", atIndex, connection, null);
        this.firePropertyChange("connectionChildren", atIndex, connection, null);
    }

    public Object fromPortable(final IPortableSerializer serializer) {
        // The name is assigned directly without a "name" event, while the connections go through
        // setConnections so each loaded one is wired to this class and its project.
        this.name = serializer.getString(1, "name",
                IPortable.FieldPlacement.AsAttribute, null);
        this.setConnections((List) serializer.getList(10,
                "connections", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    public void toPortable(final IPortableSerializer serializer) {
        // Field numbers and names here must match those read in fromPortable, or saved data will
        // not load back into the same fields.
        serializer.put(this.name, 1, "name",
                IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.connections, 10, "connections",
                IPortable.FieldPlacement.AsElement, null);

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events whose source is a connection are forwarded, and each one becomes a
        // whole-list change under both property names.
        if (evt.getSource() instanceof IConnection) {
            this.firePropertyChange("connections", null, this.connections);
            this.firePropertyChange("connectionChildren", null, this.connections);
        }
    }

    @Override
    public IConnectionTreeItem getConnectionParent() {
        // As the top of the tree, it reports a null parent.
        return null;
    }

    @Override
    public List<? extends IConnectionTreeItem> getConnectionChildren() {
        return connections;
    }

    @Override
    public boolean hasConnectionChildren() {
        // Returns true whatever the list holds, including when it is null or empty.
        return true;
    }

    @Override
    public String getConnectionDescription() {
        // The class is described in the tree by its name alone.
        return this.name;
    }

}
