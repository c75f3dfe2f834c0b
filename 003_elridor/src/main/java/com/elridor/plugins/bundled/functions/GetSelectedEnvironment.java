/*
 * Reports the name of the test environment selected for the current run, as read from the
 * execution context.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

/**
 * Script function -- get selected test environment
 */
@TestFunction(summary = "Returns selected test environment name.", remarks = "Can be used to get the selected test environment name.")
public class GetSelectedEnvironment {
    @TestLogger
    public Logger testLogger;
    /**
     * evaluate dereferences this context without a check, so it must be set before evaluate is
     * called.
     */
    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    public Object evaluate() {
        String selectedEnvironmentName = testExecutionContext.getSelectedTestEnvironmentName();
        // A null name is replaced by the literal "<default>", so the result is never null.
        return (selectedEnvironmentName == null) ? "<default>" : selectedEnvironmentName;
    }
}
