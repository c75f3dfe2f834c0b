/*
 * Models a column check: a result name, a locator for the field, and an ordered list of attribute
 * assertions. The column subscribes to each assertion it holds and re-announces any change in one
 * of them as an "attributeAssertions" change. resolve asks a resolution context to resolve each
 * assertion's value. It builds a new column with copied assertions only when at least one value
 * resolved to a different object; otherwise it returns the column itself.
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

public class UiColumnAssertionImpl extends AbstractValue implements IUiColumnAssertion, PropertyChangeListener {

    public String resultName;
    public IUiLocatorValue fieldLocator;
    /**
     * Stays null until set or until the first add. Assertions placed through
     * setAttributeAssertions or addAttributeAssertion have this column registered as their
     * listener.
     */
    public List<IUiAttributeAssertion> attributeAssertions;

    private UiColumnAssertionImpl() {
    }

    protected UiColumnAssertionImpl(String resultName) {
        this.resultName = resultName;
    }

    /**
     * Adopts the given list as is and shares the same fieldLocator object with the source column.
     * It does not subscribe to the assertions in the list.
     */
    protected UiColumnAssertionImpl(IUiColumnAssertion copyColumnAssertion, List<IUiAttributeAssertion> attributeAssertions){
        this.resultName = copyColumnAssertion.getResultName();
        this.fieldLocator = copyColumnAssertion.getFieldLocator();
        this.attributeAssertions = attributeAssertions;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        String oldValue = this.resultName;
        this.resultName = resultName;
        firePropertyChange("resultName", oldValue, resultName);
    }

    public List<IUiAttributeAssertion> getAttributeAssertions(){
        return this.attributeAssertions;
    }

    public IUiLocatorValue getFieldLocator() {
        return fieldLocator;
    }

    public void setFieldLocator(IUiLocatorValue fieldLocator) {
        this.fieldLocator = fieldLocator;
    }

    @Override
    public IUiAttributeAssertion getAttributeAssertionWithAssertionName(String assertionName) {
        // Linear scan that returns the first assertion whose attribute name equals the argument.
        // With two assertions named "text", the earlier one wins; a missing list, a null name or
        // no match gives null.
        if (attributeAssertions == null || assertionName == null) {
            return null;
        }
        for (IUiAttributeAssertion attributeAssertion : attributeAssertions) {
            if (assertionName.equals(attributeAssertion.getAttributeName())) {
                return attributeAssertion;
            }
        }
        return null;
    }

    public boolean isAnchored() {
        return false;
    }

    public boolean isReference() {
        return false;
    }

    public void setAttributeAssertions(List<IUiAttributeAssertion> attributeAssertions) {
        // Unsubscribe from every assertion in the outgoing list before replacing it, so its later
        // edits are not relayed by this column.
        if (this.attributeAssertions != null) {
            for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
                attributeAssertion.removePropertyChangeListener(this);
            }
        }

        List<IUiAttributeAssertion> oldValue = this.attributeAssertions;
        this.attributeAssertions = attributeAssertions;
        firePropertyChange("attributeAssertions", oldValue, attributeAssertions);
        this.attributeAssertions = attributeAssertions;
        // Subscribe to each assertion in the new list; a null list leaves the column with no
        // subscriptions.
        if (this.attributeAssertions != null) {
            for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
                attributeAssertion.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addAttributeAssertion(IUiAttributeAssertion attributeAssertion) {
        // Appends at the end: index 0 when the list is null, otherwise its current size, e.g. 3
        // for a list of three.
        addAttributeAssertion(this.attributeAssertions == null ? 0 : this.attributeAssertions.size(), attributeAssertion);
    }

    @Override
    public void addAttributeAssertion(int atIndex, IUiAttributeAssertion attributeAssertion) {
        // The list is created on the first insert, so the index must be 0 in that case.
        if (attributeAssertions == null) {
            attributeAssertions = new ArrayList<IUiAttributeAssertion>();
        }
        // List.add throws IndexOutOfBoundsException when atIndex is negative or greater than the
        // size; the event and subscription below are then skipped.
        attributeAssertions.add(atIndex, attributeAssertion);
        // Indexed event with null as the old value, marking an insertion at atIndex.
        firePropertyChange("attributeAssertions", atIndex, null, attributeAssertion);
        attributeAssertion.addPropertyChangeListener(this);
    }

    @Override
    public void removeAttributeAssertion(IUiAttributeAssertion attributeAssertion) {
        if (attributeAssertions == null) {
            return;
        }
        // indexOf matches by equals and finds only the first occurrence. An assertion not in the
        // list leaves it unchanged and fires no event.
        int atIndex = attributeAssertions.indexOf(attributeAssertion);
        if (atIndex < 0) {
            return;
        }
        attributeAssertions.remove(atIndex);
        firePropertyChange("attributeAssertions", atIndex, attributeAssertion, null);
        attributeAssertion.removePropertyChangeListener(this);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.resultName = serializer.getString(20, "resultName", IPortable.FieldPlacement.AsAttribute, null);
        this.fieldLocator = (IUiLocatorValue) serializer.getPortable(21, "fieldLocator", "uiLocator", IPortable.FieldPlacement.AsElement, null);
        // Goes through the setter so that the column subscribes to every loaded assertion.
        this.setAttributeAssertions((List<IUiAttributeAssertion>) serializer.getList(22, "attributeAssertions", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(resultName, 20, "resultName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(fieldLocator, 21, "fieldLocator", IPortable.FieldPlacement.AsElement, null);
        serializer.put(attributeAssertions, 22, "attributeAssertions", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any change in a held assertion is re-announced as a whole-list change with a null old
        // value.
        firePropertyChange("attributeAssertions", null, this.attributeAssertions);
    }
    
    @Override
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
        boolean anyChange = false;
        List<IUiAttributeAssertion> resolvedAssertions = null;
        if (this.attributeAssertions != null) {
            resolvedAssertions = new ArrayList<IUiAttributeAssertion>();
            for (IUiAttributeAssertion originalAssertion : this.attributeAssertions) {
                IValue originalValue = originalAssertion.getValue();
                IValue resolvedValue = context.resolveValue(originalValue);
                // Identity comparison: only a value object different from the original counts as a
                // change. For [a with v1, b with v2], if v1 resolves to r1 and v2 to itself, the
                // result holds a copy of a carrying r1, plus b unchanged.
                if (resolvedValue != originalValue) {
                    anyChange = true;
                    resolvedAssertions.add(new UiAttributeAssertionImpl(originalAssertion,resolvedValue));
                }
                else
                    resolvedAssertions.add(originalAssertion);
            }
        }
        
        // When nothing changed, or the list is null, this same column is returned and no copy is
        // made.
        if (anyChange)
            return new UiColumnAssertionImpl(this, resolvedAssertions);
        else
            return this;
    }
}
