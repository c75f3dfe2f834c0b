/*
 * Binds a test environment name and a test application name to a URL string and a secure-storage
 * node id, firing a property-change event from each setter. fromPortable assigns all four fields
 * directly, so loading fires no events, and toPortable writes them back as attributes under field
 * numbers 1 to 4.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class ConnectionUrlImpl extends PropertyChangeBase implements IConnectionUrl {

    private String testEnvironmentName;
    private String testApplicationName;
    private String url;
    private String secureStorageNodeId;

    public ConnectionUrlImpl() {
    }

    @Override
    public String getTestEnvironmentName() {
        return this.testEnvironmentName;
    }

    @Override
    public void setTestEnvironmentName(final String name) {
        // The old name is kept so the event reports both the before and the after value.
        final String oldName = this.testEnvironmentName;
        this.testEnvironmentName = name;
        this.firePropertyChange("testEnvironmentName", oldName, name);
    }

    @Override
    public String getTestApplicationName() {
        return this.testApplicationName;
    }

    @Override
    public void setTestApplicationName(final String name) {
        final String oldName = this.testApplicationName;
        this.testApplicationName = name;
        this.firePropertyChange("testApplicationName", oldName, name);
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void setUrl(final String url) {
        // As with the names, the "url" event carries the replaced and the new URL.
        final String oldUrl = this.url;
        this.url = url;
        this.firePropertyChange("url", oldUrl, url);
    }

    public Object fromPortable(final IPortableSerializer serializer) {
        // Fields are assigned directly rather than through the setters, so loading fires no
        // property-change events.
        this.testEnvironmentName = serializer.getString(1, "envName",
                IPortable.FieldPlacement.AsAttribute, null);
        this.testApplicationName = serializer.getString(2, "appName",
                IPortable.FieldPlacement.AsAttribute, null);
        this.url = serializer.getString(3, "url", IPortable.FieldPlacement.AsAttribute, null);
        this.secureStorageNodeId = serializer.getString(4, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    public void toPortable(final IPortableSerializer serializer) {
        // Field numbers and names here must match those in fromPortable, or a saved entry reloads
        // with fields swapped or missing.
        serializer.put(this.testEnvironmentName, 1, "envName",
                IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.testApplicationName, 2, "appName",
                IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.url, 3, "url", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.secureStorageNodeId, 4, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);

    }

    @Override
    public String getSecureStorageNodeId() {
        return this.secureStorageNodeId;
    }

    @Override
    public void setSecureStorageNodeId(String nodeId) {
        // The old node id is captured before assignment for the "secureStorageNodeId" event.
        String oldNodeId = this.secureStorageNodeId;
        this.secureStorageNodeId = nodeId;
        this.firePropertyChange("secureStorageNodeId", oldNodeId, nodeId);
    }

}
