package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestPlugin;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * Abstract base for test plugins that holds a name, a display title and a descriptor of the
 * executor that runs the plugin. The setters store values without firing property changes.
 * fromPortable reads and toPortable writes the same three numbered fields.
 */
public abstract class TestPluginImpl extends PropertyChangeBase implements ITestPlugin
{
	private String name;
	private String title;
	private ITestExecutionContainerDescriptor testExecutionContainerDescriptor;
	
	/**
	 * Name of the Test Plugin.
	 */
	@Override
	public String getName()
	{
		return name;
	}
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The title of the Test Plugin, reflecting its purpose in human terms.
	 */
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Identifies the class of Test Executor that will be used to run the Test Plugin
	 * during Test Execution.
	 */
	@Override
	public ITestExecutionContainerDescriptor getTestExecutionContainerDescriptor()
	{
		return testExecutionContainerDescriptor;
	}
	@Override
	public void setTestExecutionContainerDescriptor(ITestExecutionContainerDescriptor descr)
	{
		this.testExecutionContainerDescriptor = descr;		
	}

	public Object fromPortable(IPortableSerializer serializer) {
		// Field numbers, tags and placements here must match those in toPortable (name as
		// attribute 1, title as attribute 2, descriptor as element 3) so each value is read back
		// from the slot it was written to.
		name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
		testExecutionContainerDescriptor = (ITestExecutionContainerDescriptor)serializer.getPortable(3, "descriptor", "testExecutionContainerDescriptor", IPortable.FieldPlacement.AsElement, null);
		// Returns this instance, so the caller gets the populated plugin itself.
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(testExecutionContainerDescriptor, 3, "descriptor", "testExecutionContainerDescriptor", IPortable.FieldPlacement.AsElement, null);
	}


}
