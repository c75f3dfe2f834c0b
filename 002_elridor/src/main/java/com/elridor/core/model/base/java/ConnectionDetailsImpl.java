/*
 * Mutable connection details whose cache-status setters each fire a property-change event and then
 * wake every thread waiting on the shared connectionCacheStateSync monitor. A waiter can therefore
 * re-check the state, phase, percentage or feedback after any of them changes. Name, id, URL and
 * the property maps change without events. fromPortable and toPortable map the fields to numbered,
 * named serializer slots. The two string-keyed property maps travel as named-value lists and are
 * written only when the serializer is not excluding secrets.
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

public class ConnectionDetailsImpl extends PropertyChangeBase implements IConnectionDetails {
	public static final String PORTABLE_TAG = "connectionDetails";

	///////////////
	//
	// Model elements
	//
	///////////////
	private String name;
	private IIdentifier id;
	private String testEnvironmentName;
	private String urlString;
	private IValue urlValue;
	private Map<String, String> secureProperties;
	/**
	 * New instances start as NotCached.
	 */
	private ConnectionCacheState connectionCacheState = ConnectionCacheState.NotCached;
	private String connectionCacheFeedback;
	/**
	 * This field is not reassigned anywhere in the class, so every notifier and every waiter that
	 * obtained it through getConnectionCacheStateSync shares one lock.
	 */
	private Object connectionCacheStateSync = new Object();
	private String connectionCacheBuildPhase;
	private int connectionCacheBuildPct;
	private Map<String, Serializable> transientProperties;
	/**
	 * Starts as an empty map, but fromPortable replaces it with the serializer's result.
	 */
	private Map<String, Object> additionalParams = new HashMap<String, Object>();
	
	
	///////////////
	//
	// Properties
	//
	///////////////
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String value) {
		name = value;
	}
	
	@Override
	public IIdentifier getId() {
		return id;
	}

	@Override
	public void setId(IIdentifier value) {
		id = value;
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
	
	public void setTestEnvironmentName(String value){
		testEnvironmentName = value;
	}

	@Override
	public void setUrlString(String value) {
		urlString = value;
	}
	
	@Override
	public IValue getUrlValue() {
		return urlValue;
	}

	@Override
	public void setUrlValue(IValue value) {
		urlValue = value;
	}
	@Override
	public void setSecureProperties(Map<String, String> value) {
		secureProperties = value;
	}
	
	@Override
	public ConnectionCacheState getConnectionCacheState(){
		return connectionCacheState;
	}
	
	@Override
	public Map<String, Object> getAdditionalParams() {
		return additionalParams;
	}

	@Override
	public void setAdditionalParams(Map<String, Object> value) {
		additionalParams = value;
	}
	
	@Override
	public void setConnectionCacheState(ConnectionCacheState value){
		// The field write and the event happen outside the monitor. Only notifyAll is
		// synchronized, because Object.notifyAll requires the caller to hold that object's lock.
		ConnectionCacheState previous = connectionCacheState;
		connectionCacheState = value;
		firePropertyChange("connectionCacheState", previous, value);
		
		// Wakes every thread blocked in wait on this monitor so it can re-read the new state.
		synchronized (connectionCacheStateSync){
			connectionCacheStateSync.notifyAll();	
		}
	}

	@Override
	public String getConnectionCacheFeedback(){
		return connectionCacheFeedback;
	}

	@Override
	public void setConnectionCacheFeedback(String value){
		String previous = connectionCacheFeedback;
		connectionCacheFeedback = value;
		firePropertyChange("connectionCacheFeedback", previous, value);
		
		synchronized (connectionCacheStateSync){
			connectionCacheStateSync.notifyAll();	
		}
	}
	
	@Override
	public Object getConnectionCacheStateSync(){
		return connectionCacheStateSync;
	}
	
	@Override
	public String getConnectionCacheBuildPhase(){
		return connectionCacheBuildPhase;
	}

	@Override
	public void setConnectionCacheBuildPhase(String value){
		String previous = connectionCacheBuildPhase;
		connectionCacheBuildPhase = value;
		firePropertyChange("connectionCacheBuildPhase", previous, value);

		synchronized (connectionCacheStateSync){
			connectionCacheStateSync.notifyAll();	
		}
	}
	
	@Override
	public int getConnectionCacheBuildPct(){
		return connectionCacheBuildPct;
	}
	
	@Override
	public void addConnectionCacheBuildPct(int delta) {
		// The delta is added to the current value as is, e.g. 40 plus 15 sets 55. A delta of 0
		// changes nothing because the setter returns early.
		setConnectionCacheBuildPct(connectionCacheBuildPct + delta);
	}

	@Override
	public void setConnectionCacheBuildPct(int value){
		// An unchanged value returns here, so no event fires and no waiter is woken.
		if (connectionCacheBuildPct == value){
			return;
		}

		// The old value is boxed so that the event carries Integer old and new values.
		Integer previous = connectionCacheBuildPct;
		connectionCacheBuildPct = value;
		firePropertyChange("connectionCacheBuildPct", previous, Integer.valueOf(value));

		synchronized (connectionCacheStateSync){
			connectionCacheStateSync.notifyAll();	
		}
	}
	
	@Override
	public Map<String, Serializable> getTransientProperties() {
		return transientProperties;
	}
	
	@Override
	public void setTransientProperties(Map<String, Serializable> value){
		transientProperties = value;
	}
	///////////////
	//
	// Serialization
	//
	///////////////
	@Override
	public Object fromPortable(IPortableSerializer serializer){
		// The slot indices and names must match those in toPortable so that a round trip restores
		// each field.
		id = (IIdentifier)serializer.getPortable(0, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		testEnvironmentName = serializer.getString(2, "testEnvironmentName", IPortable.FieldPlacement.AsAttribute, null);
		urlString = serializer.getString(3, "url", IPortable.FieldPlacement.AsAttribute, null);
		NamedValueListValueImpl secureNvl =(NamedValueListValueImpl)serializer.getPortable(4, "secureProperties", "namedValues", IPortable.FieldPlacement.AsElement, null);
		// When the list is absent, for example because secrets were excluded when writing, the
		// field keeps its prior value instead of being cleared.
		if (null != secureNvl){
			secureProperties = secureNvl.toMap();
		}
		NamedValueListValueImpl transientNvl =(NamedValueListValueImpl)serializer.getPortable(5, "transientProperties", "namedValues", IPortable.FieldPlacement.AsElement, null);
		if (null != transientNvl){
			transientProperties = transientNvl.toMap();
		}
		urlValue = (IValue)serializer.get(10, "urlValue", IPortable.FieldPlacement.AsElement, null);
		// Replaces the map created at construction with whatever the serializer returns.
		additionalParams = (Map<String, Object>) serializer.getMap(11, "additionalParams", IPortable.FieldPlacement.AsElement, null);

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(id, 0, "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(testEnvironmentName, 2, "testEnvironmentName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(urlString, 3, "url", IPortable.FieldPlacement.AsAttribute, null);
		// The secure and transient maps are skipped together when secrets are excluded, so output
		// written that way cannot restore either map.
		if (!serializer.isExcludeSecrets()){
			INamedValueListValue namedValueList = NamedValueListValueImpl.fromMap(secureProperties);
			serializer.put(namedValueList, 4, "secureProperties", "namedValues", IPortable.FieldPlacement.AsElement, null);
			
			INamedValueListValue transientNvl = NamedValueListValueImpl.fromMap(transientProperties);
			serializer.put(transientNvl, 5, "transientProperties", "namedValues", IPortable.FieldPlacement.AsElement, null);
		}
		serializer.put(urlValue, 10, "urlValue", "value", IPortable.FieldPlacement.AsElement, null);
		serializer.put(additionalParams, 11, "additionalParams", IPortable.FieldPlacement.AsElement, null);
	}
}
