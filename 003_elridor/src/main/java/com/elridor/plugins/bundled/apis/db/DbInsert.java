/*
 * Runs the DB Insert step: it names a connection stored by an earlier DB Connect and hands the
 * insert to the execution context as the "dbInsert" connection operation. Its fields hold the
 * table, plus the Result Name and Result Scope under which the new row's Id is kept. execute
 * itself only logs, checks the connection name and makes one doConnectionOperation call.
 */
package com.elridor.plugins.bundled.apis.db;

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

import org.apache.commons.lang3.StringUtils;

@TestApi(title = "DB Insert", summary = "Inserts a new row into a Database Table and stores created row's Id.",

		defaultApiGroups = "Data",
		apiCallTitleExpression = "DB Insert: {dbConnectionName}.{tableName}=>{resultName}")
@TestApiParameterGroups(parameterGroups = { 
		@TestApiParameterGroup(groupName = "table", title = "Table"),
		@TestApiParameterGroup(groupName = "columns", title = "Columns"),
		@TestApiParameterGroup(groupName = "result", title = "Result") })
public class DbInsert {
	// The default equals DB Connect's default Result Name, so the two steps fit together without
	// editing either name.
	@TestApiParameter(seq = 1, 
			parameterGroup = "table", 
			title = "Connection Name", 
			summary = "The name of a previously opened DB Connection.", 
			remarks = "Must correspond to the Result Name of a previous Db Connect step.",
			mandatory = true,
			defaultValue = "DbConnection",
			valueClasses = "Connection")
	@ConnectionType(variableName = true, requiredCapabilities = "dbInsert")
	public String dbConnectionName;


	
	@TestApiParameter(seq = 2, 
			parameterGroup = "table", 
			title = "Table", 
			summary = "The table to be inserted into.", 			
			mandatory = true)
	public String tableName;

	
		

	@TestApiParameter(seq = 20, 
			parameterGroup = "result", 
			title = "Result Name", 
			summary = "The name that resulting row's Id will be stored under.", 
			mandatory = true,
			defaultValue = "DbResults")
	@TestApiResultName
	public String resultName;

	// Defaults to Test, a shorter life than the Global scope that DB Connect uses by default for
	// the connection itself.
	@TestApiParameter(seq = 21, 
			parameterGroup = "result", 
			title = "Result Scope", 
			summary = "The life-time of the stored resulting Id.", 
			mandatory = true,
			defaultValue = "Test")
	public ValueScope resultScope = ValueScope.Test;

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;
	
	@TestLogger
	public Logger testLogger;

	@TestApiExecutor
	public void execute() {		
		testLogger.info("Start of DB Insert.  Connection Name: " + dbConnectionName + ", table: " + tableName);		
		// A null or empty name ends the step after a severe log, before any connection operation
		// is tried.
		if(StringUtils.isEmpty(dbConnectionName)) {
			testLogger.severe("Please specify the name of a previously opened DB Connection.  This is the Result Name of the DB Connect API.");
			return;
		}

		// As in DB Delete, true is passed for the name flag, because dbConnectionName is a stored
		// variable name.
		testExecutionContext.doConnectionOperation(dbConnectionName, true, "dbInsert", null);
	}
}
