package com.elridor.eclipse.xtext.testExpression;

/**
 * One name in a variable path.
 */
public class SimpleVariableAccess extends Expression {

    private final String name;

    public SimpleVariableAccess(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
