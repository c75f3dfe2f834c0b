/*
 * Declares a "Receive Message" test step that is meant to wait for a message on a connection with
 * the "receive" capability and store it under a result name. The framework fills the annotated
 * parameter fields and injects the logger and execution context. execute then checks that the
 * named connection exists and passes a "receive" operation to the context. Timeout,
 * fail-on-timeout, result scope and result format are declared here as parameters, but execute
 * itself reads only the connection name.
 */
package com.elridor.plugins.bundled.apis.messaging;

import com.elridor.core.content.api.ContentFormat;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.NumericType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(
	title = "Receive Message",
	summary = "Receive a message from a message source (e.g. a messaging system).",
	remarks = "This call waits for a message to be received (see the Subscribe API if don't want to wait).  "
		+ "Use the Connections tab in the Test Settings view to set up your destination.",
	defaultApiGroups = {"Data"},
	apiCallTitleExpression = "Receive Message: {sourceConnectionName}"
)
@TestApiParameterGroups(
	parameterGroups = {
		@TestApiParameterGroup(groupName = "source", title = "Source"),
		@TestApiParameterGroup(groupName = "payload", title = "Message"),
		@TestApiParameterGroup(groupName = "reply", title = "Reply"),
		@TestApiParameterGroup(groupName = "result", title = "Result")
	}
)
public class ReceiveMessage {

	@TestApiParameter(
		seq = 1,
		parameterGroup = "source",
		title = "Source Connection",
		summary = "The pre-configured connection.",
		remarks = "",
		mandatory = true
	)
	@ConnectionType(requiredCapabilities = "receive")
	public String sourceConnectionName;

	// Accepts whole seconds from 0 to 9999, with at most four digits, and 0 means wait
	// indefinitely. The upper bound is about 2 hours 46 minutes (9999 / 3600 ≈ 2.78 hours).
	@TestApiParameter(
		seq = 2,
		parameterGroup = "source",
		title = "Timeout(secs)",
		summary = "The number of seconds that a message will be waited for, or 0 for indefinate.",
		remarks = "",
		mandatory = true,
		defaultValue = "120"
	)
	@NumericType(length = 4, decimalPlaces = 0, minValue = "0", maxValue = "9999")
	public int timeoutSecs;

	@TestApiParameter(
		seq = 3,
		parameterGroup = "source",
		title = "Fail on Timeout",
		summary = "Whether the test should fail if no message is received.",
		remarks = "",
		mandatory = true,
		defaultValue = "true"
	)
	public boolean failOnTimeout;

	// Carries the same messageSubscription result marking as the subscription name in Subscribe.
	@TestApiParameter(
		seq = 10,
		parameterGroup = "result",
		title = "Result Name",
		summary = "The name that the received message will be stored in.",
		remarks = "",
		mandatory = true
	)
	@TestApiResultName(messageSubscription = true)
	public String resultName;

	// The field initialiser repeats the "Test" default, so the value is Test even if the framework
	// never assigns the field.
	@TestApiParameter(
		seq = 11,
		parameterGroup = "result",
		title = "Result Scope",
		summary = "The life-time of the resulting message.",
		defaultValue = "Test"
	)
	public ValueScope resultScope = ValueScope.Test;

	// Like resultScope, this is initialised to its annotated default, Auto, so it is never null
	// before assignment.
	@TestApiParameter(
		seq = 12,
		parameterGroup = "result",
		title = "Result Format",
		summary = "The format of the result.",
		defaultValue = "Auto"
	)
	public ContentFormat resultFormat = ContentFormat.Auto;

	// Framework values
	@TestLogger
	public Logger testLogger;
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	// If no connection has that name, nothing is received: the method logs a severe message and
	// returns normally, and no exception is thrown from that path.
	@TestApiExecutor
	public void execute() {

		testLogger.info("Receiving Message from source " + sourceConnectionName);

		// Get the connection details themselves
		IConnectionDetails connectionDetails = testExecutionContext.getConnectionDetails(sourceConnectionName);
		if (connectionDetails == null) {
			testLogger.severe("Destination Connection not found.  Destination Connection: " + sourceConnectionName);
			return;
		}

		// The operation name "receive" is the same string as the capability required on
		// sourceConnectionName.
		testExecutionContext.doConnectionOperation(sourceConnectionName, false, "receive", null);
	}
}
