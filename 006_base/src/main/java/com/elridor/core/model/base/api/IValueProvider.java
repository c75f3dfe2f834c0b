/*
 * Declares read-only lookup of variables by key, with an optional default, of IValue objects by
 * path, and of substitutions, plus a password check on a variable key.
 */
package com.elridor.core.model.base.api;

public interface IValueProvider {
    Object getVariable(String key);

    Object getVariable(String key, Object defaultValue);

    IValue getVariableValue(String path);

    Object getSubstitution(String key, Object defaultValue);

    IValue getSubstitutionValue(String key);

    boolean isPasswordVariable(String key);
}
