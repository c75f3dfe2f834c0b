/*
 * Declares the contract for a named, identified, portable connection description that carries URL
 * values, secure, transient and extra property maps, and a cache status made of state, build
 * phase, percentage and feedback, which listeners can follow through property-change support.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;
import java.util.Map;

public interface IConnectionDetails extends IHasId, IHasName, IPortable, IWithPropertyChangeSupport {
	public enum ConnectionCacheState {
		NotCached,
		NotLoaded,
		Reading,
		Building,
		Ready,
		Failed,
		Stale
	}
	
	ConnectionCacheState getConnectionCacheState();

	void setConnectionCacheState(ConnectionCacheState value);

	/**
	 * In the implementation in this document, every cache-status setter calls notifyAll on this
	 * object, so a thread can wait on it and re-read the status after each change.
	 */
	Object getConnectionCacheStateSync();

	String getConnectionCacheBuildPhase();

	void setConnectionCacheBuildPhase(String value);

	int getConnectionCacheBuildPct();

	void setConnectionCacheBuildPct(int value);

	void addConnectionCacheBuildPct(int value);

	String getConnectionCacheFeedback();

	void setConnectionCacheFeedback(String value);
	
	String getTestEnvironmentName();

	String getUrlString();
	
	void setUrlString(String value);

	IValue getUrlValue();

	void setUrlValue(IValue urlValue);

	Map<String, String> getSecureProperties();
	
	void setSecureProperties(Map<String, String> value);

	Map<String, Serializable> getTransientProperties();
	
	void setTransientProperties(Map<String, Serializable> value);

	Map<String, Object> getAdditionalParams();
	
	void setAdditionalParams(Map<String, Object> value);
}
