/*
 * Returns the current test case's errors exactly as the injected execution context reports them,
 * with no filtering or conversion.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestFunction ( summary = "Returns test case errors if the Test Case has encountered any errors.", remarks = "Can be used to log the test case errors.  Consider using the TestCaseErrors function if you want to get list of test case errors." )
public class TestCaseErrors
{
    @TestLogger
    public Logger testLogger;


    // Read by evaluate, so it must be injected before evaluate is called.
    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;


    public Object evaluate()
    {
        return testExecutionContext.getCurrentTestCaseErrors();
    }
}
