/*
 * Runs one SQL query over a JDBC connection that an earlier step stored in the test execution
 * context, and stores the returned rows back into that context. execute checks the two text
 * parameters, looks up the named value and checks that it is a usable DbConnection. It then builds
 * a list with one column-name-to-value map per row and saves it under resultName with resultScope.
 * Each failure is logged at severe level and ends the step without storing anything. The statement
 * and result set are closed in finally, but the Connection itself is left open.
 */
package com.elridor.plugins.bundled.apis.db;

import com.elridor.core.connection.jdbc.DbConnection;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.VariableNameType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Executes a query on a database.
 */
@TestApi(
		title = "SQL Query",
		summary = "Executes a SQL query against a database and stores the results.",
		defaultApiGroups = { "Data" },
		apiCallTitleExpression = "SQL Query: {sqlQuery}=>{resultName}",
		aliases = { "com.otgsolutions.testbench.apis.bundled.db.DbQuery" }
)
@TestApiParameterGroups(
        parameterGroups = {
                @TestApiParameterGroup(groupName="query", title = "Query"),
				@TestApiParameterGroup(groupName="options", title = "Options"),
                @TestApiParameterGroup(groupName="result", title = "Result")
        }
)
public class DbQuery {

	// Used as the key for testExecutionContext.getValue, so it must equal the name under which a
	// connect step stored its DbConnection.
	@TestApiParameter(
			seq = 1,
			parameterGroup = "query",
			title = "Connection Name",
			summary = "The connection name that the query must be executed against.",
			remarks = "Must correspond to the Result Name of a previous {@link DbConnect} step.",
			mandatory = true,
			defaultValue = "DbConnection",
			valueClasses = { "DbConnectionName" }
	)
	@VariableNameType
	public String dbConnectionName;

	// Passed unchanged to Statement.executeQuery, so it must be a statement that returns a result
	// set.
	@TestApiParameter(
			seq = 2,
			parameterGroup = "query",
			title = "SQL Query",
			summary = "The query to be executed.",
			mandatory = true
	)
	public String sqlQuery;

	// Key for the list of row maps; it is written only when the query and row extraction both
	// finish without an SQLException.
	@TestApiParameter(
			seq = 20,
			parameterGroup = "result",
			title = "Result Name",
			summary = "The name that result set will be stored under.",
			mandatory = true,
			defaultValue = "DbResults"
	)
	@TestApiResultName
	public String resultName;

	// The initializer gives Test even when nothing is assigned, matching the declared default.
	@TestApiParameter(
			seq = 21,
			parameterGroup = "result",
			title = "Result Scope",
			summary = "The life-time of the stored result set.",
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

    	// Declared outside the try so the finally block can close whatever was opened; both stay
    	// null when validation returns early, so nothing is closed then.
    	Statement statement = null;
    	ResultSet resultSet = null;

    	try {
	    	// StringUtils.isEmpty treats null and the empty string alike, so either one ends the
	    	// step here.
	    	if (StringUtils.isEmpty(this.dbConnectionName)) {
	    		this.testLogger.severe("The Connection Name parameter must be supplied.");
	    		return;
	    	}

	    	if (StringUtils.isEmpty(this.sqlQuery)) {
	    		this.testLogger.severe("The SQL Query parameter must be supplied.");
	    		return;
	    	}

	    	// Retrieve the connection ...
	    	Object dbConnectionObj = this.testExecutionContext.getValue(this.dbConnectionName, null);
	    	// A null from getValue means nothing is stored under that name; a non-null value of
	    	// another type is rejected in the next branch instead of being cast.
	    	if (dbConnectionObj == null) {
	    		
	    		this.testLogger.severe("The Database Connection is not found.  Connection Name: " + this.dbConnectionName);
	    		return;
	    	
	    	} else if (!(dbConnectionObj instanceof DbConnection)) {
	    		
	    		StringBuilder sb = new StringBuilder();
	    		sb.append("Variable already exists for ResultName, but is not of the expected type.");
	    		sb.append(", Connection Name: ").append(this.dbConnectionName);
	    		sb.append(", expected type: ").append(DbConnection.class.getCanonicalName());
	    		sb.append(", actual type: ").append(dbConnectionObj.getClass().getCanonicalName());
	    		this.testLogger.severe(sb.toString());
	    		return;
	    	}

	    	DbConnection dbConnection = (DbConnection)dbConnectionObj;
	    	// A DbConnection can be present yet unusable, in which case its own reason is logged
	    	// and no statement is created.
	    	if (!dbConnection.isUsable()) {
	    		
	    		StringBuilder sb = new StringBuilder();
	    		sb.append("The Database Connection is not in a usable state.");
	    		sb.append("  Connection Name: ").append(this.dbConnectionName);
	    		sb.append(", reason: ").append(dbConnection.getUnusableReason());
	    		this.testLogger.severe(sb.toString());
	    		return;
	    	}

			this.testLogger.info("Running SQL query."
					+ "  Connection Name: " + this.dbConnectionName
					+ ", SQL Query: " + this.sqlQuery);

			Connection connection = dbConnection.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			ResultSetMetaData resultSetMetadata = resultSet.getMetaData();

			this.testLogger.fine("Extracting results ...");
			List<Map<String, Object>> results = new ArrayList<>();
			// i counts rows from 1 for logging only; the loop ends when next returns false, so a
			// query with no rows stores an empty list.
			for (int i=1; resultSet.next(); i++) {

				this.testLogger.fine("Row " + i);

				// The map is added to the list before it is filled. A HashMap keeps no column
				// order, and when two columns share a name the later value replaces the earlier
				// one. For example, columns ID and NAME over two rows give maps such as {ID=1,
				// NAME=a} and {ID=2, NAME=b}.
				Map<String, Object> rowMap = new HashMap<>();
				results.add(rowMap);

				// JDBC columns are numbered from 1, so j runs from 1 up to and including the
				// column count.
				for (int j=1; j <= resultSetMetadata.getColumnCount(); j++) {
					String columnName = resultSetMetadata.getColumnName(j);
					Object columnValue = resultSet.getObject(j);
					rowMap.put(columnName, columnValue);
					this.testLogger.fine("  Column " + j + " : " + columnName + " = " + columnValue + " (" + (columnValue == null ? "null" : columnValue.getClass().getSimpleName()) + ")");
				}
			}

			this.testLogger.info("Storing query results."
					+ "  Result Name: " + this.resultName
					+ ", row count: " + results.size());
			this.testExecutionContext.setValue(this.resultName, results, this.resultScope);
			
		} catch (SQLException ex) {
			// An SQLException from creating the statement, running the query or reading rows lands
			// here, so a partly read result is never stored.
			this.testLogger.severe("Failed to execute query."
					+ "  Message: " + ex.getMessage());

		} finally {
			
	    	// The result set is closed before its statement, and each close has its own catch, so
	    	// a failure closing one still lets the other close.
	    	if (resultSet != null) {
	    		try  {
	    			resultSet.close();
	    		} catch (SQLException ex) {
	    			this.testLogger.severe("Failed to close result set.  Message: " + ex.getMessage());
	    		}
	    	}
	    	
	    	if (statement != null) {
	    		try {
	        		statement.close();
	    		} catch (SQLException ex) {
	    			this.testLogger.severe("Failed to close statement.  Message: " + ex.getMessage());
	    		}
	    	}
		}
	}
	
}
