/*
 * In-memory ResourceBundle: set writes into a HashMap, and lookups and getKeys read only that map,
 * so getKeys lists no parent keys.
 */
package com.elridor.core.testexecution.container.java;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Resource bundle whose entries a test sets directly.
 */
public class TestResourceBundle extends ResourceBundle {
	private final Map<String, Object> entries = new HashMap<String, Object>();

	public void set(String key, Object value) {
		entries.put(key, value);
	}

	@Override
	protected Object handleGetObject(String key) {
		// An unset key yields null, so ResourceBundle.getObject tries the parent and then throws
		// MissingResourceException.
		return entries.get(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(entries.keySet());
	}
}
