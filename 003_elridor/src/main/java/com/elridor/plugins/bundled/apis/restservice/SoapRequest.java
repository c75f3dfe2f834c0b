/*
 * Sends a SOAP request as a test step through a connection opened earlier, taking the same path as
 * RestRequest but with the operation name "soapRequest". Its inputs form a cascade: the service,
 * port and operation choice lists each declare the fields chosen before them as dependencies, so
 * the connection and WSDL location bear on every list after them. execute checks the connection
 * name and logs it along with the service. It then passes the connection name and a map holding
 * generatedArgumentMap to testExecutionContext.doConnectionOperation.
 */
package com.elridor.plugins.bundled.apis.restservice;

import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.ChoiceListType;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.GeneratedArgumentMap;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.UrlFilePattern;
import com.elridor.core.testapi.annotations.UrlType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestApi(
	title = "Web Service Request (SOAP)",
	summary = "Submits a SOAP request to a web service and returns the response.",
	remarks = "",
	apiCallTitleExpression = "Web Service Request (SOAP): {operation}⇒{resultName}",
    defaultApiGroups = {"Data"},
    aliases = {"com.elridor.plugins.forcedotcom.core.testapis.SoapRequest"}
)

@TestApiParameterGroups (
		parameterGroups = {
			@TestApiParameterGroup(groupName="connection", title="Connection"),
			@TestApiParameterGroup(groupName="request", title="Request"),
			@TestApiParameterGroup(groupName="result", title="Result")})

public class SoapRequest {
	
    // Required, and checked in execute: null or "" stops the step with a severe log, while
    // whitespace-only text is not caught. variableName=true matches RestRequest and differs from
    // WebConnect, whose ConnectionType omits it.
    @TestApiParameter(
        seq=1,         
        parameterGroup="connection",
        title="Connection Name",         
        summary = "The connection name that the testing must be executed against.", 
        mandatory=true,
        defaultValue="WebServiceConnection", 
        valueClasses={"WebServiceConnectionName"}
	)
    @ConnectionType(
    	requiredCapabilities={"soapRequest"},
    	variableName=true
    )
    public String connectionName;
    
    // Optional, with file choices limited to the *.wsdl and *.xml patterns. It is a declared
    // dependency of the service, port and operation choice lists.
    @TestApiParameter(
        seq=2,         
        parameterGroup="connection",
        title="WSDL Location Override",         
        summary = "Location of the Web Service Definition Language file. This location will override the one provided in the connection. These should normally be downloaded to the /wsdl folder in your Test Project (please create if necessary).", 
        mandatory=false
	)
    @UrlType(filePatterns={
    		@UrlFilePattern(
    		description="WSDL Files",
    		patterns={"*.wsdl","*.xml"})
    })
    public String wsdlLocation;
    
    // Choices come from SoapRequestServicesValueSource and depend on connectionName and
    // wsdlLocation, forming the first link of the service, port and operation cascade. This value
    // is also appended to the log line in execute.
    @TestApiParameter(
        seq=11,
        parameterGroup="request",        
		title="Service",		
		summary="The service name",
		remarks="",
		mandatory=false
	)
    @ChoiceListType(
    	valuesSource="SoapRequestServicesValueSource",
		valuesSourceDependencies="connectionName,wsdlLocation"
	)	
    public String service;
    
    // Adds service to the dependencies of the service list, so the port choices follow whichever
    // service was picked.
    @TestApiParameter(
        seq=12,
        parameterGroup="request",        
		title="Port",		
		summary="The port name",
		remarks="",
		mandatory=false
	)
    @ChoiceListType(
    	valuesSource="SoapRequestPortsValueSource",
		valuesSourceDependencies="connectionName,wsdlLocation,service"
	)	
    public String port;
    
    // Last link of the cascade: it depends on connectionName, wsdlLocation, service and port, so a
    // change to any of them bears on this list. It shares its name with the {operation}
    // placeholder in apiCallTitleExpression.
    @TestApiParameter(
        seq=14,
        parameterGroup="request",        
		title="Operation",		
		summary="The operation being called",
		remarks="",
		mandatory=false
	)
    @ChoiceListType(
    	valuesSource="SoapRequestOperationsValueSource",
		valuesSourceDependencies="connectionName,wsdlLocation,service,port"
	)	
    public String operation;
    
    // Mandatory but marked internal, with "tns" as its default.
    @TestApiParameter(
        seq=15,
        parameterGroup="request",        
		title="Namespace Prefix",		
		summary="The Target Namespace Prefix for the request",
		remarks="",
		mandatory=true,
        defaultValue="tns",
		internal=true
	)	
    public String tnsPrefix;
       
    // Holds only the body content of the SOAP request, without the envelope, and names
    // GenerateSoapBodyHelper as its helper.
    @TestApiParameter(
        seq=16,
        parameterGroup="request",        
		title="Body Contents",		
		summary="The Body of the SOAP request (excluding the Envelope).  Provar with wrap this with the required Envelope, Header and Body elements.",
		remarks="Complex requests can be stored as Template files.",
		mandatory=true,
		helpers="GenerateSoapBodyHelper"
	)
    public String requestBody;
    
    @TestApiParameter(
        seq=100,
        parameterGroup="result", 
        title="Response Result Name",         
        summary = "The name that the response will be stored under.",	        
        defaultValue="WebResponse" 
    )
    @TestApiResultName
    public String resultName; 

    // Starts as ValueScope.Test, matching its declared default.
    @TestApiParameter(
        seq=101,
        parameterGroup="result", 
        title="Response Scope",         
        summary = "The life-time of the stored response.", 
        defaultValue="Test"
    )
    public ValueScope resultScope = ValueScope.Test;

    // Its default "SoapResponseStatus" differs from both this class's resultName default
    // "WebResponse" and RestRequest's "RestResponseStatus".
    @TestApiParameter(
            seq=102,
            parameterGroup="result", 
            title="Response Status",         
            summary = "The status that the response status will be stored under.", 
            defaultValue="SoapResponseStatus"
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
	
    @GeneratedArgumentMap
    public Map<String, Object> generatedArgumentMap;

	/**
	 * Execute the Test API.  
	 */
	@TestApiExecutor	
	public void execute(){	
		// A null connection name or service shows up as "null", because StringBuilder.append
		// writes a null String that way.
		testLogger.info(new StringBuilder("Calling a Web Service.  Connection Name: ").append(this.connectionName).append(", Service URL: ").append(this.service).toString());		
		// The check comes after the log line, so even a rejected call logs its connection name
		// first.
		if (StringUtils.isEmpty(connectionName))  {
			testLogger.severe("Please specify the name of a previously opened Connection.  This is the Result Name of a Connect API.");
			return;			
		}
		
		// Builds the same single-entry map as RestRequest, keyed "generatedArgumentMap". A null
		// generatedArgumentMap is stored as a null value.
		Map<String,Object> additionalParameters = new HashMap<String,Object>();
		additionalParameters.put("generatedArgumentMap", this.generatedArgumentMap);
		
		// "soapRequest" is both the operation name and the capability that connectionName's
		// ConnectionType requires, so the named connection must offer it.
		testExecutionContext.doConnectionOperation(connectionName, true, "soapRequest", additionalParameters);
	}
}
