package com.elridor.core.serialization.java;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.EmptyStackException;

public class SerializationSupport {
	public static Charset UTF8 = Charset.forName ("UTF-8");

	/**
	 * Get the class name and message for the exception and all the embedded exceptions
	 * 
	 * @return An string containing the class name and message for the exception and all the embedded exceptions.
	 */
	public static String getExceptionClassesAndMessages(Throwable rootShellException){
		return getExceptionClassesAndMessages(rootShellException, "[", ", ", "]");
	}
	 
	/**
	 * Get the class name and message for the exception and all the embedded exceptions
	 * 
	 * @param startString A string to prepend at the start of the message
	 * @param separatorString A string to add between each message section
	 * @param endString A string to append at the end of the message
	 * @return An string containing the class name and message for the exception and all the embedded exceptions.
	 */
	public static String getExceptionClassesAndMessages(Throwable rootShellException, String startString, String separatorString, String endString){
		// Tested on the exception as passed, before any unwrapping below. If it is a
		// MessageWrapperException, startString and endString are left out.
		boolean skipWrapperExclusion = isMessageWrapperException(rootShellException);
		int wrapperExcludeAttemptCount = 0;
		// A wrapper is skipped when its message is null or equals its cause's class name.
		// Throwable(Throwable) sets the message to cause.toString(), which equals the class name
		// only when the cause has no message of its own.
		while(rootShellException != null && rootShellException.getCause() != null &&
				(rootShellException.getMessage() == null ||
				(rootShellException.getCause() != null &&
				rootShellException.getMessage().equals(rootShellException.getCause().getClass().getName())))){
			rootShellException = rootShellException.getCause();
			wrapperExcludeAttemptCount += 1;
			// The count is checked after it is increased, so at most six levels are skipped.
			if(wrapperExcludeAttemptCount > 5) break;// do not want to wrapper exclusion logic causing an infinite loop if it contains a loop for some reason
		}
		
		StringBuilder exceptionStringBuilder = new StringBuilder();
		
		if(startString != null && !skipWrapperExclusion) exceptionStringBuilder.append(startString);
		appendExceptionClassesAndMessages(rootShellException, exceptionStringBuilder, separatorString, true);
		if(endString != null && !skipWrapperExclusion) exceptionStringBuilder.append(endString);
		
		return exceptionStringBuilder.toString();
	}

	/**
	 * Append an exception with any sub-exceptions to a string buffer.
	 * @param firstCause The first exception in the chain to append to the string buffer
	 * @param stringBuilder The string buffer to which to append the sub-exceptions.
	 * @param separatorStr What to place between each message
	 * @param isFirst If true, this is the first message appendix. Don't append a separator.
	 */
	public static void appendExceptionClassesAndMessages(Throwable firstCause, StringBuilder stringBuilder, String separatorStr, boolean isFirst){
		// firstCause must not be null, since getMessage is called on it. A MessageWrapperException
		// is matched by simple name, and its class name and ": " are left out. Example: new
		// RuntimeException(new IOException("b")) gives "[RuntimeException: java.io.IOException: b,
		// IOException: b]".
		boolean skipClassAppend = isMessageWrapperException(firstCause);
		
		String exceptionMessage = firstCause.getMessage();
		if(!isFirst){ stringBuilder.append(separatorStr); }
		if(!skipClassAppend){ stringBuilder.append(firstCause.getClass()
				.getSimpleName()); }
		// An empty message is treated like a null one here, unlike appendExceptionMessages.
		if((exceptionMessage != null) && (exceptionMessage.length() > 0)){
			if(!skipClassAppend){ stringBuilder.append(": "); }
			stringBuilder.append(firstCause.getMessage());
		}

		// Always add the stack trace if these occur
		if((firstCause instanceof NullPointerException)
		|| (firstCause instanceof IllegalArgumentException)
		|| (firstCause instanceof EmptyStackException)
		|| (firstCause instanceof ClassNotFoundException)
		|| (firstCause instanceof StackOverflowError)
		|| (firstCause instanceof NoSuchMethodError)
		|| (firstCause instanceof UnsupportedOperationException)){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			firstCause.printStackTrace(pw);
			stringBuilder.append("\nStack Trace:\n").append(sw.toString());
		}

		if((firstCause.getCause() != null) 
		&& (firstCause.getCause() != firstCause)) {
			appendExceptionClassesAndMessages(firstCause.getCause(), stringBuilder,
					separatorStr, false);
		}
	}
	 
	/**
	 * Get the messages for the exception and all the embedded exceptions
	 * 
	 * @return An string containing the message for the exception and all the embedded exceptions.
	 */
	public static String getExceptionMessages(Throwable rootShellException){
		return getExceptionMessages(rootShellException, "[", ", ", "]");
	}
	 
	/**
	 * Get the messages for the exception and all the embedded exceptions
	 * 
	 * @param startString A string to prepend at the start of the message
	 * @param separatorString A string to add between each message section
	 * @param endString A string to append at the end of the message
	 * @return An string containing the message for the exception and all the embedded exceptions.
	 */
	public static String getExceptionMessages(Throwable rootShellException, String startString, String separatorString, String endString){
		StringBuilder exceptionStringBuilder = new StringBuilder();
		
		if(startString != null) exceptionStringBuilder.append(startString);
		appendExceptionMessages(rootShellException, exceptionStringBuilder, separatorString, true);
		if(endString != null) exceptionStringBuilder.append(endString);
		
		return exceptionStringBuilder.toString();
	}

	/**
	 * Append an exception's sub-messages to a string buffer.
	 * @param firstCause The first exception in the chain to append to the string buffer
	 * @param stringBuilder The string buffer to which to append the sub-exceptions.
	 * @param separatorStr What to place between each message
	 * @param isFirst If true, this is the first message appendix. Don't append a separator.
	 */
	public static void appendExceptionMessages(Throwable firstCause, StringBuilder stringBuilder, String separatorStr, boolean isFirst){
		// firstCause must not be null. Example: new RuntimeException("a", new IOException("b"))
		// gives "[a, b]".
		String exceptionMessage = firstCause.getMessage();
		// A null message is skipped together with its separator. An empty message is still
		// appended, leaving two separators side by side.
		if(exceptionMessage != null) {
			if(!isFirst){ stringBuilder.append(separatorStr); }
			stringBuilder.append(firstCause.getMessage());
		}

		if((firstCause.getCause() != null) 
		&& (firstCause.getCause() != firstCause)) {
			appendExceptionMessages(firstCause.getCause(), stringBuilder,
					separatorStr, isFirst && (exceptionMessage == null));
		}
	}
	
	/**
	 * Explicitly check for a MessageWrapperException.
	 * 
	 * @param throwable
	 * @return true if the throwable is a MessageWrapperException
	 */
	private static boolean isMessageWrapperException(Throwable throwable) {
		if ((throwable != null)
				&& "MessageWrapperException".equals(throwable.getClass()
						.getSimpleName())) {
			return true;
		} else {
			return false;
		}
	}
}
