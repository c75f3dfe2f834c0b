/*
 * Holds one immutable log entry recorded against an execution item: a timestamp, level, message
 * type, text, optional cause, the child item it follows and, from the longer constructor, a test
 * execution state and logging level. Getters only read the fields. fromPortable and toPortable
 * move just the first four values through an IPortableSerializer under field numbers 1 to 4, so
 * the cause, child item, state and logging level are not carried across serialization.
 */
package com.elridor.testrunner.java;

import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;

public class ExecutionItemLogEntryImpl implements IExecutionItemLogEntry, IPortable {

	/**
	 * Leaves every field at its Java default; only fromPortable then fills the timestamp, level,
	 * message type and message.
	 */
	private ExecutionItemLogEntryImpl() {

	}

	/**
	 * Leaves testExecutionState and testExecutionLoggingLevel null, so their getters return null
	 * for entries built this way.
	 */
	public ExecutionItemLogEntryImpl(long loggedUtc, LogLevel logLevel, MessageType messageType, String message, Throwable cause, IExecutionItem loggedAfterChildItem) {
		this.loggedUtc = loggedUtc;
		this.logLevel = logLevel;
		this.messageType = messageType;
		this.message = message;
		this.cause = cause;
		this.loggedAfterChildItem = loggedAfterChildItem;
	}

	public ExecutionItemLogEntryImpl(long loggedUtc, LogLevel logLevel, MessageType messageType, String message, Throwable cause, IExecutionItem loggedAfterChildItem, TestExecutionState testExecutionState, TestExecutionLoggingLevel testExecutionLoggingLevel) {
		this.loggedUtc = loggedUtc;
		this.logLevel = logLevel;
		this.messageType = messageType;
		this.message = message;
		this.cause = cause;
		this.loggedAfterChildItem = loggedAfterChildItem;
		this.testExecutionState = testExecutionState;
		this.testExecutionLoggingLevel = testExecutionLoggingLevel;
	}

	private long loggedUtc;
	@Override
	public long getLoggedUtc() {
		return this.loggedUtc;
	}

	private LogLevel logLevel;
	@Override
	public LogLevel getLogLevel() {
		return this.logLevel;
	}

	private MessageType messageType;
	@Override
	public MessageType getMessageType() {
		return this.messageType;
	}

	private String message;
	@Override
	public String getMessage() {
		return this.message;
	}

	private Throwable cause;
	@Override
	public Throwable getCause() {
		return this.cause;
	}

	private IExecutionItem loggedAfterChildItem;
	@Override
	public IExecutionItem getLoggedAfterChildItem() {
		return this.loggedAfterChildItem;
	}

	private TestExecutionState testExecutionState;
	@Override
	public TestExecutionState getTestExecutionState() {
		return this.testExecutionState;
	}
	

	private TestExecutionLoggingLevel testExecutionLoggingLevel;
	@Override
	public TestExecutionLoggingLevel getTestExecutionLoggingLevel() {
		return this.testExecutionLoggingLevel;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// The timestamp is stored under the name "id", and a missing value reads back as 0.
		this.loggedUtc = serializer.getLong(1, "id", FieldPlacement.AsAttribute, 0);
		// A missing level falls back to Info; a stored name that matches no LogLevel constant
		// makes valueOf throw IllegalArgumentException.
		this.logLevel = LogLevel.valueOf(serializer.getString(2, "logLevel", FieldPlacement.AsAttribute, LogLevel.Info.name()));
		String messageTypeString = serializer.getString(3, "messageType", FieldPlacement.AsAttribute, null);
		// A null string is kept as a null message type instead of being passed to valueOf, which
		// would throw on null.
		this.messageType = messageTypeString == null ? null : MessageType.valueOf(messageTypeString);
		// The text is read from element content rather than an attribute, and defaults to an empty
		// string.
		this.message = serializer.getString(4, "message", FieldPlacement.AsContent, "");
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(Long.valueOf(this.loggedUtc), 1, "id", FieldPlacement.AsAttribute, Integer.valueOf(0));
		serializer.put(this.logLevel.name(), 2, "logLevel", FieldPlacement.AsAttribute, LogLevel.Info.name());
		// Mirrors the read side: a null message type is written as null, so fromPortable restores
		// it as null.
		serializer.put(this.messageType == null ? null : this.messageType.name(), 3, "messageType", FieldPlacement.AsAttribute, null);
		serializer.put(this.message, 4, "message", FieldPlacement.AsContent, "");
	}

}
