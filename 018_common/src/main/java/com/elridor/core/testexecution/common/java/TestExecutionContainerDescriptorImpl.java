/*
 * Holds the settings for one test execution container: a name and title, the class name of the
 * factory that builds it, four flags, and three lists of string name/value pairs. Callers fill it
 * through the constructors, setters and add methods, or let fromPortable fill every field from a
 * portable serializer. toPortable writes the same fields back under matching numbers, names and
 * placements, so the two methods must change together. The lists start out null and are created
 * only when an add method first needs one.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for attributes for a container in the Execution Container Controller.
 */
public class TestExecutionContainerDescriptorImpl implements ITestExecutionContainerDescriptor, IPortable {

	private String name;
	private String title;
	private String testExecutionContainerFactoryClassName;
	/**
	 * Like seleniumPlugin, this flag has no setter, so only fromPortable can set it; otherwise it
	 * stays false.
	 */
	private boolean projectPlugin;
	private boolean seleniumPlugin;
	private boolean restartOnProjectBinChange;
	private boolean oneJarMode;
	private List<IPropertyValue<String>> testExecutionContainerFactoryParameters;
	private List<IPropertyValue<String>> testExecutionContainerParameters;
	/**
	 * Has no getter or setter here; only fromPortable and toPortable read or write it.
	 */
	private List<IPropertyValue<String>> environmentVariables;

	/**
	 * Serialisation tag for Portable Serialisation.
	 */
	public static final String PORTABLE_TAG = "testExecutionContainerDescriptor";

	/**
	 * Leaves every field null or false, ready for fromPortable to fill.
	 */
	public TestExecutionContainerDescriptorImpl() {
	}

	/**
	 * Creates a new Test Execution Container Factory descriptor.
	 * @param name Name identifying this factory.
	 * @param testExecutionContainerFactoryClassName Fully qualified class name for test execution container factory.
	 */
	public TestExecutionContainerDescriptorImpl(String name, String testExecutionContainerFactoryClassName) {
		this.name = name;
		this.testExecutionContainerFactoryClassName = testExecutionContainerFactoryClassName;
	}

	/**
	 * Gets the fully qualified class name for the Test Execution Container Factory.
	 * @return Test Execution Container Factory class name.
	 */
	public String getTestExecutionContainerFactoryClassName() {
		return testExecutionContainerFactoryClassName;
	}

	/**
	 * Gets the parameters for constructing the Test Execution Container Factory.
	 * @return Test Execution Container Factory Parameters.
	 */
	public List<IPropertyValue<String>> getTestExecutionContainerFactoryParameters() {
		// Returns the stored list itself, not a copy. It is null until a list is set or a
		// parameter is added.
		return testExecutionContainerFactoryParameters;
	}

