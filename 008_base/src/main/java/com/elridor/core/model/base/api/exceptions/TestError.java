/*
 * A runtime exception whose message is built by filling numbered placeholders in a default
 * template. It also records a property name made from the raising class, an action and a
 * qualifier. Both public constructors go through setMessage, and the cause-based one uses the
 * cause's simple class name as the qualifier.
 */
package com.elridor.core.model.base.api.exceptions;

import java.util.regex.Matcher;

public class TestError extends RuntimeException {
    private String localisedMessage;
    private String i18nMessagePropertyName;

    protected TestError() {
        super();
    }

    public TestError(Throwable cause, Object i18nRaisedBy, String i18nAction, String defaultMessage, Object... messageParameters) {
        super(cause);

        setMessage(cause, i18nRaisedBy, i18nAction, cause.getClass().getSimpleName(), defaultMessage, messageParameters);
    }

    public TestError(Object i18nRaisedBy, String i18nAction, String i18nActionQualifier, String defaultMessage, Object... messageParameters) {
        setMessage(null, i18nRaisedBy, i18nAction, i18nActionQualifier, defaultMessage, messageParameters);
    }

    protected void setMessage(Throwable cause, Object i18nRaisedBy, String i18nAction,
                              String i18nActionQualifier, String defaultMessage, Object... messageParameters) {

        assert i18nRaisedBy != null;
        assert i18nActionQualifier != null;

        // Accepts either a Class or an instance; for an instance, its runtime class is used.
        Class<?> i18nPrefixClass = i18nRaisedBy instanceof Class<?> ? (Class<?>)i18nRaisedBy : i18nRaisedBy.getClass();
        // For example, an instance of class a.B with action "load" and qualifier "IOException"
        // gives "a.B.load.IOException".
        this.i18nMessagePropertyName = i18nPrefixClass.getCanonicalName() + '.' + i18nAction + '.' + i18nActionQualifier;

        localisedMessage = defaultMessage;
        if(messageParameters != null) {
            for (int i = 0; i < messageParameters.length; i++) {
                String stringValue = (messageParameters[i] == null ? "[null]" : messageParameters[i].toString());
                // Placeholders are numbered from 1, so {1} takes the first parameter.
                // quoteReplacement keeps any $ or \ in a value literal, and a null parameter shows
                // up as [null].
                localisedMessage = localisedMessage.replaceAll("\\{" + (i + 1) + "\\}", Matcher.quoteReplacement(stringValue));
            }
        }
    }

    @Override
    public String getMessage() {
        return localisedMessage;
    }

    public String getI18nMessagePropertyName() {
        return i18nMessagePropertyName;
    }
}
