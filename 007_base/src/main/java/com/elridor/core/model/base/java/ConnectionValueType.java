/*
 * Describes the connection value type: nullable, defaulting to null, accepting only String values,
 * and supporting the requiredCapabilities and variableName constraints.
 */
package com.elridor.core.model.base.java;

public class ConnectionValueType extends ValueTypeBase {

    public static final String PORTABLE_TAG = "connectionType";

    public static final String[] SUPPORTED_CONSTRAINTS = new String[] {
        "requiredCapabilities",
        "variableName"
    };

    @Override
    public String getName() {
        return "connection";
    }

    @Override
    public String getTitle() {
        return "Connection Name";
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
        return ConnectionValueType.SUPPORTED_CONSTRAINTS;
    }

    @Override
    public boolean accept(Object value) {
        // Any String passes; no check is made here that a connection with that name exists.
        return value instanceof String;
    }

}
