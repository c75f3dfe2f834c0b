package com.elridor.core.connection;

import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.java.PropertyChangeBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every connection URL: property change support for the setters, and getProperty read
 * from the URL's own property maps.
 */
public abstract class AbstractConnectionUrlImplementation extends PropertyChangeBase implements IConnectionUrlImplementation {

	/**
	 * Looks the name up in the public and secure property maps. Callers pass the StandardProperties
	 * names as written ("dbName") while the interface speaks of upper-case names, so the match
	 * ignores case. Returns null when the URL does not hold the property.
	 */
	@Override
	public String getProperty(String propertyName) {
		Map<String, String> properties = new HashMap<String, String>();
		toPropertyMap(properties);
		toSecureProperties(properties);
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(propertyName)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
