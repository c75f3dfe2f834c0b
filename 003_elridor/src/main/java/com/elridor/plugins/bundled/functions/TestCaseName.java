/*
 * Returns the current test case's name by looking up the "__currentTestCase.name" key in the
 * injected execution context, with an empty string as the second argument to getValue.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestFunction ( summary = "Returns test case name", remarks = "Can be used to log the test case name." )
public class TestCaseName
{
    @TestLogger
    public Logger testLogger;


    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;


    public Object evaluate()
    {
        return testExecutionContext.getValue ( "__currentTestCase.name", "" );
    }
}
