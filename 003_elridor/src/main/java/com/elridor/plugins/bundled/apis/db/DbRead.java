/*
 * Defines a test step that reads a row from a named table through a connection opened by an
 * earlier step. Its parameters fall into table, where, hidden result-column and result groups.
 * execute logs the connection and table, rejects a missing connection name, and then hands the
 * work to the execution context as the "dbRead" operation on that connection. That operation key
 * matches the dbRead capability the connection parameter requires. This class runs no SQL itself.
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
 * Reads a row from a database table.
 */
@TestApi(
		title = "DB Read",
		summary = "Reads a row from a database and stores its values with optional assertions.",
		remarks = "This API works best when you drag data from a Database Browser.<p/>Use the <img class='mini-icon' src='{icons-url}/actions/configureparameters_16x16.gif'>Configure Parameters tool item to choose the columns you want to read/assert.",
		defaultApiGroups = { "Data" },
		apiCallTitleExpression = "DB Read: {dbConnectionName}.{tableName}=>{resultName}"
)
@TestApiParameterGroups(
        parameterGroups = {
                @TestApiParameterGroup(groupName="table", title = "Table"),
                @TestApiParameterGroup(groupName="wherecolumns", title = "Where"),
                @TestApiParameterGroup(groupName="resultcolumns", title = "Result Columns", hidden = true, resultNameSource = true),
                @TestApiParameterGroup(groupName="result", title = "Result")
    }
)
public class DbRead {

	// Marked as a variable name and passed as the connection key to doConnectionOperation; the
	// chosen connection must offer the dbRead capability.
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
			requiredCapabilities = { "dbRead" }
	)
	public String dbConnectionName;

	// Shown in the call title and the start log.
	@TestApiParameter(
			seq = 2,
			parameterGroup = "table",
			title = "Table",
			summary = "The table to read from.",
			mandatory = true
	)
	public String tableName;

	// The analyser settings name the hidden resultcolumns group, which the group list also marks
	// as the result-name source.
	@TestApiParameter(
			seq = 20,
			parameterGroup = "result",
			title = "Result Name",
			summary = "The name that resulting row's Id will be stored under.",
			mandatory = true,
			defaultValue = "DbResults"
	)
	@TestApiResultName(
			fieldAnalyserClass = "ParameterGroupFieldAnalyser",
			fieldAnalyserParams = "resultcolumns"
	)
	public String resultName;

	// The initializer gives Test even when nothing is assigned, matching the declared default.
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

		// Logged before validation, so a missing connection name still appears here as null or
		// empty, ahead of the severe message.
		this.testLogger.info("Start of DB Read."
				+ "  Connection Name: " + this.dbConnectionName
				+ ", table: " + this.tableName);

    	// Check that we have a connection name.
    	if (StringUtils.isEmpty(this.dbConnectionName)) {
    		// isEmpty covers both null and the empty string, and returning here means no
    		// connection operation is requested.
    		this.testLogger.severe("Please specify the name of a previously opened DB Connection.  This is the Result Name of the DB Connect API.");
    		return;
    	}

		// Ask connector to run the custom API.
		this.testExecutionContext.doConnectionOperation(this.dbConnectionName, true, "dbRead", null);
	}
}
