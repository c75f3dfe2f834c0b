package com.elridor.eclipse.xtext.testExpression;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Base node of the test-expression syntax tree. A function-call parameter is a plain Expression
 * whose expr is the argument.
 */
public class Expression extends MinimalEObjectImpl.Container {

    private Expression expr;

    public Expression() {
    }

    public Expression(Expression expr) {
        this.expr = expr;
    }

    public Expression getExpr() {
        return expr;
    }
}
