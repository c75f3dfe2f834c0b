/*
 * Holds the configuration of one test execution container: its name, title, the class name of the
 * factory that builds it, three flags, and three lists of string-valued name/value properties for
 * factory parameters, container parameters and environment variables. Values arrive through the
 * constructors, setters and add methods, or through fromPortable, which reads every field from an
 * IPortableSerializer. toPortable writes the same fields back under the same numbers, names and
 * placements. The two methods must therefore change together whenever a field is added, renamed or
 * renumbered, or round trips lose data.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public class TestExecutionContainerDescriptorImpl implements ITestExecutionContainerDescriptor, IPortable {

    public static final String PORTABLE_TAG = "testExecutionContainerDescriptor";

    private String name;
    private String title;
    private String testExecutionContainerFactoryClassName;
    private boolean projectPlugin;
    private boolean seleniumPlugin;
    private boolean restartOnProjectBinChange;
    /**
     * Each property list stays null until it is set, added to or read from a serializer. The
     * getters return the list object itself, so a caller that modifies the returned list changes
     * this descriptor.
     */
    private List<IPropertyValue<String>> testExecutionContainerFactoryParameters;
    private List<IPropertyValue<String>> testExecutionContainerParameters;
    private List<IPropertyValue<String>> environmentVariables;

    /**
     * Leaves every field at its default, null or false, until setters or fromPortable fill them
     * in.
     */
    public TestExecutionContainerDescriptorImpl() {}

    /**
     * Sets only the name and the factory class name; the title, flags and lists stay unset.
     */
    public TestExecutionContainerDescriptorImpl(String name, String testExecutionContainerFactoryClassName) {
        super();
        this.name = name;
        this.testExecutionContainerFactoryClassName = testExecutionContainerFactoryClassName;
    }

    @Override
    public String getTestExecutionContainerFactoryClassName() {
        return testExecutionContainerFactoryClassName;
    }

    @Override
    public List<IPropertyValue<String>> getTestExecutionContainerFactoryParameters() {
        return testExecutionContainerFactoryParameters;
    }

    @Override
    public List<IPropertyValue<String>> getTestExecutionContainerParameters() {
        return testExecutionContainerParameters;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setTestExecutionContainerFactoryClassName(String testExecutionContainerFactoryClassName) {
        this.testExecutionContainerFactoryClassName = testExecutionContainerFactoryClassName;
    }

    public void setTestExecutionContainerFactoryParameters(List<IPropertyValue<String>> testExecutionContainerFactoryParameters) {
        this.testExecutionContainerFactoryParameters = testExecutionContainerFactoryParameters;
    }

    public void setTestExecutionContainerParameters(List<IPropertyValue<String>> testExecutionContainerParameters) {
        this.testExecutionContainerParameters = testExecutionContainerParameters;
    }

    /**
     * Creates the list on the first add, so the getter returns null until then. Entries are
     * appended in call order, and a repeated name is stored as a second entry rather than
     * replacing the first.
     */
    public void addTestExecutionContainerFactoryParameter(String name, String value) {
        if (testExecutionContainerFactoryParameters == null) {
            testExecutionContainerFactoryParameters = new ArrayList<>();
        }
        testExecutionContainerFactoryParameters.add(new PropertyValueImpl(name, value));
    }

    /**
     * Inserts at atIndex and shifts later entries right. ArrayList.add(int, E) requires 0 <=
     * atIndex <= size. When the list has just been created empty, only 0 is accepted, and any
     * other index throws IndexOutOfBoundsException.
     */
    public void addTestExecutionContainerFactoryParameter(int atIndex, String name, String value) {
        if (testExecutionContainerFactoryParameters == null) {
            testExecutionContainerFactoryParameters = new ArrayList<>();
        }
        testExecutionContainerFactoryParameters.add(atIndex, new PropertyValueImpl(name, value));
    }

    /**
     * Uses the same lazy creation and append order as addTestExecutionContainerFactoryParameter,
     * but on the container parameter list.
     */
    public void addTestExecutionContainerParameter(String name, String value) {
        if (testExecutionContainerParameters == null) {
            testExecutionContainerParameters = new ArrayList<>();
        }
        testExecutionContainerParameters.add(new PropertyValueImpl(name, value));
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
        testExecutionContainerFactoryClassName = serializer.getString(3, "factoryClass", IPortable.FieldPlacement.AsAttribute, null);
        projectPlugin = serializer.getBoolean(4, "projectPlugin", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
        seleniumPlugin = serializer.getBoolean(5, "seleniumPlugin", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
        restartOnProjectBinChange = serializer.getBoolean(6, "restartOnProjectBinChange", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
        // The raw List cast is unchecked, so the serializer must supply IPropertyValue<String>
        // elements; otherwise the mismatch only surfaces later, when an element is read.
        testExecutionContainerFactoryParameters = (List) serializer.getList(10, "factoryParams", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        testExecutionContainerParameters = (List) serializer.getList(11, "containerParams", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        environmentVariables = (List) serializer.getList(12, "environmentVariables", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(testExecutionContainerFactoryClassName, 3, "factoryClass", IPortable.FieldPlacement.AsAttribute, 
                null);
        serializer.put(Boolean.valueOf(projectPlugin), 4,
                "projectPlugin", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
        serializer.put(Boolean.valueOf(seleniumPlugin), 5,
                "seleniumPlugin", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
        serializer.put(Boolean.valueOf(restartOnProjectBinChange), 6,
                "restartOnProjectBinChange", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE); //$NON-NLS-1$
        serializer.put(testExecutionContainerFactoryParameters, 10,
                "factoryParams", IPortable.FieldPlacement.AsElement, null); // $NON-NLS-1$
        serializer.put(testExecutionContainerParameters, 11,
                "containerParams", IPortable.FieldPlacement.AsElement, null); // $NON-NLS-1$ 
        serializer.put(environmentVariables, 12,
                "environmentVariables", IPortable.FieldPlacement.AsElement, null); // $NON-NLS-1$     
    }

    @Override
    public boolean isProjectPlugin() {
        return projectPlugin;
    }

    @Override
    public boolean isSeleniumPlugin() {
        return seleniumPlugin;
    }
    
    @Override
    public boolean isRestartOnProjectBinChange() {
        return restartOnProjectBinChange;
    }

    public void setRestartOnProjectBinChange(boolean restartOnProjectBinChange) {
        this.restartOnProjectBinChange = restartOnProjectBinChange;
    }
}
