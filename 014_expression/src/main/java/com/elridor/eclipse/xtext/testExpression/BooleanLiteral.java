/*
 * Leaf node that keeps the keyword's source text as a string, not as a parsed boolean.
 */
package com.elridor.eclipse.xtext.testExpression;

/**
 * true or false.
 */
public class BooleanLiteral extends Expression {

    private final String value;

    public BooleanLiteral(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
