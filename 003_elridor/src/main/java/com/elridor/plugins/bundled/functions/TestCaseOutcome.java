/*
 * Turns the execution context's success flag for the current test case into the text "successful"
 * or "failed", a loggable form of the boolean that TestCaseSuccessful returns.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestFunction ( summary = "Returns 'successful' if the Test Case has not encountered any unexpected errors, otherwise 'failed'.", remarks = "Can be used to log the test outcome.  Consider using the TestCaseSuccessful function if you want to test the outcome." )
public class TestCaseOutcome
{
    @TestLogger
    public Logger testLogger;


    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;


    public Object evaluate()
    {
        // Only these two strings can be returned: true maps to "successful" and false to "failed".
        return testExecutionContext.isTestCaseSuccessful() ? "successful" : "failed";
    }
}
