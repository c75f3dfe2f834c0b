/*
 * Stores one custom header as a key/value pair, saved as attributes 1 and 2. The setters fire
 * "key" and "value" events, while loading through fromPortable assigns the fields directly and
 * fires nothing.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ICustomHeader;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class CustomHeaderImpl extends PropertyChangeBase implements ICustomHeader {
    private String key;
    private String value;

    /**
     * Field numbers 1 and 2 must match those in toPortable.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        key = serializer.getString(1, "key", IPortable.FieldPlacement.AsAttribute, null);
        value = serializer.getString(2, "value", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(key, 1, "key", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(value, 2, "value", IPortable.FieldPlacement.AsAttribute, null);
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * The old key is captured before assignment so the event carries both values.
     */
    @Override
    public void setKey(String key) {
        String oldKey = this.key;
        this.key = key;
        firePropertyChange("key", oldKey, this.key);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        String oldValue = this.value;
        this.value = value;
        firePropertyChange("value", oldValue, this.value);
    }
}
