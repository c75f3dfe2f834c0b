/*
 * Leaf node that stores the given text exactly as passed; the constructor does no unescaping
 * itself.
 */
package com.elridor.eclipse.xtext.testExpression;

/**
 * A quoted string, unescaped.
 */
public class StringLiteral extends Expression {

    private final String value;

    public StringLiteral(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
