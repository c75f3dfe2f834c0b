/*
 * Represents a configuration variable that overrides its parent's value for one named test
 * environment. Its name and application name come from the parent, so it must be attached to a
 * parent before either is read. Its tree name is always "Override" and its title is the
 * environment name. The environment name, child variables and value are read and written through
 * the serializer as fields 10, 20 and 30.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.test.api.IEnvironmentConfigurationVariable;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeListener;
import java.util.List;

public class EnvironmentConfigurationVariableImpl extends ConfigurationVariableBase implements IEnvironmentConfigurationVariable, PropertyChangeListener {
    
    public static final String PORTABLE_TAG = "environmentVariable";
    
    private String testEnvironmentName;
    
    public EnvironmentConfigurationVariableImpl() {
    }

    @Override
    public String getName() {
        // Reads through the parent, so calling this before the variable is attached throws
        // NullPointerException.
        return this.getParentConfigurationVariable().getName();
    }
    
    @Override
    public String getTreeName() {
        return "Override";
    }

    public String getTitle() {
        return this.testEnvironmentName;
    }

    /**
     * The argument is ignored; the title changes only through setTestEnvironmentName.
     */
    public void setTitle(final String title) {
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer) {
        super.fromPortable(serializer);
        // Loading goes through the setters, so events fire, and loaded children get this node as
        // parent, its test project and this node as a listener.
        this.setTestEnvironmentName(serializer.getString(10,
                "testEnvironment", IPortable.FieldPlacement.AsAttribute, null));
        this.setChildConfigurationVariables((List) serializer.getList(20, "childConfigurationVariables", IPortable.FieldPlacement.AsElement, null));
        this.setValue((IValue)serializer.getPortable(30, "value", null, IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer) {
        // Field numbers and names must match those read in fromPortable, or an override reloads
        // without its environment, children or value.
        serializer.put(this.testEnvironmentName, 10,
                "testEnvironment", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.childConfigurationVariables, 20, "childConfigurationVariables", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.value, 30, "value",  IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public String getTestEnvironmentName() {
        return this.testEnvironmentName;
    }

    /**
     * The old name is kept so the "testEnvironmentName" event reports both the before and the
     * after value.
     */
    public void setTestEnvironmentName(final String testEnvironmentName) {
        final String oldTestEnvironmentName = this.testEnvironmentName;
        this.testEnvironmentName = testEnvironmentName;
        this.firePropertyChange("testEnvironmentName", oldTestEnvironmentName, testEnvironmentName);
    }

    @Override
    public String getTestApplicationName() {
        // Like getName, this needs a parent and throws NullPointerException without one.
        return this.getParentConfigurationVariable().getTestApplicationName();
    }
    
}
