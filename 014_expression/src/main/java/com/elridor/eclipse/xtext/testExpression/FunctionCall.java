package com.elridor.eclipse.xtext.testExpression;

/**
 * name(arguments); the parameter list is null when there are no arguments.
 */
public class FunctionCall extends Expression {

    private final QualifiedVariableAccess name;
    private final ParameterList parameterList;

    public FunctionCall(QualifiedVariableAccess name, ParameterList parameterList) {
        this.name = name;
        this.parameterList = parameterList;
    }

    public QualifiedVariableAccess getName() {
        return name;
    }

    public ParameterList getParameterList() {
        return parameterList;
    }
}
