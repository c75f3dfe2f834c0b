/*
 * Models one table-column assertion: a result name, a field locator and an ordered list of
 * per-attribute assertions, each checked against an attribute name. Edits to the list fire
 * property-change events under "attributeAssertions". This object also listens to every child it
 * holds and re-fires the list as changed, so observers of the column see nested edits too.
 * resolve() produces a copy only when some child value resolves to a different object.
 * fromPortable and toPortable keep the three fields in step under ids 20, 21 and 22.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractValue;
import com.elridor.core.model.ui.api.IUiAttributeAssertion;
import com.elridor.core.model.ui.api.IUiColumnAssertion;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class UiColumnAssertionImpl extends AbstractValue implements IUiColumnAssertion, PropertyChangeListener
{
	@SuppressWarnings("unused")
	private UiColumnAssertionImpl()
	{
		super();
	}

	protected UiColumnAssertionImpl(String resultName)
	{
		this.resultName = resultName;
	}

	/**
	 * Used by resolve: the given list is stored as is, without the listener registration that
	 * setAttributeAssertions performs, and the locator reference is shared with the source.
	 */
	protected UiColumnAssertionImpl(IUiColumnAssertion copyColumnAssertion, List<IUiAttributeAssertion> attributeAssertions)
	{
		resultName = copyColumnAssertion.getResultName();
		fieldLocator = copyColumnAssertion.getFieldLocator();
		this.attributeAssertions = attributeAssertions;
	}

	@Override
	public String getResultName()
	{
		return resultName;
	}

	@Override
	public void setResultName(String resultName)
	{
		String previousResultName = this.resultName;
		this.resultName = resultName;

		firePropertyChange("resultName", previousResultName, resultName);
	}

	@Override
	public List<IUiAttributeAssertion> getAttributeAssertions()
	{
		return attributeAssertions;
	}

	@Override
	public IUiLocatorValue getFieldLocator()
	{
		return fieldLocator;
	}

	@Override
	public void setFieldLocator(IUiLocatorValue fieldLocator)
	{
		this.fieldLocator = fieldLocator;
	}

	@Override
	public IUiAttributeAssertion getAttributeAssertionWithAssertionName(String attributeAssertionName)
	{
		// Returns the first child whose getAttributeName equals the argument; a null list, a null
		// name or no match all give null.
		if (attributeAssertions != null && attributeAssertionName != null)
		{
			for (IUiAttributeAssertion attributeAssertion : attributeAssertions)
			{
				if (attributeAssertionName.equals(attributeAssertion.getAttributeName()))
				{
					return attributeAssertion;
				}
			}
		}

		return null;
	}

	public boolean isAnchored()
	{
		return false;
	}

	public boolean isReference()
	{
		return false;
	}

	/**
	 * JavaBeans setter
	 */
	@Override
	public void setAttributeAssertions(List<IUiAttributeAssertion> attributeAssertions)
	{
		// Listeners are detached from the old children before the swap, so a replaced child no
		// longer triggers propertyChange on this column.
		if (this.attributeAssertions != null)
		{
			for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions)
			{
				attributeAssertion.removePropertyChangeListener(this);
			}
		}
		List<IUiAttributeAssertion> previousAttributeAssertions = this.attributeAssertions;
		this.attributeAssertions = attributeAssertions;
		firePropertyChange("attributeAssertions", previousAttributeAssertions, attributeAssertions);
		this.attributeAssertions = attributeAssertions;
		if (this.attributeAssertions != null)
		{
			for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions)
			{
				attributeAssertion.addPropertyChangeListener(this);
			}
		}
	}

	@Override
	public void addAttributeAssertion(IUiAttributeAssertion attributeAssertion)
	{
		// Appending means inserting at the current size, which is 0 when no list exists yet; the
		// indexed method then creates the list.
		addAttributeAssertion(attributeAssertions == null ? 0 : attributeAssertions.size(), attributeAssertion);
	}

	@Override
	public void addAttributeAssertion(int row, IUiAttributeAssertion attributeAssertion)
	{
		if (attributeAssertions == null)
		{
			attributeAssertions = new ArrayList<IUiAttributeAssertion>();
		}

		// The row must lie between 0 and the current size, or the list throws; for example, with
		// two entries, 2 appends and 0 prepends.
		attributeAssertions.add(row, attributeAssertion);
		// The event carries the insert row, with null as the old value, before this column starts
		// listening to the new child.
		firePropertyChange("attributeAssertions", row, null, attributeAssertion);
		attributeAssertion.addPropertyChangeListener(this);
	}

	@Override
	public void removeAttributeAssertion(IUiAttributeAssertion attributeAssertion)
	{
		if (attributeAssertions ==  null)
		{
			// ignore
			return;
		}

		// Lookup uses equals. An absent entry gives -1 and leaves the list unchanged.
		int row = attributeAssertions.indexOf(attributeAssertion);
		if (row < 0) {
			return;
		}
		// Removing by index drops only the first equal entry, and the event reports the row it
		// held.
		attributeAssertions.remove(row);
		firePropertyChange("attributeAssertions", row, attributeAssertion, null);
		attributeAssertion.removePropertyChangeListener(this);
	}

	public Object fromPortable(IPortableSerializer serializer)
	{
		// resultName and fieldLocator are assigned directly and fire no event, while the list goes
		// through setAttributeAssertions so each child gets this listener attached.
		resultName = serializer.getString(20, "resultName", IPortable.FieldPlacement.AsAttribute, null);
		fieldLocator = (IUiLocatorValue)serializer.getPortable(21, "fieldLocator", "uiLocator", IPortable.FieldPlacement.AsElement, null);
		setAttributeAssertions((List<IUiAttributeAssertion>)(List<?>)serializer.getList(22, "attributeAssertions", IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(resultName, 20, "resultName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(fieldLocator, 21, "fieldLocator", IPortable.FieldPlacement.AsElement, null);
		serializer.put(attributeAssertions, 22, "attributeAssertions", IPortable.FieldPlacement.AsElement, null);
	}


	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Any event from a child is passed on as a change of the whole list, with a null old value
		// and the current list as the new one.
		firePropertyChange("attributeAssertions", null, attributeAssertions);
	}
	
	public IValue resolve(IValueResolutionContext resolutionContext) throws ValueResolutionFailure, InterruptedException
	{
		boolean replaced = false;
		List<IUiAttributeAssertion> replacementAttributeAssertions = null;

		if (attributeAssertions != null)
		{
			replacementAttributeAssertions = new ArrayList<IUiAttributeAssertion>();
			for (IUiAttributeAssertion attributeAssertion : attributeAssertions)
			{
				IValue replacement = resolutionContext.resolveValue(attributeAssertion.getValue());
				// Identity, not equals, decides the case: only a value that resolves to a
				// different object makes a new UiAttributeAssertionImpl. Unchanged children are
				// reused as they are.
				if (replacement != attributeAssertion.getValue())
				{
					IUiAttributeAssertion replacementAttributeAssertion = new UiAttributeAssertionImpl(attributeAssertion, replacement);
					replacementAttributeAssertions.add(replacementAttributeAssertion);
					replaced = true;
				}
				else
				{
					replacementAttributeAssertions.add(attributeAssertion);
				}
			}
		}

		if (replaced)
		{
			// Returns a new column sharing this one's name and locator; if every value resolved to
			// itself, this instance is returned unchanged.
			return new UiColumnAssertionImpl(this, replacementAttributeAssertions);
		}
		else
		{
			return this;
		}
	}

	public String resultName;
	public IUiLocatorValue fieldLocator;
	public List<IUiAttributeAssertion> attributeAssertions;
}
