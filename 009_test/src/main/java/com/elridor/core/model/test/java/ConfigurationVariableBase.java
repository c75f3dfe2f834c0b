/*
 * Holds one node in a tree of configuration variables: a value, an identifier, an optional parent
 * and a list of children, with a property-change event for each update. A child joins in three
 * steps, and leaving reverses all three: it gets this node's test project, it gets this node as
 * its parent, and it gets this node as a listener. The test project flows downward, because
 * setting it here pushes it to each current child, which pushes it on to its own children. Any
 * event from a child is re-announced as a change of "childConfigurationVariables", so a listener
 * on the root hears about changes at any depth below it.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConfigurationVariable;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationVariableBase extends PropertyChangeBase implements IConfigurationVariable, PropertyChangeListener {

    private IIdentifier id;
    /**
     * Set by the parent when this node is added as a child and cleared to null when it is removed
     * or replaced, so a root keeps null here.
     */
    private IConfigurationVariable parentConfigurationVariable;
    protected ITestProject testProject;

    protected IValue value;

    /**
     * Null until a list is set or the first child is added, at which point
     * addChildConfigurationVariable creates an ArrayList.
     */
    protected List<IConfigurationVariable> childConfigurationVariables;

    public ConfigurationVariableBase() {
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setName(final String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ITestProject getTestProject() {
        return this.testProject;
    }

    @Override
    public void setTestProject(final ITestProject testProject) {
        // Each child's setTestProject repeats this loop for its own children, so the call walks
        // the whole subtree, one level per recursion.
        this.testProject = testProject;
        if (this.childConfigurationVariables != null) {
            for (final IConfigurationVariable childConfigurationVariable : this.childConfigurationVariables) {
                childConfigurationVariable.setTestProject(testProject);
            }
        }
    }

    public Object fromPortable(final IPortableSerializer serializer) {
        return this;
    }

    public void toPortable(final IPortableSerializer serializer) {

    }

    @Override
    public IValue getValue() {
        return this.value;
    }

    /**
     * The old value is saved before the assignment so the "value" event carries both the before
     * and the after value.
     */
    public void setValue(final IValue value) {
        final IValue oldValue = this.value;
        this.value = value;
        this.firePropertyChange("value", oldValue, value);
    }

    @Override
    public IConfigurationVariable getParentConfigurationVariable() {
        return this.parentConfigurationVariable;
    }

    @Override
    public void setParentConfigurationVariable(final IConfigurationVariable parent) {
        this.parentConfigurationVariable = parent;
    }

    @Override
    public List<? extends IConfigurationVariable> getChildConfigurationVariables() {
        return this.childConfigurationVariables;
    }

    @Override
    public void setChildConfigurationVariables(final List<IConfigurationVariable> childConfigurationVariables) {
        // Old children are detached before the swap; a child that appears in both the old and new
        // list is detached here and then wired up again below.
        if (this.childConfigurationVariables != null) {
            for (final IConfigurationVariable childConfigurationVariable : this.childConfigurationVariables) {
                childConfigurationVariable.setTestProject(null);
                childConfigurationVariable.setParentConfigurationVariable(null);
                childConfigurationVariable.removePropertyChangeListener(this);
            }
        }
        // The list is kept as given, not copied, so entries the caller adds to it later bypass the
        // wiring done in this method. Unlike add and remove, this setter fires no event.
        this.childConfigurationVariables = childConfigurationVariables;
        if (this.childConfigurationVariables != null) {
            for (final IConfigurationVariable childConfigurationVariable : this.childConfigurationVariables) {
                childConfigurationVariable.setTestProject(this.testProject);
                childConfigurationVariable.setParentConfigurationVariable(this);
                childConfigurationVariable.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addChildConfigurationVariable(IConfigurationVariable childConfigurationVariable) {
        if (this.childConfigurationVariables == null) {
            this.childConfigurationVariables = new ArrayList<>();
        }
        // The index is read before the add, so it is the new child's position: with two children
        // already present, atIndex is 2.
        final int atIndex = this.childConfigurationVariables.size();
        this.childConfigurationVariables.add(childConfigurationVariable);
        childConfigurationVariable.setTestProject(this.getTestProject());
        childConfigurationVariable.setParentConfigurationVariable(this);
        childConfigurationVariable.addPropertyChangeListener(this);
        // Indexed event with null as old and the child as new, marking an insertion at atIndex.
        firePropertyChange("childConfigurationVariables", atIndex, null, childConfigurationVariable);
    }

    @Override
    public void removeChildConfigurationVariable(IConfigurationVariable childConfigurationVariable) {
        // Detaching happens before the membership checks, so even a variable that is not in this
        // list loses its project, its parent and this listener.
        childConfigurationVariable.removePropertyChangeListener(this);
        childConfigurationVariable.setTestProject(null);
        childConfigurationVariable.setParentConfigurationVariable(null);
        if (this.childConfigurationVariables == null) {
            return;
        }
        // indexOf matches by equals and returns the first hit; for an absent child the method
        // returns without firing anything.
        final int atIndex = this.childConfigurationVariables.indexOf(childConfigurationVariable);
        if (atIndex < 0) {
            return;
        }
        this.childConfigurationVariables.remove(atIndex);
        firePropertyChange("childConfigurationVariables", atIndex, childConfigurationVariable, null);
    }

    @Override
    public boolean getHasChildConfigurationVariables() {
        return true;
    }

    @Override
    public String getTestApplicationName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTestEnvironmentName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Whatever property the child changed, the event is replaced by a whole-list change with
        // null as old and the current list as new.
        firePropertyChange("childConfigurationVariables", null, this.childConfigurationVariables);
    }

    @Override
    public String getTreeName() {
        return this.getName();
    }

    @Override
    public IIdentifier getId() {
        return this.id;
    }

    @Override
    public void setId(IIdentifier id) {
        final IIdentifier oldId = this.id;
        this.id = id;
        // The old id is captured first so the "id" event reports the replaced identifier.
        this.firePropertyChange("id", oldId, id);
    }

}
