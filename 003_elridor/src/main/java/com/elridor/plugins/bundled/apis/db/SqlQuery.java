/*
 * Defines a test step that reads one or more rows with a query over a connection opened by an
 * earlier step. execute logs the connection name and query text and stops with a severe log when
 * the connection name is null or empty. Otherwise it asks the execution context to run the
 * "sqlQuery" operation on that connection. Unlike DbQuery, this class makes no JDBC call and
 * stores no value itself.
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

/**
 * Executes a query on a database.
 */
@TestApi(
		title = "SQL Query",
		summary = "Reads one or more rows from a database and stores the values with optional assertions.",
		defaultApiGroups = { "Data" },
		apiCallTitleExpression = "SQL Query: {dbConnectionName}=>{resultName}"
)
@TestApiParameterGroups(
        parameterGroups = {
                @TestApiParameterGroup(groupName="query", title = "Query"),
                @TestApiParameterGroup(groupName="resultcolumns", title = "Result Columns", hidden = true, resultNameSource = true),
                @TestApiParameterGroup(groupName="result", title = "Result")
    }
)
public class SqlQuery {

	// Requires the dbRead capability, and its value is passed as the connection key to
	// doConnectionOperation.
	@TestApiParameter(
			seq = 1,
			parameterGroup = "query",
			title = "Connection Name",
			summary = "The name of a previously opened DB Connection.",
			remarks = "Must correspond to the Result Name of a previous Db Connect step.",
			mandatory = true,
			defaultValue = "DbConnection",
			valueClasses = { "Connection" }
	)
	@ConnectionType(
			variableName = true,
			requiredCapabilities = { "dbRead" }
	)
	public String dbConnectionName;

	// Appears in the start log.
	@TestApiParameter(
			seq = 2,
			parameterGroup = "query",
			title = "Query",
			summary = "The query to be run.",
			mandatory = true
	)
	public String query;

	// Marked as the result name, and the call title shows it after the arrow.
	@TestApiParameter(
			seq = 20,
			parameterGroup = "result",
			title = "Result Name",
			summary = "The name that resulting row's Id will be stored under.",
			mandatory = true,
			defaultValue = "DbResults"
	)
	@TestApiResultName
	public String resultName;

	// The initializer gives Test when nothing is assigned, matching the declared default.
	@TestApiParameter(
			seq = 21,
			parameterGroup = "result",
			title = "Result Scope",
			summary = "The life-time of the stored resulting Id.",
			mandatory = true,
			defaultValue = "Test"
	)
	public ValueScope resultScope = ValueScope.Test;


	// HIDDEN ================

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	@TestLogger
	public Logger testLogger;

	// =======================

	@TestApiExecutor
	public void execute() {

		// Logged before validation, so a missing connection name is still recorded here.
		this.testLogger.info("Start of SQL Query.  Connection Name: " + this.dbConnectionName + ", table: " + this.query);
		
    	// Check that we have a connection name.
    	if (StringUtils.isEmpty(this.dbConnectionName)) {
    		// isEmpty covers both null and the empty string, and returning here skips the
    		// connection operation.
    		this.testLogger.severe("Please specify the name of a previously opened DB Connection.  This is the Result Name of the DB Connect API.");
    		return;
    	}

		// Ask connector to run the custom API.
		this.testExecutionContext.doConnectionOperation(this.dbConnectionName, true, "sqlQuery", null);
	}
}
