/*
 * Observable converter for a connection URL. It reads and writes a public string form, moves
 * sensitive values to and from a secure-properties map, converts to and from a general property
 * map, and tests whether a URL string suits it.
 */
package com.elridor.core.model.base.api;

import java.util.Map;

public interface IConnectionUrlImplementation extends IWithPropertyChangeSupport {
	/**
	 * Standard property names. Each constant's name() gives its spelling exactly as declared, for
	 * example hostName.
	 */
	public enum StandardProperties {
		user, password, hostName, port, dbName, catalogName, schemaName, queueManager, channel, queue, topic, installDir , testsDir, accessToken, refreshToken, expiry, folder;
	}

	public void fromPublicString(String publicString);
	public String toPublicString();
	public void toSecureProperties(Map<String, String> properties);
	public void fromSecureProperties(Map<String, String> properties);
    public boolean testUrlString(String urlString);

    public void toPropertyMap(Map<String, String> properties);
    public void fromPropertyMap(Map<String, String> newPropertyMap);

    public String getProperty(String name);
}
