/*
 * Models a named connection under a connection class, holding a list of connection URLs and,
 * alongside them, a documentation link, a summary and remarks. In the connection tree it is a
 * leaf: its parent is its connection class and it reports no children. Even so, its URL list
 * changes are announced under "connectionChildren" as well as "connectionUrls". Its description is
 * the URL that the test project picks as effective for it, so every URL list change reads the
 * description before and after and fires "connectionDescription". The owning ConnectionClassImpl
 * sets the test project and connection class, and this connection listens to each of its URLs.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IFormattedContent;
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

    private String name;

    private String documentationUrlString;

    private IFormattedContent summary;
    private IFormattedContent remarks;

    private ITestProject testProject;

    /**
     * Set and cleared by the owning ConnectionClassImpl when this connection is added, removed or
     * replaced there, and returned as the tree parent.
     */
    private IConnectionClass connectionClass;

    private List<IConnectionUrl> connectionUrls;
    private IConnectionClass parent;

    public ConnectionImpl() {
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

    /**
     * The title is a read-only view of the name.
     */
    public String getTitle() {
        return this.name;
    }

    public void setTitle(final String title) {
        throw new IllegalArgumentException("setTitle() is not implemented.");
    }

    @Override
    public ITestProject getTestProject() {
        return this.testProject;
    }

    @Override
    public void setTestProject(final ITestProject testProject) {
        this.testProject = testProject;
    }

    @Override
    public List<IConnectionUrl> getConnectionUrls() {
        return this.connectionUrls;
    }

    @Override
    public void setConnectionUrls(final List<IConnectionUrl> envConnections) {
        // Old URLs are unregistered before the swap so they stop forwarding events to this
        // connection.
        if (this.connectionUrls != null) {
            for (final IConnectionUrl envConnection : this.connectionUrls) {
                envConnection.removePropertyChangeListener(this);
            }
        }
        // The description is read while the old list is still in place, so the event carries the
        // effective URL before and after the change.
        final String oldDescr = this.getConnectionDescription();
        final List<IConnectionUrl> oldConnections = this.connectionUrls;
        this.connectionUrls = envConnections;
        this.firePropertyChange("connectionUrls", oldConnections, this.connectionUrls);
        this.firePropertyChange("connectionChildren", oldConnections, this.connectionUrls);
        final String newDescr = this.getConnectionDescription();
        this.firePropertyChange("connectionDescription", oldDescr, newDescr);
        // The new URLs are registered only after the events fire. The list is kept as given, not
        // copied.
        if (this.connectionUrls != null) {
            for (final IConnectionUrl envConnection : this.connectionUrls) {
                envConnection.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addConnectionUrl(final IConnectionUrl envConnection) {
        if (this.connectionUrls == null) {
            this.connectionUrls = new ArrayList<>();
        }
        // The old description is read before the add, and the index is read before the add, so it
        // is the new URL's position: with one URL present, atIndex is 1.
        final String oldDescr = this.getConnectionDescription();
        final int atIndex = this.connectionUrls.size();
        this.connectionUrls.add(envConnection);
        envConnection.addPropertyChangeListener(this);
        this.firePropertyChange("connectionUrls", atIndex, null, envConnection);
        this.firePropertyChange("connectionChildren", atIndex, null, envConnection);
        final String newDescr = this.getConnectionDescription();
        this.firePropertyChange("connectionDescription", oldDescr, newDescr);
    }

    @Override
    public void removeConnectionUrl(final IConnectionUrl envConnection) {
        // Unregistering comes first, so a URL that is not in the list stops forwarding its events
        // even though nothing else happens.
        envConnection.removePropertyChangeListener(this);
        if (this.connectionUrls == null) {
            return;
        }
        // An absent URL returns after this read without firing any event.
        final String oldDescr = this.getConnectionDescription();
        final int atIndex = this.connectionUrls.indexOf(envConnection);
        if (atIndex < 0) {
            return;
        }
        this.connectionUrls.remove(atIndex);
        this.firePropertyChange("connectionUrls", atIndex, envConnection, null);
        this.firePropertyChange("connectionChildren", atIndex, envConnection, null);
        final String newDescr = this.getConnectionDescription();
        this.firePropertyChange("connectionDescription", oldDescr, newDescr);
    }

    /**
     * Summary and remarks are assigned directly without events. URLs go through setConnectionUrls
     * so listeners are attached and change events fire during loading.
     */
    public Object fromPortable(final IPortableSerializer serializer) {
        // Fields 1 to 4 are assigned directly, so no events fire for them during loading; the
        // field numbers must match those in toPortable.
        this.name = serializer.getString(1, "name",
                IPortable.FieldPlacement.AsAttribute, null);
        this.documentationUrlString = serializer.getString(2, "docUrl",
                IPortable.FieldPlacement.AsElement, null);
        this.summary = (IFormattedContent)serializer.getPortable(3, "summary", "content",
                IPortable.FieldPlacement.AsElement, null);
        this.remarks = (IFormattedContent)serializer.getPortable(4, "remarks", "content",
                IPortable.FieldPlacement.AsElement, null);
        this.setConnectionUrls((List) serializer.getList(10,
                "connectionUrls", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    public void toPortable(final IPortableSerializer serializer) {
        // Field numbers and names must stay in step with fromPortable, or a saved connection
        // reloads into the wrong fields.
        serializer.put(this.name, 1, "name",
                IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.documentationUrlString, 2, "docUrl",
                IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.summary, 3, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.connectionUrls, 10, "connectionUrls",
                IPortable.FieldPlacement.AsElement, null);

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof IConnectionUrl) {
            // Whatever the URL changed, the forwarded event carries the URL's position in the
            // list, null as old and the URL itself as new; the original property name and values
            // are dropped.
            this.firePropertyChange("connectionUrls", this.connectionUrls.indexOf(evt.getSource()), null,
                    evt.getSource());
        }
    }

    public IFormattedContent getSummary() {
        return this.summary;
    }

    public void setSummary(final IFormattedContent summary) {
        final IFormattedContent oldSummary = this.summary;
        this.summary = summary;
        this.firePropertyChange("summary", oldSummary, summary);
    }

    public IFormattedContent getRemarks() {
        return this.remarks;
    }

    public void setRemarks(final IFormattedContent remarks) {
        final IFormattedContent oldRemarks = this.remarks;
        this.remarks = remarks;
        this.firePropertyChange("remarks", oldRemarks, remarks);
    }

    public String getDocumentationUrlString() {
        return this.documentationUrlString;
    }

    public void setDocumentationUrlString(final String urlString) {
        final String oldUrlString = this.documentationUrlString;
        this.documentationUrlString = urlString;
        this.firePropertyChange("documentationUrlString", oldUrlString, urlString);
    }

    @Override
    public IConnectionTreeItem getConnectionParent() {
        // Returns null until a connection class adopts this connection.
        return this.connectionClass;
    }

    @Override
    public List<? extends IConnectionTreeItem> getConnectionChildren() {
        // Null children, matching hasConnectionChildren returning false.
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

    @Override
    public void setConnectionClass(IConnectionClass connectionClass) {
        this.connectionClass = connectionClass;
    }

    @Override
    public String getConnectionDescription() {
        // Yields "" when no test project is set or the project finds no effective URL, so a
        // connection not yet in a project has an empty description.
        final IConnectionUrl effectiveUrl = this.testProject == null ? null : this.testProject.getEffectiveConnectionUrl(this);
        return effectiveUrl == null ? "" : effectiveUrl.getUrl();
    }

}
