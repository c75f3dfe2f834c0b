/*
 * Models one connection: an identifier, name, documentation link, summary and remarks, plus a list
 * of connection URL entries that it observes. Its description is not stored; each call looks up
 * the test project's effective URL for this connection. Because of that, every change to the URL
 * list fires the description's value from before and after the change. The owning connection class
 * sets the test project and the parent class from outside. fromPortable restores the URL list
 * through setConnectionUrls so listeners get attached to the loaded entries.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ApiModelProperties;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionTreeItem;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ConnectionImpl extends PropertyChangeBase implements IConnection, PropertyChangeListener {
    public static final String PORTABLE_TAG = "connection";

    /**
     * setId fires no change event.
     */
    private IIdentifier id;
    private String name;
    private String documentationUrlString;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    /**
     * Set by the owner. While it is null, getConnectionDescription returns an empty string.
     */
    private ITestProject testProject;
    /**
     * Back-reference set by the owning connection class. It is also what getConnectionParent
     * reports.
     */
    private IConnectionClass connectionClass;
    private List<IConnectionUrl> connectionUrls;
    private IConnectionClass parent;

    public ConnectionImpl() {
    }

    @Override
    public IIdentifier getId() {
        return id;
    }

    @Override
    public void setId(IIdentifier id) {
        this.id = id;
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

    /**
     * The title is the name. setTitle throws IllegalArgumentException, so the title changes only
     * through setName.
     */
    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public void setTitle(String title) {
        throw new IllegalArgumentException("setTitle() is not implemented.");
    }

    @Override
    public ITestProject getTestProject() {
        return testProject;
    }

    /**
     * Stores the project without firing an event.
     */
    @Override
    public void setTestProject(ITestProject testProject) {
        this.testProject = testProject;
    }

    @Override
    public List<IConnectionUrl> getConnectionUrls() {
        return connectionUrls;
    }

    /**
     * Listeners are removed from the old entries before the swap, and the description is read
     * before the swap, so the value reported as old reflects the state before the change. Both
     * list events carry the whole old and new lists. Listeners are attached to the new entries
     * last. A null argument clears the list.
     */
    @Override
    public void setConnectionUrls(List<IConnectionUrl> envConnections) {
        if (connectionUrls != null) {
            for (IConnectionUrl envConnection : connectionUrls) {
                envConnection.removePropertyChangeListener(this);
            }
        }

        String oldDescr = getConnectionDescription();
        List<IConnectionUrl> oldConnections = connectionUrls;
        this.connectionUrls = envConnections;
        firePropertyChange("connectionUrls", oldConnections, this.connectionUrls);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, oldConnections, this.connectionUrls);
        String newDescr = getConnectionDescription();
        firePropertyChange("connectionDescription", oldDescr, newDescr);

        if (connectionUrls != null) {
            for (IConnectionUrl envConnection : connectionUrls) {
                envConnection.addPropertyChangeListener(this);
            }
        }
    }

    /**
     * Creates the list lazily without a separate event. The entry is appended, and events fire at
     * its index: with 2 entries already present, atIndex is 2. Old and new descriptions are then
     * fired around the add.
     */
    @Override
    public void addConnectionUrl(IConnectionUrl envConnection) {
        if (connectionUrls == null) {
            connectionUrls = new ArrayList<IConnectionUrl>();
        }

        String oldDescr = getConnectionDescription();
        final int atIndex = connectionUrls.size();
        connectionUrls.add(envConnection);

        envConnection.addPropertyChangeListener(this);

        firePropertyChange("connectionUrls", atIndex, null, envConnection);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, null, envConnection);
        String newDescr = getConnectionDescription();
        firePropertyChange("connectionDescription", oldDescr, newDescr);
    }

    /**
     * The listener is removed first, even when the entry is absent. When the list is null or the
     * entry is not found, no event fires and the description is not rechecked.
     */
    @Override
    public void removeConnectionUrl(IConnectionUrl envConnection) {
        envConnection.removePropertyChangeListener(this);

        if (connectionUrls == null) {
            return;
        }

        String oldDescr = getConnectionDescription();
        final int atIndex = this.connectionUrls.indexOf(envConnection);
        if (atIndex < 0) {
            return;
        }

        connectionUrls.remove(atIndex);

        firePropertyChange("connectionUrls", atIndex, envConnection, null);
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, envConnection, null);
        String newDescr = getConnectionDescription();
        firePropertyChange("connectionDescription", oldDescr, newDescr);
    }

    /**
     * Fields are assigned directly, so only setConnectionUrls fires events during loading.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Field numbers 0, 1, 2, 3, 4 and 10 must match those in toPortable.
        this.id = (IIdentifier) serializer.getPortable(0, "id", "id",
                IPortable.FieldPlacement.AsAttribute, null);
        this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.documentationUrlString = serializer.getString(2, "docUrl", IPortable.FieldPlacement.AsElement, null);

        this.summary = (IFormattedContent) serializer.getPortable(3, "summary", "content",
                IPortable.FieldPlacement.AsElement, null);
        this.remarks = (IFormattedContent) serializer.getPortable(4, "remarks", "content",
                IPortable.FieldPlacement.AsElement, null);

        setConnectionUrls((List) serializer.getList(10, "connectionUrls", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(id, 0, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(documentationUrlString, 2, "docUrl", IPortable.FieldPlacement.AsElement, null);

        serializer.put(this.summary, 3, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);

        serializer.put(connectionUrls, 10, "connectionUrls", IPortable.FieldPlacement.AsElement, null);
    }

    /**
     * Only the list event is re-fired; a changed URL entry does not trigger a
     * "connectionDescription" event here.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // We are interested in changes to child connection URLs
        if (evt.getSource() instanceof IConnectionUrl) {
            // Re-announce the changed connection URL at its index
            firePropertyChange("connectionUrls", connectionUrls.indexOf(evt.getSource()), null, evt.getSource());
        }
    }

    @Override
    public IFormattedContent getSummary() {
        return summary;
    }

    @Override
    public void setSummary(IFormattedContent summary) {
        IFormattedContent oldSummary = this.summary;
        this.summary = summary;
        firePropertyChange("summary", oldSummary, summary);
    }

    @Override
    public IFormattedContent getRemarks() {
        return remarks;
    }

    @Override
    public void setRemarks(IFormattedContent remarks) {
        IFormattedContent oldRemarks = this.remarks;
        this.remarks = remarks;
        firePropertyChange("remarks", oldRemarks, remarks);
    }

    @Override
    public String getDocumentationUrlString() {
        return documentationUrlString;
    }

    @Override
    public void setDocumentationUrlString(String urlString) {
        String oldUrlString = this.documentationUrlString;
        this.documentationUrlString = urlString;
        firePropertyChange("documentationUrlString", oldUrlString, urlString);
    }

    /**
     * Returns the owning class set through setConnectionClass, or null while the connection is
     * detached.
     */
    @Override
    public IConnectionTreeItem getConnectionParent() {
        return this.connectionClass;
    }

    /**
     * A connection is a leaf of the connection tree; its URL entries are not exposed as tree
     * children.
     */
    @Override
    public List<? extends IConnectionTreeItem> getConnectionChildren() {
        return null;
    }

    @Override
    public boolean hasConnectionChildren() {
        return false;
    }

    @Override
    public IConnectionClass getConnectionClass() {
        return this.connectionClass;
    }

    /**
     * Called by the owning class during wiring and unwiring; fires no event.
     */
    @Override
    public void setConnectionClass(IConnectionClass connectionClass) {
        this.connectionClass = connectionClass;
    }

    /**
     * With no project, or when the project has no effective URL for this connection, the result is
     * "". Otherwise it is that entry's URL string as stored.
     */
    @Override
    public String getConnectionDescription() {
        final IConnectionUrl effectiveUrl = testProject == null ? null : testProject.getEffectiveConnectionUrl(this);
        return effectiveUrl == null ? "" : effectiveUrl.getUrl();
    }
}
