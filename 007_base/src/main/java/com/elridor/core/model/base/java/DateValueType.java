/*
 * Describes the date value type: nullable, defaulting to null, with no supported constraints.
 */
package com.elridor.core.model.base.java;

public class DateValueType extends PrimitiveValueType {

    public static final String PORTABLE_TAG = "dateType";
    public static final String[] SUPPORTED_CONSTRAINTS = new String[] { };

    public DateValueType() {
    }

    @Override
    public String getName() {
        return "date";
    }

    @Override
    public String getTitle() {
        return "Date";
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
        return DateValueType.SUPPORTED_CONSTRAINTS;
    }

    @Override
    public boolean accept(Object value) {
        // Any java.util.Date passes, including subclasses such as java.sql.Timestamp, which
        // DateTimeValueType requires.
        return value instanceof java.util.Date;
    }


}
