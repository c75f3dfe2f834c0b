/*
 * Holds one URL entry, keyed by test environment name and test application name, along with a
 * secure-storage node id and an optional list of custom headers. Each setter fires an event under
 * its field's name, so an owning connection that listens can re-announce the change. Saving writes
 * the four strings as attributes 1 to 4 and the headers as element 5. fromPortable assigns the
 * fields directly, so loading fires no events.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ICustomHeader;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.List;

public class ConnectionUrlImpl extends PropertyChangeBase implements IConnectionUrl {
    private String testEnvironmentName;
    private String testApplicationName;
    private String url;
    /**
     * Kept as an opaque string and written out as attribute 4.
     */
    private String secureStorageNodeId;
    /**
     * Null until set or loaded; the list is stored as given, not copied.
     */
    private List<ICustomHeader> customHeaders;

    @Override
    public String getTestEnvironmentName() {
        return testEnvironmentName;
    }

    @Override
    public void setTestEnvironmentName(String name) {
        // The local variable shadows the field and holds the old value for the event.
        String testEnvironmentName = this.testEnvironmentName;
        this.testEnvironmentName = name;

        firePropertyChange("testEnvironmentName", testEnvironmentName, name);
    }

    @Override
    public String getTestApplicationName() {
        return testApplicationName;
    }

    @Override
    public void setTestApplicationName(String name) {
        String testApplicationName = this.testApplicationName;
        this.testApplicationName = name;

        firePropertyChange("testApplicationName", testApplicationName, name);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        String oldUrl = this.url;
        this.url = url;

        firePropertyChange("url", oldUrl, url);
    }

    /**
     * Field numbers 1 to 5 must match those in toPortable. The header list is a raw list cast
     * unchecked to ICustomHeader elements.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.testEnvironmentName = serializer.getString(1, "envName", IPortable.FieldPlacement.AsAttribute, null);
        this.testApplicationName = serializer.getString(2, "appName", IPortable.FieldPlacement.AsAttribute, null);
        this.url = serializer.getString(3, "url", IPortable.FieldPlacement.AsAttribute, null);
        this.secureStorageNodeId = serializer.getString(4, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
        this.customHeaders = (List) serializer.getList(5, "customHeaders", IPortable.FieldPlacement.AsElement, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(testEnvironmentName, 1, "envName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(testApplicationName, 2, "appName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(url, 3, "url", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(secureStorageNodeId, 4, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(customHeaders, 5, "customHeaders", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public String getSecureStorageNodeId() {
        return secureStorageNodeId;
    }

    @Override
    public void setSecureStorageNodeId(String nodeId) {
        String secureStorageNodeId = this.secureStorageNodeId;
        this.secureStorageNodeId = nodeId;
        firePropertyChange("secureStorageNodeId", secureStorageNodeId, nodeId);
    }

    @Override
    public List<ICustomHeader> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * An event fires only when the list itself is replaced; adding to or removing from the list in
     * place fires nothing.
     */
    @Override
    public void setCustomHeaders(List<ICustomHeader> customHeaders) {
        List<ICustomHeader> oldCustomHeaders = this.customHeaders;
        this.customHeaders = customHeaders;
        firePropertyChange("customHeaders", oldCustomHeaders, this.customHeaders);
    }
}
