/*
 * Holds the settings of a named connection together with the live state of its connection cache.
 * The settings are an identifier, a test environment name, the URL as a string and as a value, and
 * secure, transient and additional parameter maps. The cache state, feedback and build phase
 * setters each fire a property change and then call notifyAll on a private lock object. The build
 * percentage setter does the same only when the value changes, so threads waiting on the object
 * from getConnectionCacheStateSync wake after each cache update. fromPortable and toPortable map
 * the fields to numbered portable fields and leave secure and transient properties out when the
 * serializer excludes secrets.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Connection Details Base Implementation</p>
 * <p>Care must be taken when setting values related to the connection cache since any such change
 * signals every thread waiting on the connectionCacheStateSync object.</p>
 */
public class ConnectionDetailsImpl extends PropertyChangeBase implements IConnectionDetails {
	public static final String PORTABLE_TAG="connectionDetails";
	
	private String name;
	private IIdentifier id;
	private String testEnvironmentName;
	private String urlString;
	private IValue urlValue;
	private Map<String,String> secureProperties;
	/**
	 * Starts as NotCached until setConnectionCacheState is called.
	 */
	private ConnectionCacheState connectionCacheState = ConnectionCacheState.NotCached;
	private String connectionCacheFeedback;
	/**
	 * Lock used only for wait and notify signalling of cache changes; no code here replaces it, so
	 * waiters and notifiers share the same object.
	 */
	private Object connectionCacheStateSync=new Object();
	private String connectionCacheBuildPhase;
	private int connectionCacheBuildPct;
	private Map<String,Serializable> transientProperties;
	/**
	 * Starts as an empty map, but setAdditionalParams and fromPortable can replace it with null,
	 * which getAdditionalParam and addAdditionalParam tolerate.
	 */
	private Map<String,Object> additionalParams=new HashMap<>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public IIdentifier getId() {
		return id;
	}

	@Override
	public void setId(IIdentifier id) {
		this.id = id;
	}

	@Override
	public String getTestEnvironmentName() {
		return testEnvironmentName;
	}

	@Override
	public String getUrlString() {
		return urlString;
	}

	@Override
	public Map<String, String> getSecureProperties() {
		return secureProperties;
	}

	public void setTestEnvironmentName(String testEnvironmentName) {
		this.testEnvironmentName = testEnvironmentName;
	}

	@Override
	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	@Override
	public IValue getUrlValue() {
		return urlValue;
	}

	@Override
	public void setUrlValue(IValue urlValue) {
		this.urlValue = urlValue;
	}

	@Override
	public void setSecureProperties(Map<String,String> secureProperties) {
		this.secureProperties = secureProperties;
	}

	@Override
	public ConnectionCacheState getConnectionCacheState() {
		return connectionCacheState;
	}

	@Override
	public Map<String, Object> getAdditionalParams() {
		return additionalParams;
	}

	@Override
	public void setAdditionalParams(Map<String, Object> additionalParams) {
		this.additionalParams = additionalParams;
	}


	@Override
	public void setConnectionCacheState(ConnectionCacheState connectionCacheState) {
		// The old value is captured before assignment so the event carries both values; the event
		// fires even when the new state equals the old one, and waiters are notified after
		// firePropertyChange returns.
		ConnectionCacheState previousConnectionCacheState = this.connectionCacheState;
		this.connectionCacheState=connectionCacheState;
		firePropertyChange("connectionCacheState",previousConnectionCacheState,connectionCacheState);
		// Any change in the connectionCacheState notifies anyone waiting on the connectionCacheStateSync object
		// to allow them to proceed
		synchronized(connectionCacheStateSync) {
			connectionCacheStateSync.notifyAll();
		}
	}
	
	@Override
	public String getConnectionCacheFeedback() {
		return connectionCacheFeedback;
	}

	@Override
	public void setConnectionCacheFeedback(String connectionCacheFeedback) {
		String previousConnectionCacheFeedback = this.connectionCacheFeedback;
		this.connectionCacheFeedback = connectionCacheFeedback;
		firePropertyChange("connectionCacheFeedback",previousConnectionCacheFeedback,connectionCacheFeedback);
		// Any change in the connectionCacheState notifies anyone waiting on the connectionCacheStateSync object
		// to allow them to proceed
		synchronized(connectionCacheStateSync) {
			connectionCacheStateSync.notifyAll();
		}
	}

	@Override
	/**
	 * Can be monitored for an object indicating a state change in the connection cache.
	 * @returns The object that is "signalled" on any change to connectionCacheState, connectionCacheFeedback,
	 * connectionCacheBuildPhase or connectionCacheBuildPct
	 */
	public Object getConnectionCacheStateSync() {
		return connectionCacheStateSync;
	}
	
	@Override
	public String getConnectionCacheBuildPhase() {
		return connectionCacheBuildPhase;
	}

