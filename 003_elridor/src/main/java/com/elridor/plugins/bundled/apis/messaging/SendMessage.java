/*
 * Declares a "Send Message" test step with a connection, a body, a content format and an optional
 * list of attachment paths. The injected logger and context are used by execute, which confirms
 * the named connection exists and then passes a "send" operation to the context. A missing
 * connection is logged as severe and the method returns without sending. The attachment list holds
 * instances of the nested Attachment class, so each entry is edited as its own item.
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
import com.elridor.core.testapi.annotations.UrlType;

import java.util.List;
import java.util.logging.Logger;

@TestApi(
	title = "Send Message",
	summary = "Sends a message to a destination (e.g. a messaging system).",
	remarks = "Use the Connections tab in the Test Settings view to set up your destination.",
	defaultApiGroups = {"Data"},
	apiCallTitleExpression = "Send Message: {destinationConnectionName}"
)
@TestApiParameterGroups(
	parameterGroups = {
		@TestApiParameterGroup(groupName = "source", title = "Source"),
		@TestApiParameterGroup(groupName = "payload", title = "Message"),
		@TestApiParameterGroup(groupName = "reply", title = "Reply"),
		@TestApiParameterGroup(groupName = "attachments", title = "Attachments", itemTitle = "Attachment")
	}
)
public class SendMessage {

	// Grouped under "source", but execute logs and uses it as the destination connection; only
	// connections with the "send" capability qualify.
	@TestApiParameter(
		seq = 1,
		parameterGroup = "source",
		title = "Source Connection",
		summary = "The pre-configured connection.",
		remarks = "",
		mandatory = true
	)
	@ConnectionType(requiredCapabilities = "send")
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

	// Each constant carries a display text. This matters for Text_HTML, because "Text & HTML"
	// cannot be a Java identifier.
	public enum PayloadFormat {
		Auto("Auto"), Text("Text"), HTML("HTML"), Text_HTML("Text & HTML");

		private String description;

		PayloadFormat(String description){
			this.description = description; 
		}

		public String getDescription() {
			return description;
		}
	}

	// Each element is an Attachment, as containedType states, and the attachments group's
	// itemTitle labels each entry "Attachment". The list itself is not marked mandatory.
	@TestApiParameter(
		seq = 21,
		parameterGroup = "attachments",
		title = "Message Attachements",
		summary = "Attachement to be included in the message",
		remarks = "",
		containedType = Attachment.class
	)
	public List<Attachment> attachments;

	public static class Attachment {

		@TestApiParameter(
			seq = 1,
			title = "Attachment Path",
			summary = "Attachment Path",
			mandatory = true
		)
		@UrlType
		public String filePath;
	}

	// Framework values
	@TestLogger
	public Logger testLogger;
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	// If testExecutionContext was not injected, the lookup throws before the null check on the
	// connection is reached.
	@TestApiExecutor
	public void execute() {

		testLogger.info("Sending Message from: " + destinationConnectionName);

		// Get the connection details themselves
		IConnectionDetails connectionDetails = testExecutionContext.getConnectionDetails(destinationConnectionName);
		if (connectionDetails == null) {
			testLogger.severe("Destination Connection not found.  Destination Connection: " + destinationConnectionName);
			return;
		}

		// The operation name "send" matches the capability required on destinationConnectionName.
		testExecutionContext.doConnectionOperation(destinationConnectionName, false, "send", null);
	}
}
