/*
 * Holds a test item's settable execution status and the counts of children that succeeded, failed
 * or were skipped.
 */
package com.elridor.core.testexecution.common.api;

public interface ITestItemExecutionResult {
    TestItemExecutionStatus getTestItemExecutionStatus();
    void setTestItemExecutionStatus(TestItemExecutionStatus testItemExecutionStatus);

    int getSucceededChildCount();
    int getFailedChildCount();
    int getSkippedChildCount();
}
