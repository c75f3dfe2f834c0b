/*
 * Holds a named value of any type, serialized with the name as an attribute at index 1 and the
 * value as content at index 2, and read back by the same indices.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class PropertyValueImpl<T> implements IPropertyValue<T>, IPortable {
    public static final String PORTABLE_TAG ="propertyValue";

    private String propertyName;
    private T value;

    /**
     * Empty constructor for fromPortable, which fills both fields.
     */
    public PropertyValueImpl() {
    }

    public PropertyValueImpl(String valueName, T value) {
        this.propertyName = valueName;
        this.value = value;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        propertyName = serializer.getString(1, "name", FieldPlacement.AsAttribute, null);
        // The cast to T is unchecked because of erasure, so a stored value of the wrong type shows
        // up as ClassCastException only where a caller uses it as T.
        value = (T) serializer.get(2, "value", FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(propertyName, 1, "name", FieldPlacement.AsAttribute, null);
        serializer.put(value, 2, "value", FieldPlacement.AsContent, null);
    }

}
