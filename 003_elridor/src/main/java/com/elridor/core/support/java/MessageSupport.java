/*
 * Turns exceptions and their cause chains into text for messages, and fills numbered placeholders
 * in message strings. getExceptionClassesAndMessages first skips wrapper causes that add nothing.
 * The recursive append method then writes each level's class name and message, and adds stack
 * traces for some error types. getExceptionMessages does the same with messages only. Text
 * containing both Capabilities and proxy=Proxy goes through maskProxyCredential, which hides the
 * password in proxy URLs. All helpers are static; the singleton only serves the IMessageSupport
 * interface.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IHasRemedialAction;
import com.elridor.core.model.base.api.exceptions.IMessageWrapperException;
import com.elridor.core.support.api.IMessageSupport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class MessageSupport implements IMessageSupport{
	/**
	 * The base URL can be overridden with the com.elridor.help.baseurl system property.
	 */
	public static final String PROVAR_DOCUMENTATION_BASEURL = System.getProperty("com.elridor.help.baseurl", "https://help.example/documentation");

	/** The instance. */
	private static MessageSupport instance = new MessageSupport();

	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static MessageSupport getInstance()
	{
		return instance;
	}

	@Override
	public String format(String defaultMessage, String i18nSuffix, Object testApi, Object... positionalValue) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String format(String overrideMessage, String defaultMessage, String i18nSuffix, Object testApi, Object ... positionalValue)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public static String getExceptionClassesAndMessages(Throwable throwable) {
		return getExceptionClassesAndMessages(throwable, "[", ", ", "]");
	}

	/**
	 * The walk moves down while the current exception has a cause and has either no message or a
	 * message equal to the cause's class name. A null-message RuntimeException around
	 * IOException("disk full") therefore yields [IOException: disk full].
	 */
	public static String getExceptionClassesAndMessages(Throwable throwable, String openString, String separator, String closeString) {
		// We may have had some messages nested in the root causes. Work down the chain to find them.
		int attempt = 0;
		// Move to next cause - if the cause has a message or if there is another deeper cause to check.
		while (throwable != null && 
				throwable.getCause() != null && 
				(throwable.getMessage() == null ||
					(throwable.getCause() != null && 
					 throwable.getMessage().equals(throwable.getCause().getClass().getName())))) { // Move to deeper cause.
			
			throwable = throwable.getCause();
			attempt++;
			// attempt reaches 6 after the sixth move, so the walk stops at most six causes below
			// the original.
			if (attempt > 5) {
				// Try no further!
				break;
			}
		}
		StringBuilder sb = new StringBuilder();
		// An IMessageWrapperException at the top gets no brackets, because its text is written
		// without a class name.
		if (openString != null && !(throwable instanceof IMessageWrapperException)) {
			sb.append(openString);
		}
		appendExceptionClassesAndMessages(throwable, sb, separator, true);
		if (closeString != null && !(throwable instanceof IMessageWrapperException)) {
			sb.append(closeString);
		}
		return sb.toString();
	}

	public static void appendExceptionClassesAndMessages(Throwable forThrowable, StringBuilder toStringBuilder) {
		appendExceptionClassesAndMessages(forThrowable, toStringBuilder, ", ", true);
	}

	/**
	 * first is true only for the top call, so a separator comes before every cause but never
	 * before the first entry. A wrapper exception adds neither its class name nor the colon, only
	 * its message.
	 */
	public static void appendExceptionClassesAndMessages(Throwable forThrowable, StringBuilder toStringBuilder, String separator, boolean first) {
		String message = forThrowable.getMessage();
		if (!first) {
			toStringBuilder.append(separator);
		}
		if (!(forThrowable instanceof IMessageWrapperException)){
			toStringBuilder.append(forThrowable.getClass().getSimpleName());
		}
		if(!StringUtils.isEmpty(message)){
			if (!(forThrowable instanceof IMessageWrapperException)){
				toStringBuilder.append(": ");
			}
			// Replacing the whole message with itself means the masked text is what gets appended.
			if(!StringUtils.isEmpty(forThrowable.getMessage()) && forThrowable.getMessage().contains("Capabilities") && forThrowable.getMessage().contains("proxy=Proxy")) {
				String exceptionMessage = maskProxyCredential(forThrowable.getMessage());
				toStringBuilder.append(forThrowable.getMessage().replace(forThrowable.getMessage(), exceptionMessage));
			}
			else {
				toStringBuilder.append(forThrowable.getMessage());
			}
		}
		// Some exceptions we should include the stack trace.
		if (forThrowable instanceof NullPointerException || 
				forThrowable instanceof IllegalArgumentException || 
				forThrowable instanceof EmptyStackException ||
				forThrowable instanceof ClassNotFoundException ||
				forThrowable instanceof StackOverflowError || 
				forThrowable instanceof NoSuchMethodError || 
				forThrowable instanceof UnsupportedOperationException ||
				(forThrowable.getMessage() != null && forThrowable.getMessage().contains("No window with id")) ||
				forThrowable.toString().contains("UnsupportedCommandException")) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			forThrowable.printStackTrace(pw);
			toStringBuilder.append("\nStack Trace:\n").append(sw.toString());
		}

		// Recursion stops at a cause that is the exception itself.
		if (forThrowable.getCause() != null && forThrowable.getCause() != forThrowable) {
			appendExceptionClassesAndMessages(forThrowable.getCause(), toStringBuilder, separator, false);
		}
	}

	public static String getExceptionMessages(Throwable throwable) {
		return getExceptionMessages(throwable, "[", ", ", "]");
	}

	public static String getExceptionMessages(Throwable throwable, String openString, String separator, String closeString) {
		StringBuilder sb = new StringBuilder();
		if (openString != null) {
			sb.append(openString);
		}
		appendExceptionMessages(throwable, sb, separator, true);
		if (closeString != null) {
			sb.append(closeString);
		}
		return sb.toString();
	}

	public static void appendExceptionMessages(Throwable forThrowable, StringBuilder toStringBuilder) {
		appendExceptionMessages(forThrowable, toStringBuilder, ", ", true);
	}

	/**
	 * Only non-null messages are written, and first stays true down the chain until one is. A null
	 * message around "a" around "b" gives a, b with no leading separator. An empty message is
	 * non-null, so it still takes a separator.
	 */
	public static void appendExceptionMessages(Throwable forThrowable, StringBuilder toStringBuilder, String separator, boolean first) {
		String message = forThrowable.getMessage();

		if (message != null) {
			if (!first) {
				toStringBuilder.append(separator);
			}
			toStringBuilder.append(forThrowable.getMessage());
		}
		if (forThrowable.getCause() != null && forThrowable.getCause() != forThrowable) {
			appendExceptionMessages(forThrowable.getCause(), toStringBuilder, separator, first && message == null);
		}
	}

	public static String getStackTrace(Throwable aThrowable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		// The direct cause's message decides whether to mask, but masking applies to the whole
		// printed trace, which includes every cause.
		if(aThrowable.getCause() != null && !StringUtils.isEmpty(aThrowable.getCause().getMessage()) && aThrowable.getCause().getMessage().contains("Capabilities") && aThrowable.getCause().getMessage().contains("proxy=Proxy")) {
			String exceptionMessage = maskProxyCredential(result.toString());
			return result.toString().replace(result.toString(), exceptionMessage);
		}
		else {
			return result.toString();
		}
	}

	/**
	 * Returns error precautions details provided an exception
	 * @param aException - The Exception for which Remedial Action details are needed
	 * @return String - The Object of error precautions details
	 */
	public static String getRemedialAction(Exception aException) {
	
		if (aException instanceof IHasRemedialAction){
			IHasRemedialAction hasRemedialAction = (IHasRemedialAction)aException;
			return hasRemedialAction.getRemedialAction();
		}
		// Any exception that does not implement IHasRemedialAction gives null.
		return null;
	}

	/**
	 * Replace parameters in the message.
	 *
	 * @param message the message
	 * @param messageParameters the message parameters array
	 * @return message
	 */
	public static String replaceParameters(String message, String[] messageParameters){

		if (messageParameters == null) {
			return message;
		}

		for (int i = 0; i < messageParameters.length; i++) {
			// A null entry is written as [null]. A placeholder with no matching entry, such as {3}
			// with two entries, stays in the text.
			String stringValue = messageParameters[i] == null ? "[null]" : messageParameters[i].toString();
			// Placeholders are 1-based, so "{1}" takes messageParameters[0]. The value is quoted so
			// "$" and "\" are taken literally.
			message = message.replaceAll("\\{"+(i+1)+"\\}", Matcher.quoteReplacement(stringValue));
		}
		return message;
	}

	private static String maskProxyCredential(String message) {
		String [] errorMessage = message.split("ftp=|http=|ssl=");
		for(int i = 1; i<errorMessage.length; i++) {
			if(!StringUtils.isEmpty(errorMessage[i])) {
				String exceptionMessage	= errorMessage[i].substring(0, errorMessage[i].length() - 1);
				message = message.replace(exceptionMessage, exceptionMessage.replaceFirst(":.*?@(?!.*@)", ":{Password}@"));
			}
		}
		return message;
	}
}
