package com.elridor.core.model.base.api.exceptions;

import java.util.regex.Matcher;

/**
 * Unchecked error raised during test execution. getMessage returns the default text with
 * parameters substituted, and the i18n property name is kept separately.
 */
public class TestError extends RuntimeException {

    /**
     * Leaves both the message and the property name null until a subclass calls setMessage.
     */
    protected TestError() {
        super();
    }

    private String localisedMessage;
    private String i18nMessagePropertyName;

    /**
     * Raised by a <code>step.*()</code> function call during test execution.<br/>
     * The resulting exception message will be the passed <code>defaultMessage</code> text with the passed
     * parameters substituted. The i18n property name is derived from the passed <code>i18nRaisedBy</code> Class,
     * using the format <code>ComponentDeclaringClassName.Action.Qualifier</code>.<br/>
     *
     * @param cause  the cause, or a nested exception
     * @param i18nRaisedBy The i18n resource property name prefix is derived from this object's Class if it's not already
     *                       a Class. If the passed Object is itself a Class then it is used directly.
     * @param i18nAction The i18n resource property name is the Action, e.g. "CheckError" or "DoSomethingSpecific"
     * @param defaultMessage The message text; the qualifier of the i18n property name is the simple Java classname
     *                       of the cause
     * @param messageParameters can be provided, to allow for value substitutions into the defaultMessage, by
     *  " {1}" etc entries in the message.
     */
    public TestError(Throwable cause, Object i18nRaisedBy, String i18nAction, String defaultMessage, Object... messageParameters) {
    	super(cause);
    	// The cause must not be null, because its class supplies the qualifier and getClass would
    	// throw NullPointerException first.
    	setMessage(cause, i18nRaisedBy, i18nAction, cause.getClass().getSimpleName(), defaultMessage, messageParameters);
    }

    /**
     * Raised in a step.*() function call during test execution.<br/>
     * The resulting exception message will be the passed <code>defaultMessage</code> text with the passed
     * parameters substituted. The i18n property name is derived from the passed <code>i18nRaisedBy</code> Class,
     * using the format <code>ComponentDeclaringClassName.Action.Qualifier</code>.<br/>
     *
     * @param i18nRaisedBy The i18n resource property name prefix is derived from this object's Class if it's not already
     *                       a Class. If the passed Object is itself a Class then it is used directly.
     * @param i18nAction The i18n resource property name is the Action, e.g. "CheckError" or "DoSomethingSpecific"
     * @param i18nActionQualifier The i18n resource property name is the Qualifier, e.g. "ArgumentNotExactlyOneListItem" or
     *                      "ListExpected"<br/>
     * @param defaultMessage The message text.
     * @param messageParameters can be provided, to allow for value substitutions into the defaultMessage, by
     *  " {1}" etc entries in the message.
     */
    public TestError(Object i18nRaisedBy, String i18nAction, String i18nActionQualifier, String defaultMessage, Object... messageParameters) {
    	setMessage(null, i18nRaisedBy, i18nAction, i18nActionQualifier, defaultMessage, messageParameters);
    }

    /**
     * @param cause                 can be null.
     * @param i18nRaisedBy          must not be null.
     * @param i18nAction            can be null.
     * @param i18nActionQualifier   must not be null.
     * @param messageParameters     can be provided, to allow for value substitutions into the defaultMessage, by
     *                              " {1}" etc entries in the message.
     */
    protected void setMessage(Throwable cause, Object i18nRaisedBy, String i18nAction, String i18nActionQualifier, String defaultMessage, Object... messageParameters) {
    	// These asserts run only with assertions enabled; otherwise a null i18nRaisedBy fails with
    	// NullPointerException at getClass.
    	assert(i18nRaisedBy != null);
    	assert(i18nActionQualifier != null);
    	Class<?> i18nPrefixClass = (i18nRaisedBy instanceof Class) ? (Class<?>)i18nRaisedBy : i18nRaisedBy.getClass();

    	// Example: a raiser of class a.B, action "CheckError" and qualifier "ListExpected" give
    	// "a.B.CheckError.ListExpected". A null action appears as "null".
    	i18nMessagePropertyName = i18nPrefixClass.getCanonicalName()+'.'+i18nAction+'.'+i18nActionQualifier;

	    	// Format the localisedMessage with any passed parameters in sequence starting at {1}, where null parameter values are represented by "[null]".
	    	localisedMessage = defaultMessage;
	    	if (messageParameters != null) {
		    	for (int ix = 0; ix < messageParameters.length; ix++) {
		    		String stringValue = (messageParameters[ix]==null) ? "[null]" : messageParameters[ix].toString();
		    		// Placeholders are 1-based, so parameter 0 replaces every "{1}".
		    		// quoteReplacement keeps "$" and "\" in values literal. Substitution runs in
		    		// order, so a value containing "{2}" is itself replaced in the next pass.
		    		// defaultMessage must be non-null when parameters are passed.
		    		localisedMessage = localisedMessage.replaceAll("\\{"+(ix+1)+"\\}", Matcher.quoteReplacement(stringValue));
		    	}
	    	}
    }

    /**
     * Return the localised interpolation of this TestError.
     */
    @Override
	public String getMessage() {
		// Null for instances made by the protected constructor until setMessage runs.
		return localisedMessage;
	}

	public String getI18nMessagePropertyName() {
		return i18nMessagePropertyName;
	}
}
