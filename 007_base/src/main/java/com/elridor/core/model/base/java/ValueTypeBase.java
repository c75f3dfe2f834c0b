/*
 * Holds the state every value type shares: a nullable flag and an ordered list of named
 * constraints whose values are strings. addValueTypeConstraint checks a constraint's name against
 * the subclass's getSupportedConstaints list. If a constraint of that name exists, its value is
 * updated in place; otherwise the new one is appended and this object registers as its listener.
 * propertyChange re-fires any event from a constraint as a "valueTypeConstraints" event, so
 * observers only need to watch the type itself. fromPortable and toPortable move the flag and the
 * list under field ids 1 and 2.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValidationContext;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.IValueTypeConstraint;
import com.elridor.core.model.base.api.exceptions.TestError;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The base implementation of the IValueType interface.
 *
 */
public abstract class ValueTypeBase extends PropertyChangeBase implements IValueType, PropertyChangeListener {

    @Override
    public void setName(String name) {
        // IGNORED
    }

    @Override
    public void setTitle(String title) {
        // IGNORED
    }

    /**
     * Defaults to true, the same default fromPortable uses when the "nullable" field is absent; a
     * subclass that overrides isNullable bypasses this field.
     */
    private boolean nullable = true;
    /**
     * Created lazily: it stays null until a constraint is added, the list is requested, or
     * fromPortable supplies one. Items added through addValueTypeConstraint or
     * setValueTypeConstraints have this object registered as their listener.
     */
    private List<IValueTypeConstraint> valueTypeConstraints;

    @Override
    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    @Override
    public boolean isGeneralPurpose() {
        return false;
    }

    @Override
    public List<IValueTypeConstraint> getValueTypeConstraints() {
        // The caller receives the live list itself, so items added to it directly skip the
        // supported-name check, listener registration and change event.
        if (this.valueTypeConstraints == null) {
            this.valueTypeConstraints = new ArrayList<>();
        }
        return this.valueTypeConstraints;
    }

    @Override
    public void addValueTypeConstraint(String name, String value) {
        this.addValueTypeConstraint(new ValueTypeConstraintImpl(name, value));
    }

    @Override
    public void addValueTypeConstraint(String name, int value) {
        this.addValueTypeConstraint(new ValueTypeConstraintImpl(name, Integer.toString(value)));
    }

    @Override
    public void addValueTypeConstraint(String name, boolean value) {
        this.addValueTypeConstraint(new ValueTypeConstraintImpl(name, Boolean.toString(value)));
    }

    @Override
    public void addValueTypeConstraint(IValueTypeConstraint constraint) {
        assert constraint.getName() != null && constraint.getName().length() > 0;
        boolean supported = false;
        // A null supported list accepts no name. VariableNameValueType returns an empty array, so
        // every add on it ends in TestError.
        if (this.getSupportedConstaints() != null) {
            for (String supportedName : this.getSupportedConstaints()) {
                if (supportedName.equals(constraint.getName())) {
                    supported = true;
                    break;
                }
            }
        }
        if (!supported) {
            throw new TestError(this, "addValueTypeConstraint", "unsupported",
                    "The supplied Constraint Name isn't supported for this type.  Name: {1}.", constraint.getName());
        }

        // Names stay unique in the list. A second add with an existing name copies only its value
        // onto the stored constraint and discards the passed object. The change then reaches
        // observers through the stored constraint's own event and propertyChange, not as an
        // indexed list event.
        IValueTypeConstraint existingVTC = this.getValueTypeConstraint(constraint.getName());
        if (existingVTC != null) {
            // Just update the value!
            existingVTC.setValue(constraint.getValue());
            return;
        }

        if (this.valueTypeConstraints == null) {
            this.valueTypeConstraints = new ArrayList<>();
        }
        // The size is read before adding so that the event reports the new entry's position: with
        // three constraints already present, atIndex is 3.
        int atIndex = this.valueTypeConstraints.size();
        this.valueTypeConstraints.add(constraint);
        // Registering here lets propertyChange forward later edits of this constraint's value.
        constraint.addPropertyChangeListener(this);
        this.firePropertyChange("valueTypeConstraints", atIndex, null, constraint);
    }

    @Override
    public void removeValueTypeConstraint(String withName) {
        assert withName != null && !withName.isEmpty();
        IValueTypeConstraint constraint = this.getValueTypeConstraint(withName);
        if (constraint == null) {
            return;
        }
        int atIndex = this.valueTypeConstraints.indexOf(constraint);
        if (atIndex < 0) {
            return;
        }
        this.valueTypeConstraints.remove(atIndex);
        // Unregistering stops the removed constraint from raising events on this type. The event
        // carries the old index, with the removed constraint as the old value and null as the new
        // one.
        constraint.removePropertyChangeListener(this);
        this.firePropertyChange("valueTypeConstraints", atIndex, constraint, null);
    }

