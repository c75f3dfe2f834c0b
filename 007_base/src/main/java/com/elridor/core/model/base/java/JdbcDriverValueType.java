/*
 * Describes a nullable value type named jdbcDriver with title Database Type, no default value and
 * no supported constraints, accepting any String without checking it against a list of drivers.
 */
package com.elridor.core.model.base.java;

public class JdbcDriverValueType extends ValueTypeBase {
    public static final String PORTABLE_TAG = "jdbcDriverType";

    public static final String[] SUPPORTED_CONSTRAINTS = {};

    @Override
    public String getName() {
        return "jdbcDriver";
    }

    @Override
    public String getTitle() {
        return "Database Type";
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
     * Null is not an instance of String, so accept(null) is false even though isNullable is true.
     */
    @Override
    public boolean accept(Object value) {
        return value instanceof String;
    }

}
