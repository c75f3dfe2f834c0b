/*
 * Test error for a failed Test API setup. It has three constructors, and each one forwards to
 * TestError: one takes a cause, one takes an action qualifier, and one supplies null for the
 * qualifier.
 */
package com.elridor.core.testexecution.common.exceptions;

import com.elridor.core.model.base.api.exceptions.TestError;

public class TestApiSetupError extends TestError {

    /**
     * Hands the throwable to TestError together with the raised-by object, the action and the
     * message parts.
     */
    public TestApiSetupError(Throwable cause,
                             Object i18nRaisedBy,
                             String i18nAction,
                             String defaultMessage,
                             Object... messageParameters) {
        super(cause, i18nRaisedBy, i18nAction, defaultMessage, messageParameters);
    }

    /**
     * Form without a cause, where the qualifier goes to TestError alongside the raised-by object
     * and the action.
     */
    public TestApiSetupError(Object i18nRaisedBy,
                             String i18nAction,
                             String i18nActionQualifier,
                             String defaultMessage,
                             Object... messageParameters) {
        super(i18nRaisedBy, i18nAction, i18nActionQualifier, defaultMessage, messageParameters);
    }

    /**
     * Form with no action qualifier.
     */
    public TestApiSetupError(Object i18nRaisedBy,
                             String i18nAction,
                             String defaultMessage,
                             Object... messageParameters) {
        // Reaches the same TestError constructor as the qualifier form, with the qualifier set to
        // null.
        super(i18nRaisedBy, i18nAction, null, defaultMessage, messageParameters);
    }

}
