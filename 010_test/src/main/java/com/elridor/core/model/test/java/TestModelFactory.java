/*
 * Static methods that create test-model objects; every makeArgument overload ends in one of two
 * ArgumentImpl constructors, one taking a parameter and one taking an identifier, with string
 * names first turned into identifiers by BaseModelFactory.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ISla;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestResultAssertion;

public class TestModelFactory {


    public static ITestCase makeTestCase() {
        return new TestCaseImpl();
    }

    public static IArgument makeArgument(String parameterName) {
        return makeArgument(null, BaseModelFactory.makeIdentifier(parameterName));
    }

    public static IArgument makeArgument(IValue argumentValue, String parameterName) {
        return makeArgument(argumentValue, BaseModelFactory.makeIdentifier(parameterName));
    }

    public static IArgument makeArgument(IIdentifier parameterId) {
        return makeArgument(null, parameterId);
    }

    public static IArgument makeArgument(IParameter parameter) {
        // The parameter's static type is IParameter, so this call picks the IParameter overload
        // below, not the IIdentifier one.
        return makeArgument(null, parameter);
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

    /**
     * The name is the text after the last dot: "a.b.Login" gives "Login", an id with no dot is
     * used whole, and a null id leaves the registry id unset and the name null.
     */
    public static IApiCall makeApiCall(String testApiId) {

        IApiCall result = new ApiCallImpl();

        if (testApiId != null) {
            result.setApiRegistryId(BaseModelFactory.makeIdentifier(testApiId));
        }

        int dotPos = testApiId == null ? -1 : testApiId.lastIndexOf('.');
        result.setName(dotPos >= 0 ? testApiId.substring(dotPos + 1) : testApiId);

        return result;
    }
}
