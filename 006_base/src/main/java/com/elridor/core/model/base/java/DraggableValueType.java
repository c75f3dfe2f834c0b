package com.elridor.core.model.base.java;

/**
 * The value type of a page object field marked as draggable. The value names the field it is
 * dropped on; the "boundedValues" constraint lists the sibling fields, joined by '|'.
 */
public class DraggableValueType extends ValueTypeBase {

    public static final String PORTABLE_TAG = "draggableType";

    public static final String VALUE_TYPE_ID = "draggable";

    public static final String[] SUPPORTED_CONSTRAINTS = new String[] { "boundedValues" };

    @Override
    public String getName() {
        return VALUE_TYPE_ID;
    }

    @Override
    public String getTitle() {
        return "Draggable";
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String[] getSupportedConstaints() {
        return SUPPORTED_CONSTRAINTS;
    }

    @Override
    public boolean accept(Object value) {
        return value instanceof String;
    }
}
