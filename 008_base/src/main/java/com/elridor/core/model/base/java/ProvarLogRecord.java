/*
 * Extends the standard java.util.logging LogRecord with a record type, the sequence number of a
 * parent record, and a test execution logging level and state, all chosen through a set of
 * constructors.
 */
package com.elridor.core.model.base.java;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;

public class ProvarLogRecord extends LogRecord {

    private static final long serialVersionUID = -7712626140715831401L;

    private String logRecordType;

    /**
     * Stays 0 unless a constructor or setter supplies it.
     */
    private long parentLogRecordSequenceNumber;

    private TestExecutionLoggingLevel testExecutionLoggingLevel;

    private TestExecutionState testExecutionState;
    
    public ProvarLogRecord(Level level, String msg) {
        super(level, msg);
    }

    public ProvarLogRecord(long sequenceNumber, Level level, String msg) {
        super(level, msg);
        // Uses LogRecord's setter to replace the sequence number that LogRecord assigns
        // automatically with the caller's.
        setSequenceNumber(sequenceNumber);
    }

    public ProvarLogRecord(Level level, String msg, String logRecordType) {
        super(level, msg);
        this.logRecordType = logRecordType;
    }

    /**
     * The type comes before the message here, the reverse of the three-argument constructor.
     */
    public ProvarLogRecord(Level level, String logRecordType, long parentLogRecordSequenceNumber, String msg) {
        super(level, msg);
        this.logRecordType = logRecordType;
        this.parentLogRecordSequenceNumber = parentLogRecordSequenceNumber;
    }

    public ProvarLogRecord(Level level, String logRecordType, long parentLogRecordSequenceNumber, String msg,
            TestExecutionLoggingLevel testExecutionLoggingLevel, TestExecutionState testExecutionState) {
        // Only this constructor sets the logging level and state; they have no setters and are
        // otherwise null.
        this(level, logRecordType, parentLogRecordSequenceNumber, msg);
        this.testExecutionLoggingLevel = testExecutionLoggingLevel;
        this.testExecutionState = testExecutionState;
    }
    
    public String getLogRecordType() {
        return logRecordType;
    }

    public void setLogRecordType(String logRecordType) {
        this.logRecordType = logRecordType;
    }

    public long getParentLogRecordSequenceNumber() {
        return parentLogRecordSequenceNumber;
    }

    public void setParentLogRecordSequenceNumber(long parentLogRecordSequenceNumber) {
        this.parentLogRecordSequenceNumber = parentLogRecordSequenceNumber;
    }

    public TestExecutionLoggingLevel getTestExecutionLoggingLevel() {
        return testExecutionLoggingLevel;
    }

    public TestExecutionState getTestExecutionState() {
        return testExecutionState;
    }
}
