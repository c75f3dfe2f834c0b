/*
 * Name and value pair with no setters. Both can be set either by the two-argument constructor or,
 * on an object made with the no-argument constructor, by fromPortable. The name is written as an
 * attribute and the value as content, under the same numbers in both directions.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class PropertyValueImpl<T> implements IPropertyValue<T>, IPortable {
    public static final String PORTABLE_TAG = "propertyValue";

    public PropertyValueImpl() {
    }

    public PropertyValueImpl(String valueName, T value) {
        this.propertyName = valueName;
        this.value = value;
    }

    @Override
    public String getPropertyName() {
        return this.propertyName;
    }

    @Override
    public T getValue() {
        return this.value;
    }

    /**
     * The cast to T is unchecked, so a value of the wrong type is not caught here; the mismatch
     * only shows up where a caller uses getValue's result as T.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object fromPortable(IPortableSerializer serializer) {
        this.propertyName = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.value = (T) serializer.get(2, "value", IPortable.FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.propertyName, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.value, 2, "value", IPortable.FieldPlacement.AsContent, null);
    }

    // Private members
    private String propertyName;
    private T value;
}
