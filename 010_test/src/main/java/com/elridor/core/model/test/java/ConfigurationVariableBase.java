/*
 * Base for a configuration variable that holds a value and a list of child variables, and keeps
 * each child's test project, parent link and change listener in step with its membership. Adding
 * or replacing children points them at this variable's project and at this variable as parent, and
 * subscribes this variable to their changes. Removing or replacing children clears those links
 * again. Any change a child reports is re-fired as a change of the whole child list, so listeners
 * on an ancestor hear about changes anywhere below it. fromPortable and toPortable read and write
 * nothing here.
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
    private IConfigurationVariable parentConfigurationVariable;
    /**
     * Passed down to the children by setTestProject and again each time children are attached.
     */
    protected ITestProject testProject;
    protected IValue value;
    /**
     * Stays null until children are set or one is added.
     */
    protected List<IConfigurationVariable> childConfigurationVariables;
    
    public ConfigurationVariableBase() {
    }
    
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

    /**
     * Passes the project on to each child. When the children are also of this class they pass it
     * on in turn, so a whole subtree ends up with the same project.
     */
    @Override
    public void setTestProject(ITestProject testProject) {
        this.testProject = testProject;
        if (this.childConfigurationVariables != null) {
            for (IConfigurationVariable childConfigurationVariable : this.childConfigurationVariables) {
                childConfigurationVariable.setTestProject(testProject);
            }
        }
    }

    public Object fromPortable(IPortableSerializer serializer) {
        return this;
    }

    public void toPortable(IPortableSerializer serializer) {
        
    }

    @Override
    public IValue getValue() {        
        return value;
    }

    public void setValue(IValue value) {
        IValue oldValue = this.value;       
        this.value = value;
        firePropertyChange("value", oldValue, value);
    }

    @Override
    public IConfigurationVariable getParentConfigurationVariable() {
        return this.parentConfigurationVariable;
    }

    @Override
    public void setParentConfigurationVariable(IConfigurationVariable parent) {
        this.parentConfigurationVariable = parent;
    }

    @Override
    public List<? extends IConfigurationVariable> getChildConfigurationVariables() {
        return childConfigurationVariables;
    }

    /**
     * Detaches every old child (project, parent and listener) before attaching every new one, so
     * children that are replaced stop notifying this variable. No change event is fired for the
     * replacement itself.
     */
    @Override
    public void setChildConfigurationVariables(List<IConfigurationVariable> childConfigurationVariables) {
        if (this.childConfigurationVariables != null) {
            for (IConfigurationVariable childConfigurationVariable : this.childConfigurationVariables) {
                childConfigurationVariable.setTestProject(null);
                childConfigurationVariable.setParentConfigurationVariable(null);
                childConfigurationVariable.removePropertyChangeListener(this);
            }
        }
        
        this.childConfigurationVariables = childConfigurationVariables;
        
        if (this.childConfigurationVariables != null) {
            for (IConfigurationVariable childConfigurationVariable : this.childConfigurationVariables) {
                childConfigurationVariable.setTestProject(this.testProject);
                childConfigurationVariable.setParentConfigurationVariable(this);
                childConfigurationVariable.addPropertyChangeListener(this);
            }
        }
    }
    
    /**
     * Attaches the child and fires an indexed change whose index is the list size before the add.
     * For example, the first child reports index 0.
     */
    @Override
    public void addChildConfigurationVariable(IConfigurationVariable childConfigurationVariable) {
        if (this.childConfigurationVariables == null) {
            this.childConfigurationVariables = new ArrayList<>();
        }
        
        int atIndex = this.childConfigurationVariables.size();
        
        this.childConfigurationVariables.add(childConfigurationVariable);
        childConfigurationVariable.setTestProject(this.getTestProject());
        childConfigurationVariable.setParentConfigurationVariable(this);
        childConfigurationVariable.addPropertyChangeListener(this);
        
        firePropertyChange(TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, atIndex, null, childConfigurationVariable);
    }

    /**
     * Detaches the child even when it is not in the list, but fires the indexed event only when it
     * was found. indexOf uses equals, so the first equal entry is the one removed.
     */
    @Override
    public void removeChildConfigurationVariable(IConfigurationVariable childConfigurationVariable) {
        childConfigurationVariable.removePropertyChangeListener(this);
        childConfigurationVariable.setTestProject(null);
        childConfigurationVariable.setParentConfigurationVariable(null);
        
        if (this.childConfigurationVariables == null) {
            return;
        }
        
        int atIndex = this.childConfigurationVariables.indexOf(childConfigurationVariable);
        
        if (atIndex < 0) {
            return;
        }
        
        this.childConfigurationVariables.remove(atIndex);
        
        firePropertyChange(TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, atIndex, childConfigurationVariable, null);
    }

    @Override
    public boolean getHasChildConfigurationVariables() {
        // True only when at least one child exists.
        return childConfigurationVariables != null && !childConfigurationVariables.isEmpty();
    }

    @Override
    public String getTestApplicationName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTestEnvironmentName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Re-fires any child event, whatever its property name, as a change of this variable's child
     * list, with a null old value and the current list as the new value.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChange(TestModelProperties.CHILD_CONFIGURATION_VARIABLES.propName, null, this.childConfigurationVariables);        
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
        IIdentifier oldId = this.id;
        this.id = id;
        firePropertyChange("id", oldId, id);
    }
    
}
