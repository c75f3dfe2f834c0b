/*
 * Describes a browser application with a name, an owning test project and a comma-separated list
 * of connection types, where each entry is either "class" or "class:type".
 * setConnectionTypesString keeps the raw string and a parsed, trimmed list in step. The raw string
 * is what gets serialized, and the list is what appliesForConnectionClassAndType matches against.
 * Serialization handles its own two attributes and then delegates the rest to the superclass.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.IBrowserApplication;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.util.ArrayList;
import java.util.List;

public class BrowserApplicationImpl extends HasBrowserPlatformPropertiesBase implements IBrowserApplication {

    private String name;
    private ITestProject testProject;
    private String connectionTypesString;
    private List<String> connectionTypes;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String value) {
        String oldProperty = name;
        name = value;
        firePropertyChange("name", oldProperty, value);
    }

    @Override
    public ITestProject getTestProject() {
        return testProject;
    }

    /**
     * Fires no change event, unlike setName.
     */
    @Override
    public void setTestProject(ITestProject testProject) {
        this.testProject = testProject;
    }

    /**
     * The name is assigned directly, but the connection types go through the setter so the parsed
     * list is rebuilt. The superclass reads its fields last, matching the order in toPortable.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        setConnectionTypesString(serializer.getString(2, "connectionTypes", IPortable.FieldPlacement.AsAttribute, null));
        super.fromPortable(serializer);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(connectionTypesString, 2, "connectionTypes", IPortable.FieldPlacement.AsAttribute, null);
        super.toPortable(serializer);
    }

    @Override
    public List<String> getConnectionTypes() {
        return connectionTypes;
    }

    @Override
    public String getConnectionTypesString() {
        return connectionTypesString;
    }

    /**
     * Splits on commas and trims each entry, so "web:chrome, mobile" becomes ["web:chrome",
     * "mobile"]. An empty string yields one empty entry, and null clears the list. The event is
     * named "connectionTypes" but carries the string values.
     */
    @Override
    public void setConnectionTypesString(String value) {
        if (value != null) {
            connectionTypes = new ArrayList<>();
            for (String connectionType : value.split(",")) {
                connectionTypes.add(connectionType.trim());
            }
        } else {
            connectionTypes = null;
        }
        String oldProperty = connectionTypesString;
        connectionTypesString = value;
        firePropertyChange("connectionTypes", oldProperty, value);
    }

    /**
     * With no types configured, every connection applies. Each entry is split at its first colon,
     * and the class must match exactly. A type that is missing from the entry or from the query
     * matches anything. For entry "web:chrome", ("web", "chrome") and ("web", null) match but
     * ("web", "firefox") does not. An entry "web:" has an empty type that matches only "" or null.
     */
    @Override
    public boolean appliesForConnectionClassAndType(String connectionClass, String connectionType) {
        if (CollectionSupport.isNullOrEmpty(connectionTypes)) {
            return true;
        }
        for (String classAndType : connectionTypes) {
            String connClass;
            String connType;
            int colonPos = classAndType.indexOf(':');
            if (colonPos < 0) {
                connClass = classAndType;
                connType = null;
            } else {
                connClass = classAndType.substring(0, colonPos);
                connType = classAndType.substring(colonPos + 1);
            }
            if (connClass.equals(connectionClass)) {
                if (connType == null || connectionType == null || connectionType.equals(connType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
