/*
 * Flattens the test run's errors, which the execution context gives as a list of string lists,
 * into one list of strings.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

@TestFunction ( summary = "Returns test run errors if the Test Run has encountered any errors.", remarks = "Can be used to log the test run errors.  Consider using the TestRunErrors function if you want to get list of test run errors." )
public class TestRunErrors
{
    @TestLogger
    public Logger testLogger;


    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;


    public Object evaluate()
    {
        List<List<String>> testRunErrors = testExecutionContext.getTestRunErrors();
        if ( CollectionSupport.isNullOrEmpty ( testRunErrors ) )
        {
            // With no run errors at all the result is null rather than an empty list.
            return null;
        }

        List<String> runErrors = new ArrayList<>();

        for ( List<String> errors : testRunErrors )
        {
            // Null or empty inner lists are skipped here because the get(0) call below would fail
            // on them.
            if ( CollectionSupport.isNullOrEmpty ( errors ) ) { continue; }
            
            // The leading entry of each list is dropped; only the remaining entries are collected
            errors.remove(errors.get ( 0 ) );
            
            runErrors.addAll ( errors );
        }
        
        // Can be empty when every inner list was empty or held only its leading entry.
        return runErrors;
    }
}
