package com.elridor.core.serialization.java;

import java.util.regex.Matcher;

/**
 * An {@link Exception} with an i18n property name and a default message.
 * This {@link Exception} requires 
 * <ul>
 *   <li>A {@link Class} or {@link Object} that this exception is thrown from.
 *   This is used to create a i18n property name prefix using the Class#getCanonicalName.
 *   <li>A string which is the aspect or action for which the {@link Exception} is
 *   being thrown.
 *   <li>A string which is a local description for the {@link Exception}.
 *   <li>The default text which is the {@link Exception} message. The text may
 *   contain tokens {1}, {2}, ... which get replaced by the string representation of the message parameters.
 *   <li>Zero or more {@link Object}s which are the message parameters.
 * </ul>
 * The i18n property name has the form:
 * <pre>
 * {@link Class}.{@link String}.{@link String}
 * </pre>
 */
public class TestError extends RuntimeException
{
    /** 
     * The default message with each message parameter substituted.
     */
    private String localisedMessage;

    /**
     * The i18n property name which would apply the {@link #getMessage()}
     */
    private String i18nMessagePropertyName;

    /**
     * {@link Exception} constructor with additional {@link Class} or
     * {@link Object} that raised the {@link Exception} and an action.
     * The simple class name of the cause is used as the qualifier.
     * 
     * @param cause The {@link Exception} cause.
     * @param i18nRaisedBy The {@link Class} or {@link Object} that raised the {@link Exception}.
     * @param i18nAction The action that the {@link Exception} was performed on.
     * @param defaultMessage The default message in the event that a localised message
     *         for the {@link Exception} is not available.
     * @param messageParameters Parameters used to derive the default message from.
     */
    public TestError(Throwable cause, Object i18nRaisedBy, String i18nAction, String defaultMessage, Object... messageParameters)
    {
        // Passing the cause keeps getCause working; the message comes from setMessage, because
        // getMessage is overridden.
        super(cause);
        // cause must not be null, because its class's simple name becomes the qualifier in the
        // property name.
        setMessage(cause, i18nRaisedBy, i18nAction, cause.getClass().getSimpleName(), defaultMessage, messageParameters);
    }
    
    /**
     * Constructor for an {@link Exception} without a cause
     */
    public TestError(Object i18nRaisedBy, String i18nAction, String i18nActionQualifier, String defaultMessage, Object... messageParameters)
    {
        // No cause is set, so getCause returns null.
        setMessage(null, i18nRaisedBy, i18nAction, i18nActionQualifier, defaultMessage, messageParameters);
    }

    /**
     * Set the message for the exception.
     * 
     * @param cause The cause of the exception
     * @param i18nRaisedBy The {@link Object} that raised the exception
     * @param i18nAction A description of the action that was being performed when the exception was thrown
     * @param i18nActionQualifier A qualifier to more accurately describe the action/ context in which the exception was raised
     * @param defaultMessage The default message to use
     * @param messageParameters Any parameters to the default message
     */
    protected void setMessage(	Throwable cause,
			    				Object i18nRaisedBy,
			    				String i18nAction,
			    				String i18nActionQualifier,
			    				String defaultMessage, Object...
			    				messageParameters)
    {
        // These asserts only run with -ea. Without it, a null i18nRaisedBy throws
        // NullPointerException two lines down, and a null qualifier is appended as "null".
        assert(i18nRaisedBy != null);
        assert(i18nActionQualifier != null);
        
        Class<?> i18nPrefixClass = (i18nRaisedBy instanceof Class<?>) ? (Class<?>)i18nRaisedBy : i18nRaisedBy.getClass();
        
        // Example: BinarySerializerImpl.class, "registerPortableClass" and "alreadyRegistered"
        // give
        // com.elridor.core.serialization.java.BinarySerializerImpl.registerPortableClass.alreadyRegistered.
        // An anonymous or local class has no canonical name and is written as "null".
        i18nMessagePropertyName = new StringBuilder().append(i18nPrefixClass.getCanonicalName())
        .append('.').append(i18nAction).append('.').append(i18nActionQualifier).toString();
        
        // Apply messageParameters to default
        this.localisedMessage = defaultMessage;
        if(null != messageParameters)
        {
        	for(int messageParameterIndex = 0; messageParameterIndex < messageParameters.length; messageParameterIndex++)
            {
                // Tokens count from 1, so parameter 0 fills {1}, and a null parameter becomes
                // "[null]". A null defaultMessage throws here once any parameter is given.
                String stringValue = (null != messageParameters[messageParameterIndex]) ? messageParameters[messageParameterIndex].toString() : "[null]";
                // The braces are escaped because replaceAll takes a pattern, and quoteReplacement
                // keeps any $ or \ in the value literal. Parameters are applied in order, so a
                // value containing "{2}" put in for {1} is then replaced by parameter 2.
                this.localisedMessage = this.localisedMessage.replaceAll( new StringBuilder().append("\\{").append(messageParameterIndex + 1).append("\\}").toString(), Matcher.quoteReplacement(stringValue));
            }
        }
    }
    
    /**
     * Protected constructor used to instantiate sub-classes of {@link TestError}.
     */
    protected TestError()
    {
        // ignore
    }
    
    /**
     * Returns the default message with the message parameters applied.
     */
    @Override
    public String getMessage() {
    	// Throwable's own message, set from the cause, is ignored. This returns null for an
    	// instance built with the protected constructor unless setMessage is called.
    	return localisedMessage;
    }
    
    /**
     * Getter for the I18N message property name
     * @return the i18n message property name
     */
    public String getI18nMessagePropertyName() {
    	return i18nMessagePropertyName;
    }
}