	/**
	 * Gets the parameters for the Test Execution Container.
	 * @return Test Execution Container Parameters.
	 */
	public List<IPropertyValue<String>> getTestExecutionContainerParameters() {
		return testExecutionContainerParameters;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTestExecutionContainerFactoryClassName(String testExecutionContainerFactoryClassName) {
		this.testExecutionContainerFactoryClassName = testExecutionContainerFactoryClassName;
	}

	/**
	 * Stores the caller's list itself, so later add calls change that same list.
	 */
	public void setTestExecutionContainerFactoryParameters(List<IPropertyValue<String>> testExecutionContainerFactoryParameters) {
		this.testExecutionContainerFactoryParameters = testExecutionContainerFactoryParameters;
	}

	public void setTestExecutionContainerParameters(List<IPropertyValue<String>> testExecutionContainerParameters) {
		this.testExecutionContainerParameters = testExecutionContainerParameters;
	}

	public void addTestExecutionContainerFactoryParameter(String name, String value) {
		// Creating the list on first use lets a descriptor built with either constructor take
		// parameters without a list being set first.
		if (testExecutionContainerFactoryParameters == null) {
			testExecutionContainerFactoryParameters = new ArrayList<>();
		}
		testExecutionContainerFactoryParameters.add(new PropertyValueImpl(name, value));
	}

	public void addTestExecutionContainerFactoryParameter(int atIndex, String name, String value) {
		if (testExecutionContainerFactoryParameters == null) {
			testExecutionContainerFactoryParameters = new ArrayList<>();
		}
		// The index follows List.add(int, E) and must be between 0 and the current size. On a
		// fresh empty list, 0 works and 1 throws IndexOutOfBoundsException.
		testExecutionContainerFactoryParameters.add(atIndex,new PropertyValueImpl(name, value));
	}

	public void addTestExecutionContainerParameter(String name, String value) {
		if (testExecutionContainerParameters == null) {
			testExecutionContainerParameters = new ArrayList<>();
		}
		testExecutionContainerParameters.add(new PropertyValueImpl(name, value));
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Numbers, names and placements here must match toPortable field for field: the attributes
		// use 1 to 7 and the lists use 10 to 12 as elements.
		name = serializer.getString(1, "name", FieldPlacement.AsAttribute, null);
		title = serializer.getString(2, "title", FieldPlacement.AsAttribute, null);
		testExecutionContainerFactoryClassName = serializer.getString(3, "factoryClass", FieldPlacement.AsAttribute, null);
		// Each of the four flags passes Boolean.FALSE as its default, the same value toPortable
		// gives.
		projectPlugin = serializer.getBoolean(4, "projectPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);
		seleniumPlugin = serializer.getBoolean(5, "seleniumPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);
		restartOnProjectBinChange = serializer.getBoolean(6, "restartOnProjectBinChange", FieldPlacement.AsAttribute, Boolean.FALSE);
		oneJarMode = serializer.getBoolean(7, "oneJarMode", FieldPlacement.AsAttribute, Boolean.FALSE);
		// Each list is replaced by whatever the serializer returns, so any parameters added
		// earlier are dropped.
		testExecutionContainerFactoryParameters = serializer.getList(10, "factoryParams", FieldPlacement.AsElement, null);
		testExecutionContainerParameters = serializer.getList(11, "containerParams", FieldPlacement.AsElement, null);
		environmentVariables = serializer.getList(12, "environmentVariables", FieldPlacement.AsElement, null);

		// Returns the same instance it just filled.
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		// Writes each field as it stands, including null names and lists, with the tags and order
		// that fromPortable reads.
		serializer.put(name, 1, "name", FieldPlacement.AsAttribute, null);
		serializer.put(title, 2, "title", FieldPlacement.AsAttribute, null);
		serializer.put(testExecutionContainerFactoryClassName, 3, "factoryClass", FieldPlacement.AsAttribute, null);
		serializer.put(projectPlugin, 4, "projectPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(seleniumPlugin, 5, "seleniumPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(restartOnProjectBinChange, 6, "restartOnProjectBinChange", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(oneJarMode, 7, "oneJarMode", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(testExecutionContainerFactoryParameters, 10, "factoryParams", FieldPlacement.AsElement, null);
		serializer.put(testExecutionContainerParameters, 11, "containerParams", FieldPlacement.AsElement, null);
		serializer.put(environmentVariables, 12, "environmentVariables", FieldPlacement.AsElement, null);
	}

	public boolean isProjectPlugin() {
		return this.projectPlugin;
	}

	public boolean isSeleniumPlugin() {
		return this.seleniumPlugin;
	}

	public boolean isRestartOnProjectBinChange() {
		return restartOnProjectBinChange;
	}

	public void setRestartOnProjectBinChange(boolean restartOnProjectBinChange) {
		this.restartOnProjectBinChange = restartOnProjectBinChange;
	}

	public boolean isOneJarMode() {
		return oneJarMode;
	}

	public void setOneJarMode(boolean oneJarMode) {
		this.oneJarMode = oneJarMode;
	}
}
