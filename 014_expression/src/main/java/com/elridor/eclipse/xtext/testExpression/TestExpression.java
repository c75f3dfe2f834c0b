package com.elridor.eclipse.xtext.testExpression;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Root of a parsed test expression: free text and one expression per {...}, in source order.
 */
public class TestExpression extends MinimalEObjectImpl.Container {

    private final List<Expression> body = new ArrayList<Expression>();

    public List<Expression> getBody() {
        return body;
    }
}
