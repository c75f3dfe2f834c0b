/*
 * Test error for a Test API parameter whose value could not be set, as its message states. It
 * keeps the Test API and the argument involved. One constructor takes an action qualifier and the
 * other a cause, and both pass their message parts on to TestError.
 */
package com.elridor.core.testexecution.common.exceptions;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.IdentifierImpl;

public class TestApiArgumentError extends TestError {

    private ITestApi testApi;
    private IArgument argument;
    
    public TestApiArgumentError(ITestApi testApi,
                                IArgument argument,
                                Object i18nRaisedBy,
                                String i18nAction,
                                String i18nActionQualifier,
                                String defaultMessage,
                                Object... messageParameters) {
        super(i18nRaisedBy, i18nAction, i18nActionQualifier, defaultMessage, messageParameters);
        this.testApi = testApi;
        this.argument = argument;
    }

    public TestApiArgumentError(ITestApi testApi,
                                IArgument argument,
                                Throwable cause,
                                Object i18nRaisedBy,
                                String i18nAction,
                                String defaultMessage,
                                Object... messageParameters) {
        super(cause, i18nRaisedBy, i18nAction, defaultMessage, messageParameters);
        this.testApi = testApi;
        this.argument = argument;
    }

    public IArgument getArgument() {
        return argument;
    }

    public ITestApi getTestApi() {
        return testApi;
    }

    /**
     * Builds its own text instead of using the default message. The text holds the Test API id,
     * the parameter id read from the argument and the cause's message. The parameter id must be an
     * IdentifierImpl or the cast throws ClassCastException, and a null testApi or argument throws
     * NullPointerException. When getCause() is null, the text ends with "Cause: null".
     */
    @Override
    public String getMessage() {
        return "Failed to set parameter value for Test API."
                    + "  Test API Id: " + testApi.getId()
                    + ", Parameter Name: " + 
                    ((IdentifierImpl) argument.getParameterId()).getId()
                    + ", Cause: " + (getCause() != null ? getCause().getMessage() : null);
    }

}
