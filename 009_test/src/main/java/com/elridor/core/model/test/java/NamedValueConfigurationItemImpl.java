/*
 * Configuration item that stores a list of named values and offers string and integer reads and
 * writes by name. It registers itself as a change listener on each value it holds. When one of
 * them reports a change, it fires NamedValues and childConfigurationItems events of its own.
 * Adding and removing fire indexed events, while setNamedValues moves the listener registrations
 * without firing. The list is serialized under id 10, after the base class fields.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.INamedValueConfigurationItem;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class NamedValueConfigurationItemImpl extends TestProjectConfigurationItemBase implements INamedValueConfigurationItem, PropertyChangeListener
{
	private List<INamedValue> namedValues;

	public static final String PORTABLE_TAG = "namedValueConfigurationItem";

	@Override
	public List<INamedValue> getNamedValues()
	{
		return namedValues;
	}

	@Override
	public void setNamedValues(List<INamedValue> namedValues)
	{
		// Listeners are detached from the old values before the swap, so replaced values no longer
		// trigger events here.
		if (this.namedValues != null)
		{
			for (INamedValue parameter : this.namedValues)
				parameter.removePropertyChangeListener(this);
		}

		this.namedValues = namedValues;

		if (this.namedValues != null)
		{
			for (INamedValue parameter : this.namedValues)
				parameter.addPropertyChangeListener(this);
		}
	}

	@Override
	public INamedValue getNamedValue(String withName)
	{
		// Linear search for the first value whose name equals withName exactly; a null name or
		// list gives null.
		if (namedValues == null || withName == null)
			return null;

		for (INamedValue namedValue : namedValues)
		{
			if (withName.equals(namedValue.getValueName()))
				return namedValue;
		}

		return null;
	}

	@Override
	public void addNamedValue(INamedValue namedValue)
	{
		if (namedValues == null)
			namedValues = new ArrayList<INamedValue>();

		int atIndex = namedValues.size();
		namedValues.add(namedValue);
		// Registers as a listener, so later edits of the value are re-fired by propertyChange.
		namedValue.addPropertyChangeListener(this);
		firePropertyChange("NamedValues", atIndex, null, namedValue);
	}

	@Override
	public void removeNamedValue(INamedValue namedValue)
	{
		// The listener is detached before the membership check, so it is removed even for a value
		// not in the list.
		namedValue.removePropertyChangeListener(this);

		if (namedValues == null)
			return;

		int atIndex = namedValues.indexOf(namedValue);
		if (atIndex < 0)
			return;
		
		namedValues.remove(atIndex);
		firePropertyChange("NamedValues", atIndex, namedValue, null);
	}

	// IPortable

	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		super.fromPortable(serializer);

		// Goes through setNamedValues, so each loaded value gets this item as its listener.
		setNamedValues((List<INamedValue>)serializer.getList(10, "namedValues", IPortable.FieldPlacement.AsElement, null));

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		super.toPortable(serializer);

		serializer.put(namedValues, 10, "namedValues", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Events from other sources are ignored. The old value is null and the new value is the
		// whole current list, not the single changed entry.
		if (evt.getSource() instanceof INamedValue)
		{
			firePropertyChange("NamedValues", null, namedValues);
			firePropertyChange("childConfigurationItems", null, namedValues);
		}
	}

	@Override
	public List<? extends ITestProjectConfigurationItem> getChildConfigurationItems()
	{
		return null;
	}

	@Override
	public boolean getHasChildConfigurationItems()
	{
		return false;
	}

	@Override
	public String getStringValue(String withName, String defaultValue)
	{
		INamedValue namedValue = getNamedValue(withName);
		if (namedValue == null)
			return defaultValue;

		// A missing name or a value that is not a primitive gives the default; otherwise the
		// content is converted with toString.
		if (!(namedValue.getValue() instanceof IPrimitiveValue))
			return defaultValue;

		IPrimitiveValue portableValue = (IPrimitiveValue)namedValue.getValue();
		return portableValue.getValue().toString();
	}

	@Override
	public Integer getIntegerValue(String withName, Integer defaultValue)
	{
		INamedValue namedValue = getNamedValue(withName);
		if (namedValue == null)
			return defaultValue;

		if (!(namedValue.getValue() instanceof IPrimitiveValue))
			return defaultValue;

		IPrimitiveValue portableValue = (IPrimitiveValue)namedValue.getValue();
		if (portableValue.getValue() instanceof Integer)
			return (Integer)portableValue.getValue();

		// Content that is not an Integer is parsed from its string form: "42" gives 42, while
		// "abc" throws NumberFormatException.
		return new Integer(portableValue.getValue().toString());
	}

	@Override
	public void setStringValue(String withName, String value)
	{
		INamedValue namedValue = getNamedValue(withName);
		if (namedValue == null)
		{
			// A missing name creates an empty entry and adds it, which fires the add event before
			// the value is set.
			namedValue = ValueFactory.makeNamedValue(withName, null);
			addNamedValue(namedValue);
		}
		
		// A null value clears the entry but keeps it in the list.
		if (value == null)
			namedValue.setValue(null);
		else
			namedValue.setValue(ValueFactory.makeValue(value));
	}

	@Override
	public void setIntegerValue(String withName, Integer value)
	{
		INamedValue namedValue = getNamedValue(withName);
		if (namedValue == null)
		{
			namedValue = ValueFactory.makeNamedValue(withName, null);
			addNamedValue(namedValue);
		}
		
		if (value == null)
			namedValue.setValue(null);
		else
			namedValue.setValue(ValueFactory.makeValue(value));
	}
}
