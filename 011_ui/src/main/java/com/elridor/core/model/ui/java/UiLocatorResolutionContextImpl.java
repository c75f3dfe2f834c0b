/*
 * Holds the configuration, runtime connection, connection details and driver object passed to its
 * constructor and returns each unchanged from its getter. It also keeps a per-instance key/value
 * cache that is created on the first write.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implementation of {@link IUiLocatorResolutionContext}.
 */
public class UiLocatorResolutionContextImpl implements IUiLocatorResolutionContext {

	private IRuntimeConfiguration runtimeConfiguration;
	private IConnectionDetails connectionDetails;
	private IRuntimeConnection runtimeConnection;
	private Object driver;
	/**
	 * Stays null until the first setCachedValue call, and getCachedValue treats null as an empty
	 * cache.
	 */
	private Map<String, Object> cache;

	/**
	 * Keeps the references as given, with no null checks, and does not create the cache.
	 */
	public UiLocatorResolutionContextImpl(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection,
			IConnectionDetails connectionDetails, Object driver) {
		this.runtimeConfiguration = runtimeConfiguration;
		this.runtimeConnection = runtimeConnection;
		this.connectionDetails = connectionDetails;
		this.driver = driver;
	}
	
	@Override
	public IRuntimeConfiguration getRuntimeConfiguration() {
		return runtimeConfiguration;
	}

	@Override
	public IRuntimeConnection getRuntimeConnection() {
		return runtimeConnection;
	}

	@Override
	public IConnectionDetails getConnectionDetails() {
		return connectionDetails;
	}

	@Override
	public Object getProvarSeleniumDriver() {
		return driver;
	}
	
	@Override
	public Logger getTestLogger() {
		// Returns null instead of throwing when no configuration was supplied.
		return runtimeConfiguration == null ? null : runtimeConfiguration.getTestLogger();
	}

	@Override
	public Object getCachedValue(String key) {
		if (cache == null) {
			return null;
		}
		return cache.get(key);
	}

	@Override
	public void setCachedValue(String key, Object value) {
		if (cache == null) {
			cache = new HashMap<String, Object>();
		}
		// A repeated key replaces the earlier value. Storing null makes getCachedValue return the
		// same result as for a missing key.
		cache.put(key, value);
	}

}
