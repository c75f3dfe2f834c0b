/*
 * Runs the execute operation on a named, pre-configured connection through the test execution
 * context. execute logs the request and looks up the connection's details. Only if they exist does
 * it ask the context to perform the execute operation on that connection. The parameter annotation
 * limits choices to connections that declare the execute capability.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(title = "Execute", summary = "Executes a script through the given connection.", defaultApiGroups = {"Control"})
public class Execute
{

	//
	// PARAMETERS
	//

	@TestApiParameter(seq=1, parameterGroup="source", title="Connection", summary="The pre-configured connection.", remarks="", mandatory=true)
	@ConnectionType(requiredCapabilities={"execute"})
    public String connectionName;

    public enum PayloadFormat
    {
    	Auto
    };
    
    @TestApiParameter(seq=10, parameterGroup="result", title="Result Name", summary="The name that the resulting output will be stored under.", remarks="", mandatory=true)
    @TestApiResultName(messageSubscription=true)
    public String resultName;

    @TestApiParameter(seq=11, parameterGroup="result", title="Subscription Scope", summary="The life-time of the resulting subscription.", defaultValue="Test")
    public ValueScope resultScope = ValueScope.Test;

	//
	// CONTEXT VARIABLES
	//

	@TestLogger
	public Logger testLogger;

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	//
	// EXECUTE LOGIC
	//

    @TestApiExecutor()
    public void execute()
    {
        testLogger.info("Executing a script " + connectionName);

    	
        // The details serve only as an existence check before the operation is requested.
        IConnectionDetails connection = testExecutionContext.getConnectionDetails(connectionName);
        if (connection == null)
        {
            testLogger.severe("Connection not found.  Connection: " + connectionName);
            // Returns after logging, without throwing or setting a status; this class injects no
            // execution-result field.
            return;
        }
		    
	    // The operation name matches the execute capability required on the connection parameter.
	    // The connection is addressed by name, not through the details looked up above.
	    testExecutionContext.doConnectionOperation(connectionName, false, "execute", null);
    }
}
