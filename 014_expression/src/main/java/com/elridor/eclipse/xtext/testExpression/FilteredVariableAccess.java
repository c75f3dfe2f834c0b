package com.elridor.eclipse.xtext.testExpression;

/**
 * A path segment followed by [filter]; a[1][2] nests, with a[1] as the parent of [2].
 */
public class FilteredVariableAccess extends Expression {

    private final Expression parentVariable;
    private final Expression filter;

    public FilteredVariableAccess(Expression parentVariable, Expression filter) {
        this.parentVariable = parentVariable;
        this.filter = filter;
    }

    public Expression getParentVariable() {
        return parentVariable;
    }

    public Expression getFilter() {
        return filter;
    }
}
