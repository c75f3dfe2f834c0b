/*
 * Shared state for resolvers: driver, runtime connection and configuration, connection details and
 * test logger.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;

import java.util.logging.Logger;

public interface IUiLocatorResolutionContext {
	Object getProvarSeleniumDriver();
	
	IRuntimeConnection getRuntimeConnection();
	
	IRuntimeConfiguration getRuntimeConfiguration();
	
	IConnectionDetails getConnectionDetails();
	
	Logger getTestLogger();
	
	/**
	 * Together with setCachedValue this forms a string-keyed cache held by the context.
	 */
	Object getCachedValue(String key);
	
	void setCachedValue(String key, Object value);
}
