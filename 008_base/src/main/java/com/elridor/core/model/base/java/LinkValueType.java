/*
 * Describes the nullable link primitive type, whose values are plain strings, whose default is
 * null, and which supports the single constraint target.
 */
package com.elridor.core.model.base.java;

public class LinkValueType extends PrimitiveValueType {

    public static final String PORTABLE_TAG = "linkType";

    public static final String VALUE_TYPE_ID = "link";

    public static final String[] SUPPORTED_CONSTRAINTS = new String[] { "target" };

    @Override
    public String getName() {
        return VALUE_TYPE_ID;
    }

    @Override
    public String getTitle() {
        return "Link";
    }

    @Override
    public boolean isNullable() {
        return true;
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
        // Rejects null as well as any non-String, since instanceof is false for null.
        return (value instanceof String);
    }
}
