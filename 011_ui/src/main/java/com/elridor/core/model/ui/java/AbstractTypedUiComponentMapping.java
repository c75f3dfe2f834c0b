/*
 * Extends a UI component mapping with a summary, remarks, a documentation URL string and a list of
 * value types. The object registers itself as a property change listener on each value type in the
 * list, so a change inside any of them is re-announced as a "valueTypes" change. The list setters
 * detach the listener from entries that leave, attach it to entries that join, and fire either
 * indexed or whole-list events. Serialization reads and writes the four fields under ids 51 to 54,
 * after the superclass's own fields.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.ITypedValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTypedUiComponentMapping
extends AbstractUiComponentMapping
implements ITypedValue, IWithPropertyChangeSupport, PropertyChangeListener
{
	private IFormattedContent summary;
	private IFormattedContent remarks;
	private String documentationUrlString;
	private List<IValueType> valueTypes;
	
	public IFormattedContent getSummary()
	{
		return summary;
	}
	
	public void setSummary(IFormattedContent summary)
	{
		this.summary = summary;
	}
	
	public IFormattedContent getRemarks()
	{
		return remarks;
	}
	
	public void setRemarks(IFormattedContent remarks)
	{
		this.remarks = remarks;
	}
	
	public String getDocumentationUrlString()
	{
		return documentationUrlString;
	}
	
	public void setDocumentationUrlString(String documentationUrlString)
	{
		this.documentationUrlString = documentationUrlString;
	}
	
	public List<IValueType> getValueTypes()
	{
		return valueTypes;
	}
	
	public boolean hasValueType(Class<? extends IValueType> valueType)
	{
		if(getValueType(valueType) != null)
			return true;
		return false;
	}

	/**
	 * Returns the first entry, in list order, whose class is the given class or a subtype of it,
	 * or null when the list is null or nothing matches; the isAssignableFrom test is what backs
	 * the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IValueType> T getValueType(Class<T> valueType)
	{
		if (valueTypes == null)
			return null;
		for(IValueType vt : valueTypes)
		{
			if(valueType.isAssignableFrom	(vt.getClass()))
			{
				return (T)vt;
			}
		}
		return null;
	}

	public void setValueTypes(List<IValueType> valueTypes)
	{
		// Old entries are detached first so they stop forwarding changes here, and new entries are
		// attached only after the whole-list event fires.
		if(this.valueTypes != null)
			for (IValueType valueType : this.valueTypes)
				valueType.removePropertyChangeListener(this);
		
		List<IValueType> oldValue = this.valueTypes;
		this.valueTypes = valueTypes;
		firePropertyChange("valueTypes", oldValue, valueTypes);
		
		if(this.valueTypes != null)
			for (IValueType valueType : this.valueTypes)
				valueType.addPropertyChangeListener(this);
	}
	
	public void setValueType(IValueType valueType)
	{
		if (valueTypes != null)
		{
			// Removing from the end backward keeps each remaining index valid, and each removal
			// fires its own indexed event; for [a, b] this removes b at 1, then a at 0, and the
			// new type is then added at 0.
			for (int ii = valueTypes.size() - 1; ii >= 0; --ii)
			{
				removeValueType(valueTypes.get(ii));
			}
		}
		addValueType(valueType);
	}
	
	public void addValueType(IValueType valueType)
	{
		if (valueTypes == null)
			valueTypes = new ArrayList<IValueType>();
		
		// The size taken before the add is the position the new entry lands at.
		int atIndex = valueTypes.size();
		valueTypes.add(valueType);
		valueType.addPropertyChangeListener(this);
		firePropertyChange("valueTypes", atIndex, null, valueType);
	}
	
	public void removeValueType(IValueType valueType)
	{
		if (valueTypes == null)
			return;
		
		// The listener is detached even when the entry is not in the list, but only an entry
		// actually found fires an event.
		valueType.removePropertyChangeListener(this);
		int atIndex = valueTypes.indexOf(valueType);
		if (atIndex < 0)
		{
			return;
		}
		
		valueTypes.remove(atIndex);
		firePropertyChange("valueTypes", atIndex, valueType, null);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		super.fromPortable(serializer);
		
		summary = (IFormattedContent)serializer.getPortable(51, "summary", "content", IPortable.FieldPlacement.AsElement, null);
		remarks = (IFormattedContent)serializer.getPortable(52, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
		documentationUrlString = serializer.getString(53, "docUrl", IPortable.FieldPlacement.AsElement, null);
		// Going through the setter rather than assigning the field attaches the listener to every
		// loaded entry.
		setValueTypes((List<IValueType>)serializer.getList(54, "type", IPortable.FieldPlacement.AsListItem, null));
		
		return this;
	}
	
	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		super.toPortable(serializer);
		
		serializer.put(summary, 51, "summary", IPortable.FieldPlacement.AsElement, null);
		serializer.put(remarks, 52, "remarks", IPortable.FieldPlacement.AsElement, null);
		serializer.put(documentationUrlString, 53,"docUrl", IPortable.FieldPlacement.AsElement, null);
		serializer.put(valueTypes, 54, "type", IPortable.FieldPlacement.AsListItem, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if(evt.getSource() instanceof IValueType)
		{
			// Any change from a value type is forwarded as a change of the whole list, with no old
			// value.
			firePropertyChange("valueTypes", null, valueTypes);
		}
	}
}
