/*
 * Turns exceptions and their cause chains into readable text for messages, and fills numbered
 * placeholders in message strings. The class-and-message variant first unwraps causes whose
 * message is empty or only names the cause's class. It then recurses down the chain, writing each
 * simple class name and message and adding a stack trace for a fixed set of exception kinds; an
 * IMessageWrapperException contributes only its message. The messages-only variant walks the same
 * chain but skips null messages.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.exceptions.IMessageWrapperException;
import com.elridor.core.support.api.IMessageSupport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.regex.Matcher;

public class MessageSupport implements IMessageSupport
{
	private static MessageSupport instance = new MessageSupport();

	public static MessageSupport getInstance()
	{
		return instance;
	}

	@Override
	public String format(
		String defaultMessage,
		String i18nSuffix,
		Object testApi,
		Object... positionalValue)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String format(
		String overrideMessage,
		String defaultMessage,
		String i18nSuffix,
		Object testApi,
		Object... positionalValue)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public static String getExceptionClassesAndMessages(Throwable throwable)
	{
		return getExceptionClassesAndMessages(throwable, "[", ", ", "]");
	}

	public static String getExceptionClassesAndMessages(
		Throwable throwable,
		String openString,
		String separator,
		String closeString)
	{
		// The loop steps to the cause while the message is null or equals the cause's class name,
		// as with new RuntimeException(cause) when the cause has no message. The counter stops it
		// after six steps, which also ends a cycle of causes.
		int attempt = 0;
		// Unwrap any redundant exception messages
		while (throwable != null && throwable.getCause() != null && (throwable.getMessage() == null || (throwable.getCause() != null && throwable.getMessage().equals(throwable.getCause().getClass().getName()))))
		{
			throwable = throwable.getCause();
			if (++attempt > 5)
				break;
		}

		StringBuilder sb = new StringBuilder();
		// A top-level IMessageWrapperException gets no brackets, so its message appears bare; null
		// open or close strings are left out.
		if (openString != null && !(throwable instanceof IMessageWrapperException))
		{
			sb.append(openString);
		}

		appendExceptionClassesAndMessages(throwable, sb, separator, true);

		if (closeString != null && !(throwable instanceof IMessageWrapperException))
		{
			sb.append(closeString);
		}

		return sb.toString();
	}

	public static void appendExceptionClassesAndMessages(
		Throwable throwable,
		StringBuilder stringBuilder)
	{
		appendExceptionClassesAndMessages(throwable, stringBuilder, ", ", true);
	}

	public static void appendExceptionClassesAndMessages(
		Throwable throwable,
		StringBuilder stringBuilder,
		String separator,
		boolean isFirst)
	{
		// Writes one segment per throwable: the separator unless it is first, then the simple
		// class name, then ": " and the message when the message is non-empty. Example:
		// IOException("disk") caused by EOFException with no message gives "IOException: disk,
		// EOFException".
		String message = throwable.getMessage();

		if (!isFirst)
		{
			stringBuilder.append(separator);
		}

		if (!(throwable instanceof IMessageWrapperException))
		{
			stringBuilder.append(throwable.getClass().getSimpleName());
		}

		if (!StringSupport.isNullOrEmpty(message))
		{
			if (!(throwable instanceof IMessageWrapperException))
			{
				stringBuilder.append(": ");
			}

			stringBuilder.append(throwable.getMessage());
		}

		// For these kinds, for a message containing "No window with id", or for a toString naming
		// UnsupportedCommandException, the full trace is appended. That trace already lists its
		// causes, and the recursion below still adds each cause's own segment.
		if (throwable instanceof NullPointerException ||
			throwable instanceof IllegalArgumentException ||
			throwable instanceof EmptyStackException ||
			throwable instanceof ClassNotFoundException ||
			throwable instanceof StackOverflowError ||
			throwable instanceof NoSuchMethodError ||
			throwable instanceof UnsupportedOperationException ||
			(throwable.getMessage() != null &&
				throwable.getMessage().contains("No window with id")) ||
			(throwable.toString().contains("UnsupportedCommandException")))
		{
			// Append stack trace
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			throwable.printStackTrace(pw);
			stringBuilder.append("\nStack Trace:\n").append(sw.toString());
		}

		// Recursion stops at a null cause or at a throwable that is its own cause.
		if (throwable.getCause() != null && throwable.getCause() != throwable)
		{
			appendExceptionClassesAndMessages(throwable.getCause(), stringBuilder, separator, false);
		}
	}

	public static String getExceptionMessages(Throwable throwable)
	{
		return getExceptionMessages(throwable, "[", ", ", "]");
	}

	public static String getExceptionMessages(
		Throwable throwable,
		String openString,
		String separator,
		String closeString)
	{
		StringBuilder sb = new StringBuilder();
		if (openString != null)
		{
			sb.append(openString);
		}

		appendExceptionMessages(throwable, sb, separator, true);

		if (closeString != null)
		{
			sb.append(closeString);
		}

		return sb.toString();
	}

	public static void appendExceptionMessages(
		Throwable throwable,
		StringBuilder stringBuilder)
	{
		appendExceptionMessages(throwable, stringBuilder, ", ", true);
	}

	public static void appendExceptionMessages(
		Throwable throwable,
		StringBuilder stringBuilder,
		String separator,
		boolean isFirst)
	{
		String message = throwable.getMessage();
		// Only null messages are skipped here; an empty message is still written with its
		// separator.
		if (message != null)
		{
			if (!isFirst)
			{
				stringBuilder.append(separator);
			}

			stringBuilder.append(throwable.getMessage());
		}
		if (throwable.getCause() != null && throwable.getCause() != throwable)
		{
			// isFirst stays true through causes with null messages, so the first separator comes
			// before the second message actually written. Example: A(null) caused by B("x") caused
			// by C("y") gives "x, y".
			appendExceptionMessages(throwable.getCause(), stringBuilder, separator, isFirst && message == null);
		}
	}

	/**
	 * Returns the whole printStackTrace output, causes included, as one string.
	 */
	public static String getStackTrace(Throwable aThrowable)
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}

	public static String replaceParameters(
		String message,
		String[] messageParameters)
	{
		if (messageParameters == null)
		{
			return message;
		}

		// Placeholders are one-based: {1} takes messageParameters[0], and a placeholder with no
		// matching parameter stays as written.
		for (int i = 0; i < messageParameters.length; i++)
		{
			String stringValue = messageParameters[i] == null ?
				"[null]" :
				messageParameters[i].toString();
			// A null parameter prints as [null], and quoteReplacement keeps any $ or \ in a value
			// literal rather than treating it as a group reference.
			message = message.replaceAll("\\{" + (i + 1) + "\\}", Matcher.quoteReplacement(stringValue));
		}

		return message;
	}
}
