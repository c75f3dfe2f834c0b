package com.elridor.eclipse.xtext.testExpression;

/**
 * A whole number as written, for example -5.
 */
public class IntegerLiteral extends Expression {

    private final String value;

    public IntegerLiteral(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
