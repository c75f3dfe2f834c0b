/*
 * Writes a value to a data store target through the test execution context. The executor logs the
 * target and then asks the context to perform a write operation on dataUrl. The data and
 * targetDescription parameters are declared as fields, and the API title expression names both of
 * them.
 */
package com.elridor.plugins.bundled.apis.io;

import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.UrlTargetType;

import java.util.logging.Logger;

@TestApi(
		title = "Write",
		summary = "Writes values to a file in various formats.",
		remarks = "If no file is specified then a temporary file is created.",
		defaultApiGroups = {
			"Utility"
		},
		apiCallTitleExpression = "Write: {data}=>{targetDescription}"
)
@TestApiParameterGroups (
	parameterGroups = {
		@TestApiParameterGroup(groupName="data", title="Data"),
		@TestApiParameterGroup(groupName="result", title="Result")
	}
)
public class Write {
	@TestApiParameter(
			seq = 1,
			parameterGroup = "data",
			title = "Data",
			summary = "The data to be written.",
			remarks = "",
			mandatory = true
	)
	public Object data;
	
	@TestApiParameter(
			seq = 2,
			parameterGroup = "result",
			title = "Data Store URL      ",
			summary = "Where the result should be written to.",
			remarks = "",
			mandatory = true,
			defaultValue = "excel:workbook.xlsx"
	)
	@UrlTargetType(mode="Write")
	public IUrlTargetValue dataUrl;

	// This parameter is internal, so it is not shown to the user as an input. It only supplies the
	// {targetDescription} part of the API call title.
	@TestApiParameter(
			seq = 3,
			parameterGroup = "result",
			title = "Target Description",
			summary = "",
			remarks = "",
			internal = true
	)
	public String targetDescription;
	
	@TestLogger
	public Logger testLogger;
	
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;
	
	@TestApiExecutor
	public void execute() {
		testLogger.info("Writing to URL " + dataUrl);
		
		// Only the target, the operation name write, and a null third argument are passed. The
		// data field is not referenced in this method.
		testExecutionContext.doUrlOperation(dataUrl, "write", null);
	}
}
