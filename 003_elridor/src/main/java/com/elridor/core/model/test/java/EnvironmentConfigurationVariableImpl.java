/*
 * Overrides a parent configuration variable for one test environment. The name and the test
 * application name come from the parent, the title is the environment name, and the tree label is
 * fixed to "Override". The fields saved here are the environment name (10), the child variables
 * (20) and the value (30). fromPortable loads the base-class fields first and then these three
 * through setters, so each one fires its change event during loading.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.test.api.IEnvironmentConfigurationVariable;
import com.elridor.core.model.test.api.TestModelProperties;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeListener;
import java.util.List;

public class EnvironmentConfigurationVariableImpl extends ConfigurationVariableBase implements IEnvironmentConfigurationVariable, PropertyChangeListener {
    public static final String PORTABLE_TAG = "environmentVariable";
    
    private String testEnvironmentName;

    public EnvironmentConfigurationVariableImpl() {
        super();
    }

    /**
     * Requires a parent configuration variable; with none set, this throws NullPointerException.
     */
    @Override
    public String getName() {
        return this.getParentConfigurationVariable().getName();
    }

    @Override
    public String getTreeName() {
        return "Override";
    }

    @Override
    public String getTitle() {
        return testEnvironmentName;
    }

    /**
     * The title comes from the environment name, so the input is ignored.
     */
    @Override
    public void setTitle(String title) {
        // Cannot set
    }

    /**
     * Base-class fields are read before the fields numbered 10, 20 and 30. Those three go through
     * setters rather than direct assignment.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        this.setTestEnvironmentName(serializer.getString(10, "testEnvironment", IPortable.FieldPlacement.AsAttribute, null));
        this.setChildConfigurationVariables((List) serializer.getList(20, TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, IPortable.FieldPlacement.AsElement, null));
        this.setValue((IValue) serializer.getPortable(30, "value", null, IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    /**
     * Field numbers 10, 20 and 30 must match those read in fromPortable.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(testEnvironmentName, 10, "testEnvironment", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(childConfigurationVariables, 20, TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, IPortable.FieldPlacement.AsElement, null);
        serializer.put(value, 30, "value", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public String getTestEnvironmentName() {
        return testEnvironmentName;
    }

    /**
     * Not part of the interface contract; it fires "testEnvironmentName", and because getTitle
     * reads this field, the title changes with it.
     */
    public void setTestEnvironmentName(String testEnvironmentName) {
        String oldTestEnvironmentName = this.testEnvironmentName;
        this.testEnvironmentName = testEnvironmentName;
        firePropertyChange("testEnvironmentName", oldTestEnvironmentName, testEnvironmentName);
    }
    
    /**
     * Delegates to the parent, so a parent must be set before this is called.
     */
    @Override
    public String getTestApplicationName() {
        return getParentConfigurationVariable().getTestApplicationName();
    }
}
