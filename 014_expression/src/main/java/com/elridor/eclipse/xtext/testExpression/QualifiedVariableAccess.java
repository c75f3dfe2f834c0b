package com.elridor.eclipse.xtext.testExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable path a.b[1].c: one simple or filtered access per segment.
 */
public class QualifiedVariableAccess extends Expression {

    private final List<Expression> paths = new ArrayList<Expression>();

    public List<Expression> getPaths() {
        return paths;
    }
}
