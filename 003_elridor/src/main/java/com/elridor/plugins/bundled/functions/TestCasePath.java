/*
 * Returns the current test case's absolute or relative path from the execution context, chosen by
 * the path parameter, with an empty string given to getValue as the second argument.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestFunction ( summary = "Returns test case path", remarks = "Can be used to log the test case path (absolute or relative)." )
public class TestCasePath
{
    @TestApiParameter ( summary = "The type of path required.<dl><dt>ABSOULTE</dt><dd>returns the absolute path.</dd><dt>RELATIVE (default)</dt><dd>returns the relative path.</dd></dl>", defaultValue = "RELATIVE", mandatory = false )
    public String path = "RELATIVE";


    @TestLogger
    public Logger testLogger;


    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;


    public Object evaluate()
    {
        // Only a match with "ABSOLUTE" selects the absolute-path key; every other value falls
        // through to the relative-path key.
        if ( StringSupport.equals ( path, "ABSOLUTE" ) )
        {
            return testExecutionContext.getValue ( "__currentTestCase.absolutePath", "" );
        }

        return testExecutionContext.getValue ( "__currentTestCase.relativePath", "" );
    }
}
