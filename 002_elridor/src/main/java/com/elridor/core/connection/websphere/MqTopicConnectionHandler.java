/*
 * Adds MQ topic publish and subscribe operations to the connection framework. accept claims a
 * connection only when its URL has the topic prefix and the operation is publish or subscribe.
 * getAdditionalParameters declares the fields that perform later reads from apiArguments.
 * Publishing parses the URL, applies any topic override, gets a queue manager from MqSupport, puts
 * one message and closes the manager. Subscribing opens the topic and hands the queue manager and
 * topic to a Subscriber thread. That thread keeps browsing messages into a connection state shared
 * with the test until close moves the state out of Subscribed.
 */
package com.elridor.core.connection.websphere;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.MQConstants;
import com.elridor.core.connection.AbstractConnectionHandler;
import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IConnectionState.ConnectionStatus;
import com.elridor.core.model.base.api.IConnectionState.Counter;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.ChoiceValueType;
import com.elridor.core.model.base.java.MessageImpl;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqTopicConnectionHandler extends AbstractConnectionHandler {
	public static final String NAME = "websphereMqTopic";
	/**
	 * Both conditions must hold: a null URL, another URL prefix or any other operation name yields
	 * false.
	 */
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		if(connectionDetails.getUrlString() != null && connectionDetails.getUrlString().startsWith(MqTopicUrl.URL_PREFIX)) {
			if("publish".equals(operation) || "subscribe".equals(operation))
				return true;
		}
		return false;
	}
	/**
	 * The keys declared here (topicOverride, subject, subjectWildcardType) must match the keys
	 * read in performPublish and performSubscribe. Publish groups them under "destination" and
	 * subscribe under "source". The wildcard type defaults to "topic".
	 */
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		List<IParameter> result = new ArrayList<IParameter> ();
		if("publish".equals(operation)) {
			result.add(BaseModelFactory.makeParameter("destination", "topicOverride", "Topic Name Override", "Allows the Topic name to be changed from the value in the Connection.", new TextValueType(), null));
			result.add(BaseModelFactory.makeParameter("destination", "subject", "Subject", "The Subject (or Topic String) to be publish to.  May not contain wildcards.", new TextValueType(), null));
		}
		if("subscribe".equals(operation)) {
			result.add(BaseModelFactory.makeParameter("source", "topicOverride", "Topic Name Override", "Allows the Topic name to be changed from the value in the Connection.", new TextValueType(), null));
			result.add(BaseModelFactory.makeParameter("source", "subject", "Subject", "The Subject (or Topic String) to be subscribed to.  Can contain wildcards (see Wildcard Type).", new TextValueType(), null));
			result.add(BaseModelFactory.makeParameter("source", "subjectWildcardType", "Wildcard Type", "The wildcard matching scheme to use.", new ChoiceValueType(new String[][] {
				{"topic", "Topic-based"},
				{"character", "Character-based"},
			}), "topic"));
		}
		return result;
	}
	/**
	 * Any other operation returns null without doing anything. Both branches also return null, so
	 * outcomes are reported through the logger and the connection state, not through the return
	 * value.
	 */
	public Object perform(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		if("publish".equals(operation))
			return performPublish(testExecutionContext, operation, connectionDetails, apiArguments, additionalArguments);
		if("subscribe".equals(operation))
			return performSubscribe(testExecutionContext, operation, connectionDetails, apiArguments, additionalArguments);
		return null;
	}
	public Object performPublish(ITestExecutionContext testExecutionContext, String operation, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// A fresh URL object is built on every call, so the override below changes only this
		// call's copy. A null or empty override keeps the connection's configured topic.
		MqTopicUrl mqUrl = new MqTopicUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		String topicOverride = ConnectionSupport.getStringValue(apiArguments, "topicOverride");
		if(!StringSupport.isNullOrEmpty(topicOverride)) {
			mqUrl.setTopic(topicOverride);
		}
		// "subject" is the topic string passed to accessTopic together with the configured topic
		// name. "body" is the text to publish.
		String topicString = ConnectionSupport.getStringValue(apiArguments, "subject");
		String body = ConnectionSupport.getStringValue(apiArguments, "body");
		testExecutionContext.getTestLogger().info("Publishing a message to Websphere MQ topic.  " +
				"Host Name: " + mqUrl.getHostName() + ", " +
				"Queue Manager: " + mqUrl.getQueueManager() + ", " +
				"Topic: " + mqUrl.getTopic() + ", " +
				"Subject: " + topicString + ", " +
				"Body length: " + (body == null ? 0 : body.length()));
		MQQueueManager queueManager = MqSupport.getQueueManager(connectionDetails.getName(), mqUrl);
		// No queue manager means nothing was opened, so nothing needs closing.
		if(queueManager == null)
			return null;
		MQTopic topic;
		try {
			// open as publication, for output
			topic = queueManager.accessTopic(topicString, mqUrl.getTopic(), 2, 16);
		} catch (MQException ex) {
			// The manager is closed right here because the finally block below covers only the
			// put, not this open.
			testExecutionContext.getTestLogger().info("Error opening topic for Output.  Host Name: " + mqUrl.getHostName() + ", Queue Manager: " + mqUrl.getQueueManager() + ", " + "Topic: " + mqUrl.getTopic() + ", Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
			MqSupport.closeQueueManager(connectionDetails.getName(), connectionDetails.getUrlString(), queueManager);
			return null;
		}
		try {
			MQMessage message = new MQMessage();
			// A null body still publishes a message, just with nothing written into it.
			if(body != null)
				message.writeString(body);
			message.putApplicationName = "Provar";
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			topic.put(message, pmo);
			testExecutionContext.getTestLogger().info("Message sent successfully.");
		} catch(Exception ex) {
			testExecutionContext.getTestLogger().info("Error writing to topic.  Host Name: " + mqUrl.getHostName() + ", Queue Manager: " + mqUrl.getQueueManager() + ", " + "Topic: " + mqUrl.getTopic() + ", Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
			// The finally block still runs after this return, so the manager is closed on both
			// success and failure.
			return null;
		} finally {
			if(queueManager != null) {
				MqSupport.closeQueueManager(connectionDetails.getName(), connectionDetails.getUrlString(), queueManager);
			}
		}
		return null;
	}
	public Object performSubscribe(ITestExecutionContext testExecutionContext, String operation, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// The state is created in Opening before anything is opened. Its counters are message,
		// received and error, which the Subscriber increments later.
		IConnectionState connectionState = testExecutionContext.createConnectionState(
			connectionDetails,
			"MQ Topic Subscription",
			"messages",
			ConnectionStatus.Opening,
			"Opening connection",
			new Counter[] { Counter.message, Counter.received, Counter.error },
			null
		);
		MqTopicUrl mqUrl = new MqTopicUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		String topicOverride = ConnectionSupport.getStringValue(apiArguments, "topicOverride");
		if(!StringSupport.isNullOrEmpty(topicOverride)) {
			mqUrl.setTopic(topicOverride);
		}
		// resultName is both the variable that will hold the connection state and the subscription
		// name in every log line. resultScope decides where that variable is stored.
		String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
		ValueScope resultScope = ConnectionSupport.getResultScopeValue(apiArguments);
		connectionState.setVariableName(resultName);
		connectionState.setValueScope(resultScope);
		testExecutionContext.getTestLogger().info("Subscribing to a Websphere MQ topic.  Subscription Name: " + resultName + ", " +
				"Host Name: " + mqUrl.getHostName() + ", " +
				"Queue Manager: " + mqUrl.getQueueManager() + ", " +
				"Topic: " + mqUrl.getTopic());
		MQQueueManager queueManager = MqSupport.getQueueManager(connectionDetails.getName(), mqUrl);
		if(queueManager == null)
			return null;
		MQTopic topic;
		try {
			// open as subscription
			String subject = ConnectionSupport.getStringValue(apiArguments, "subject");
			String wildcardType = ConnectionSupport.getStringValue(apiArguments, "subjectWildcardType");
			// The fixed value 2 is ORed with exactly one wildcard constant. Any value other than
			// "character", including null when the argument is absent, selects topic-based
			// matching.
			int subscribeOptions = 2 | ("character".equals(wildcardType) ? MQConstants.MQSO_WILDCARD_CHAR : MQConstants.MQSO_WILDCARD_TOPIC);
			topic = queueManager.accessTopic(subject, mqUrl.getTopic(), 1, subscribeOptions);
		} catch (MQException ex) {
			testExecutionContext.getTestLogger().info("Error opening topic for Subscribe.  Subscription Name: " + resultName + ", Host Name: " + mqUrl.getHostName() + ", Queue Manager: " + mqUrl.getQueueManager() + ", " + "Topic: " + mqUrl.getTopic() + ", Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
			MqSupport.closeQueueManager(connectionDetails.getName(), connectionDetails.getUrlString(), queueManager);
			return null;
		}
		// Status must be Subscribed before start(), because run loops only while it is Subscribed.
		// Starting the thread first could let it see Opening and exit at once.
		connectionState.setStatus(ConnectionStatus.Subscribed, "Subscribed");
		Subscriber subscriber = new Subscriber(testExecutionContext, resultName, connectionState, queueManager, topic);
		subscriber.start();
		// Registration lets the framework call close later. Storing the state under resultName
		// exposes the received messages and counters to the test.
		testExecutionContext.registerManagedResource(subscriber);
		testExecutionContext.setValue(resultName, connectionState, resultScope);
		return null;
	}
	/**
	 * Background thread that owns the queue manager and topic once subscribe succeeds. It shares
	 * connectionState with the test, which reads the messages, and with close, which ends the loop
	 * by changing the status.
	 */
	public static class Subscriber extends Thread implements IManagedResource {
		private ITestExecutionContext testExecutionContext;
		private String subscriptionName;
		private MQQueueManager queueManager;
		private MQTopic topic;
		private IConnectionState connectionState;
		/**
		 * Changed by reference and release; isReferenced reports whether it is above zero.
		 */
		private int referenceCount;
		public Subscriber(ITestExecutionContext testExecutionContext, String subscriptionName, IConnectionState connectionState, MQQueueManager queueManager, MQTopic topic) {
			this.testExecutionContext = testExecutionContext;
			this.subscriptionName = subscriptionName;
			this.queueManager = queueManager;
			this.topic = topic;
			this.connectionState = connectionState;
		}
		public IConnectionState getConnectionState() {
			return connectionState;
		}
		/**
		 * Each pass makes one get with a 60-second wait. Every received message becomes a
		 * MessageImpl carrying the hex message and correlation ids and the body as a single part.
		 * That message is added to the state, the message and received counters go up, and the
		 * state is pushed back through updateConnectionState.
		 */
		public void run() {
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// wait + browse first
			gmo.options = 17;
			gmo.matchOptions = 0;
			// Each get blocks for up to 60000 ms (60 seconds). Because waitInterval stays 60000,
			// an empty wait goes straight on to the next get rather than into the 5-second sleep
			// below.
			gmo.waitInterval = 60000;
			while(connectionState.getConnectionStatus() == ConnectionStatus.Subscribed) {
				try {
					MQMessage mqMessage = new MQMessage();
					try {
						topic.get(mqMessage, gmo);
						// Reads the whole payload as one string, using the message's own length.
						String body = mqMessage.readStringOfByteLength(mqMessage.getMessageLength());
						String messageId = StringSupport.asHexString(mqMessage.messageId);
						String correlationId = StringSupport.asHexString(mqMessage.correlationId);
						IMessage message = new MessageImpl(testExecutionContext.getCurrentUpdateSeq());
						message.setReceivedUtc(System.currentTimeMillis());
						message.setMessageId(messageId);
						message.setCorrelationId(correlationId);
						message.addBodyPart(null, ValueFactory.makeValue(body));
						connectionState.addMessage(message);
						connectionState.incrementCounter(Counter.message);
						connectionState.incrementCounter(Counter.received);
						testExecutionContext.getTestLogger().info("Received message for Websphere MQ subscription.  Subscription Name: " + subscriptionName + ", " +
								"ConnectionName: " + connectionState.getConnectionDetails().getName() + ", " +
								"Body length: " + (body == null ? 0 : body.length()) + ", " +
								"Message Id: " + messageId + ", " +
								"CorrelationId: " + correlationId
								);
						testExecutionContext.updateConnectionState(testExecutionContext.getRunId(), connectionState);
					} catch(MQException ex) {
						// If close has already moved the status away from Subscribed, a failed get
						// ends the loop quietly without counting an error.
						if(connectionState.getConnectionStatus() != ConnectionStatus.Subscribed)
							break;
						// 2033: no message available
						if(ex.reasonCode == 2033) {
							if(gmo.waitInterval == 0) {
								try {
									sleep(5000);
								} catch (InterruptedException e) {
								}
							}
						} else {
							// Rethrown to the outer catch, which counts an error, logs it as
							// severe and sleeps 5 seconds before trying again.
							throw ex;
						}
					}
				} catch(Exception ex) {
					connectionState.incrementCounter(Counter.error);
					testExecutionContext.getTestLogger().severe("Error subscribing to Websphere MQ topic - sleeping for 5 seconds.  Subscription Name: " + subscriptionName + ", " +
							"ConnectionName: " + connectionState.getConnectionDetails().getName() + ", " +
							"URL: " + connectionState.getConnectionDetails().getUrlString() + ", " +
							"Cause: " + MessageSupport.getExceptionClassesAndMessages(ex)
							);
					// An interrupt during this sleep is swallowed, and the loop condition then
					// decides what happens. close sets Closing before interrupting, so the next
					// check ends the loop.
					try {
						sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				// wait + browse next
				gmo.options = 33;
			}
			testExecutionContext.getTestLogger().info("Subscription to Websphere MQ topic ended.  Subscription Name: " + subscriptionName);
		}
		/**
		 * Repeated calls are harmless: Closing or Closed returns at once. From Subscribed, close
		 * marks the state Closing and interrupts the thread so run stops. From any other status it
		 * skips that step and only releases resources. The topic is closed before the queue
		 * manager. A failure closing either one is logged as a warning, and the field is still
		 * nulled. The state always ends Closed. The parameter shadows the field, so log lines go
		 * to the caller's logger.
		 */
		public void close(IRuntimeConfiguration testExecutionContext) {
			if(connectionState.getConnectionStatus() == ConnectionStatus.Closed || connectionState.getConnectionStatus() == ConnectionStatus.Closing)
				return;
			if(connectionState.getConnectionStatus() == ConnectionStatus.Subscribed) {
				testExecutionContext.getTestLogger().info("Closing Websphere MQ subscription.  Subscription Name: " + subscriptionName);
				connectionState.setConnectionStatus(ConnectionStatus.Closing);
				interrupt();
			}
			if(topic != null) {
				try {
					topic.close();
					testExecutionContext.getTestLogger().info("Topic closed successfully for Websphere MQ subscription.  Subscription Name: " + subscriptionName + ", ConnectionName: " + connectionState.getConnectionDetails().getName());
				} catch(MQException ex) {
					testExecutionContext.getTestLogger().warning("Error closing Topic for Websphere MQ subscription.  Subscription Name: " + subscriptionName + ", ConnectionName: " + connectionState.getConnectionDetails().getName() +  ", Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				}
				topic = null;
			}
			if(queueManager != null) {
				try {
					queueManager.close();
					testExecutionContext.getTestLogger().info("Queue Manager connection closed successfully for Websphere MQ subscription.  Subscription Name: " + subscriptionName + ", ConnectionName: " + connectionState.getConnectionDetails().getName());
				} catch(MQException ex) {
					testExecutionContext.getTestLogger().warning("Error closing Queue Manager connection for Websphere MQ subscription.  Subscription Name: " + subscriptionName + ", ConnectionName: " + connectionState.getConnectionDetails().getName() +  ", Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				}
				queueManager = null;
			}
			connectionState.setConnectionStatus(ConnectionStatus.Closed);
		}
		public void reference() {
			referenceCount++;
		}
		/**
		 * The count is not bounded below; once it reaches zero or less, isReferenced returns
		 * false.
		 */
		public void release() {
			referenceCount--;
		}
		public boolean isReferenced() {
			if(referenceCount > 0)
				return true;
			return false;
		}
		public String getResourceTypeTitle() {
			return "MQ Topic Subscriber";
		}
	}
	@Override
	public String getName() {
		return NAME;
	}
	/**
	 * Builds its URL from the same public string and secure properties that perform uses.
	 */
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		return new MqTopicUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}
}
