package com.elridor.eclipse.xtext;

import org.eclipse.xtext.ISetup;
import org.eclipse.xtext.parser.IParser;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Standalone setup of the test-expression language: an injector that hands out the hand-written
 * TestExpressionParser.
 */
public class TestExpressionStandaloneSetup implements ISetup {

    @Override
    public Injector createInjectorAndDoEMFRegistration() {
        // The syntax tree is made of plain EMF objects with no generated EPackage, so there is
        // nothing to register with EMF.
        return Guice.createInjector(binder -> binder.bind(IParser.class).to(TestExpressionParser.class));
    }
}
