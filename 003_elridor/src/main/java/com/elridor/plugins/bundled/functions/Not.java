/*
 * Turns a Boolean value into its opposite. Any other value, including null, gives false instead of
 * an error.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestFunction(
        summary = "Negates the supplied value")
public class Not
{
    @TestApiParameter(summary = "The value to be negated.", mandatory = true)
    public Object value;

    @TestLogger
    public Logger testLogger;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    public Boolean evaluate()
    {
        if (value instanceof Boolean)
        {
            return !(Boolean)value;
        }
        // No conversion is attempted, so the text "false" also yields false rather than true.
        return false;
    }

}