    @Override
    public IValueTypeConstraint getValueTypeConstraint(String name) {
        if (this.valueTypeConstraints == null) {
            return null;
        }
        for (IValueTypeConstraint constraint : this.valueTypeConstraints) {
            // Matching is case-sensitive and the first constraint with that name wins; a stored
            // constraint with a null name would throw here.
            if (constraint.getName().equals(name)) {
                return constraint;
            }
        }
        return null;
    }

    @Override
    public String getValueTypeConstaint(String name, String defaultValue) {
        IValueTypeConstraint vtc = this.getValueTypeConstraint(name);
        if (vtc == null) {
            return defaultValue;
        }
        // The default is used when no constraint has the name, and also, for
        // ValueTypeConstraintImpl, when the stored value is null or empty.
        return vtc.getValue(defaultValue);
    }

    /**
     * Unlike the lookups around it, this one stores a new constraint holding defaultValue when
     * none exists. It therefore fires a list event, and it throws TestError for a name the
     * subclass doesn't support.
     */
    public IValueTypeConstraint getValueTypeConstraint(String constraintName, String defaultValue) {
        IValueTypeConstraint result = this.getValueTypeConstraint(constraintName);
        if (result == null) {
            result = new ValueTypeConstraintImpl(constraintName, defaultValue);
            this.addValueTypeConstraint(result);
        }
        return result;
    }

    @Override
    public int getValueTypeConstaint(String name, int defaultValue) {
        IValueTypeConstraint vtc = this.getValueTypeConstraint(name);
        if (vtc == null) {
            return defaultValue;
        }
        // With ValueTypeConstraintImpl, a stored value such as "abc" that isn't an integer yields
        // defaultValue.
        return vtc.getValue(defaultValue);
    }

    @Override
    public boolean getValueTypeConstaint(String name, boolean defaultValue) {
        IValueTypeConstraint vtc = this.getValueTypeConstraint(name);
        if (vtc == null) {
            return defaultValue;
        }
        return vtc.getValue(defaultValue);
    }

    @Override
    public void validate(IValidationContext validationContext, IValue argumentValue) {
        // TODO: implement validation of constraints.
    }

    @Override
    public void appendAnnotation(StringBuilder toStringBuilder, String indent) {
        // IGNORED - no annotation yet.
    }

    @Override
    public IValue parse(String value) {
        // Both null and "" parse to no value at all rather than to an empty primitive value.
        if (value == null || value.length() == 0) {
            return null;
        }
        return new PrimitiveValueImpl(value);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Assigned directly, so loading the flag fires no property-change event.
        this.nullable = serializer.getBoolean(1, "nullable", IPortable.FieldPlacement.AsAttribute, true);
        // Goes through setValueTypeConstraints so listeners move from the old items to the loaded
        // ones. A missing list leaves the field null. The unchecked cast relies on every loaded
        // item being an IValueTypeConstraint.
        this.setValueTypeConstraints(
                (List) serializer.getList(2, "constraints", IPortable.FieldPlacement.AsListItem, null));
        return this;
    }

    /**
     * Order matters: detach from the old items, swap the field, fire one event with the old and
     * new lists, then attach to the new items.
     */
    private void setValueTypeConstraints(List<IValueTypeConstraint> list) {
        if (this.valueTypeConstraints != null) {
            for (IValueTypeConstraint constraint : this.valueTypeConstraints) {
                constraint.removePropertyChangeListener(this);
            }
        }
        List valueTypeConstraints = this.valueTypeConstraints;
        this.valueTypeConstraints = list;
        this.firePropertyChange("valueTypeConstraints", valueTypeConstraints, this.valueTypeConstraints);
        if (this.valueTypeConstraints != null) {
            for (IValueTypeConstraint constraint : this.valueTypeConstraints) {
                constraint.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.nullable, 1, "nullable", IPortable.FieldPlacement.AsAttribute, true);
        // Writes the field rather than calling getValueTypeConstraints, so a type that never had
        // constraints writes null, which is the declared default.
        serializer.put(this.valueTypeConstraints, 2, "constraints", IPortable.FieldPlacement.AsListItem, null);
    }

    @Override
    public String toSummaryString() {
        // The summary is whatever title the subclass supplies.
        return this.getTitle();
    }

    /**
     * Reacts to any event whose source is a constraint, not just "value" changes, and reports it
     * as a change of the whole list.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Registered on the IValueTypeConstaint
        if (evt.getSource() instanceof IValueTypeConstraint) {
            // "Fake" an event as if the list changed.
            this.firePropertyChange("valueTypeConstraints", null, this.valueTypeConstraints);
        }
    }
}
