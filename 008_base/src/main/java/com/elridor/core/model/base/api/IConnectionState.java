/*
 * Records the live state of one connection as a portable, titled value. That state covers its
 * status and status text, the messages received, named integer counters, the variable name and
 * scope it is stored under, and the connection details it belongs to. Counters are keyed by
 * String, and each String form has an overload that takes the Counter enum.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.util.List;
import java.util.Map;

public interface IConnectionState extends IPortable, IValue, IHasTitle {
	
	/**
	 * Five statuses cover the path from opening through subscribed to closed, and OpenFailed and
	 * Errored mark the failure cases.
	 */
	public enum ConnectionStatus { 
		Opening, 
		Open, 
		Subscribed,
		Closing, 
		Closed, 
		OpenFailed,
		Errored,
	};
	
	/**
	 * Three predefined counters, for use wherever a Counter overload is offered instead of a raw
	 * String key.
	 */
	public enum Counter { 
		message, 
		received,
		error,
	};
	
	String getMessageTitle();
	void setMessageTitle(String messageTitle);
	
	String getVariableName();
	void setVariableName(String globalVariableName);
	
	ValueScope getValueScope();
	void setValueScope(ValueScope valueScope);
	
	IConnectionDetails getConnectionDetails();
	void setConnectionDetails(IConnectionDetails connectionDetails);
	
    ConnectionStatus getConnectionStatus();   
    void setConnectionStatus(ConnectionStatus connectionStatus);

    String getStatusString();
    void setStatusString(String statusString);
    
    /**
     * Sets the status and the status string in one call, instead of using the two separate
     * setters.
     */
    void setStatus(ConnectionStatus connectionStatus,String statusString);   

    List<IMessage> getMessages();
    void setMessages(List<IMessage> messages);
    
    void addMessage(IMessage message);
    
    /**
     * Counters are exposed as a String-to-Integer map, while the single-counter getters return a
     * plain int.
     */
    Map<String,Integer> getCounters();
    int getCounter(String name);
    int getCounter(Counter name);
    
    void setCounter(String name,int value);
    void setCounter(Counter name,int value);
    
    void incrementCounter(String name);
    void incrementCounter(Counter name);
    
    void setCreatedUpdateSeq(int updateSeq);
    /**
     * Overrides a declaration from one of the extended interfaces.
     */
    @Override
    void setUpdatedUpdateSeq(int updateSeq);
    
    /**
     * A resource ID for a connection state that is being managed for another connection.
     * @return Managed resource ID
     */
    String getManagedResourceId();
    void setManagedResourceId(String resourceId);

    String getTestEnvironmentDisplayName();
}
