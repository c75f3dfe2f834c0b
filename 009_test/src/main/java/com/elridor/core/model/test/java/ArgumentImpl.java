/*
 * Models one argument that binds a value to a parameter identifier, with change events and
 * portable serialization. setValue keeps this object registered as a listener on whichever value
 * it currently holds, and propertyChange re-fires any change from that value as a "value" change,
 * so listeners on the argument also see edits made inside the value. The parent link supplies the
 * tree title through the owning test item's project. findValue and accept route path lookups and
 * visitors down into the value. Validation markers are transient, and changes to their list are
 * made under the instance lock.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValidationMarker;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.LineEndingType;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PropertyChangeListener so that it can register itself on the held value and forward
 * that value's changes.
 */
public class ArgumentImpl extends PropertyChangeBase implements IArgument, IPortable, PropertyChangeListener {

    public static final String PORTABLE_TAG = "argument";

    /**
     * Identifier of this argument itself, exposed through getId and setId and serialized under the
     * attribute name "argId".
     */
    private IIdentifier argumentId;
    /**
     * Identifier of the parameter this argument fills, built from the parameter's name and
     * serialized under the attribute name "id".
     */
    private IIdentifier parameterId;
    private IValue value;
    private IHasArguments parent;
    private LineEndingType lineEndingType = LineEndingType.Default;
    /**
     * Transient and not written by toPortable, so markers exist only at runtime.
     */
    private transient List<IValidationMarker> validationMarkers;

    protected ArgumentImpl() {
        super();
    }

    /**
     * Derives the parameter identifier from the parameter's name, so parameter must not be null.
     */
    protected ArgumentImpl(IValue argumentValue, IParameter parameter) {
        this(argumentValue, BaseModelFactory.makeIdentifier(parameter.getName()));
    }

    /**
     * Goes through setValue so that the listener is attached and a change event fires. The
     * argument's own id stays null until setId or fromPortable sets it.
     */
    protected ArgumentImpl(IValue argumentValue, IIdentifier parameterId) {
        setValue(argumentValue);
        this.parameterId = parameterId;
    }

    @Override
    public IIdentifier getParameterId() {
        return parameterId;
    }

    @Override
    public IValue getValue() {
        return value;
    }

    /**
     * Does nothing when both old and new are null. When both are primitive values with equal inner
     * values, it also keeps the existing object, so setting a new primitive holding "5" over an
     * existing "5" fires nothing. Otherwise it detaches from the old value before swapping, so the
     * old value's later changes no longer reach this argument's listeners. It then fires the
     * change and attaches to the new value.
     */
    @Override
    public void setValue(IValue argumentValue) {
        if (argumentValue == null && value == null) {
            return;
        }
    	if (value instanceof IPrimitiveValue && argumentValue instanceof IPrimitiveValue) {
    		IPrimitiveValue existingPv = (IPrimitiveValue)value;
    		IPrimitiveValue newPv = (IPrimitiveValue)argumentValue;
    		// Mixed cases fall through to the swap: a null new inner value over a non-null one
    		// fails both checks, and a non-null one over null fails the equals check.
    		if (newPv.getValue() == null && existingPv.getValue() == null) {
    			return;
    		}
    		if (newPv.getValue() != null && newPv.getValue().equals(existingPv.getValue())) {
    			return;
    		}
    	}
        if (value != null) {
            value.removePropertyChangeListener(this);
        }
        IValue oldProperty = this.value;
        this.value = argumentValue;
        firePropertyChange("value", oldProperty, argumentValue);
        if (value != null) {
            value.addPropertyChangeListener(this);
        }
    }

    public LineEndingType getLineEndingType() {
        return this.lineEndingType;
    }

    public void setLineEndingType(LineEndingType lineEndingType) {
        LineEndingType oldProperty = this.lineEndingType;
        this.lineEndingType = lineEndingType;
        this.firePropertyChange("lineEndingType", oldProperty, lineEndingType);
    }

    /**
     * Replaces the parameter identifier without firing a change event, unlike the other setters.
     */
    public void setParameter(IParameter parameter) {
        this.parameterId = BaseModelFactory.makeIdentifier(parameter.getName());
    }

    /**
     * Field numbers and names must match toPortable. Both ids are assigned directly without
     * events, but the value goes through setValue so its listener is attached. An unknown line
     * ending name makes valueOf throw IllegalArgumentException, and a missing one falls back to
     * Default.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        argumentId = (IIdentifier) serializer.getPortable(1, "argId", "id", IPortable.FieldPlacement.AsAttribute, null);
        parameterId = (IIdentifier) serializer.getPortable(2, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        setValue((IValue) serializer.get(3, "value", IPortable.FieldPlacement.AsElement, null, "class"));
        String lineEndingString = serializer.getString(4, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
        lineEndingType = lineEndingString == null ? LineEndingType.Default : LineEndingType.valueOf(lineEndingString);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(argumentId, 1, "argId", "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(parameterId, 2, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(value, 3, "value", IPortable.FieldPlacement.AsElement, null, "class");
        // A null line ending is written as null, and Default is passed as the default, mirroring
        // fromPortable.
        serializer.put(lineEndingType == null ? null : lineEndingType.name(), 4, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
    }

    /**
     * The old value is passed as null because the argument's value reference did not change. The
     * nested value that changed is passed as the new value.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof IValue) {
            firePropertyChange("value", (Object)null, evt.getSource());
        }
    }

    public ITestTreeItem getTreeParent() {
        return parent instanceof ITestTreeItem ? (ITestTreeItem) parent : null;
    }

    /**
     * An argument is a leaf: both child lists are null rather than empty, so callers must check
     * for null.
     */
    public List<? extends ITestTreeItem> getChildTreeItems() {
    	return null;
    }
    
