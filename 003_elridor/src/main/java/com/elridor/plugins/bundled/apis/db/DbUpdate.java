/*
 * Defines a test step that updates an existing row in a table through a connection opened by an
 * earlier step. Its parameters fall into table, where and update groups. execute logs the
 * connection and table and stops with a severe log if the connection name is null or empty.
 * Otherwise it asks the execution context to run the "dbUpdate" operation on that connection,
 * which matches the capability the connection parameter requires. The step stores no result of its
 * own.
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

/**
 * Updates an existing row in a database table.
 */
@TestApi(
		title = "DB Update",
		summary = "Updates an existing row in a Database Table.",
		defaultApiGroups = { "Data" },
		apiCallTitleExpression = "DB Update: {dbConnectionName}.{tableName}"
)
@TestApiParameterGroups(
        parameterGroups = {
                @TestApiParameterGroup(groupName="table", title = "Table"),
                @TestApiParameterGroup(groupName="wherecolumns", title = "Where"),
                @TestApiParameterGroup(groupName="updatecolumns", title = "Updates")
        }
)
public class DbUpdate {

	// Its required dbUpdate capability is the same key that execute passes as the operation name.
	@TestApiParameter(
			seq = 1,
			parameterGroup = "table",
			title = "Connection Name",
			summary = "The name of a previously opened DB Connection.",
			remarks = "Must correspond to the Result Name of a previous Db Connect step.",
			mandatory = true,
			defaultValue = "DbConnection",
			valueClasses = { "Connection" }
	)
	@ConnectionType(
			variableName = true,
			requiredCapabilities = { "dbUpdate" }
	)
	public String dbConnectionName;

	// Appears in the call title expression and the start log.
	@TestApiParameter(
			seq = 2,
			parameterGroup = "table",
			title = "Table",
			summary = "The table to be updated.",
			mandatory = true
	)
	public String tableName;


	// HIDDEN ================

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	@TestLogger
	public Logger testLogger;

	// =======================

	@TestApiExecutor
	public void execute() {
		
		// Runs before the check below, so even a rejected step leaves a start entry in the log.
		this.testLogger.info("Start of DB Update."
				+ "  Connection Name: " + this.dbConnectionName
				+ ", table: " + this.tableName);

    	// Check that we have a connection name.
    	if (StringUtils.isEmpty(this.dbConnectionName)) {
    		// isEmpty covers both null and the empty string; the step then ends without requesting
    		// the update.
    		this.testLogger.severe("Please specify the name of a previously opened DB Connection.  This is the Result Name of the DB Connect API.");
    		return;
    	}

		// Ask connector to run the custom API.
		this.testExecutionContext.doConnectionOperation(this.dbConnectionName, true, "dbUpdate", null);
	}
}
