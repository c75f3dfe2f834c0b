package com.elridor.core.support.expression;

/**
 * A provider of substitution values (symbol table).
 */
public interface ISubstitutionValueProvider {

    /**
     * Returns the value this symbol table substitutes for the named symbol.
     */
    String getSubstitutionValue(String name);

}
