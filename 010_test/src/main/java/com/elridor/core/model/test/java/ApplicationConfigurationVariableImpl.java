/*
 * Overrides a parent configuration variable for one test application: it takes its name from the
 * parent, shows the application name as its title and ignores rename and retitle calls. It
 * persists the application name, child variables and value under field numbers 10, 20 and 30.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.test.api.IApplicationConfigurationVariable;
import com.elridor.core.model.test.api.TestModelProperties;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeListener;

public class ApplicationConfigurationVariableImpl extends ConfigurationVariableBase implements IApplicationConfigurationVariable, PropertyChangeListener {
    public static final String PORTABLE_TAG = "applicationVariable";

    @Override
    public String getName() {
        // Always mirrors the parent's name, so a parent must be set before this is called.
        return this.getParentConfigurationVariable().getName();
    }

    /**
     * Fixed label shown in the tree.
     */
    @Override
    public String getTreeName() {
        return "Override";
    }

    /**
     * Intentionally empty because the name comes from the parent variable.
     */
    @Override
    public void setName(String name) {}

    public String getTitle() {
        return this.testApplicationName;
    }

    public void setTitle(String title) {}

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        // Going through the setter means loading fires a testApplicationName change event.
        this.setTestApplicationName(serializer.getString(10, "testApplication", IPortable.FieldPlacement.AsAttribute, null));
        this.setChildConfigurationVariables(serializer.getList(20, TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, IPortable.FieldPlacement.AsElement, null));
        this.setValue((IValue) serializer.getPortable(30, "value", null, IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.testApplicationName, 10, "testApplication", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.childConfigurationVariables, 20, TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.value, 30, "value", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public String getTestApplicationName() {
        return this.testApplicationName;
    }

    /**
     * Keeps the previous value so listeners receive both old and new names.
     */
    public void setTestApplicationName(String testApplicationName) {
        final String prev = this.testApplicationName;
        this.testApplicationName = testApplicationName;
        this.firePropertyChange("testApplicationName", prev, testApplicationName);
    }

    @Override
    public String getTestEnvironmentName() {
        return "-";
    }

    private String testApplicationName;
}
