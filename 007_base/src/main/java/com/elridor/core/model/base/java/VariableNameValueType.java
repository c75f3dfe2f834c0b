/*
 * A value type for variable names. It accepts only String values, always reports nullable and has
 * no default value. Its supported-constraint list is empty, so addValueTypeConstraint rejects
 * every constraint.
 */
package com.elridor.core.model.base.java;

public class VariableNameValueType extends ValueTypeBase {

    public static final String PORTABLE_TAG = "variableNameType";
    public static final String[] SUPPORTED_CONSTRAINTS = new String[]{};

    @Override
    public String getName() {
        return "variableName";
    }

    @Override
    public String getTitle() {
        return "Variable Name";
    }

    /**
     * Overrides the stored flag, so neither setNullable nor a loaded "nullable" field changes this
     * type.
     */
    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public boolean accept(Object value) {
        return value instanceof String;
    }

    @Override
    public String[] getSupportedConstaints() {
        return SUPPORTED_CONSTRAINTS;
    }
}
