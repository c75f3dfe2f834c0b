/*
 * The five states that a test item's execution can report.
 */
package com.elridor.core.testexecution.common.api;

public enum TestItemExecutionStatus {
    PENDING,
    SUCCEEDED,
    FAILED,
    SKIPPED,
    BUMPED
}
