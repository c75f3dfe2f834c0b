/*
 * Fails the running test on purpose by throwing a TestFailure that carries the user's message,
 * after logging that message. The execution-result field is not set here; the exception alone
 * carries the failure.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.TextType;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.util.logging.Logger;

@TestApi(
        // UI and search attributes...
        title="Fail Test",
        summary="Fails the Test Case with the supplied message.",
        remarks="",
        defaultApiGroups="Control",
        apiCallTitleExpression="Fail Test: {message}",
        aliases="com.otgsolutions.testbench.apis.bundled.control.Fail")
@TestApiParameterGroups(
	parameterGroups={
	@TestApiParameterGroup(groupName="message", title="Message")
})
public class Fail
{
	//
	// PARAMETERS
	//

    @TestApiParameter(seq=1,
    	parameterGroup="message", title="Failure Message",
    	summary="The message that will be logged.",
    	mandatory=true
    )
    @TextType(maxLines=-1)
    public String message;

	//
	// CONTEXT VARIABLES
	//

	@TestLogger
	public Logger testLogger;

	@TestApiExecutionResult
	public ITestApiExecutionResult testApiExecutionResult;

	//
	// EXECUTE LOGIC
	//

    @TestApiExecutor()
    public void execute()
    {
        // The parameter is overwritten with the result of StringSupport.emptyIfNull, so the log
        // line and the exception below use the same text.
        message = StringSupport.emptyIfNull(message);

        testLogger.info("Failing test with message: " + message);

        // Thrown instead of setting a status, so execute never returns normally and the failure
        // reaches its caller as an exception.
        throw new TestFailure(message);
    }
}
