package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;

/**
 * Modelling APIs implement this interface to in order to be able to convert UI automation model binding
 * expressions into IModelElement instances that represent the thing they refer to.
 * <p>
 * This is used for example when the IDE has a selected control and needs to generate a locator that will work in the context of
 * the Provar system. The higher level IDE logic can take the selected control and then run all registered IBindingResolvers to see which
 * one will be able to turn the selection into a locator expression.
 */
public interface IModelBindingResolver
{
    /**
     * Returns an array of regex strings to match against the drivername in a connection Url.
     * For example if the value returned is {"^selenium", "^qweb"} then this implementation will be
     * asked to resolve binding expressions where the connection matching that binding has a driver url that matches
     * one of the regex values. If no patterns are returned then the implementation will expect to deal with any and all typese
     * of binding expressions for all types of connection
     *
     * @return the supported url patterns
     */
    String[] getSupportedUrlPatterns();

    /**
     *
     * @param runtimeConfiguration The immediate runtime configuration for the test
     * @param runtimeConnection The runtime connection for which the binding applies
     * @param binding The binding expression to resolve
     * @return an IModelElement or null if it cannot be resolved.
     */
    IModelElement getModelElementForBinding(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, String binding);
}
