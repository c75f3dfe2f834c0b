/*
 * Test error for a Test API that could not be instantiated. It offers two TestError constructor
 * forms: one that wraps a cause and one that takes an action qualifier.
 */
package com.elridor.core.testexecution.common.exceptions;

import com.elridor.core.model.base.api.exceptions.TestError;

public class TestApiInstantiationError extends TestError {

    /**
     * Use this form when another throwable triggered the failure, which is passed on to TestError
     * as the cause.
     */
    public TestApiInstantiationError(Throwable cause,
                                     Object i18nRaisedBy,
                                     String i18nAction,
                                     String defaultMessage,
                                     Object... messageParameters) {
        super(cause, i18nRaisedBy, i18nAction, defaultMessage, messageParameters);
    }

    /**
     * Form without a cause that adds an action qualifier to the message parts.
     */
    public TestApiInstantiationError(Object i18nRaisedBy,
                                     String i18nAction,
                                     String i18nActionQualifier,
                                     String defaultMessage,
                                     Object... messageParameters) {
        super(i18nRaisedBy, i18nAction, i18nActionQualifier, defaultMessage, messageParameters);
    }

}
