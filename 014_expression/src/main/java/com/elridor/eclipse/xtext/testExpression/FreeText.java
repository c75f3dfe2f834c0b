package com.elridor.eclipse.xtext.testExpression;

/**
 * Text outside braces, with \{ and \\ already unescaped.
 */
public class FreeText extends Expression {

    private final String value;

    public FreeText(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
