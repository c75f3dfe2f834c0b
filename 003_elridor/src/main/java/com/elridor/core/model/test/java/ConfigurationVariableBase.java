/*
 * Base for a configuration variable node in a tree: it holds an identifier, a value, an owning
 * test project and an ordered list of child variables. Attaching a child sets its test project and
 * parent and subscribes this node to its change events; detaching reverses all three. Any event
 * from a direct child is re-fired as a change of the whole child list, so listeners on a node hear
 * about edits to its children. Setting the project pushes it to every current child. The
 * serialization methods neither read nor write any state.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConfigurationVariable;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.TestModelProperties;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationVariableBase extends PropertyChangeBase implements IConfigurationVariable, PropertyChangeListener {

	private IIdentifier id;

	@Override
	public String getName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ITestProject getTestProject() {
		return testProject;
	}

	@Override
	public void setTestProject(ITestProject testProject) {
		// The project is stored before the children are updated, and each current child receives
		// the same project.
		this.testProject = testProject;
		if (childConfigurationVariables == null) {
			return;
		}
		for (final IConfigurationVariable childConfigurationVariable:childConfigurationVariables) {
			childConfigurationVariable.setTestProject(testProject);
		}
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
	}

	@Override
	public String getTestApplicationName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public IValue getValue() {
		return value;
	}

	@Override
	public void setValue(IValue value) {
		final Object existingValue = this.value;
		this.value = value;
		firePropertyChange("value", existingValue, value);
	}

	@Override
	public String getTestEnvironmentName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public IConfigurationVariable getParentConfigurationVariable() {
		return parentConfigurationVariable;
	}

	@Override
	public void setParentConfigurationVariable(IConfigurationVariable parentConfigurationVariable) {
		this.parentConfigurationVariable = parentConfigurationVariable;
	}

	@Override
	public List<? extends IConfigurationVariable> getChildConfigurationVariables() {
		return childConfigurationVariables;
	}

	@Override
	public void setChildConfigurationVariables(List<IConfigurationVariable> childConfigurationVariables) {
		// Old children are fully unlinked first: project and parent are cleared and the listener
		// is removed. The given list is then stored as is rather than copied, so later direct
		// edits to it skip the linking done here. No list-change event fires.
		if (this.childConfigurationVariables != null) {
			for (final IConfigurationVariable existingVar:this.childConfigurationVariables) {
				existingVar.setTestProject(null);
				existingVar.setParentConfigurationVariable(null);
				existingVar.removePropertyChangeListener(this);
			}
		}
		this.childConfigurationVariables = childConfigurationVariables;
		if (this.childConfigurationVariables == null) {
			return;
		}
		for (final IConfigurationVariable existingVar:this.childConfigurationVariables) {
			existingVar.setTestProject(testProject);
			existingVar.setParentConfigurationVariable(this);
			existingVar.addPropertyChangeListener(this);
		}
	}

	@Override
	public void addChildConfigurationVariable(IConfigurationVariable newVar) {
		if (childConfigurationVariables == null) {
			childConfigurationVariables = new ArrayList<IConfigurationVariable>();
		}
		// The size before the add is the new child's position. For example, with two children the
		// new one lands at index 2, and the indexed event reports that index with a null old
		// value.
		int atIndex = childConfigurationVariables.size();
		childConfigurationVariables.add(newVar);
		newVar.setTestProject(getTestProject());
		newVar.setParentConfigurationVariable(this);
		newVar.addPropertyChangeListener(this);
		firePropertyChange(TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, atIndex, null, newVar);
	}

	@Override
	public void removeChildConfigurationVariable(IConfigurationVariable existingVar) {
		// The child is unlinked first even when it is not in the list. The event fires only if it
		// was found and removed, and it carries the index the child held.
		existingVar.removePropertyChangeListener(this);
		existingVar.setTestProject(null);
		existingVar.setParentConfigurationVariable(null);
		if (childConfigurationVariables == null) {
			return;
		}
		final int atIndex = childConfigurationVariables.indexOf(existingVar);
		if (atIndex < 0) {
			return;
		}
		childConfigurationVariables.remove(atIndex);
		firePropertyChange(TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, atIndex, existingVar, null);
	}

	@Override
	public boolean getHasChildConfigurationVariables() {
		// True only when at least one child exists.
		return childConfigurationVariables != null && !childConfigurationVariables.isEmpty();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The child's own property name and values are not passed on; listeners get the current
		// list as the new value with a null old value.
		firePropertyChange(TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, null, this.childConfigurationVariables);
	}

	@Override
	public String getTreeName() {
		return getName();
	}

	@Override
	public IIdentifier getId() {
		return id;
	}

	@Override
	public void setId(IIdentifier id) {
		final IIdentifier id_ = this.id;
		this.id = id;
		firePropertyChange("id", id_, id);
	}

	private IConfigurationVariable parentConfigurationVariable;
	/**
	 * Protected so that subclasses can read and set these directly, bypassing the events and
	 * linking the setters do.
	 */
	protected ITestProject testProject;
	protected IValue value;
	protected List<IConfigurationVariable> childConfigurationVariables;
}
