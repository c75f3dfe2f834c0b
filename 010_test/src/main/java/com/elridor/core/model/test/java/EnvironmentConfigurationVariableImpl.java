/*
 * Represents a configuration variable override bound to one test environment. Its name and test
 * application name come from its parent configuration variable, and the environment name serves as
 * its title; setting the environment name fires a property change. It round-trips through the
 * portable serializer as the environment name attribute (field 10), the child variables (20) and
 * the value element (30).
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.test.api.IEnvironmentConfigurationVariable;
import com.elridor.core.model.test.api.TestModelProperties;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeListener;

public class EnvironmentConfigurationVariableImpl extends ConfigurationVariableBase implements IEnvironmentConfigurationVariable, PropertyChangeListener {

	public static final String PORTABLE_TAG = "environmentVariable";

	private String testEnvironmentName;


	@Override
	public String getName() {
		// The override has no name of its own, so a parent configuration variable must be set
		// before this is called.
		return getParentConfigurationVariable().getName();
	}

	@Override
	public String getTreeName() {
		return "Override";
	}

	public String getTitle() {
		return testEnvironmentName;
	}

	/**
	 * The title is the environment name, so set requests are ignored; setTestEnvironmentName
	 * changes it.
	 */
	public void setTitle(String title) {
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Base fields are read first, then this override's own fields under the same ids and names
		// that toPortable writes.
		super.fromPortable(serializer);
		setTestEnvironmentName(serializer.getString(10, "testEnvironment", IPortable.FieldPlacement.AsAttribute, null));
		setChildConfigurationVariables(serializer.getList(20, TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, IPortable.FieldPlacement.AsElement, null));
		setValue((IValue)serializer.getPortable(30, "value", null, IPortable.FieldPlacement.AsElement, null));
		return this;
	}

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

	public void setTestEnvironmentName(String testEnvironmentName) {
		String oldTestEnvironmentName = this.testEnvironmentName;
		this.testEnvironmentName = testEnvironmentName;
		firePropertyChange("testEnvironmentName", oldTestEnvironmentName, testEnvironmentName);
	}

	@Override
	public String getTestApplicationName() {
		return getParentConfigurationVariable().getTestApplicationName();
	}

}
