/*
 * Declares a "Subscribe" test step that starts collecting messages from a connection with the
 * "subscribe" capability, without waiting, and names the resulting subscription. After the
 * framework injects the logger and context, execute checks that the named connection exists and
 * passes a "subscribe" operation to the context. A missing connection is logged as severe and the
 * method returns without subscribing.
 */
package com.elridor.plugins.bundled.apis.messaging;

import com.elridor.core.model.base.api.IConnectionDetails;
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

@TestApi(
	title = "Subscribe",
	summary = "Starts receiving messages from a message source (typically a topic on a messaging system).",
	remarks = "This call doesn't wait for mesasges to arrive, but adds them so the resulting subscription (see Receive Message if you want to wait).  "
		+ "Use the Connections tab in the Test Settings view to set up your source.",
	defaultApiGroups = {"Data"},
	apiCallTitleExpression = "Subscribe: {sourceConnectionName}"
)
@TestApiParameterGroups(
	parameterGroups = {
		@TestApiParameterGroup(groupName = "source", title = "Source"),
		@TestApiParameterGroup(groupName = "result", title = "Result")
	}
)
public class Subscribe {

	@TestApiParameter(
		seq = 1,
		parameterGroup = "source",
		title = "Source Connection",
		summary = "The pre-configured connection.",
		remarks = "",
		mandatory = true
	)
	@ConnectionType(requiredCapabilities = "subscribe")
	public String sourceConnectionName;

	// Uses the same messageSubscription result marking as the result name in ReceiveMessage.
	@TestApiParameter(
		seq = 10,
		parameterGroup = "result",
		title = "Subscription Name",
		summary = "The name that the resulting subscription will be stored under.",
		remarks = "",
		mandatory = true
	)
	@TestApiResultName(messageSubscription = true)
	public String resultName;

	public enum PayloadFormat {
		Auto
	}

	// Initialised to Test, matching the annotated default, so the field holds a scope even before
	// the framework assigns it.
	@TestApiParameter(
		seq = 11,
		parameterGroup = "result",
		title = "Subscription Scope",
		summary = "The life-time of the resulting subscription.",
		defaultValue = "Test"
	)
	public ValueScope resultScope = ValueScope.Test;

	// Framework values
	@TestLogger
	public Logger testLogger;
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	// Must run after injection, because with a null logger or context the first statement throws.
	// A missing connection ends the call quietly after the severe log, and no subscription is
	// started.
	@TestApiExecutor
	public void execute() {

		testLogger.info("Subscribing to a message source " + sourceConnectionName);

		// Get the connection details themselves
		IConnectionDetails connectionDetails = testExecutionContext.getConnectionDetails(sourceConnectionName);
		if (connectionDetails == null) {
			testLogger.severe("Source Connection not found.  Source Connection: " + sourceConnectionName);
			return;
		}

		// The operation name "subscribe" matches the capability required of sourceConnectionName.
		testExecutionContext.doConnectionOperation(sourceConnectionName, false, "subscribe", null);
	}
}
