/*
 * Returns the execution context's success flag for the current test case as a Boolean, the same
 * flag that TestCaseOutcome renders as text.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestFunction ( summary = "Returns true if the Test Case has not encountered any unexpected errors.  This includes the calling Test Case for called Test Cases." )
public class TestCaseSuccessful
{
    @TestLogger
    public Logger testLogger;


    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;


    public Object evaluate()
    {
        // The boolean is autoboxed because evaluate returns Object.
        return testExecutionContext.isTestCaseSuccessful();
    }
}
