/*
 * Models a named group of connections that can be saved, loaded and observed. It owns a list of
 * IConnection children and keeps three links in step on each child: the shared test project, the
 * back-reference to this class, and this object's registration as a listener. setConnections, both
 * addConnection overloads and removeConnection are the paths that set or clear these links, and
 * fromPortable loads children through setConnections so they are wired the same way. Any change
 * event from a child is re-announced as a change to the whole list. getConnection finds a child by
 * comparing the string form of identifiers.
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
 * Plays two roles: it is a node in the connection tree, and it is the listener registered on each
 * of its child connections.
 */
public class ConnectionClassImpl extends PropertyChangeBase implements IConnectionClass, PropertyChangeListener  {
    public static final String PORTABLE_TAG = "connectionClass";

    private String name;
    private ITestProject testProject;
    /**
     * Null until a list is set, loaded, or created by the first addConnection. The list is stored
     * as given, so changes made directly to the list returned by getConnections() skip the wiring
     * and events below.
     */
    private List<IConnection> connections;

    public ConnectionClassImpl() {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        firePropertyChange("name", oldName, name);
    }

    @Override
    public ITestProject getTestProject() {
        return this.testProject;
    }

    /**
     * Pushes the project down only to the children present now; children added later get it from
     * addConnection or setConnections. No event is fired.
     */
    @Override
    public void setTestProject(ITestProject testProject) {
        this.testProject = testProject;

        // Pass on changes to child values
        if (connections != null) {
            for (IConnection connection : connections) {
                connection.setTestProject(this.testProject);
            }
        }
    }

    @Override
    public List<IConnection> getConnections() {
        return this.connections;
    }

    /**
     * Replaces the whole list. Each old child is unwired first (project and class cleared,
     * listener removed) so it stops sending events here, and then each new child is wired. The
     * swap itself fires no event, and passing null leaves the class with no children.
     */
    @Override
    public void setConnections(List<IConnection> connections) {
        // Detach from old list
        if (this.connections != null) {
            for (IConnection connection : this.connections) {
                connection.setTestProject(null);
                connection.setConnectionClass(null);
                connection.removePropertyChangeListener(this);
            }
        }

        this.connections = connections;

        // Attach to new list
        if (this.connections != null) {
            for (IConnection connection : this.connections) {
                connection.setTestProject(this.testProject);
                connection.setConnectionClass(this);
                connection.addPropertyChangeListener(this);
            }
        }
    }

    /**
     * Appends at the end of the list. A missing list is created and announced before the child is
     * wired and inserted.
     */
    @Override
    public void addConnection(IConnection connection) {
        if (this.connections == null) {
            this.connections = new ArrayList<IConnection>();
            firePropertyChange("connections", null, this.connections);
        }

        // Attach to this connection class
        connection.setTestProject(testProject);
        connection.setConnectionClass(this);

        // Add as a child of this connection class
        final int atIndex = this.connections.size();
        this.connections.add(connection);

        connection.addPropertyChangeListener(this);

        // Both the list property and the tree-children property are fired, so listeners on either
        // one learn of the insert at the same index.
        firePropertyChange("connections", atIndex, null, connection);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, null, connection);
    }

    /**
     * Inserts at a caller-chosen position, which must lie between 0 and size inclusive. The child
     * is wired before List.add, so an out-of-range index throws after the child already points at
     * this class.
     */
    @Override
    public void addConnection(final int atIndex, IConnection connection) {
        if (this.connections == null) {
            this.connections = new ArrayList<IConnection>();
            firePropertyChange("connections", null, this.connections);
        }

        // Attach to this connection class
        connection.setTestProject(testProject);
        connection.setConnectionClass(this);

        // Add as a child of this connection class
        this.connections.add(atIndex, connection);

        connection.addPropertyChangeListener(this);

        firePropertyChange("connections", atIndex, null, connection);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, null, connection);
    }

    /**
     * The child is unwired before its membership is checked, so a connection that is not in this
     * list still loses its project, class and listener. Events fire only when it was actually
     * found and removed.
     */
    @Override
    public void removeConnection(IConnection connection) {
        connection.removePropertyChangeListener(this);

        // Detach from this connection class
        connection.setTestProject(null);
        connection.setConnectionClass(null);

        if (this.connections == null) {
            return;
        }

        // indexOf matches by equals, so the first equal entry is the one removed.
        final int atIndex = this.connections.indexOf(connection);
        if (atIndex < 0) {
            return;
        }

        // Remove as a child of this connection class
        this.connections.remove(atIndex);

        firePropertyChange("connections", atIndex, connection, null);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, connection, null);
    }

    /**
     * Field numbers 1 and 10 mirror toPortable. The name is assigned directly, so loading fires no
     * "name" event. The raw list is cast unchecked to IConnection elements.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);

        setConnections((List) serializer.getList(10, "connections", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);

        serializer.put(this.connections, 10, "connections", IPortable.FieldPlacement.AsElement, null);
    }

    /**
     * Any event from a child, whatever property changed, becomes whole-list events with a null old
     * value and no index.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof IConnection) {
            firePropertyChange("connections", null, this.connections);
            firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, null, this.connections);
        }
    }

    /**
     * A connection class is a root of the connection tree, so it has no parent.
     */
    @Override
    public IConnectionTreeItem getConnectionParent() {
        return null;
    }

    @Override
    public List<? extends IConnectionTreeItem> getConnectionChildren() {
        return this.connections;
    }

    /**
     * Returns true whether the list is null, empty or filled.
     */
    @Override
    public boolean hasConnectionChildren() {
        return true;
    }

    @Override
    public String getConnectionDescription() {
        return name;
    }

    /**
     * Returns null when there are no connections, or when the wanted id is null or has an empty
     * string form. Children with a null id never match. When ids repeat, the first match in list
     * order wins.
     */
    @Override
    public IConnection getConnection(final IIdentifier withConnectionId) {
        final String withConnectionIdString = withConnectionId == null ? null : withConnectionId.asString();
        if (CollectionSupport.isNullOrEmpty(this.connections) || StringUtils.isEmpty(withConnectionIdString)) {
            return null;
        }

        for (final IConnection connection : this.connections) {
            final String idString = connection.getId() == null ? null : connection.getId().asString();
            if (withConnectionIdString.equals(idString)) {
                return connection;
            }
        }

        return null;
    }
}
