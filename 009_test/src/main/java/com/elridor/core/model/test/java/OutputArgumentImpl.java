/*
 * Binds a parameter, kept only as an identifier built from its name, to a result name value and a
 * result scope, and saves them through the portable serializer under field ids 1 to 3. While a
 * result name is set, this object listens to it and re-fires any change inside it as a "value"
 * property change, so its observers see edits to the value itself. The tree methods show the
 * argument as a leaf under its parent, titled from the parent's project parameter when one is
 * found. setParent must be called before getTreeParent or getTreeTitle can use the parent.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IHasOutputArguments;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IOutputArgument;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class OutputArgumentImpl extends PropertyChangeBase implements IOutputArgument, IPortable, PropertyChangeListener {

	public static final String PORTABLE_TAG = "outputArgument";

	private IIdentifier parameterId;
	private IValue resultName;
	private ValueScope resultScope;
	private IHasOutputArguments parent;

	public OutputArgumentImpl() {
	}
	
	public OutputArgumentImpl(IParameter parameter, IValue name, ValueScope scope) {
		// A null parameter leaves the identifier null; otherwise only the parameter's name is
		// kept.
		this.parameterId = parameter == null ? null : BaseModelFactory.makeIdentifier(parameter.getName());
		this.resultName = name;
		this.resultScope = scope;
	}
	
	@Override
	public IIdentifier getParameterId() {
		return parameterId;
	}

	public void setParameter(IParameter parameter) {
		parameterId = BaseModelFactory.makeIdentifier(parameter.getName());
	}
	
	public Object fromPortable(IPortableSerializer serializer) {
		this.parameterId = (IIdentifier)serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		// The name element may come back as an IValue or as some other object; anything else is
		// turned into a value through its string form.
		Object resultNameObj = serializer.get(2, "name", IPortable.FieldPlacement.AsElement, null, "class");
		IValue resultName;
		if (resultNameObj == null) {
			resultName = null;
		} else if (resultNameObj instanceof IValue) {
			resultName = (IValue)resultNameObj;
		} else {
			resultName = ValueFactory.makeValue(resultNameObj.toString());
		}
		// This goes through setResultName rather than the field so the loaded value gets this
		// object as its listener.
		setResultName(resultName);
		// A missing scope reads as Test, the same default passed when writing; a name that is not
		// a ValueScope constant makes valueOf throw IllegalArgumentException.
		this.resultScope = ValueScope.valueOf(serializer.getString(3, "scope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name()));
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(parameterId, 1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(resultName, 2, "name", IPortable.FieldPlacement.AsElement, null, "class");
		// A null scope is written as null, so reading it back gives the Test default.
		serializer.put(resultScope == null ? null : resultScope.name(), 3, "scope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name());
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object src = evt.getSource();
        // Only events whose source is an IValue are passed on; the new value sent is the changed
        // IValue itself, with a null old value.
        if(src instanceof IValue) {
            firePropertyChange("value", null, evt.getSource());
        }
    }

    public ITestTreeItem getTreeParent() {
        return (parent instanceof ITestTreeItem) ? (ITestTreeItem)parent : null;
    }

    public List<? extends ITestTreeItem> getChildTreeItems() {
        // A leaf: this returns null rather than an empty list.
        return null;
    }

	public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
        return null;
    }
    
    public String getTreeTitle() {
        if(parent instanceof ITestItem) {
            ITestItem testItem = (ITestItem)parent;
            // The title comes from the project's parameter definition for this argument; when none
            // is found it falls back to the identifier, which must not be null here.
            IParameter parameter = testItem.getTestProject().getParameter(parent, this);
            if(parameter != null) {
                return parameter.getTitle();
            }
        }
        return parameterId.asString();
    }

	public IHasOutputArguments getParent() {
		return parent;
	}

	@Override
	public void setParent(IHasOutputArguments parent) {
		this.parent = parent;
	}
	
	@Override
	public IValue getResultName() {
		return resultName;
	}

	public void setResultName(IValue name) {
		// The listener moves from the old value to the new one, so only the current value's edits
		// are re-fired; the change event is sent between these two steps.
		if(this.resultName != null) {
			this.resultName.removePropertyChangeListener(this);
		}
		IValue other = this.resultName;
		this.resultName = name;
		firePropertyChange("value", other, name);
		if(this.resultName != null) {
			this.resultName.addPropertyChangeListener(this);
		}
	}

	public ValueScope getResultScope() {
		return resultScope;
	}

	public void setResultScope(ValueScope scope) {
		ValueScope other = this.resultScope;
		this.resultScope = scope;
		firePropertyChange("resultScope", other, scope);
	}
}
