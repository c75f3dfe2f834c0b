/*
 * Runs the DB Delete step: it takes the Result Name of an earlier DB Connect as its connection
 * variable and passes the delete to the execution context as the "dbDelete" connection operation.
 * execute logs the connection and the table, rejects an empty connection name with a severe log,
 * and otherwise makes one doConnectionOperation call.
 */
package com.elridor.plugins.bundled.apis.db;

import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestApi(title = "DB Delete", summary = "Deletes an existing row from a Database Table.",
defaultApiGroups = "Data",
apiCallTitleExpression = "DB Delete: {dbConnectionName}.{tableName}")
@TestApiParameterGroups(parameterGroups = { 
		@TestApiParameterGroup(groupName = "table", title = "Table"),
		@TestApiParameterGroup(groupName = "wherecolumns", title = "Where") })
public class DbDelete {
	// Holds the variable name under which DB Connect stored its connection; the default equals DB
	// Connect's default Result Name.
	@TestApiParameter(seq = 1, 
			parameterGroup = "table", 
			title = "Connection Name", 
			summary = "The name of a previously opened DB Connection.", 
			remarks = "Must correspond to the Result Name of a previous Db Connect step.",
			mandatory = true,
			defaultValue = "DbConnection",
			valueClasses = "Connection")
	@ConnectionType(variableName = true, requiredCapabilities = "dbDelete")
	public String dbConnectionName;


	
	@TestApiParameter(seq = 2, 
			parameterGroup = "table", 
			title = "Table", 
			summary = "The table to be deleted from.", 			
			mandatory = true)
	public String tableName;



	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;
	

	@TestLogger
	public Logger testLogger;
	
	@TestApiExecutor
	public void execute() {
		testLogger.info("Start of DB Delete.  Connection Name: " + dbConnectionName + ", table: " + tableName);		
		// StringUtils.isEmpty is true for both null and an empty string, and in either case the
		// step returns without calling the context.
		if(StringUtils.isEmpty(dbConnectionName)) {
			testLogger.severe("Please specify the name of a previously opened DB Connection.  This is the Result Name of the DB Connect API.");
			return;
		}

		
		// As in DB Insert, true is passed for the name flag, whereas DB Connect passes false.
		testExecutionContext.doConnectionOperation(dbConnectionName, true, "dbDelete", null);
	}
}
