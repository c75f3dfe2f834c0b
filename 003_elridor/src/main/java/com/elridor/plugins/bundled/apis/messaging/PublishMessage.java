/*
 * Declares a "Publish Message" test step: its annotated fields are the parameters a user fills in,
 * and its execute method runs the step. The framework injects the logger and execution context.
 * execute then looks up the named connection and, if it exists, hands a "publish" operation to the
 * context. A missing connection is logged as severe and the method returns without publishing. The
 * class annotations supply display metadata, and the parameter groups and seq values order the
 * fields in the editor.
 */
package com.elridor.plugins.bundled.apis.messaging;

import com.elridor.core.model.base.api.IConnectionDetails;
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

@TestApi(
	title = "Publish Message",
	summary = "Sends a message to a multi-recipient destination (e.g. a topic on a messaging system).",
	remarks = "Use the Connections tab in the Test Settings view to set up your destination.",
	defaultApiGroups = {"Data"},
	apiCallTitleExpression = "Publish Message: {destinationConnectionName}"
)
@TestApiParameterGroups(
	parameterGroups = {
		@TestApiParameterGroup(groupName = "destination", title = "Destination"),
		@TestApiParameterGroup(groupName = "payload", title = "Message"),
		@TestApiParameterGroup(groupName = "reply", title = "Reply")
	}
)
public class PublishMessage {

	// Only connections offering the "publish" capability qualify, and the same string is later
	// passed as the operation name. The {destinationConnectionName} placeholder in the call title
	// expression names this field, so the two should stay matching.
	@TestApiParameter(
		seq = 1,
		parameterGroup = "destination",
		title = "Destination Connection",
		summary = "The pre-configured connection.",
		remarks = "",
		mandatory = true
	)
	@ConnectionType(requiredCapabilities = "publish")
	public String destinationConnectionName;

	@TestApiParameter(
		seq = 10,
		parameterGroup = "payload",
		title = "Contents",
		summary = "The data to be sent as the body (or payload) of the message.",
		remarks = "",
		mandatory = true
	)
	public Object body;

	@TestApiParameter(
		seq = 11,
		parameterGroup = "payload",
		title = "Content Format",
		summary = "The format in which to send the body.",
		remarks = "",
		defaultValue = "Auto",
		mandatory = true
	)
	public PayloadFormat payloadFormat;

	// Auto is the only constant, which matches the "Auto" defaultValue declared on the
	// payloadFormat field above.
	public enum PayloadFormat {
		Auto
	}

	// Framework values
	@TestLogger
	public Logger testLogger;
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	// Relies on testLogger and testExecutionContext being injected before the call; if either is
	// null, the first log statement throws a NullPointerException.
	@TestApiExecutor
	public void execute() {

		testLogger.info("Sending Message to destination " + destinationConnectionName);

		// Get the connection details themselves
		IConnectionDetails connectionDetails = testExecutionContext.getConnectionDetails(destinationConnectionName);
		if (connectionDetails == null) {
			testLogger.severe("Destination Connection not found.  Destination Connection: " + destinationConnectionName);
			return;
		}

		testExecutionContext.doConnectionOperation(destinationConnectionName, false, "publish", null);
	}
}
