/*
 * Describes the datetime value type: nullable, defaulting to null, with decimalPlaces, minValue
 * and maxValue as its supported constraints.
 */
package com.elridor.core.model.base.java;

import java.sql.Timestamp;

public class DateTimeValueType extends PrimitiveValueType {

    public static final String PORTABLE_TAG = "dateTimeType";
    public static final String[] SUPPORTED_CONSTRAINTS = new String[] { "decimalPlaces", "minValue", "maxValue" };

    public DateTimeValueType() {
    }

    @Override
    public String getName() {
        return "datetime";
    }

    @Override
    public String getTitle() {
        return "DateTime";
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
        return DateTimeValueType.SUPPORTED_CONSTRAINTS;
    }

    @Override
    public boolean accept(Object value) {
        // Only java.sql.Timestamp passes, so a plain java.util.Date is rejected here, while
        // DateValueType accepts both.
        return value instanceof Timestamp;
    }

}
