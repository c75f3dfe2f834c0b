/*
 * Describes Salesforce chart values, identified as sfChart: nullable, null by default, with no
 * supported constraints. accept admits only String instances, so it also rejects null.
 */
package com.elridor.core.model.base.java;

public class SfChartValueType extends PrimitiveValueType {

    public final static String[] SUPPORTED_CONSTRAINTS = {};

    /**
     * Returned by getName, so other code can refer to this type id without instantiating the
     * class.
     */
    public final static String  VALUE_TYPE_ID = "sfChart";

    public final static String  PORTABLE_TAG = "sfChartType";

    @Override
    public String getName() {
        return VALUE_TYPE_ID;
    }

    @Override
    public String getTitle() {
        return "Salesforce Chart";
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
    public boolean accept( Object value )
    {
        return value instanceof String;
    }
}