    public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
    	return null;
    }

	/**
	 * Prefers the title of the parameter that the owning item's project resolves for this
	 * argument. If there is no such parent or parameter, it falls back to the parameter id's
	 * string, which requires parameterId to be non-null.
	 */
	public String getTreeTitle() {
        if (parent instanceof ITestItem) {
        	ITestItem testItem = (ITestItem)parent;
        	IParameter parameter = testItem.getTestProject().getParameter(parent, this);
        	if (parameter != null) {
        		return parameter.getTitle();
        	}
        }
        return parameterId.asString();
    }

    @Override
    public IHasArguments getParent() {
        return parent;
    }

    @Override
    public void setParent(IHasArguments parent) {
        this.parent = parent;
    }

    @Override
    public IIdentifier getId() {
        return argumentId;
    }

    @Override
    public void setId(IIdentifier id) {
        IIdentifier oldProperty = argumentId;
        argumentId = id;
        firePropertyChange("id", oldProperty, id);
    }

    /**
     * Uses the same four fields as equals; lineEndingType and markers are left out. Because parent
     * and value are mutable, the hash changes when they change, so do not mutate an argument while
     * it sits in a hashed collection.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((argumentId == null) ? 0 : argumentId.hashCode());
        result = prime * result + ((parameterId == null) ? 0 : parameterId.hashCode());
        result = prime * result + ((parent == null) ? 0 : parent.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, then compares argumentId, parameterId, parent and
     * value, with null matching only null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ArgumentImpl other = (ArgumentImpl)obj;
        if (argumentId == null) {
            if (other.argumentId != null) {
                return false;
            }
        } else if (!argumentId.equals(other.argumentId)) {
            return false;
        }
        if (parameterId == null) {
            if (other.parameterId != null) {
                return false;
            }
        } else if (!parameterId.equals(other.parameterId)) {
            return false;
        }
        if (parent == null) {
            if (other.parent != null) {
                return false;
            }
        } else if (!parent.equals(other.parent)) {
            return false;
        }
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

    /**
     * A null list and an empty list both count as having no markers.
     */
    public boolean hasValidationMarkers() {
        if (validationMarkers == null || validationMarkers.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<IValidationMarker> getValidationMarkers() {
        return validationMarkers;
    }

    public synchronized void setValidationMarkers(List<IValidationMarker> markers) {
        List<IValidationMarker> oldProperty = validationMarkers;
        validationMarkers = markers;
        firePropertyChange("validationMarkers", oldProperty, markers);
    }

    /**
     * Creates the list lazily and fires an indexed event at the new marker's position; with two
     * markers already present, atIndex is 2.
     */
    public synchronized void addValidationMarker(IValidationMarker marker) {
        if (validationMarkers == null) {
            validationMarkers = new ArrayList<>();
        }
        int atIndex = validationMarkers.size();
        validationMarkers.add(marker);
        firePropertyChange("validationMarkers", atIndex, (IValidationMarker)null, marker);
    }

    /**
     * Removes the first marker equal to the given one. The event is fired after the lock is
     * released, so listeners never run while it is held. Nothing fires when the list is null or
     * the marker is absent.
     */
    public void removeValidationMarker(IValidationMarker marker) {
        int atIndex;
        synchronized (this) {
            if (validationMarkers == null) {
                return;
            }
            atIndex = validationMarkers.indexOf(marker);
            if (atIndex < 0) {
                return;
            }
            validationMarkers.remove(atIndex);
        }
        firePropertyChange("validationMarkers", atIndex, marker, (IValidationMarker)null);
    }

    /**
     * A path with no first element, or a single element with a negative index, names the argument
     * itself. For example, a size-1 path with index -1 returns this, while index 0 passes the
     * whole path to the value. The path is not trimmed before it is handed on.
     */
    @Override
    public Object findValue(IValuePath valuePath) {
        IValuePathElement element = valuePath.getElement(0);
        if (element == null || (valuePath.size() == 1 && element.getElementIndex() < 0)) {
            return this;    // the path refers to this argument itself
        }
        if (value == null) {
            return null;
        }
        return value.findValue(valuePath);
    }

    /**
     * The visitor can stop the descent by returning false from visit. The value is visited with
     * the same path only when the visitor asks for values.
     */
    @Override
    public void accept(IValueVisitor visitor, IValuePath valuePath) {
        if (!visitor.visit(this, valuePath)) {
            return;
        }
        if (visitor.visitValues()) {
            if (value != null) {
                value.accept(visitor, valuePath);
            }
        }
    }
}
