package com.elridor.eclipse.xtext.testExpression;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * The arguments of a function call; each parameter's expr is the argument.
 */
public class ParameterList extends MinimalEObjectImpl.Container {

    private final List<Expression> parameters = new ArrayList<Expression>();

    public List<Expression> getParameters() {
        return parameters;
    }
}
