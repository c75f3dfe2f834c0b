/*
 * Presents an existing list of configuration items as one configuration item with its own test
 * project, parent, name and title. The list reference given to the constructor is stored and
 * returned as is. Its children get no parent, project or listener from the wrapper, and the
 * wrapper cannot be serialized, because both portable methods throw.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.List;

class TestProjectConfigurationListWrapper extends TestProjectConfigurationItemBase {

	/**
	 * The wildcard element type lets a list of any subtype of ITestProjectConfigurationItem be
	 * wrapped.
	 */
	private List<? extends ITestProjectConfigurationItem> childConfigurationItems;
	
	/**
	 * Wrapper used to provide ITestProjectConfigurationItem for a collection of
	 * ITestProjectConfigurationItem objects.
	 */
	public TestProjectConfigurationListWrapper(ITestProject testProject, ITestProjectConfigurationItem parentConfigurationItem, String name, String title, List<? extends ITestProjectConfigurationItem> childConfigurationItems) {
		this.setTestProject(testProject);
		this.setParentConfigurationItem(parentConfigurationItem);
		this.setName(name);
		this.setTitle(title);
		// The list is assigned, not copied, so later changes to the caller's list show through
		// getChildConfigurationItems.
		this.childConfigurationItems = childConfigurationItems;
	}
	
	/* @see com.elridor.core.model.test.java.TestProjectConfigurationItemBase#getChildConfigurationItems() */
	@Override
	public List<? extends ITestProjectConfigurationItem> getChildConfigurationItems() {
		return childConfigurationItems;
	}

	/* @see com.elridor.core.model.test.java.TestProjectConfigurationItemBase#fromPortable(com.elridor.core.serialization.api.IPortableSerializer) */
	@Override
	public Object fromPortable(IPortableSerializer serializer) 
	{
		// Throws UnsupportedOperationException whenever it is called.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/* @see com.elridor.core.model.test.java.TestProjectConfigurationItemBase#toPortable(com.elridor.core.serialization.api.IPortableSerializer) */
	@Override
	public void toPortable(IPortableSerializer serializer) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