	@Override
	public void setConnectionCacheBuildPhase(String connectionCacheBuildPhase) {
		String previousConnectionCacheBuildPhase = this.connectionCacheBuildPhase;
		this.connectionCacheBuildPhase = connectionCacheBuildPhase;
		firePropertyChange("connectionCacheBuildPhase",previousConnectionCacheBuildPhase,connectionCacheBuildPhase);
		// Any change in the connectionCacheState notifies anyone waiting on the connectionCacheStateSync object
		// to allow them to proceed
		synchronized(connectionCacheStateSync) {
			connectionCacheStateSync.notifyAll();
		}
	}

	@Override
	public int getConnectionCacheBuildPct() {
		return connectionCacheBuildPct;
	}

	@Override
	public void addConnectionCacheBuildPct(int delta) {
		// Adds delta to the current percentage with no clamping, so 40 plus 25 gives 65 and 90
		// plus 25 gives 115; the setter then decides whether anything changed.
		setConnectionCacheBuildPct(connectionCacheBuildPct+delta);
	}
	@Override
	public void setConnectionCacheBuildPct(int value) {
		// Unlike the other cache setters, an unchanged percentage returns early, so no property
		// change fires and no waiter is woken; adding a delta of 0 is therefore silent.
		if (connectionCacheBuildPct==value) {
			return;
		}
		// Boxed so the event can carry the old int value as an object.
		Integer previousConnectionCacheBuildPct=connectionCacheBuildPct;
		connectionCacheBuildPct=value;
		firePropertyChange("connectionCacheBuildPct",previousConnectionCacheBuildPct,Integer.valueOf(value));
		// Any change in the connectionCacheState notifies anyone waiting on the connectionCacheStateSync object
		// to allow them to proceed
		synchronized(connectionCacheStateSync) {
			connectionCacheStateSync.notifyAll();
		}
		
	}

	@Override
	public Map<String, Serializable> getTransientProperties() {
		return transientProperties;
	}

	@Override
	public void setTransientProperties(Map<String, Serializable> transientProperties) {
		this.transientProperties = transientProperties;
	}
	
	
	public Object fromPortable(IPortableSerializer serializer) {
		id=(IIdentifier)serializer.getPortable(0,"id","id",IPortable.FieldPlacement.AsAttribute,null);
		name=serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		testEnvironmentName=serializer.getString(2, "testEnvironmentName",IPortable.FieldPlacement.AsAttribute,null);
		urlString=serializer.getString(3, "url",IPortable.FieldPlacement.AsAttribute,null);
		// Secure properties arrive as a named-value list element and are converted to a map; if
		// the element is absent the current map is kept rather than cleared, and transient
		// properties below follow the same rule.
		NamedValueListValueImpl secureNvl=(NamedValueListValueImpl)serializer.getPortable(4,"secureProperties","namedValues",IPortable.FieldPlacement.AsElement,null);
		if (secureNvl!=null) {
			secureProperties=secureNvl.toMap();
		}
		NamedValueListValueImpl transientNvl=(NamedValueListValueImpl)serializer.getPortable(5,"transientProperties","namedValues",IPortable.FieldPlacement.AsElement,null);
		if (transientNvl!=null) {
			transientProperties=transientNvl.toMap();
		}
		urlValue=(IValue)serializer.getPortable(10,"urlValue","value",IPortable.FieldPlacement.AsElement,null);
		
		@SuppressWarnings("unchecked")
		Map<String,Object> additionalParams=(Map<String,Object>)serializer.getMap(11,"additionalParams", IPortable.FieldPlacement.AsElement, null);
		this.additionalParams=additionalParams;
		
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(id,0, "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(name, 1, "name",IPortable.FieldPlacement.AsAttribute,null);
		serializer.put(testEnvironmentName, 2, "testEnvironmentName",IPortable.FieldPlacement.AsAttribute,null);
		serializer.put(urlString, 3, "url",IPortable.FieldPlacement.AsAttribute,null);
		// When the serializer excludes secrets, both secure and transient properties are left out,
		// so an object read back from such output keeps whatever maps it already had for fields 4
		// and 5.
		if (!serializer.isExcludeSecrets()) {
			INamedValueListValue namedValueList=NamedValueListValueImpl.fromMap(secureProperties);
			serializer.put(namedValueList,4,"secureProperties","namedValues",IPortable.FieldPlacement.AsElement,null);
			INamedValueListValue transientNvl=NamedValueListValueImpl.fromMap(transientProperties);
			serializer.put(transientNvl,5,"transientProperties","namedValues", IPortable.FieldPlacement.AsElement, null);
		}
		serializer.put(urlValue,10,"urlValue","value",IPortable.FieldPlacement.AsElement,null);
		serializer.put(additionalParams, 11,"additionalParams",IPortable.FieldPlacement.AsElement,null);
	}
	@Override
	public Object getAdditionalParam(String paramName) {
		// Returns null for a missing map, an empty map or an absent key, so callers cannot tell an
		// absent key from one mapped to null.
		if (additionalParams==null || additionalParams.isEmpty()) {
			return null;
		}
		return additionalParams.get(paramName);
	}
	@Override
	public void addAdditionalParam(String paramName, Object value) {
		// Recreates the map if setAdditionalParams or fromPortable left it null.
		if (additionalParams==null) {
			additionalParams=new HashMap<>();
		}
		additionalParams.put(paramName,value);
		
	}
}
