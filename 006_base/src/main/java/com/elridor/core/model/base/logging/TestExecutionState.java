package com.elridor.core.model.base.logging;

/**
 * Outcome recorded against a parent log record while its children run; it travels by name
 * from the test-execution container to the controller.
 */
public enum TestExecutionState {
    SUCCESS,
    WARNING,
    ERROR
}
