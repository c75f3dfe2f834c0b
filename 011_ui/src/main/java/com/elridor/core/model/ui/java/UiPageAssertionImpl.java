/*
 * Holds a page assertion as an ordered list of attribute assertions and keeps itself registered as
 * a property change listener on each one. A change inside any attribute assertion is then
 * re-announced as a change of this object's "attributeAssertions" property. The setter, add and
 * remove methods each move listener registration together with list membership and fire a change
 * event. resolve walks the list through the resolution context and returns either this object or a
 * new one. The portable methods read and write the list under one field index and name.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractValue;
import com.elridor.core.model.ui.api.IUiAttributeAssertion;
import com.elridor.core.model.ui.api.IUiPageAssertion;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class UiPageAssertionImpl extends AbstractValue implements IUiPageAssertion, PropertyChangeListener
{

    //
    // Creation and initialization
    //
    protected UiPageAssertionImpl()
    {
        super();
    }

    /**
     * Takes the given list as is, without copying, and registers on every element; a null list is
     * stored as null and nothing is registered.
     */
    protected UiPageAssertionImpl( List<IUiAttributeAssertion> attributeAssertions )
    {
        super();
        this.attributeAssertions = attributeAssertions;
        if (attributeAssertions != null)
        {
            for (IUiAttributeAssertion assertion : attributeAssertions)
            {
                assertion.addPropertyChangeListener(this);
            }
        }
    }

    //
    // Properties
    //
    public List<IUiAttributeAssertion> attributeAssertions;

    public List<IUiAttributeAssertion> getAttributeAssertions()
    {
        return attributeAssertions;
    }

    /**
     * Returns the first assertion whose attribute name equals the argument, compared
     * case-sensitively; a null name, a null list or no match gives null.
     */
    public IUiAttributeAssertion getAttributeAssertionWithAssertionName(String attributeName)
    {
        if (attributeAssertions != null && attributeName != null)
        {
            for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions)
            {
                if (attributeName.equals(attributeAssertion.getAttributeName()))
                {
                    return attributeAssertion;
                }
            }
        }
        return null;
    }

    //
    // Operations
    //
    public boolean isAnchored()
    {
        return false;
    }

    public boolean isReference()
    {
        return false;
    }

    /**
     * Detaches from every element of the old list before swapping in the new one, and attaches to
     * each element of the new list afterwards. A null new value clears the list and leaves nothing
     * attached.
     */
    public void setAttributeAssertions( List<IUiAttributeAssertion> newValue )
    {
        if (attributeAssertions != null)
        {
            for (IUiAttributeAssertion assertion : attributeAssertions)
            {
                assertion.removePropertyChangeListener(this);
            }
        }

        List<IUiAttributeAssertion> oldValue = attributeAssertions;
        this.attributeAssertions = newValue;
        this.firePropertyChange("attributeAssertions", oldValue, newValue);
		this.attributeAssertions = newValue;
		
        if (attributeAssertions != null)
        {
            for (IUiAttributeAssertion assertion : attributeAssertions)
            {
                assertion.addPropertyChangeListener(this);
            }
        }
    }

    /**
     * Appends by using the current size as the index, or 0 while the list is still null; for a
     * list of three the new entry lands at position 3.
     */
    public void addAttributeAssertion( final IUiAttributeAssertion attributeAssertion )
    {
        final int atIndex = (this.attributeAssertions == null) ? 0 : this.attributeAssertions.size();
        addAttributeAssertion(atIndex, attributeAssertion);
    }

    /**
     * Creates the list lazily on first insert. The index must lie between 0 and the current size,
     * as List.add requires. The indexed change event carries that position with a null old value,
     * and the listener is attached only after the event has fired.
     */
    public void addAttributeAssertion( final int atIndex, final IUiAttributeAssertion attributeAssertion )
    {
        if (this.attributeAssertions == null)
        {
            this.attributeAssertions = new ArrayList<IUiAttributeAssertion>();
        }

        this.attributeAssertions.add(atIndex, attributeAssertion);
        this.firePropertyChange("attributeAssertions", atIndex, null, attributeAssertion);
        attributeAssertion.addPropertyChangeListener(this);
    }

    /**
     * Does nothing when the list is null or holds no element equal to the argument. Otherwise it
     * removes only the first equal element found by indexOf, fires an indexed event with the
     * removed item as the old value, then detaches from it.
     */
    public void removeAttributeAssertion( final IUiAttributeAssertion attributeAssertion )
    {
        if (this.attributeAssertions == null)
        {
            return;
        }

        int atIndex = attributeAssertions.indexOf(attributeAssertion);
        if (atIndex < 0)
        {
            return;
        }
        attributeAssertions.remove(atIndex);
        this.firePropertyChange("attributeAssertions", atIndex, attributeAssertion, null);
        attributeAssertion.removePropertyChangeListener(this);
    }

    //
    // IPortable overrides
    //
    @SuppressWarnings("unchecked")
    public Object fromPortable( final IPortableSerializer serializer )
    {
        // Goes through the setter rather than the field so the loaded elements get this object as
        // their listener; the index and name must match those used in toPortable.
        this.setAttributeAssertions((List<IUiAttributeAssertion>) serializer.getList(22, "attributeAssertions",
                IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    public void toPortable( final IPortableSerializer serializer )
    {

        serializer.put(this.attributeAssertions, 22, "attributeAssertions", IPortable.FieldPlacement.AsElement,
                null);
    }

    /**
     * Forwards any change from a child assertion as a change of the whole list, with null as the
     * old value and the current list as the new one.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        this.firePropertyChange("attributeAssertions", null, attributeAssertions);
    }

	/**
	 * Resolves each assertion's value through the context and compares by reference. A different
	 * object puts a new UiAttributeAssertionImpl, built from the old assertion and the resolved
	 * value, into the rebuilt list; an identical one reuses the assertion. A new page assertion is
	 * returned only when at least one value changed, and its constructor also registers it on the
	 * reused entries. Otherwise, including for a null list, this object itself is returned.
	 */
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		boolean isDiff = false;
		List<IUiAttributeAssertion> rebuiltList = null;
		
		if( this.attributeAssertions != null ) {
			rebuiltList = new ArrayList<IUiAttributeAssertion>();
			for( IUiAttributeAssertion aa : this.attributeAssertions ) {
				
				IValue resolved = context.resolveValue(aa.getValue());
				
				if( resolved != aa.getValue() ) {
					isDiff = true;
					rebuiltList.add( new UiAttributeAssertionImpl(aa, resolved) );
				} else  {
					rebuiltList.add(aa);
				}
			}
		}
		
		if( isDiff ) {
			return new UiPageAssertionImpl(rebuiltList);
		} else { 
			return this;
		}
		
	}
	

    
}
