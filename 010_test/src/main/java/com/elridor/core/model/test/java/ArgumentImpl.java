/*
 * An argument binds a value to a parameter identifier inside a parent that holds arguments, and it
 * appears as a leaf in the test tree. setValue is the one path that replaces the value. It skips
 * primitive values that are equal, moves this object's listener from the old value to the new one,
 * and fires a "value" change. propertyChange then re-fires any change inside the held value as a
 * "value" change on the argument, so listeners only need to watch the argument. fromPortable and
 * toPortable handle the same four numbered fields, and validation markers are not written.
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

public class ArgumentImpl extends PropertyChangeBase implements IArgument, IPortable, PropertyChangeListener
{
	public static final String PORTABLE_TAG = "argument";
	
	private IIdentifier argumentId;
	private IIdentifier parameterId;
	private IValue value;
	private IHasArguments parent;
	private LineEndingType lineEndingType = LineEndingType.Default;
	/**
	 * Created on the first addValidationMarker call and null until then, so getValidationMarkers
	 * can return null.
	 */
	private transient List<IValidationMarker> validationMarkers;
	
	protected ArgumentImpl()
	{
	}

	protected ArgumentImpl(IValue value, IParameter parameter)
	{
		// Only the parameter's name is kept, turned into an identifier; the parameter object
		// itself is not stored.
		this(value, BaseModelFactory.makeIdentifier(parameter.getName()));
	}

	protected ArgumentImpl(IValue value, IIdentifier parameterId)
	{
		// Calling setValue instead of assigning the field registers this argument as a listener on
		// the given value.
		setValue(value);
		this.parameterId = parameterId;
	}
	
	@Override
	public IIdentifier getParameterId()
	{
		return parameterId;
	}
	
	@Override
	public IValue getValue()
	{
		return value;
	}
	
	@Override
	public void setValue(IValue value)
	{
		// Clearing a value that is already empty fires nothing.
		if(value == null && this.value == null)
			return;
		
		// Two primitive values count as unchanged when their inner values are both null or equal.
		// For example, replacing a primitive holding "5" with another holding "5" keeps the old
		// object and fires no event. A null inner value replacing a non-null one still goes
		// through.
		if(this.value instanceof IPrimitiveValue && value instanceof IPrimitiveValue)
		{
			final IPrimitiveValue existingPv = (IPrimitiveValue)this.value;
			final IPrimitiveValue newPv = (IPrimitiveValue)value;
			
			if(newPv.getValue() == null && existingPv.getValue() == null)
				return;
			
			if(newPv.getValue() != null && newPv.getValue().equals(existingPv.getValue()))
				return;
		}
		
		// Detaching first stops the replaced value from forwarding its later changes to this
		// argument.
		if(this.value != null)
			this.value.removePropertyChangeListener(this);
		
		final IValue oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
		
		// The listener is attached after the event fires, so the event reports only the swap
		// itself.
		if(this.value != null)
			this.value.addPropertyChangeListener(this);
	}
	
	public LineEndingType getLineEndingType()
	{
		return lineEndingType;
	}

	public void setLineEndingType(LineEndingType lineEndingType)
	{
		final LineEndingType oldLineEndingType = this.lineEndingType;
		this.lineEndingType = lineEndingType;
		firePropertyChange("lineEndingType", oldLineEndingType, lineEndingType);
	}

	public void setParameter(IParameter parameter)
	{
		// Unlike setValue, this fires no property change event.
		this.parameterId = BaseModelFactory.makeIdentifier(parameter.getName());
	}
	
	@Override
	public Object fromPortable(IPortableSerializer portableSerializer)
	{
		// Field numbers 1 to 4 and the tag names must match toPortable. The value is loaded
		// through setValue so that the listener is attached to it.
		argumentId = (IIdentifier)portableSerializer.getPortable(1, "argId", "id", FieldPlacement.AsAttribute, null);
		parameterId = (IIdentifier)portableSerializer.getPortable(2, "id", "id", FieldPlacement.AsAttribute, null);
		setValue((IValue)portableSerializer.get(3, "value", FieldPlacement.AsElement, null, "class"));
		
		final String lineEndingString = portableSerializer.getString(4, "lineEndingType", FieldPlacement.AsAttribute, LineEndingType.Default.name());
		// A null string falls back to Default. Any other string must match a constant name, or
		// valueOf throws IllegalArgumentException. This assignment fires no event.
		lineEndingType = lineEndingString == null ? LineEndingType.Default : LineEndingType.valueOf(lineEndingString);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer portableSerializer)
	{
		portableSerializer.put(argumentId, 1, "argId", "id", FieldPlacement.AsAttribute, null);
		portableSerializer.put(parameterId, 2, "id", "id", FieldPlacement.AsAttribute, null);
		portableSerializer.put(value, 3, "value", FieldPlacement.AsElement, null, "class");
		portableSerializer.put(lineEndingType == null ? null : lineEndingType.name(), 4, "lineEndingType", FieldPlacement.AsAttribute, LineEndingType.Default.name());
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// The value object is unchanged, so the re-fired event carries a null old value and the
		// changed value as the new one.
		if(evt.getSource() instanceof IValue)
		{
			firePropertyChange("value", null, evt.getSource());
		}
	}
	
	@Override
	public ITestTreeItem getTreeParent()
	{
		// Null when there is no parent or the parent is not a tree item.
		return parent instanceof ITestTreeItem ? (ITestTreeItem)parent : null;
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItems()
	{
		// Arguments are leaves: both child lists are null rather than empty.
		return null;
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItemsWithParameters()
	{
		return null;
	}

	@Override
	public String getTreeTitle()
	{
		// The parameter's title is looked up through the parent test item's project. Otherwise the
		// title falls back to the identifier string, which needs parameterId to be set.
		if(parent instanceof ITestItem)
		{
			final ITestItem testItem = (ITestItem)parent;
			final IParameter parameter = testItem.getTestProject().getParameter(parent, this);

			if(parameter != null)
				return parameter.getTitle();
		}
		
		return parameterId.asString();

	}

	@Override
	public IHasArguments getParent()
	{
		return parent;
	}

	@Override
	public void setParent(IHasArguments parent)
	{
		this.parent = parent;
	}

	@Override
	public IIdentifier getId()
	{
		return argumentId;
	}

	@Override
	public void setId(IIdentifier id)
	{
		final IIdentifier oldId = argumentId;
		argumentId = id;
		firePropertyChange("id", oldId, id);
	}

	@Override
	public int hashCode()
	{
		// Combines the same four fields that equals compares, so equal arguments hash alike.
		// Because setValue and setParent change these fields, the hash follows them.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((argumentId == null) ? 0 : argumentId.hashCode());
		result = prime * result + ((parameterId == null) ? 0 : parameterId.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals an ArgumentImpl.
		if (getClass() != obj.getClass())
			return false;
		final ArgumentImpl other = (ArgumentImpl)obj;
		if (argumentId == null)
		{
			if (other.argumentId != null)
				return false;
		}
		else if (!argumentId.equals(other.argumentId))
			return false;
		if (parameterId == null)
		{
			if (other.parameterId != null)
				return false;
		}
		else if (!parameterId.equals(other.parameterId))
			return false;
		if (parent == null)
		{
			if (other.parent != null)
				return false;
		}
		else if (!parent.equals(other.parent))
			return false;
		if (value == null)
		{
			if (other.value != null)
				return false;
		}
		else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public boolean hasValidationMarkers()
	{
		if (validationMarkers != null && !validationMarkers.isEmpty())
			return true;
		return false;
	}

	@Override
	public List<IValidationMarker> getValidationMarkers()
	{
		return validationMarkers;
	}

	@Override
	public synchronized void setValidationMarkers(List<IValidationMarker> validationMarkers)
	{
		final List<IValidationMarker> oldValidationMarkers = this.validationMarkers;
		// The given list is stored as is and becomes the list that addValidationMarker and
		// removeValidationMarker modify.
		this.validationMarkers = validationMarkers;
		firePropertyChange("validationMarkers", oldValidationMarkers, validationMarkers);
	}

	@Override
	public synchronized void addValidationMarker(IValidationMarker validationMarker)
	{
		if (validationMarkers == null)
			validationMarkers = new ArrayList<IValidationMarker>();

		final int atIndex = validationMarkers.size();
		validationMarkers.add(validationMarker);
		// The indexed event reports where the marker landed; the first marker added to an empty
		// list is at index 0.
		firePropertyChange("validationMarkers", atIndex, null, validationMarker);
	}

	@Override
	public void removeValidationMarker(IValidationMarker validationMarker)
	{
		int atIndex;
		// Only the list update runs under the lock, and the event fires after it. indexOf uses
		// equals, so only the first equal marker is removed, and a marker that is not found fires
		// nothing.
		synchronized (this) {
			if (validationMarkers == null)
				return;

			atIndex = validationMarkers.indexOf(validationMarker);
			if (atIndex < 0)
				return;

			validationMarkers.remove(atIndex);
		}

		firePropertyChange("validationMarkers", atIndex, validationMarker, null);
	}
	
	@Override
	public Object findValue(IValuePath valuePath)
	{
		final IValuePathElement pathElement = valuePath.getElement(0);
		// The path goes to the value when it has more than one element, or when its single element
		// has an index of 0 or more. A single element with a negative index, or a null first
		// element, resolves to the argument itself.
		if (pathElement != null && (valuePath.size() != 1 || pathElement.getElementIndex() >= 0))
		{
			if(value == null)
				return null;
			
			return value.findValue(valuePath);
		}
		return this;
	}

	@Override
	public void accept(IValueVisitor visitor, IValuePath argumentPath)
	{
		// The visitor sees the argument first; returning false skips the value. The value is
		// visited with the same path only when the visitor asks for values.
		if(!visitor.visit(this, argumentPath))
			return;
		
		if(visitor.visitValues() && value != null)
		{
			value.accept(visitor, argumentPath);
		}
	}
}
