package com.elridor.eclipse.xtext.testExpression;

/**
 * The null keyword.
 */
public class NullLiteral extends Expression {
}
