/*
 * Portable, observable description of a connection. It holds a name, a test-environment name, a
 * URL string and a separate map of secure properties, plus a cache state and its feedback text.
 */
package com.elridor.core.model.base.api;

import java.util.Map;

public interface IConnectionDetails extends IPortable, IWithPropertyChangeSupport {
	/**
	 * Lifecycle of the connection cache. The feedback setter takes the problem text that goes with
	 * a state such as Failed.
	 */
	enum ConnectionCacheState {
		NotCached, NotLoaded, Reading, Building, Ready, Failed;
	}

	ConnectionCacheState getConnectionCacheState();
	String getConnectionCacheFeedback();

	void setConnectionCacheFeedback(String cacheProblem);

	void setConnectionCacheState(ConnectionCacheState cacheState);

	String getName();
	String getTestEnvironmentName();

	String getUrlString();

	void setUrlString(String urlString);

	Map<String, String> getSecureProperties();

	void setSecureProperties(Map<String, String> secureProperties);
}
