/*
 * Sends, receives and subscribes to IBM MQ queues addressed by "wmq:queue:" URLs. perform
 * dispatches on the operation name. Each operation parses an MqQueueUrl, optionally swaps in the
 * queueOverride argument, opens a queue manager through MqSupport and then opens the queue. Send
 * and receive close the queue and release the manager in finally blocks before returning.
 * Subscribe instead hands the open manager and queue to a Subscriber thread, which keeps appending
 * messages to a shared IConnectionState until close moves that state away from Subscribed. The
 * Subscriber is registered and referenced as a managed resource of the test execution context.
 */
package com.elridor.core.connection.websphere;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.elridor.core.connection.AbstractConnectionHandler;
import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.content.ContentSupport;
import com.elridor.core.content.api.ContentFormat;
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
import com.elridor.core.model.base.java.BooleanValueType;
import com.elridor.core.model.base.java.MessageImpl;
import com.elridor.core.model.base.java.NumericValueType;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * accept, getAdditionalParameters and perform each branch on the same three case-sensitive
 * operation strings, so supporting another operation means changing all three.
 */
public class MqQueueConnectionHandler extends AbstractConnectionHandler{

	/**
	 * Handler name returned by getName.
	 */
	public static final String NAME="websphereMqQueue";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		// Both conditions must hold: the URL is non-null and starts with "wmq:queue:", and the
		// operation is exactly "send", "receive" or "subscribe". For example, "Send" or a
		// "wmq:topic:" URL is rejected.
		if (connectionDetails.getUrlString()==null ||
				!connectionDetails.getUrlString().startsWith("wmq:queue:"))
			return false;
		if (!"send".equals(operation) && !"receive".equals(operation) && !"subscribe".equals(operation))
			return false;
		return true;
	}

	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails)
	{
		// A new list is built on each call, and an operation not matched below yields an empty
		// list.
		List<IParameter> result=new ArrayList<IParameter>();
		if ("send".equals(operation))
		{
			// Send parameters fall into a "destination" group holding the queue override and a
			// "reply" group. The reply timeout description states that 0 means wait indefinitely.
			result.add(BaseModelFactory.makeParameter("destination", "queueOverride", "Queue Name Override", "Allows the Queue name to be changed from the value in the Connection.", new TextValueType(), null));
			result.add(BaseModelFactory.makeParameter("reply", "waitForReply", "Wait for Reply", "Whether a reply must be waited for or not.", new BooleanValueType(), null));
			result.add(BaseModelFactory.makeParameter("reply", "replyTo", "Reply To", "The Queue name that the reply must be sent to.  Automatically allocated if no value is supplied.", new TextValueType(), null));
			result.add(BaseModelFactory.makeParameter("reply", "replyTimeoutSecs", "Reply Timeout(secs)", "The number of seconds to wait for a reply for or 0 for indefinate.", new NumericValueType(4,0,new BigDecimal(0),new BigDecimal(9999)), null));
		}
		else if ("receive".equals(operation))
		{
			result.add(BaseModelFactory.makeParameter("source", "queueOverride", "Queue Name Override", "Allows the Queue name to be changed from the value in the Connection.", new TextValueType(), null));
			// performReceive also falls back to true when no consume argument is supplied.
			result.add(BaseModelFactory.makeParameter("source", "consume", "Consume Messages", "Whether the messages should be removed from the Queue.", new BooleanValueType(), "true"));
		}
		else if ("subscribe".equals(operation))
		{
			// These are the same two parameters as for receive, built with the makeParameter
			// overload that takes a trailing false.
			result.add(BaseModelFactory.makeParameter("source", "queueOverride", "Queue Name Override", "Allows the Queue name to be changed from the value in the Connection.", new TextValueType(), null,false));
			result.add(BaseModelFactory.makeParameter("source", "consume", "Consume Messages", "Whether the messages should be removed from the Queue.", new BooleanValueType(), "true",false));
		}
		
		return result;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection,IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// Only performReceive can return a non-null result, the received IMessage. An unrecognised
		// operation also yields null.
		if ("send".equals(operation))
			return performSend(testExecutionContext,operation,connectionDetails,apiArguments,additionalArguments);
		else if ("receive".equals(operation))
			return performReceive(testExecutionContext,operation,connectionDetails,apiArguments,additionalArguments);
		else if ("subscribe".equals(operation))
			return performSubscribe(testExecutionContext,operation,connectionDetails,apiArguments,additionalArguments);
		return null;
	}

	public Object performSend(ITestExecutionContext testExecutionContext, String operation, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// setQueue is applied only for a non-empty override, so an empty string keeps the queue
		// named in the connection URL.
		MqQueueUrl mqUrl=new MqQueueUrl(connectionDetails.getUrlString(),connectionDetails.getSecureProperties());
		String queueOverride=ConnectionSupport.getStringValue(apiArguments, "queueOverride");
		if (!StringSupport.isNullOrEmpty(queueOverride))
			mqUrl.setQueue(queueOverride);
			
		// A null body is logged as length 0, and the message is then sent with nothing written
		// into it.
		String body=ConnectionSupport.getStringValue(apiArguments, "body");
		
		testExecutionContext.getTestLogger().info(new StringBuilder()
			.append("Sending a message to Websphere MQ queue.  Host Name: ")
			.append(mqUrl.getHostName())
			.append(", Queue Manager: ")
			.append(mqUrl.getQueueManager())
			.append(", Queue: ")
			.append(mqUrl.getQueue())
			.append(", Body length: ")
			.append(body==null ? 0 : body.length())
			.toString());
	
		// open Queue Manager
		MQQueueManager queueManager=MqSupport.getQueueManager(connectionDetails.getName(), mqUrl);
		// When no queue manager could be obtained, the send ends here with nothing to close.
		if (queueManager==null)
			return null;
		
		MQQueue queue=null;
		try
		{
			// MQOO_OUTPUT opens the queue for put only.
			queue=queueManager.accessQueue(mqUrl.getQueue(),MQConstants.MQOO_OUTPUT);
		}
		catch(MQException ex)
		{
			testExecutionContext.getTestLogger().info(new StringBuilder()
				.append("Error opening queue for Output.  Host Name: ")
				.append(mqUrl.getHostName())
				.append(", Queue Manager: ")
				.append(mqUrl.getQueueManager())
				.append(", Queue: ")
				.append(mqUrl.getQueue())
				.append(", Cause: ")
				.append(MessageSupport.getExceptionClassesAndMessages(ex))
				.toString());
			return null;
		}
		
		// The finally block below runs on both the success and the failure path, closing the queue
		// and then releasing the manager.
		try
		{
			// create the message 
			MQMessage message = new MQMessage();
			
			if (body!=null)
				message.writeString(body);
			
			// Stamps a fixed put-application name into the message descriptor.
			message.putApplicationName = "Provar";
			
			// create message options - we don't need any as they are the defaults
			MQPutMessageOptions pmo = new MQPutMessageOptions();
	
			// write message
			queue.put(message, pmo);
			// The message id is logged only after put, because the queue manager assigns it during
			// the put when none was set.
			testExecutionContext.getTestLogger().info(new StringBuilder()
				.append("Message sent successfully.  Message Id: ")
				.append(StringSupport.asHexString(message.messageId))
				.toString());		
		}
		catch(Exception ex)
		{
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Error writing to queue.  Host Name: ")
					.append(mqUrl.getHostName())
					.append(", Queue Manager: ")
					.append(mqUrl.getQueueManager())
					.append(", Queue: ")
					.append(mqUrl.getQueue())
					.append(", Cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(ex))
					.toString());
			return null;
		}
		finally
		{
			if (queue!=null)
			{
				try
				{
					queue.close();
				}
				catch(MQException ex)
				{
					testExecutionContext.getTestLogger().warning(new StringBuilder()
						.append("Error closing to queue.  Host Name: ")
						.append(mqUrl.getHostName())
						.append(", Queue Manager: ")
						.append(mqUrl.getQueueManager())
						.append(", Queue: ")
						.append(mqUrl.getQueue())
						.append(", Cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(ex))
						.toString());
				}
				queue=null;
			}
			if (queueManager!=null)
			{
				// The manager is released using the connection name and the raw URL string, the
				// same name it was obtained with, rather than the override-adjusted mqUrl.
				MqSupport.closeQueueManager(connectionDetails.getName(), connectionDetails.getUrlString(), queueManager);
			}
		}

		// A successful send also returns null, so success is visible only in the log.
		return null;
	}

	public Object performReceive(ITestExecutionContext testExecutionContext, String operation, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		MqQueueUrl mqUrl=new MqQueueUrl(connectionDetails.getUrlString(),connectionDetails.getSecureProperties());
		String queueOverride=ConnectionSupport.getStringValue(apiArguments, "queueOverride");
		if (!StringSupport.isNullOrEmpty(queueOverride))
			mqUrl.setQueue(queueOverride);
			
		// Defaults apply when an argument is absent: a 120-second timeout, failing on timeout, and
		// consuming the message.
		int timeoutSecs=ConnectionSupport.getIntValue(apiArguments,"timeoutSecs",120);
		boolean failOnTimeout=ConnectionSupport.getBooleanValue(apiArguments, "failOnTimeout", true);
		boolean consume=ConnectionSupport.getBooleanValue(apiArguments, "consume", true);
		String resultName=ConnectionSupport.getStringValue(apiArguments, "resultName");
		ValueScope resultScope=ConnectionSupport.getResultScopeValue(apiArguments);
		String resultFormatString=ConnectionSupport.getStringValue(apiArguments, "resultFormat");
		// The format stays Auto unless a name is given. ContentFormat.valueOf throws
		// IllegalArgumentException for a name that matches no constant, and it does so before any
		// MQ resource is opened.
		ContentFormat resultFormat=ContentFormat.Auto;
		if (!StringSupport.isNullOrEmpty(resultFormatString))
			resultFormat=ContentFormat.valueOf(resultFormatString);
		
		testExecutionContext.getTestLogger().info(new StringBuilder()
			.append("Waiting for a message from a Websphere MQ queue.  Host Name: ")
			.append(mqUrl.getHostName())
			.append(", Queue Manager: ")
			.append(mqUrl.getQueueManager())
			.append(", Queue: ")
			.append(mqUrl.getQueue())
			.append(", Timeout(secs): ")
			.append(timeoutSecs)
			.append(", Consume Messages: ")
			.append(consume)
			.toString());
		
		// open Queue Manager
		MQQueueManager queueManager=MqSupport.getQueueManager(connectionDetails.getName(), mqUrl);
		if (queueManager==null)
			return null;
		
		MQQueue queue=null;
		try
		{
			// The queue is opened for shared input and fails if the queue manager is quiescing.
			// When not consuming, MQOO_BROWSE is added so messages can be read without being
			// removed.
			int openOptions=MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_FAIL_IF_QUIESCING;
			if (!consume)
				openOptions|=MQConstants.MQOO_BROWSE;
			queue=queueManager.accessQueue(mqUrl.getQueue(), openOptions);
					
			
			MQMessage mqMessage=new MQMessage();
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// MQGMO_WAIT makes get block for up to waitInterval milliseconds. Non-consuming reads
			// add BROWSE_FIRST, which reads the head of the queue and leaves it in place.
			gmo.options =  MQConstants.MQGMO_WAIT; // wait for new messages
			if (!consume)
				gmo.options|=MQConstants.MQGMO_BROWSE_FIRST;
			gmo.matchOptions = MQConstants.MQMO_NONE; // no custom message selection
			// The seconds are converted to milliseconds, e.g. the default 120 becomes 120000. A
			// timeout of 0 means get returns immediately when the queue is empty.
			gmo.waitInterval = timeoutSecs*1000;
			queue.get(mqMessage,gmo);
					
			// read Message Id and Correlation Id using hex
			String messageId=StringSupport.asHexString(mqMessage.messageId);
			String correlationId=StringSupport.asHexString(mqMessage.correlationId);
			
			// read message body as raw bytes and then parse it using the result format
			IMessage message=new MessageImpl(testExecutionContext.getCurrentUpdateSeq());
			message.setReceivedUtc(System.currentTimeMillis());
			message.setMessageId(messageId);
			message.setCorrelationId(correlationId);
			// The whole body is read as raw bytes into a buffer sized from the message length. It
			// is then parsed according to resultFormat, unlike the subscriber, which reads plain
			// text.
			byte[] bodyBuffer=new byte[mqMessage.getTotalMessageLength()];
			mqMessage.readFully(bodyBuffer);
			IValue bodyValue=ContentSupport.parseContent(testExecutionContext, resultFormat, null, new ByteArrayInputStream(bodyBuffer));
			message.addBodyPart(null,bodyValue);
			// Without a result name the message is only logged, but it is still returned to the
			// caller.
			if (StringSupport.isNullOrEmpty(resultName))
			{
				testExecutionContext.getTestLogger().warning(new StringBuilder()
					.append("Not storing received message because no Result Name was specified.  Message Id: ")
					.append(messageId)
					.append(", Correlation Id: ")
					.append(correlationId)
					.append(", Body Length: ")
					.append(bodyBuffer.length)
					.toString());
				
			}
			else
			{
				testExecutionContext.getTestLogger().info(new StringBuilder()
						.append("Storing received message.  Result Name: ")
						.append(resultName)
						.append(", Message Id: ")
						.append(messageId)
						.append(", Correlation Id: ")
						.append(correlationId)
						.append(", Body Length: ")
						.append(bodyBuffer.length)
						.toString());
				// Stores the message under resultName in the scope read from the arguments.
				testExecutionContext.setValue(resultName, message, resultScope);
			}
			
			return message;
		}
		catch(MQException ex)
		{
			// NO_MSG_AVAILABLE means the wait interval expired with no message. Any other
			// MQException, including a failure from accessQueue inside the same try, is logged as
			// severe.
			if (ex.reasonCode!=MQConstants.MQRC_NO_MSG_AVAILABLE)
			{
				testExecutionContext.getTestLogger().severe(new StringBuilder()
						.append("MQException reading Websphere MQ queue.  Cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(ex))
						.toString());
				return null;
			}
			
			// A timeout is logged as severe only when failOnTimeout is set. Either way the result
			// is null.
			if (failOnTimeout)
				testExecutionContext.getTestLogger().severe("Timeout waiting for message");
			return null;
		}
		catch(IOException ex)
		{
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("IOException reading Websphere MQ queue.  Cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(ex))
					.toString());
			return null;
			
		}
		finally
		{
			// This runs on every exit, including the successful return of the message.
			if (queue!=null)
			{
				try
				{
					queue.close();
				}
				catch(MQException ex)
				{
					testExecutionContext.getTestLogger().warning(new StringBuilder()
						.append("Error closing to queue.  Host Name: ")
						.append(mqUrl.getHostName())
						.append(", Queue Manager: ")
						.append(mqUrl.getQueueManager())
						.append(", Queue: ")
						.append(mqUrl.getQueue())
						.append(", Cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(ex))
						.toString());
				}
				queue=null;
			}
			if (queueManager!=null)
			{
				MqSupport.closeQueueManager(connectionDetails.getName(), connectionDetails.getUrlString(), queueManager);
			}
		}
	}

	public Object performSubscribe(ITestExecutionContext testExecutionContext, String operation, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {

		// The connection state is created first with Opening status and message, received and
		// error counters. The Subscriber thread later updates these counters.
		IConnectionState connectionState=testExecutionContext.createConnectionState(connectionDetails, 
				"MQ Queue Subscription", "messages", IConnectionState.ConnectionStatus.Opening,"Opening connection", 
				new Counter[] {Counter.message,Counter.received,Counter.error},null);
		
		MqQueueUrl mqUrl=new MqQueueUrl(connectionDetails.getUrlString(),connectionDetails.getSecureProperties());
		String queueOverride=ConnectionSupport.getStringValue(apiArguments, "queueOverride");
		if (!StringSupport.isNullOrEmpty(queueOverride))
			mqUrl.setQueue(queueOverride);
			
		boolean consume=ConnectionSupport.getBooleanValue(apiArguments, "consume", true);
		String resultName=ConnectionSupport.getStringValue(apiArguments, "resultName");
		ValueScope resultScope=ConnectionSupport.getResultScopeValue(apiArguments);
		String resultFormatString=ConnectionSupport.getStringValue(apiArguments, "resultFormat");
		ContentFormat resultFormat=ContentFormat.Auto;
		if (!StringSupport.isNullOrEmpty(resultFormatString))
			resultFormat=ContentFormat.valueOf(resultFormatString);
		// The state records the result variable name and scope that it is stored under at the end
		// of this method.
		connectionState.setVariableName(resultName);
		connectionState.setValueScope(resultScope);
		
		testExecutionContext.getTestLogger().info(new StringBuilder()
				.append("Subscribing to a Websphere MQ queue.  Subscription Name: ")
				.append(resultName)
				.append(", Host Name: ")
				.append(mqUrl.getHostName())
				.append(", Queue Manager: ")
				.append(mqUrl.getQueueManager())
				.append(", Queue: ")
				.append(mqUrl.getQueue())
				.append(", Consume: ")
				.append(consume)
				.toString());
		
		// open Queue Manager
		MQQueueManager queueManager=MqSupport.getQueueManager(connectionDetails.getName(), mqUrl);
		if (queueManager==null)
			return null;
		
		MQQueue queue=null;
		try
		{
			int openOptions=MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_FAIL_IF_QUIESCING;
			if (!consume)
				openOptions|=MQConstants.MQOO_BROWSE;
			// Both branches open the same queue name, because setQueue has already applied a
			// non-empty override to mqUrl.
			if (!StringSupport.isNullOrEmpty(queueOverride))
			{
				queue=queueManager.accessQueue(queueOverride,openOptions);
				
			}
			else
			{
				queue=queueManager.accessQueue(mqUrl.getQueue(), openOptions);
			}
		}
		catch(MQException ex)
		{
			// When the queue cannot be opened, the manager is released and the state is marked
			// Closed, so no subscription thread is started.
			testExecutionContext.getTestLogger().info(new StringBuilder()
					.append("Error opening queue for Subscribe.  Subscription Name: ")
					.append(resultName)
					.append(", Host Name: ")
					.append(mqUrl.getHostName())
					.append(", Queue Manager: ")
					.append(mqUrl.getQueueManager())
					.append(", Queue: ")
					.append(mqUrl.getQueue())
					.append(", Cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(ex))
					.toString());
			MqSupport.closeQueueManager(connectionDetails.getName(), connectionDetails.getUrlString(), queueManager);
			connectionState.setConnectionStatus(IConnectionState.ConnectionStatus.Closed);
			return null;
		}

		// The status must be Subscribed before start, because the run loop exits as soon as it
		// sees any other status. After starting, the subscriber is registered, the state is stored
		// as the result value, and one reference is taken, raising referenceCount from 0 to 1.
		connectionState.setStatus(IConnectionState.ConnectionStatus.Subscribed,"Subscribed");
		Subscriber subscriber=new Subscriber(testExecutionContext,resultName,connectionState,queueManager,queue,consume);
		subscriber.start();
		testExecutionContext.registerManagedResource(subscriber);
		testExecutionContext.setValue(resultName, connectionState,resultScope);
		testExecutionContext.referenceManagedResource(subscriber);
		
		return null;
	}

	/**
	 * Background reader that owns the queue manager and queue passed in from performSubscribe.
	 * Both are released only by close, never by the thread itself.
	 */
	public static class Subscriber extends Thread implements IManagedResource
	{
		private ITestExecutionContext testExecutionContext;
		private String subscriptionName;
		private MQQueueManager queueManager;
		private MQQueue queue;
		private boolean consume;
		/**
		 * Adjusted by reference and release; isReferenced reports whether it is above zero.
		 */
		private int referenceCount;
		private IConnectionState connectionState;
		
		public Subscriber(ITestExecutionContext testExecutionContext, String subscriptionName,IConnectionState connectionState,MQQueueManager queueManager, MQQueue queue, boolean consume)
		{
			this.testExecutionContext=testExecutionContext;
			this.subscriptionName=subscriptionName;
			this.queueManager=queueManager;
			this.queue=queue;
			this.consume=consume;
			this.connectionState=connectionState;		
		}
		
		@Override
		public IConnectionState getConnectionState() {
			return connectionState;
		}

		@Override
		public void run()
		{
			// The options object is reused on every pass. The fixed 60000 ms wait means each get
			// blocks at most a minute, after which the loop re-checks the status.
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.matchOptions = MQConstants.MQMO_NONE; // no custom message selection
			gmo.waitInterval = 60000;
			boolean gotFirst=false;
			// The status is shared with close, which sets Closing so that the loop ends after the
			// current get or sleep.
			while (connectionState.getConnectionStatus()==ConnectionStatus.Subscribed)
			{
				try
				{
					MQMessage mqMessage=new MQMessage();
					try
					{
						// When consuming, no browse flag is set, so get removes the message. When
						// browsing, the first pass uses BROWSE_FIRST and later passes use
						// BROWSE_NEXT; for three queued messages that is first, next, next.
						int browseFlag=0;
						if (!this.consume)
							browseFlag=gotFirst ? MQConstants.MQGMO_BROWSE_NEXT : MQConstants.MQGMO_BROWSE_FIRST;
						gmo.options =  MQConstants.MQGMO_WAIT | browseFlag; // wait for new messages
						queue.get(mqMessage,gmo);
						
						// read body as text
						String body=mqMessage.readStringOfByteLength(mqMessage.getMessageLength());
						String messageId=StringSupport.asHexString(mqMessage.messageId);
						String correlationId=StringSupport.asHexString(mqMessage.correlationId);
						IMessage message=new MessageImpl(testExecutionContext.getCurrentUpdateSeq());
						message.setReceivedUtc(System.currentTimeMillis());
						message.setMessageId(messageId);
						message.setCorrelationId(correlationId);
						message.addBodyPart(null,ValueFactory.makeValue(body));
						// The message is appended to the state and both counters are incremented
						// before the state is pushed with the run id, so observers see the message
						// and counts together.
						connectionState.addMessage(message);
						connectionState.incrementCounter(IConnectionState.Counter.message);
						connectionState.incrementCounter(IConnectionState.Counter.received);
						testExecutionContext.getTestLogger().info(new StringBuilder()
							.append("Received message for Websphere MQ Queue subscription.  Subscription Name: ")
							.append(subscriptionName)
							.append(", ConnectionName: ")
							.append(connectionState.getConnectionDetails().getName())
							.append(", Body length: ")
							.append(body==null ? 0 : body.length())
							.append(", Message Id: ")
							.append(messageId)
							.append(", CorrelationId: ")
							.append(correlationId)
							.toString());
						
						testExecutionContext.updateConnectionState(testExecutionContext.getRunId(), connectionState);
					}
					catch(com.ibm.mq.MQException ex)
					{
						// An exception raised after close has changed the status ends the loop
						// quietly. Reason codes other than no-message are rethrown to the outer
						// catch, which counts them as errors.
						if (connectionState.getConnectionStatus()!=ConnectionStatus.Subscribed)
							break;
						else if (ex.reasonCode!=MQConstants.MQRC_NO_MSG_AVAILABLE)
						{
							throw ex;
						}
						else if (gmo.waitInterval==0)
						{
							// no wait interval - pause before polling again
							try
							{
								Thread.sleep(5000);
							}
							catch(InterruptedException ex2)
							{
								
							}
						}
						else
						{
							// timeout - continue
						}
					}
				}
				catch(Exception ex)
				{
					// Each failure increments the error counter and is logged, and the thread
					// sleeps 5 seconds before retrying. An interrupt from close ends that sleep
					// early, and the loop then sees the changed status.
					connectionState.incrementCounter(IConnectionState.Counter.error);
					testExecutionContext.getTestLogger().severe(new StringBuilder()
							.append("Error subscribing to Websphere MQ queue - sleeping for 5 seconds.  Subscription Name: ")
							.append(subscriptionName)
							.append(", ConnectionName: ")
							.append(connectionState.getConnectionDetails().getName())
							.append(", URL: ")
							.append(connectionState.getConnectionDetails().getUrlString())
							.append(", Cause: ")
							.append(MessageSupport.getExceptionClassesAndMessages(ex))
							.toString());
					// sleep for 5 seconds before retrying
					try
					{
						Thread.sleep(5000);
					}
					catch(InterruptedException ex2)
					{
						
					}
				}
				
				// resubscribe to next message
				gotFirst=true;
				gmo.options = MQConstants.MQGMO_WAIT | MQConstants.MQGMO_BROWSE_NEXT;
			}
			
			// Logged once, when the status leaves Subscribed.
			testExecutionContext.getTestLogger().info(new StringBuilder()
				.append("Subscription to Websphere MQ queue ended.  Subscription Name: ")
				.append(subscriptionName)
				.toString());

		}

		
		@Override
		public void close(IRuntimeConfiguration testExecutionContext) {
			// A second call returns immediately once the status is Closing or Closed. From
			// Subscribed, the status is set to Closing and the thread is interrupted. From any
			// other status, only the resources below are released.
			if (connectionState.getConnectionStatus()==ConnectionStatus.Closed || connectionState.getConnectionStatus()==ConnectionStatus.Closing)
				return;
			else if (connectionState.getConnectionStatus()==ConnectionStatus.Subscribed)
			{
				testExecutionContext.getTestLogger().info(new StringBuilder()
						.append("Closing Websphere MQ subscription.  Subscription Name: ")
						.append(subscriptionName)
						.toString());
				connectionState.setConnectionStatus(IConnectionState.ConnectionStatus.Closing);
				this.interrupt();
			
			}
			// The queue is closed before the manager, and each field is nulled so that the handles
			// are not reused.
			if (queue!=null)
			{
				try
				{
					queue.close();
					testExecutionContext.getTestLogger().info(new StringBuilder()
						.append("Queue closed successfully for Websphere MQ subscription.  Subscription Name: ")
						.append(subscriptionName)
						.append(", ConnectionName: ")
						.append(connectionState.getConnectionDetails().getName())
						.toString());
				}
				catch(MQException mqEx)
				{
					testExecutionContext.getTestLogger().warning(new StringBuilder()
							.append("Error closing Queue for Websphere MQ subscription.  Subscription Name: ")
							.append(subscriptionName)
							.append(", ConnectionName: ")
							.append(connectionState.getConnectionDetails().getName())
							.append(", Cause: ")
							.append(MessageSupport.getExceptionClassesAndMessages(mqEx))
							.toString());
				}
				queue=null;
			}
			if (queueManager!=null)
			{
				try
				{
					// The subscriber closes the manager directly rather than through
					// MqSupport.closeQueueManager as send and receive do.
					queueManager.close();
					testExecutionContext.getTestLogger().info(new StringBuilder()
						.append("Queue Manager connection closed successfully for Websphere MQ Queue subscription.  Subscription Name: ")
						.append(subscriptionName)
						.append(", ConnectionName: ")
						.append(connectionState.getConnectionDetails().getName())
						.toString());
				}
				catch(MQException mqEx)
				{
					testExecutionContext.getTestLogger().warning(new StringBuilder()
							.append("Error closing Queue Manager connection for Websphere MQ Queue subscription.  Subscription Name: ")
							.append(subscriptionName)
							.append(", ConnectionName: ")
							.append(connectionState.getConnectionDetails().getName())
							.append(", Cause: ")
							.append(MessageSupport.getExceptionClassesAndMessages(mqEx))
							.toString());
				}
				queueManager=null;
			}
			// The final status is Closed regardless of whether closing the queue or manager
			// failed.
			connectionState.setConnectionStatus(IConnectionState.ConnectionStatus.Closed);
		}

		@Override
		public void reference() {
			// This counter is a plain int that is incremented and decremented without
			// synchronisation.
			referenceCount++;
		}

		@Override
		public void release() {
			referenceCount--;
		}

		@Override
		public boolean isReferenced() {
			if (referenceCount>0)
				return true;
			else
				return false;
		}

		@Override
		public String getResourceTypeTitle() {
			return "MQ Queue Subscriber";
		}
		
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		// Builds a new URL object from the connection's own URL and secure properties, so no queue
		// override is applied here.
		return new MqQueueUrl(connectionDetails.getUrlString(),connectionDetails.getSecureProperties());
	}

}
