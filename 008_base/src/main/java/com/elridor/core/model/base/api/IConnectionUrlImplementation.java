/*
 * Converts a connection's settings between three forms: a public URL string, a map of secure
 * properties and a general property map. It can also read a single property by name. The
 * StandardProperties constants name common keys such as host, port, credentials, token and proxy
 * settings.
 */
package com.elridor.core.model.base.api;

import java.util.Map;

public interface IConnectionUrlImplementation extends IWithPropertyChangeSupport {
	
	public enum StandardProperties {
		user,
		password,
		hostName,
		port,
		dbName,
		catalogName,
		schemaName,
		queueManager,
		channel,
		queue,
		topic,
		installDir,
		testsDir,
		accessToken,
		refreshToken,
		expiry,
		folder,
		proxyType,
		proxyHost,
		proxyPort,
		proxyUser,
		proxyPassword,
		authenticationType,
		serverType,
		domain,
		url,
		clientId,
		clientSecret,
		authorizeUrl,
		apiKey,
		wsdlLocation,
	};

	public void fromPublicString(String urlString) ;

	public String toPublicString();
	
	/**
	 * Takes a map supplied by the caller and returns nothing. fromSecureProperties reads settings
	 * back from a map of the same shape.
	 */
	public void toSecureProperties(Map<String,String> properties);
	
	public void fromSecureProperties(Map<String,String> properties);
		
	public void toPropertyMap(Map<String,String> properties);
	
	public void fromPropertyMap(Map<String,String> properties);
	
	/**
	 * Takes a plain String, so a StandardProperties constant has to be passed as its name().
	 */
	public String getProperty(String propertyName);
	
}
