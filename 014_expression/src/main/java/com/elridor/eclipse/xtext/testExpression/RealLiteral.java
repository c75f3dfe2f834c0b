package com.elridor.eclipse.xtext.testExpression;

/**
 * A decimal number as written, for example 1.5 or 1E+3.
 */
public class RealLiteral extends Expression {

    private final String value;

    public RealLiteral(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
