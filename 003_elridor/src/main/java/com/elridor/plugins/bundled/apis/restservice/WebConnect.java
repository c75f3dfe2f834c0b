/*
 * Opens a web service connection as a test step by asking testExecutionContext to run the
 * "webservice" operation on the chosen connection settings. Its resultName defaults to
 * WebServiceConnection and carries the Connection value class. RestRequest and SoapRequest use
 * that same value as their default connection name, and their error text points to a Connect API's
 * result name.
 */
package com.elridor.plugins.bundled.apis.restservice;

import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(
		title = "Web Connect",
		summary = "Authenticates the web service and return oauth token",
		remarks = "",
        apiCallTitleExpression = "Web Connect: {resultName}",
        defaultApiGroups = {"Data"},
        aliases = {"com.elridor.plugins.forcedotcom.core.testapis.WebConnect"}
)
	
@TestApiParameterGroups (
	parameterGroups = {
		@TestApiParameterGroup(groupName = "connection", title="Connection"),
		@TestApiParameterGroup(groupName = "result", title="Result")
	}
)
	
public class WebConnect {
	
	// Its required capability "webservice" is the same string that execute passes as the operation
	// name.
	@TestApiParameter(
			seq=1,		
	    parameterGroup="connection",
		title = "Connection",		
		summary = "The connection Rdetails to be used.",			
		remarks = "Connections are set up via the Connections tab of the Test Settings view.",
	    mandatory=true,
	    defaultValue="WebServiceConnection",
	    valueClasses={"WebServiceConnectionName"}
	)
	@ConnectionType(
	    requiredCapabilities={"webservice"}
	)
	public String connectionName;
		
	
    // Later steps use this stored name as their Connection Name. The Connection value class sets
    // it apart from the plain result names of the request steps.
    @TestApiParameter(
        	seq=3,
        	summary = "The name that the resulting connection will be stored under.",
        	remarks ="Subsequent Test Steps should use this value as their Connection Name parameter value.",
        	mandatory=true,
            parameterGroup="result", 
            defaultValue="WebServiceConnection"
    )
    @TestApiResultName(valueClasses={"Connection"})
    public String resultName;
    
    @TestApiParameter(
            seq=101,
            parameterGroup="result", 
            title="Result Scope",         
            summary = "The life-time of the stored response.", 
            defaultValue="Test"
    )
    public ValueScope resultScope = ValueScope.Test;
    
    /**
     * Current Test Execution Context
     */
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;	
	
	@TestLogger
	public Logger testLogger;

	/**
	 * Execute the Test API.  
	 */
	@TestApiExecutor	
	public void execute(){	
		// Unlike the request steps, there is no empty check and no extra parameters here: the flag
		// is false and null is passed in place of the map, so a missing connection name reaches
		// doConnectionOperation unchecked.
		testExecutionContext.doConnectionOperation(connectionName, false, "webservice", null);		
	}
}
