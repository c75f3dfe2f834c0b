/*
 * Runs the DB Connect step: it first looks in the execution context for a value already stored
 * under the Result Name, then hands the open to the context's connection operation with the
 * "dbConnect" capability. An existing DbConnection is handled as If Already Open directs. A stored
 * value of any other type is logged, and the step returns without opening anything.
 */
package com.elridor.plugins.bundled.apis.db;

import com.elridor.core.connection.jdbc.DbConnection;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.support.java.MessageSupport;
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

@TestApi(title = "DB Connect", summary = "Opens a connection to a relational database.",

		defaultApiGroups = "Data",
		apiCallTitleExpression = "DB Connect: {resultName}")
@TestApiParameterGroups(parameterGroups = { 
		@TestApiParameterGroup(groupName = "database", title = "Database"),
		@TestApiParameterGroup(groupName = "options", title = "Options"),
		@TestApiParameterGroup(groupName = "result", title = "Result") })
public class DbConnect {
	// Decides what execute does when a DbConnection is already stored under the Result Name; it
	// has no effect when nothing is stored there.
	public enum AlreadyOpenBehaviour {
		Fail,
		Reopen,
		Reuse
	}

	@TestApiParameter(seq = 1, 
			parameterGroup = "database", 
			title = "Connection Name", 
			summary = "The connection name that the read must be executed against.", 
			mandatory = true, 
			defaultValue = "DbConnection",
			valueClasses = "DbConnectionName")
	@ConnectionType(requiredCapabilities = "dbConnect")
	public String connectionName;


	@TestApiParameter(seq = 10, 
			parameterGroup = "options", 
			title = "Auto Commit", 
			summary = "Whether updates are automatically committed or not.", 
			mandatory = true,
			defaultValue = "false")
	public boolean autoCommit;

	// Defaults to Reuse, so running the step again with the same Result Name keeps the first
	// connection.
	@TestApiParameter(seq = 11, 
			parameterGroup = "options", 
			title = "If Already Open", 
			summary = "What should happen if a connection already exists with the specified Result Name.", 
			mandatory = true,
			defaultValue = "Reuse")
	public AlreadyOpenBehaviour ifAlreadyOpen;

	@TestApiParameter(seq = 12, 
			parameterGroup = "options", 
			title = "Test Case Commit", 
			summary = "What should happen at the end of each Test Case.", 
			mandatory = true,
			defaultValue = "CommitIfSuccessful")
	public DbConnection.CommitBehaviour commitBehaviour;


	// This is also the key execute looks up to find an already open connection, and it is the name
	// that DB Delete and DB Insert take as their Connection Name.
	@TestApiParameter(seq = 20, 
			parameterGroup = "result", 
			title = "Result Name", 
			summary = "The name that resulting database connection will be stored under.", 
			mandatory = true,
			defaultValue = "DbConnection")
	@TestApiResultName(valueClasses = "Connection")
	public String resultName;

	@TestApiParameter(seq = 21, 
			parameterGroup = "result", 
			title = "Result Scope", 
			summary = "The life-time of the stored result.", 
			mandatory = true,
			defaultValue = "Global")
	public ValueScope resultScope = ValueScope.Global;

	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	@TestLogger
	public Logger testLogger;

	@TestApiExecutor
	public void execute() {
		// A null lookup result means nothing is stored, and execution goes straight to the open.
		Object existingConnectionObj = testExecutionContext.getValue(resultName, null);
		if(existingConnectionObj != null) {
			// A value of another type under the Result Name is left untouched; the step logs the
			// mismatch and opens nothing.
			if(!(existingConnectionObj instanceof DbConnection)) {
				testLogger.severe("Variable already exists for ResultName, but is not of the expected type."  + 
						", ResultName: " + resultName + 
						", expected Type: " + DbConnection.class.getCanonicalName() + 
						", actualType: " + existingConnectionObj.getClass().getCanonicalName());				
				return;
			}
			
			DbConnection existingConnection = (DbConnection) existingConnectionObj;			
			// Fail stops here with only a severe log.
			if(ifAlreadyOpen == AlreadyOpenBehaviour.Fail) {
				testLogger.severe("Database Connection is already opened."  + 
						", ResultName: " + resultName + 
						", ifAlreadyOpen: " + ifAlreadyOpen);				
				return;
			}
			
			// Reopen closes the stored connection first. If closing throws, the step stops without
			// opening a new one. Reuse keeps the stored connection and opens no new one.
			if(ifAlreadyOpen == AlreadyOpenBehaviour.Reuse) {
				return;
			}
			if(ifAlreadyOpen == AlreadyOpenBehaviour.Reopen) {				
				try {
					existingConnection.close(testExecutionContext);
				} catch(Exception ex) {
					testLogger.severe("Error closing existing Database Connection."  + 
							", ResultName: " + resultName + 
							", ifAlreadyOpen: " + ifAlreadyOpen +
							", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));				
					return;
				}
			}
		}
		
		
		// This call is reached only when nothing was stored or when Reopen closed the stored
		// connection; false is passed here, while DB Delete and DB Insert, whose name fields carry
		// @ConnectionType(variableName = true), pass true.
		testExecutionContext.doConnectionOperation(connectionName, false, "dbConnect", null);
	}
}
