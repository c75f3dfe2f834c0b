/*
 * Describes a project's connection. It has a static part with the environment name and URL, and
 * maps of secure, transient and free-form additional properties. It also tracks the building of
 * its connection cache through a ConnectionCacheState together with a phase text, a percentage and
 * feedback text.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;
import java.util.Map;

/**
 * <pre>
 * The set of connection details that are to be used by a (Test)Project
 * </pre>
 *
 */
public interface IConnectionDetails extends IHasId, IHasName, IPortable, IWithPropertyChangeSupport {
    
    enum ConnectionCacheState {
        NotCached,
        NotLoaded,
        Reading,
        Building,
        Ready,
        Failed,
        Stale,
        ;
    }
    
    
    public ConnectionCacheState getConnectionCacheState();
    public void setConnectionCacheState(ConnectionCacheState connectionCacheState);    
    
    public Object getConnectionCacheStateSync();
    
    public String getConnectionCacheBuildPhase();
    public void setConnectionCacheBuildPhase(String connectionCacheBuildPhase);    
    
    public int getConnectionCacheBuildPct(); 
    public void setConnectionCacheBuildPct(int pct);
    /**
     * Adds to the current percentage, whereas setConnectionCacheBuildPct replaces it, so progress
     * can be reported either as step increments or as an absolute value.
     */
    public void addConnectionCacheBuildPct(int pctIncrement);
    
    public String getConnectionCacheFeedback();
    public void setConnectionCacheFeedback(String cacheFeedback);    
    
    
    /*
     * Access to the static part of the Connection Details.
     */
    public String getTestEnvironmentName();
    /**
     * The URL is available both as a plain string and as an IValue.
     */
    public String getUrlString();
    public void  setUrlString(String urlString);
    public IValue getUrlValue();
    public void setUrlValue(IValue urlValue);
    
   
    /*
     * Access to any secure connection properties
     */
    public Map<String, String> getSecureProperties();
    /**
     * Secure properties are held only as strings, while transient values only need to be
     * Serializable.
     */
    public void setSecureProperties(Map<String, String> secureProperties);
    
    /*
     * Access to any transient connection properties. 
     */
    public Map<String, Serializable> getTransientProperties();
    public void setTransientProperties(Map<String, Serializable> transientProperties);
    
    /**
     * Additional parameters accept any Object and can be read one at a time by name or as the
     * whole map.
     */
    public Map<String, Object> getAdditionalParams();
    public void setAdditionalParams(Map<String, Object> additionalParams);
    public Object getAdditionalParam(String paramName);    
    public void addAdditionalParam(String paramName, Object paramValue);

}
