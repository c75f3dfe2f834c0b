/*
 * Holds an ordered list of attribute assertions for a page and keeps listeners told of each change
 * to it. The page registers itself as a property change listener on every assertion it holds, and
 * each mutator adds or removes that registration alongside the list edit. A change inside one
 * assertion is then re-broadcast as an "attributeAssertions" change from the page. The list is
 * saved and loaded as one element field, and resolve builds a new page assertion only when some
 * assertion's value resolves to a different object.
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

public class UiPageAssertionImpl extends AbstractValue implements IUiPageAssertion, PropertyChangeListener {

    /**
     * Leaves the list null until it is set or an assertion is added.
     */
    protected UiPageAssertionImpl(){}

    /**
     * Keeps the caller's list itself rather than a copy, so edits made later through the caller's
     * reference register no listener and fire no event.
     */
    protected UiPageAssertionImpl(List<IUiAttributeAssertion> attributeAssertions) {
        this.attributeAssertions = attributeAssertions;
        if (this.attributeAssertions != null) {
            for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
                attributeAssertion.addPropertyChangeListener(this);
            }
        }
	}

	@Override
	public List<IUiAttributeAssertion> getAttributeAssertions() {
		return attributeAssertions;
	}

	@Override
	public IUiAttributeAssertion getAttributeAssertionWithAssertionName(String assertionName) {
		if (attributeAssertions == null || assertionName == null) {
			return null;
		}
		for (IUiAttributeAssertion assertion : attributeAssertions) {
			if (assertionName.equals(assertion.getAttributeName())) {
				return assertion;
			}
		}
		return null;
	}

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public void setAttributeAssertions(List<IUiAttributeAssertion> newAttributeAssertions) {
		if (this.attributeAssertions != null) {
			for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
				attributeAssertion.removePropertyChangeListener(this);
			}
		}
		List<IUiAttributeAssertion> previousValue = this.attributeAssertions;
		this.attributeAssertions = newAttributeAssertions;
        firePropertyChange("attributeAssertions", previousValue,
                this.attributeAssertions);
		this.attributeAssertions = newAttributeAssertions;
		if (this.attributeAssertions != null) {
			for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
				attributeAssertion.addPropertyChangeListener(this);
			}
		}
	}

    @Override
    public void addAttributeAssertion(IUiAttributeAssertion attributeAssertion) {
        // Appends by inserting at the current size, which is 0 while the list has not been
        // created.
        addAttributeAssertion(attributeAssertions == null ? 0 : attributeAssertions.size(), attributeAssertion);
    }

    @Override
    public void addAttributeAssertion(final int atIndex, final IUiAttributeAssertion attributeAssertion) {
        if (attributeAssertions == null) {
            attributeAssertions = new ArrayList<IUiAttributeAssertion>();
        }

        // List.add throws IndexOutOfBoundsException unless 0 <= atIndex <= size. Because this runs
        // before the event and the listener registration, a bad index fires nothing and registers
        // nothing.
        attributeAssertions.add(atIndex, attributeAssertion);
		firePropertyChange("attributeAssertions", atIndex, null, attributeAssertion);
		attributeAssertion.addPropertyChangeListener(this);
    }

    @Override
    public void removeAttributeAssertion(final IUiAttributeAssertion attributeAssertion) {
        if (attributeAssertions == null) {
            return;
        }

        // indexOf matches by equals, so only the first equal entry is removed, and the event
        // reports its position before removal.
        final int atIndex = attributeAssertions.indexOf(attributeAssertion);
        if (atIndex < 0) {
            return;
        }
		attributeAssertions.remove(atIndex);
		firePropertyChange("attributeAssertions", atIndex, attributeAssertion, null);
		attributeAssertion.removePropertyChangeListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Goes through setAttributeAssertions so the loaded assertions get this object as their
		// listener and a change event is fired.
		setAttributeAssertions((List<IUiAttributeAssertion>) serializer.getList(FIELD_ATTRIBUTE_ASSERTIONS_, ATTRIBUTE_ASSERTIONS_, FIELD_PLACEMENT_, null));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.attributeAssertions, FIELD_ATTRIBUTE_ASSERTIONS_, ATTRIBUTE_ASSERTIONS_, FIELD_PLACEMENT_, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Forwards any change in a held assertion with a null old value and the current list as
		// the new value.
		firePropertyChange("attributeAssertions", null, this.attributeAssertions);
	}

	/**
	 * Field number and name that identify the list in the portable form, written as a child
	 * element.
	 */
	private static final int FIELD_ATTRIBUTE_ASSERTIONS_ = 22;
	private static final String ATTRIBUTE_ASSERTIONS_ = "attributeAssertions";
	private static final IPortable.FieldPlacement FIELD_PLACEMENT_ = IPortable.FieldPlacement.AsElement;
	public List<IUiAttributeAssertion> attributeAssertions;

	/**
	 * Resolves the value of each attribute assertion.
	 *
	 * @param context The context
	 * @return A new page assertion if any value changed, or this object if not altered
	 */
    @Override
    public IValue resolve(final IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
        boolean changed = false;
        List<IUiAttributeAssertion> newAssertions = null;
        if (attributeAssertions != null) {
            newAssertions = new ArrayList<IUiAttributeAssertion>();
            for (IUiAttributeAssertion oldAssertion : attributeAssertions) {
                IValue oldValue = oldAssertion.getValue();
                IValue newValue = context.resolveValue(oldValue);
                // Uses identity, not equals: an assertion is copied with the new value only when
                // the context returns a different object. For example, with three assertions where
                // only the second resolves to a new object, the result keeps the first and third
                // and holds a copy of the second.
                if (newValue != oldValue) {
                    newAssertions.add(new UiAttributeAssertionImpl(oldAssertion, newValue));
                    changed = true;
                } else {
                    newAssertions.add(oldAssertion);
                }
            }
        }


        if (changed) {
            // The new page registers itself on every entry, including the unchanged shared ones,
            // which then notify both pages. A null list or no changes returns this.
            return new UiPageAssertionImpl(newAssertions);
        }

        return this;
    }
}
