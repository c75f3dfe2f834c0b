/*
 * A UI component mapping that also carries documentation (summary, remarks and a documentation
 * URL) and an ordered list of value types, and reports changes through property-change events.
 * Value types are looked up by class, and the first assignable entry wins. Adding, removing or
 * replacing entries attaches or detaches this mapping as a listener, so a change inside a held
 * entry is re-fired as a "valueTypes" change. fromPortable and toPortable handle the same four
 * fields under ids 51 to 54 after the superclass fields.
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

public abstract class AbstractTypedUiComponentMapping extends AbstractUiComponentMapping
        implements ITypedValue, IWithPropertyChangeSupport, PropertyChangeListener {
    private IFormattedContent summary;
    private IFormattedContent remarks;
    private String documentationUrlString;
    /**
     * Stays null until set or first added to; lookups treat null as an empty list.
     */
    private List<IValueType> valueTypes;

    public IFormattedContent getSummary() {
        return summary;
    }

    public void setSummary(IFormattedContent summary) {
        this.summary = summary;
    }

    public IFormattedContent getRemarks() {
        return remarks;
    }

    public void setRemarks(IFormattedContent remarks) {
        this.remarks = remarks;
    }

    public String getDocumentationUrlString() {
        return documentationUrlString;
    }

    public void setDocumentationUrlString(String documentationUrlString) {
        this.documentationUrlString = documentationUrlString;
    }

    @Override
    public List<IValueType> getValueTypes() {
        return valueTypes;
    }

    @Override
    public boolean hasValueType(Class<? extends IValueType> valueType) {
        if (getValueType(valueType) != null) {
            return true;
        }
        return false;
    }

    @Override
    public <T extends IValueType> T getValueType(Class<T> valueType) {
        if (valueTypes == null) {
            return null;
        }
        for (IValueType vt : valueTypes) {
            if (valueType.isAssignableFrom(vt.getClass())) {
                return (T) vt;
            }
        }
        return null;
    }

    @Override
    public void setValueTypes(List<IValueType> valueTypes) {
        // Detaching from the old list first means entries no longer held stop forwarding their
        // changes to this mapping.
        if (this.valueTypes != null) {
            // Clear existing listeners
            for (IValueType valueType : this.valueTypes) {
                valueType.removePropertyChangeListener(this);
            }
        }
        List<IValueType> oldValueTypeProperties = this.valueTypes;
        this.valueTypes = valueTypes;
        // The event fires before listeners are attached to the new list.
        firePropertyChange("valueTypes", oldValueTypeProperties, valueTypes);

        if (this.valueTypes != null) {
            for (IValueType valueType : this.valueTypes) {
                valueType.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void setValueType(IValueType valueType) {
        if (valueTypes != null) {
            // Remove previous value types
            for (int i = valueTypes.size() - 1; i >= 0; i--) {
                removeValueType(valueTypes.get(i));
            }
        }
        addValueType(valueType);
    }

    @Override
    public void addValueType(IValueType valueType) {
        if (valueTypes == null) {
            valueTypes = new ArrayList<IValueType>();
        }
        // The size taken before adding is the new entry's index, so a list of two gives index 2.
        int atIndex = valueTypes.size();
        valueTypes.add(valueType);
        valueType.addPropertyChangeListener(this);
        firePropertyChange("valueTypes", atIndex, null, valueType);
    }

    @Override
    public void removeValueType(IValueType valueType) {
        if (valueTypes == null) {
            return;
        }
        // The listener is detached even when the entry is absent, and then no event fires; indexOf
        // matches by equals, so only the first equal entry is removed.
        valueType.removePropertyChangeListener(this);
        int atIndex = valueTypes.indexOf(valueType);
        if (atIndex < 0) {
            return;
        }
        valueTypes.remove(atIndex);
        firePropertyChange("valueTypes", atIndex, valueType, null);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);

        // Ids and names must match those in toPortable for a round trip to restore the same
        // fields.
        summary = (IFormattedContent) serializer.getPortable(51, "summary", "content",
                IPortable.FieldPlacement.AsElement, null);
        remarks = (IFormattedContent) serializer.getPortable(52, "remarks", "content",
                IPortable.FieldPlacement.AsElement, null);
        documentationUrlString = serializer.getString(53, "docUrl", IPortable.FieldPlacement.AsElement, null);
        // Going through setValueTypes detaches from any earlier entries and attaches to the loaded
        // ones.
        setValueTypes((List<IValueType>) serializer.getList(54, "type", IPortable.FieldPlacement.AsListItem, null));

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        serializer.put(summary, 51, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(remarks, 52, "remarks", IPortable.FieldPlacement.AsElement, null);
        serializer.put(documentationUrlString, 53, "docUrl", IPortable.FieldPlacement.AsElement, null);
        serializer.put(valueTypes, 54, "type", IPortable.FieldPlacement.AsListItem, null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof IValueType) {
            // The event does not say which entry changed, so it is reported as a whole-list change
            // with a null old value.
            firePropertyChange("valueTypes", null, valueTypes);
        }
    }
}
