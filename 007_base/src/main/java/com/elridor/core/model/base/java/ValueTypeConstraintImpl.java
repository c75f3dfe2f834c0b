/*
 * A named constraint whose value is stored as a string and read back as a string, int or boolean,
 * each with a caller-supplied default for a missing value. setValue fires a "value" event, which
 * ValueTypeBase listens to and re-fires as a list change. The name is serialized as an attribute
 * under id 1 and the value as content under id 2.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValueTypeConstraint;

/**
 * A standard / simple implementation of the IValueTypeConstraint.
 *
 */
public class ValueTypeConstraintImpl extends PropertyChangeBase implements IValueTypeConstraint {

    public static final String PORTABLE_TAG = "valueConstraint";

    /**
     * Set only by the constructor or fromPortable; there is no setter, which keeps it usable as
     * the lookup key in ValueTypeBase.
     */
    private String name;
    private String value;

    /**
     * Constructor for ValueTypeConstraintImpl
     */
    public ValueTypeConstraintImpl() {
        super();
    }

    public ValueTypeConstraintImpl(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public void setValue(String value) {
        String oldValue = this.value;
        this.value = value;
        this.firePropertyChange("value", oldValue, value);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Fields are assigned directly, so loading fires no "value" event.
        this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.value = serializer.getString(2, "value", IPortable.FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.value, 2, "value", IPortable.FieldPlacement.AsContent, null);
    }

    @Override
    public String getValue(String defaultValue) {
        // Null and "" both count as unset and yield the default.
        if (this.value == null || this.value.isEmpty()) {
            return defaultValue;
        }
        return this.value;
    }

    @Override
    public int getValue(int defaultValue) {
        if (this.value == null || this.value.isEmpty()) {
            return defaultValue;
        }
        // "12" returns 12, while "12.5" or "abc" leave result at defaultValue because the parse
        // exception is swallowed.
        int result = defaultValue;
        try {
            result = Integer.parseInt(this.value);
        } catch (NumberFormatException nfEx) {
            // IGNORED
        }
        return result;
    }

    @Override
    public boolean getValue(boolean defaultValue) {
        if (this.value == null || this.value.isEmpty()) {
            return defaultValue;
        }
        // Any non-empty text other than "true", ignoring case, gives false rather than the
        // default: "yes" with a default of true returns false.
        return Boolean.parseBoolean(this.value);
    }

}
