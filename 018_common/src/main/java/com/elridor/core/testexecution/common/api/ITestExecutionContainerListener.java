/*
 * Callback that is told when a container's status changes, with both the old and the new status.
 */
package com.elridor.core.testexecution.common.api;

public interface ITestExecutionContainerListener {
    void statusChanged(ITestExecutionContainer testExecutionContainer, ITestExecutionContainer.Status oldStatus, ITestExecutionContainer.Status newStatus);
}
