/*
 * Describes a named, portable connection whose settings are held as a URL string or an IValue,
 * plus maps of secure and transient properties. It tracks the building of a cache for the
 * connection through a cache state, a build phase, a build percentage and feedback text. It also
 * extends property-change support and reports the name of its test environment.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;
import java.util.Map;

public interface IConnectionDetails extends IHasName, IPortable, IWithPropertyChangeSupport  {

	// Cache states of a connection.
	public enum ConnectionCacheState {
		NotCached,
		NotLoaded,
		Reading,
		Building,
		Ready,
		Failed,
		Stale
	};
	
    public ConnectionCacheState getConnectionCacheState();
    public void setConnectionCacheState(ConnectionCacheState connectionCacheState);
    
    public Object getConnectionCacheStateSync();
    
    public String getConnectionCacheBuildPhase();
    public void setConnectionCacheBuildPhase(String phase);
    
    /**
     * The percentage can be written two ways, by setConnectionCacheBuildPct or by
     * addConnectionCacheBuildPct, and both take an int.
     */
    public int getConnectionCacheBuildPct();
    public void setConnectionCacheBuildPct(int pct);
    public void addConnectionCacheBuildPct(int pct);
    
    public String getConnectionCacheFeedback();
    public void setConnectionCacheFeedback(String feedback);
    
    /**
	 * The name of the environment that this connection details is part of.
	 */
	public String getTestEnvironmentName();
	
    /**
     * The URL can be reached both as a plain string and as an IValue, through separate getter and
     * setter pairs.
     */
    public String getUrlString();
    public void setUrlString(String urlString);
    
    public IValue getUrlValue();
    public void setUrlValue(IValue value);
    
    /**
     * Secure properties are restricted to String values, while transient properties accept any
     * Serializable value.
     */
    public Map<String,String> getSecureProperties();
    public void setSecureProperties(Map<String,String> properties);
    
    public Map<String,Serializable> getTransientProperties();
    public void setTransientProperties(Map<String,Serializable> properties);

}
