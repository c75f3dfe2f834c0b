/*
 * Runs a single REST call as a test step by handing it to a connection that was opened earlier.
 * The annotated public fields describe the step's inputs and its result names. execute reads the
 * connection name, the target and the generated argument map, and logs the first two. It then
 * delegates to testExecutionContext.doConnectionOperation under the "restRequest" operation, which
 * is also the capability the connection must offer. The default connection name,
 * WebServiceConnection, equals the default result name of the WebConnect step in this package, so
 * a connect step and this step left on their defaults refer to the same name.
 */
package com.elridor.plugins.bundled.apis.restservice;

import com.elridor.core.model.base.api.IRestTargetValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.GeneratedArgumentMap;
import com.elridor.core.testapi.annotations.RestTargetType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestApi(
    title = "Web Request (REST)",
    summary = "Calls a RESTful web service and returns the response.",
    remarks = "",
    apiCallTitleExpression = "Web Request (REST): {operation}⇒{resultName}",
    defaultApiGroups = {"Data"},
    aliases = {"com.elridor.plugins.forcedotcom.core.testapis.RestRequest"}
)
@TestApiParameterGroups (
    parameterGroups = {
        @TestApiParameterGroup(groupName = "connection", title="Connection"),
        @TestApiParameterGroup(groupName = "request", title="Request"),
        @TestApiParameterGroup(groupName = "body", title="Body"),
        @TestApiParameterGroup(
        	groupName="attachments", 
        	title="Attachments", 
        	itemTitle="Attachment", 
        	imagePath="icons/itemtypes/attachment_16x16.png", 
        	newItemImagePath="icons/actions/add_attachment_16x16.png"
        ),
        @TestApiParameterGroup(
        	groupName="parts", 
        	title="Parts", 
        	itemTitle="Parts", 
        	imagePath="icons/itemtypes/part_16x16.gif", 
        	newItemImagePath="icons/actions/add_part_16x16.gif"
        ),
        @TestApiParameterGroup(groupName = "result", title="Result")
    }
)
	
public class RestRequest {
	
	// Must name a connection stored by an earlier step. execute stops before any request when this
	// is null or "", but a blank value such as " " passes that check because StringUtils.isEmpty
	// does not trim. Its required capability "restRequest" is the same string that execute passes
	// as the operation name.
	@TestApiParameter(
	        seq=1,
	        parameterGroup="request", 
	        title="Connection Name",         
	        summary = "The connection name that the request must be to.", 	        
	        mandatory=true,
	        defaultValue="WebServiceConnection",
	        valueClasses={"WebServiceConnectionName"}	        
    )
    @ConnectionType(
    		requiredCapabilities={"restRequest"},
    		variableName=true
    )
    public String connectionName;
	
	// In this class only getUriString is called on it, and only to build the log line.
	@TestApiParameter(
        seq=2,
        parameterGroup="request", 
        title="REST Type",         
        summary = "The REST resource being accessed, relative to the Connection URL.",
        mandatory=true
    )
    @RestTargetType
    public IRestTargetValue targetValue;   
	
	@TestApiParameter(
	        seq=100,
	        parameterGroup="result", 
	        title="Result Name",         
	        summary = "The name that the response will be stored under.",	        
	        defaultValue="RestResponse"
    )
    @TestApiResultName
    public String resultName; 
	
    // Initialised to ValueScope.Test so that an instance already holds the declared default "Test"
    // before any value is assigned.
    @TestApiParameter(
        seq=101,
        parameterGroup="result", 
        title="Result Scope",         
        summary = "The life-time of the stored response.", 
        defaultValue="Test"
    )    
    public ValueScope resultScope = ValueScope.Test;
    
    // A second result name alongside resultName, so the step can name two stored values: the
    // response and its status.
    @TestApiParameter(
        seq=102,
        parameterGroup="result", 
        title="Response Status",         
        summary = "The status that the response status will be stored under.", 
        defaultValue="RestResponseStatus"
    )
    @TestApiResultName
    public String statusResultName;

    /**
     * Current Test Execution Context
     */
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;	
	
	@TestLogger
	public Logger testLogger;	
	
    // Passed on unchanged inside additionalParameters. It may be null, which HashMap accepts as a
    // value.
    @GeneratedArgumentMap
    public Map<String, Object> generatedArgumentMap;

	/**
	 * Execute the Test API.
	 */
	@TestApiExecutor	
	public void execute(){	
		// The ternary keeps the log line from dereferencing a null targetValue. A null connection
		// name or target is appended as the text "null", for example "Connection Name: null,
		// target: null".
		testLogger.info(new StringBuilder("Calling a Web Service.  Connection Name: ").append(this.connectionName).append(", target: ").append(this.targetValue == null ? null : this.targetValue.getUriString()).toString());		
		// Returning here logs a severe message but throws nothing, so the step ends without
		// reaching doConnectionOperation.
		if (StringUtils.isEmpty(connectionName))  {
			testLogger.severe("Please specify the name of a previously opened Connection.  This is the Result Name of a Connect API.");
			return;			
		}	
		
		// A fresh map is built on each call and holds only the one entry keyed
		// "generatedArgumentMap". Apart from the connection name, the flag and the operation name,
		// this map is the only argument the call receives from the step.
		Map<String,Object> additionalParameters = new HashMap<String,Object>();
		additionalParameters.put("generatedArgumentMap", this.generatedArgumentMap);
		
		// The second argument is true here, as in SoapRequest, while WebConnect passes false.
		testExecutionContext.doConnectionOperation(connectionName, true, "restRequest", additionalParameters);
	}		

}
