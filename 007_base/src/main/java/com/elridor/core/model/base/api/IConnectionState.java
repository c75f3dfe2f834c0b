/*
 * Portable value that describes one connection at run time. It holds the connection details,
 * status and status text, display titles, the variable name and scope it is stored under, received
 * messages, named integer counters and update sequence numbers. The counter methods come in String
 * and Counter-enum overloads, and getCounters exposes the counters as a map.
 */
package com.elridor.core.model.base.api;

import java.util.List;
import java.util.Map;

public interface IConnectionState extends IPortable, IValue {
	enum ConnectionStatus {
		Opening, Open, Subscribed, Closing, Closed, OpenFailed, Errored;
	}

	enum Counter {
		message, received, error
	}

	String getTitle();

	void setTitle(String title);

	String getMessageTitle();

	void setMessageTitle(String messageTitle);

	String getVariableName();

	void setVariableName(String variableName);

	ValueScope getValueScope();

	void setValueScope(ValueScope valueScope);

	IConnectionDetails getConnectionDetails();

	void setConnectionDetails(IConnectionDetails connectionDetails);

	ConnectionStatus getConnectionStatus();

	void setConnectionStatus(ConnectionStatus connectionStatus);

	String getStatusString();

	void setStatusString(String statusString);

	/**
	 * Sets the status and its text in one call, instead of two separate setter calls.
	 */
	void setStatus(ConnectionStatus connectionStatus, String statusString);

	List<IMessage> getMessages();

	void setMessages(List<IMessage> messages);

	void addMessage(IMessage message);

	/**
	 * Counters are keyed by String. The enum overloads give typed access to the three standard
	 * counters, message, received and error.
	 */
	Map<String, Integer> getCounters();
	int getCounter(String key);
	int getCounter(Counter key);
	void setCounter(String key, int value);
	void setCounter(Counter key, int value);
	void incrementCounter(String key);
	void incrementCounter(Counter key);

	/**
	 * Records the update sequence numbers at which this state was created and last updated.
	 */
	void setCreatedUpdateSeq(int value);
	void setUpdatedUpdateSeq(int value);

	String getManagedResourceId();
	void setManagedResourceId(String managedResourceId);

	String getTestEnvironmentDisplayName();
}
