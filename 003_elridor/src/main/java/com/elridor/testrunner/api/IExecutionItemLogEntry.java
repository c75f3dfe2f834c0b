package com.elridor.testrunner.api;

import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;

import java.io.Serializable;

/**
 * A log entry for an {@link IExecutionItem}, a message containing logging information.
 */
public interface IExecutionItemLogEntry extends Serializable {
    /**
     * Tag for a log entry in its portable form.
     */
    public static final String PORTABLE_TAG = "logEntry";

    /**
     * Gets the time in UTC time terms in milliseconds when the message was logged.
     * @return The time in UTC time terms in milliseconds when the message was logged.
     */
    public long getLoggedUtc();
    /**
     * Gets the logging severity level for this log message.
     * @return The logging severity level for this log message.
     */
    public LogLevel getLogLevel();
    /**
     * Gets the text associated with this log message.
     * @return The text associated with this log message.
     */
    public String getMessage();
    /**
     * Gets the exception associated with this log message. May be null.
     * @return the exception associated with this log message. May be null.
     */
    public Throwable getCause();
    /**
     * Gets the type of message, one of {@code General}, {@code AssertionSuccessful}, {@code AssertionFailed}, {@code DebugPause}, {@code ParameterValueSource} or {@code Progress}.
     * @return the type of message, one of {@code General}, {@code AssertionSuccessful}, {@code AssertionFailed}, {@code DebugPause}, {@code ParameterValueSource} or {@code Progress}.
     */
    public MessageType getMessageType();
    /**
     * The {@link IExecutionItem} this log messages is logged after, null if this log message should be logged directly to the parent {@link IExecutionItem}.
     * @return The {@link IExecutionItem} this log messages is logged after, null if this log message should be logged directly to the parent {@link IExecutionItem}.
     */
    public IExecutionItem getLoggedAfterChildItem();
    
    /**
     * Error, Warning, Info, Debug and Trace come first, followed by Summary and Update. Reordering
     * the constants changes their ordinal values.
     */
    enum LogLevel {
        Error,
        Warning,
        Info,
        Debug,
        Trace,
        Summary,
        Update
    };
    /**
     * The javadoc of getMessageType lists these same six values, so it must be updated whenever a
     * value is added or removed.
     */
    public static enum MessageType {
        General,
        AssertionSuccessful,
        AssertionFailed,
        DebugPause,
        ParameterValueSource,
        Progress
    }
    /**
     * The state of the test execution.
     * @return the state of the test execution.
     */
    public TestExecutionState getTestExecutionState();
    /**
     * This is a separate level from getLogLevel, and the two are not derived from one another
     * here.
     */
    public TestExecutionLoggingLevel getTestExecutionLoggingLevel();

}
