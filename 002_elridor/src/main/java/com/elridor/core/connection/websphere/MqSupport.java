package com.elridor.core.connection.websphere;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jmqi.JmqiException;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Hashtable;
import java.util.Map;

/**
 * Support class for connecting to WebSphere MQ
 */
public class MqSupport {

	/**
	 * Get a WebSphere MQ Queue Manager connection object for the given connection 
	 * 
	 * The returned object should be passed to closeQueueManager() when it is no longer
	 * needed.
	 * 
	 * @param connection Connection objects containing the connection parameters
	 * @param forUrl The URL object (MQ queue or topic) containing the connection parameters
	 * @return MQQueueManager object
	 */
	public static MQQueueManager getQueueManager(IConnection connection, IConnectionUrl forUrl) {
		// Retrieve secure properties for the given URL
		Map<String, String> secureProperties = 
				SecureStorageSupport.getSecureProperties(connection.getTestProject(), "ConnectionUrls", forUrl.getSecureStorageNodeId());
		
		MqUrl mqUrl = null;
		// Only queue and topic prefixes are recognised. Any other URL returns null, so callers
		// must handle a null queue manager.
		if (forUrl.getUrl().startsWith(MqQueueUrl.URL_PREFIX)) {
			mqUrl = new MqQueueUrl(forUrl.getUrl(), secureProperties);
		} else if (forUrl.getUrl().startsWith("wmq:topic:")) {
			mqUrl = new MqTopicUrl(forUrl.getUrl(), secureProperties);
		}
				
		if (mqUrl == null) {
			return null;
		}
		
		return getQueueManager(connection.getName(), mqUrl);
	}
	
	/**
	 * Get a WebSphere MQ Queue Manager connection object for the given connection
	 * 
	 * The returned object should be passed to closeQueueManager() when it is no longer
	 * needed.
	 * 
	 * @param connectionName Name of the connection
	 * @param mqUrl Secure properties of URL to use in connecting
	 * @return MQQueueManager object
	 */
	public static MQQueueManager getQueueManager(String connectionName, MqUrl mqUrl) {
		try {
			Hashtable<?, ?> props = getConnectionProperties(mqUrl);
			MQQueueManager queueManager = new MQQueueManager(mqUrl.getQueueManager(), (Hashtable<String, Object>) props);
			
			return queueManager;
			
		} catch (MQException mqEx) {
			// toPublicString puts a placeholder in place of the password, so the error text does
			// not carry the secret.
			throw new TestError(MqSupport.class,
					"getQueueManager",
					"create",
					"Error opening Websphere MQ Queue Manager connection.  Connection name: {1}, URL: {2}, Cause: {3}",
					connectionName,
					mqUrl.toPublicString(),
					MessageSupport.getExceptionClassesAndMessages(mqEx));
		}
	}
	
	/**
	 * Test the validity of a WebSphere MQ connection
	 * 
	 * @param connectionName Name of the connection
	 * @param mqUrl URL to test
	 * @throws MQException Thrown if the connection cannot be established
	 */
	public static void testConnection(String connectionName, MqUrl mqUrl) throws MQException {
		
		MQQueueManager queueManager = null;
		// If the constructor throws, queueManager stays null and the MQException reaches the
		// caller. Any manager that was opened is always closed.
		try {
			Hashtable<?, ?> props = getConnectionProperties(mqUrl);
			queueManager = new MQQueueManager(mqUrl.getQueueManager(), (Hashtable<String, Object>) props);
		} finally {
			if (queueManager != null) {
				queueManager.close();
			}
		}
	}
	
	/**
	 * Close a WebSphere MQ Queue Manager connection object for the given connection
	 * 
	 * @param connection Connection objects containing the connection parameters
	 * @param forUrl URL object containing the connection parameters
	 * @param queueManager MQQueueManager object
	 */
	public static void closeQueueManager(IConnection connection, IConnectionUrl forUrl, MQQueueManager queueManager) {	
		closeQueueManager(connection.getName(), forUrl.getUrl(), queueManager);
	}
	
	/**
	 * Close a WebSphere MQ Queue Manager connection object for the given connection
	 * 
	 * @param connectionName Name of the connection (used in exception messages)
	 * @param publicUrlString URL object public connection parameters (used in exception messages)
	 * @param queueManager MQQueueManager object
	 */
	public static void closeQueueManager(String connectionName, String publicUrlString, MQQueueManager queueManager) {
		// A null manager is accepted and ignored, so callers can close unconditionally.
		if (queueManager == null) {
			return;
		}
		try {
			queueManager.close();
		} catch (MQException mqEx) {
			throw new TestError(MqSupport.class,
					"getQueueManager",
					"create",
					"Error closing Websphere MQ Queue Manager connection.  Connection name: {1}, URL: {2}, Cause: {3}",
					connectionName,
					publicUrlString,
					MessageSupport.getExceptionClassesAndMessages(mqEx));
		}
	}
	
	/*
	 * Generate Connection Properties for a WebSphere MQ MQQueueManager connection using the parameters 
	 * provided a MqUrl instance
	 * 
	 * @param mqUrl
	 * @return
	 */
	private static Hashtable<String, Object> getConnectionProperties(MqUrl mqUrl) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("transport", "MQSeries Client");
		props.put("hostname", mqUrl.getHostName());
		// The port goes in boxed as an Integer, not as a String.
		props.put("port", mqUrl.getPort());
		props.put("channel", mqUrl.getChannel());
		// User and password are added only when non-empty, so blank credentials are never sent.
		if (StringSupport.isNullOrEmpty(mqUrl.getUser()) == false) {
			props.put("userID", mqUrl.getUser());
		}
		if (StringSupport.isNullOrEmpty(mqUrl.getPassword()) == false) {
			props.put("password", mqUrl.getPassword());
		}
		
		return props;
	}
	
	/**
	 * Generate more detailed and meaningful error descriptions for known exception types
	 * 
	 * @param e
	 * @return
	 */
	public static String getErrorDescription(MQException e) {
		
		String message = null;

		Throwable cause = e.getCause();
		if (cause instanceof JmqiException) {
			JmqiException jmqiEx = (JmqiException) cause;
			// Walks down to the innermost JmqiException, whose explanation is the most specific.
			// If that explanation is null, the generic class-and-message text is used.
			while (jmqiEx.getCause() instanceof JmqiException) {
				jmqiEx = (JmqiException) jmqiEx.getCause();
			}

			message = jmqiEx.getWmqMsgExplanation();
		} else if (e.reasonCode == 2058) {
			message = "The Queue Manager is not valid or not known.";
		}

		if (message != null) {
			// For example, the result is "The Queue Manager is not valid or not known. (reason
			// code 2058)".
			message += " (reason code " + e.reasonCode + ")";
		}
		else {
			message = MessageSupport.getExceptionClassesAndMessages(e);
		}

		return message;
	}
	
}
