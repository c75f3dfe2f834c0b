/*
 * Keeps a configuration item's child items wired to it and passes their changes upward. Setting,
 * adding or loading children gives each one this item's test project, this item as its parent, and
 * this item as a property change listener; removing a child clears all three. Any event from a
 * child is fired again as a change of "childConfigurationItems", and a new test project is pushed
 * down to every child. Children are serialized under field 10 "childItems" after the base fields,
 * and loading goes through the setter so the loaded children are wired as well.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class TestProjectConfigurationItemImpl extends TestProjectConfigurationItemBase implements PropertyChangeListener {
	
	public static final String PORTABLE_TAG = "configurationItem";
	
	private List<ITestProjectConfigurationItem> childConfigurationItems;
	
	public TestProjectConfigurationItemImpl() {
	}

	/* @see com.elridor.core.model.test.java.TestProjectConfigurationItemBase#getChildConfigurationItems() */
	@Override
	public List<ITestProjectConfigurationItem> getChildConfigurationItems() {
		return this.childConfigurationItems;
	}

	/**
	 * Old children are detached before the field is replaced, so they stop notifying this item and
	 * no longer point to it as parent. Children of the new list get the inherited testProject
	 * field. Unlike add and remove, this fires no property change.
	 */
	public void setChildConfigurationItems(List<ITestProjectConfigurationItem> childConfigurationItems) {
		if (this.childConfigurationItems != null) {
			for (ITestProjectConfigurationItem childItem : this.childConfigurationItems) {
				childItem.setTestProject(null);
				childItem.setParentConfigurationItem(null);
				childItem.removePropertyChangeListener(this);
			}
		}
		this.childConfigurationItems = childConfigurationItems;
		if (this.childConfigurationItems != null) {
			for (ITestProjectConfigurationItem childItem : this.childConfigurationItems) {
				childItem.setTestProject(testProject);
				childItem.setParentConfigurationItem(this);
				childItem.addPropertyChangeListener(this);
			}
		}
	}
	
	/**
	 * The list is created on the first add. atIndex is the size before the add: with two children,
	 * the new one is reported at index 2, with a null old value.
	 */
	public void addChildConfigurationItem(ITestProjectConfigurationItem childItem) {
		if (this.childConfigurationItems == null) {
			this.childConfigurationItems = new ArrayList<ITestProjectConfigurationItem>();
		}
		
		int atIndex = this.childConfigurationItems.size();
		this.childConfigurationItems.add(childItem);
		childItem.setTestProject(this.getTestProject());
		childItem.setParentConfigurationItem(this);
		childItem.addPropertyChangeListener(this);
		this.firePropertyChange("childConfigurationItems", atIndex, null, childItem);
	}
	
	/**
	 * The child is detached even when the list is null or does not contain it. An event is fired
	 * only when the child was found, and it reports the position the child had before it was
	 * removed.
	 */
	public void removeChildConfigurationItem(ITestProjectConfigurationItem childItem) {
		childItem.removePropertyChangeListener(this);
		childItem.setTestProject(null);
		childItem.setParentConfigurationItem(null);

		if (this.childConfigurationItems == null) {
			return;
		}
		
		int atIndex = this.childConfigurationItems.indexOf(childItem);
		if (atIndex < 0) {
			return;
		}
		
		this.childConfigurationItems.remove(atIndex);
		this.firePropertyChange("childConfigurationItems", atIndex, childItem, null);
	}
	
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		
		// The loaded list is passed through setChildConfigurationItems rather than assigned, so
		// each loaded child gets its project, its parent and the listener.
		this.setChildConfigurationItems(serializer.getList(10,
				"childItems", IPortable.FieldPlacement.AsElement, null));
		// Note: The ITestProjectConfigurationItem is not injected directly by the parent, but via setter.
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(this.childConfigurationItems, 10, "childItems", IPortable.FieldPlacement.AsElement, null);
	}	
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only events whose source is a configuration item are fired again; other sources are
		// ignored.
		if (evt.getSource()	 instanceof ITestProjectConfigurationItem) {
			// A change in any child is reported as a change of the whole children list.
			this.firePropertyChange("childConfigurationItems", null, this.childConfigurationItems);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.elridor.core.model.test.java.TestProjectConfigurationItemBase#setTestProject(com.elridor.core.model.test.api.ITestProject)
	 */
	@Override
	public void setTestProject(ITestProject testProject) {
		// The base class stores the project first, then every existing child gets the same
		// project.
		super.setTestProject(testProject);
		
		if (this.childConfigurationItems != null) {
			for (ITestProjectConfigurationItem childItem : this.childConfigurationItems) {
				childItem.setTestProject(testProject);
			}
		}
	}

	/**
	 * Returns true even when the child list is null or empty.
	 */
	@Override
	public boolean getHasChildConfigurationItems() {
		return true;
	}

}
