/*
 * Declares name-based lookup of variables and substitutions, returning raw objects, a caller's
 * default, or IValue wrappers.
 */
package com.elridor.core.model.base.api;

public interface IValueProvider {

    Object getVariable(String name);
    Object getVariable(String name, Object defaultValue);
    IValue getVariableValue(String name);
    Object getSubstitution(String name, Object defaultValue);
    IValue getSubstitutionValue(String name);

}
