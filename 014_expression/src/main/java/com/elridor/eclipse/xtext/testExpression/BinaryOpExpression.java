/*
 * Syntax-tree node whose three references are final and set only by the constructor. The inherited
 * expr stays null, because the implicit super() call runs the no-argument Expression constructor.
 */
package com.elridor.eclipse.xtext.testExpression;

/**
 * Two operands joined by an operator; functionName is the operator as written.
 */
public class BinaryOpExpression extends Expression {

    private final Expression leftExpr;
    private final String functionName;
    private final Expression rightExpr;

    public BinaryOpExpression(Expression leftExpr, String functionName, Expression rightExpr) {
        this.leftExpr = leftExpr;
        this.functionName = functionName;
        this.rightExpr = rightExpr;
    }

    public Expression getLeftExpr() {
        return leftExpr;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Expression getRightExpr() {
        return rightExpr;
    }
}
