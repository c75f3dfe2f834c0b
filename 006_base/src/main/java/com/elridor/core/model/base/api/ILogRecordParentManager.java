/*
 * Tracks parent log records keyed by long sequence numbers. A parent is opened, its
 * TestExecutionState can be updated and read, and it is later closed, all through the same number.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.logging.TestExecutionState;

/**
 * Interface required to manage LogRecord Parents in an independent way.
 */
public interface ILogRecordParentManager {

    long getParentLogRecordSequenceNumber();

    void openParentLogRecord(long sequenceNumber);

    void closeParentLogRecord(long sequenceNumber);

    void updateParentLogRecordState(long sequenceNumber, TestExecutionState state);

    void closeParentLogRecordState(long sequenceNumber);

    TestExecutionState getParentLogRecordState(long sequenceNumber);

}
