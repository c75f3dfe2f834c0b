/*
 * Lists the web-service connection settings that can be overridden, each tied to a connection
 * class name, a StandardProperties name, a CLEAR or SECRET classification, and templates for an
 * environment variable and a command-line argument name. The two static lookups filter the
 * constants by class name, or by property name plus class name, both ignoring case. Each result is
 * kept in one shared static map, so later calls with the same key skip the scan. Placeholders in
 * braces, such as {CONNECTIONNAME} and {_TESTENV}, are returned as written, and nothing here fills
 * them in.
 */
package com.elridor.core.model.base.properties.api;

import static com.elridor.core.model.base.properties.api.PropertyDataClassification.CLEAR;
import static com.elridor.core.model.base.properties.api.PropertyDataClassification.SECRET;

import com.elridor.core.model.base.api.IConnectionUrlImplementation.StandardProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum ConnectionPropertyOverride implements IProvarProperty {

	/**
	 * All constants here use WEBSERVICE as their connection class and leave both match patterns
	 * null.
	 */
	WS_USERNAME(ConnectionConstants.WEBSERVICE, StandardProperties.user, CLEAR, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_USERNAME", "com.elridor.ws.{connectionname}{.testenv}.username"),
	WS_PASSWORD(ConnectionConstants.WEBSERVICE, StandardProperties.password, SECRET, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_PASSWORD", "com.elridor.ws.{connectionname}{.testenv}.password"),
	WS_APIKEY(ConnectionConstants.WEBSERVICE, StandardProperties.apiKey, SECRET, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_APIKEY", "com.elridor.ws.{connectionname}{.testenv}.apikey"),
	WS_CLIENTID(ConnectionConstants.WEBSERVICE, StandardProperties.clientId, CLEAR, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_CLIENTID", "com.elridor.ws.{connectionname}{.testenv}.clientid"),
	WS_CLIENTSECRET(ConnectionConstants.WEBSERVICE, StandardProperties.clientSecret, SECRET, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_CLIENTSECRET", "com.elridor.ws.{connectionname}{.testenv}.clientsecret"),
	WS_AUTHORIZEURL(ConnectionConstants.WEBSERVICE, StandardProperties.authorizeUrl, CLEAR, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_AUTHORIZEURL", "com.elridor.ws.{connectionname}{.testenv}.authorizeurl"),
	WS_ACCESSKEY(ConnectionConstants.WEBSERVICE, StandardProperties.accessKey, SECRET, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_ACCESSKEY", "com.elridor.ws.{connectionname}{.testenv}.accesskey"),
	WS_SECRETKEY(ConnectionConstants.WEBSERVICE, StandardProperties.secretKey, SECRET, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_SECRETKEY", "com.elridor.ws.{connectionname}{.testenv}.secretkey"),
	WS_AWSREGION(ConnectionConstants.WEBSERVICE, StandardProperties.awsRegion, CLEAR, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_AWSREGION", "com.elridor.ws.{connectionname}{.testenv}.awsregion"),
	WS_SERVICENAME(ConnectionConstants.WEBSERVICE, StandardProperties.serviceName, CLEAR, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_SERVICENAME", "com.elridor.ws.{connectionname}{.testenv}.servicename"),
	WS_CERTTYPE(ConnectionConstants.WEBSERVICE, StandardProperties.certificateType, CLEAR, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_CERTTYPE", "com.elridor.ws.{connectionname}{.testenv}.certtype"),
	/**
	 * This entry's templates end in CERTPATH and certpath, not in the enum name's CERTLOCATION.
	 */
	WS_CERTLOCATION(ConnectionConstants.WEBSERVICE, StandardProperties.certLocation, CLEAR, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_CERTPATH", "com.elridor.ws.{connectionname}{.testenv}.certpath"),
	WS_PASSPHRASE(ConnectionConstants.WEBSERVICE, StandardProperties.passphrase, SECRET, null, null,
			"PROVAR_WS_{CONNECTIONNAME}{_TESTENV}_PASSPHRASE", "com.elridor.ws.{connectionname}{.testenv}.passphrase");

	private String applicableConnClassName;
	private String propName;
	private String urlMatchPattern;
	private String propNameMatchPattern;
	private String envVariableName;
	private String commandLineArgName;
	private PropertyDataClassification dataClassification;

	/**
	 * Holds two kinds of key in one map: a bare connection class name from
	 * getOverridePropertyListForConnectionClass, and a property name joined to a class name from
	 * getOverridePropertyList. Entries are never removed.
	 */
	private static Map<String, List<ConnectionPropertyOverride>> propertyCache = new HashMap<>();

	ConnectionPropertyOverride(String applicableConnClassName, StandardProperties propName,
			PropertyDataClassification dataClassification, String urlMatchPattern, String propNameMatchPattern,
			String envVariableName, String commandLineArgName) {
		this.applicableConnClassName = applicableConnClassName;
		// Only the constant's name is kept, so WS_USERNAME stores "user" from
		// StandardProperties.user.
		this.propName = propName.name();
		this.dataClassification = dataClassification;
		this.urlMatchPattern = urlMatchPattern;
		this.propNameMatchPattern = propNameMatchPattern;
		this.envVariableName = envVariableName;
		this.commandLineArgName = commandLineArgName;
	}

	/**
	 * Returns every constant whose class name equals the argument ignoring case, e.g. "webservice"
	 * gives all thirteen WS entries. The key is the argument exactly as passed, so "webservice"
	 * and "WEBSERVICE" are cached apart even though their lists match. Each caller with the same
	 * key gets the same list object.
	 */
	public static List<ConnectionPropertyOverride> getOverridePropertyListForConnectionClass(String connectionClassName) {

		if (propertyCache.containsKey(connectionClassName)) {
			return propertyCache.get(connectionClassName);
		}

		List<ConnectionPropertyOverride> properties = Arrays.stream(ConnectionPropertyOverride.values())
				.filter(p -> p.getApplicableConnClassName().equalsIgnoreCase(connectionClassName))
				.collect(Collectors.toList());

		propertyCache.put(connectionClassName, properties);

		return properties;
	}

	/**
	 * Returns the first constant, in declaration order, whose property name and class name both
	 * match ignoring case, or null if none do. The key joins the two strings with no separator,
	 * e.g. "password" and "WEBSERVICE" give "passwordWEBSERVICE". String.valueOf turns a null
	 * property name into "null".
	 */
	public static ConnectionPropertyOverride getOverridePropertyList(String propertyName, String connectionClassName) {

		String cacheKey = new StringBuilder(String.valueOf(propertyName)).append(connectionClassName).toString();
		if (propertyCache.containsKey(cacheKey)) {
			List<ConnectionPropertyOverride> properties = propertyCache.get(cacheKey);
			// An empty cached list records an earlier miss, so a repeated failing lookup returns
			// null without scanning again.
			return (properties == null || properties.isEmpty()) ? null : properties.get(0);
		}

		List<ConnectionPropertyOverride> properties = Arrays.stream(ConnectionPropertyOverride.values())
				.filter(p -> p.getPropertyName().equalsIgnoreCase(propertyName)
						&& p.getApplicableConnClassName().equalsIgnoreCase(connectionClassName))
				.collect(Collectors.toList());

		propertyCache.put(cacheKey, properties);

		return (properties == null || properties.isEmpty()) ? null : properties.get(0);
	}

	public String getApplicableConnClassName() {
		return applicableConnClassName;
	}

	public String getUrlMatchPattern() {
		return urlMatchPattern;
	}

	public String getPropNameMatchPattern() {
		return propNameMatchPattern;
	}

	public PropertyDataClassification getDataClassification() {
		return dataClassification;
	}

	@Override
	public String getPropertyName() {
		return propName;
	}

	@Override
	public String getEnvVariableName() {
		return envVariableName;
	}

	@Override
	public String getCommandLineArgName() {
		return commandLineArgName;
	}
}
