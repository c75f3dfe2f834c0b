package com.elridor.core.testapi;

/**
 * Enumerates the states of an item in the test tree during static and dynamic analysis and execution.
 */
public enum TestApiExecutionStatus {
    /**
     * Declaration order sets ordinal() and compareTo; inserting constants before existing ones
     * shifts them.
     */
    PENDING,
    SUCCEEDED,
    FAILED,
    EXECUTE_FIRST_CLAUSE,
    EXECUTE_NEXT_CLAUSE,
    RESUME_AFTER_CLAUSE_EXECUTION,
    BREAK,
    CONTINUE,
    SKIPPED,
    NOT_EXECUTED,
    NOT_APPLICABLE,
    RESTARTED, BUMPED,
    /**
     * A clause asks the enclosing loop or switch to stop, and to end as failed.
     */
    BREAK_AND_FAILED
}
