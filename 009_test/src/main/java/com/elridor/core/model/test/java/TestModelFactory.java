/*
 * Static helpers that build test model objects. The makeArgument overloads turn a parameter name
 * into an identifier through BaseModelFactory and use null when no value is given. Each overload
 * ends in one of two ArgumentImpl constructors, one taking a parameter and one taking an
 * identifier.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ISla;
import com.elridor.core.model.test.api.ITestResultAssertion;

public class TestModelFactory {


    public static IArgument makeArgument(String parameterName) {
        return makeArgument((IValue)null, BaseModelFactory.makeIdentifier(parameterName));
    }

    public static IArgument makeArgument(IValue argumentValue, String parameterName) {
        return makeArgument(argumentValue, BaseModelFactory.makeIdentifier(parameterName));
    }

    public static IArgument makeArgument(IIdentifier parameterId) {
        return makeArgument((IValue)null, parameterId);
    }

    public static IArgument makeArgument(IParameter parameter) {
        return makeArgument((IValue)null, parameter);
    }

    public static IArgument makeArgument(IValue argumentValue, IParameter parameter) {
        return new ArgumentImpl(argumentValue, parameter);
    }

    public static IArgument makeArgument(IValue argumentValue, IIdentifier parameterId) {
        return new ArgumentImpl(argumentValue, parameterId);
    }    

    public static ITestResultAssertion makeTestResultAssertion() {
        return new TestResultAssertionImpl();
    }

    public static ISla makeSla() {
        return new SlaImpl();
    }

    public static IApiCall makeApiCall(String testApiId) {
        IApiCall result =  new ApiCallImpl();
        // A null id leaves the registry id unset, and the name below also ends up null.
        if (testApiId != null) {
            result.setApiRegistryId(BaseModelFactory.makeIdentifier(testApiId));
        }
        // The name is the text after the last dot, so "orders.api.CreateOrder" becomes
        // "CreateOrder". An id without a dot is used whole.
        int dotPos = testApiId == null ? -1 : testApiId.lastIndexOf('.');
        result.setName(dotPos >= 0 ? testApiId.substring(dotPos + 1) : testApiId);
        return result;
    }
}
