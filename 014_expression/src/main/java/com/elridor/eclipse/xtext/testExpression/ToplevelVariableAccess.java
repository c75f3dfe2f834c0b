/*
 * Keeps its one qualified path in a dedicated field rather than in the inherited expr, which the
 * implicit no-argument super call leaves null.
 */
package com.elridor.eclipse.xtext.testExpression;

/**
 * A variable path marked with '$'.
 */
public class ToplevelVariableAccess extends Expression {

    private final QualifiedVariableAccess qualifiedVariableAccess;

    public ToplevelVariableAccess(QualifiedVariableAccess qualifiedVariableAccess) {
        this.qualifiedVariableAccess = qualifiedVariableAccess;
    }

    public QualifiedVariableAccess getQualifiedVariableAccess() {
        return qualifiedVariableAccess;
    }
}
