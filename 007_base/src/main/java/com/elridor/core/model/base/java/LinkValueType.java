/*
 * Describes a nullable link value type built on PrimitiveValueType, with no default value,
 * accepting any String and supporting one constraint named target.
 */
package com.elridor.core.model.base.java;

public class LinkValueType extends PrimitiveValueType {
    public static final String PORTABLE_TAG = "linkType";

    /**
     * The same array object is returned by every call to getSupportedConstaints, so a change to
     * one of its elements is seen by all later callers.
     */
    public static final String[] SUPPORTED_CONSTRAINTS = {"target"};

    @Override
    public String getName() {
        return "link";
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

    /**
     * accept(null) is false because null is not a String, whatever isNullable says.
     */
    @Override
    public boolean accept(Object value) {
        return value instanceof String;
    }

}
