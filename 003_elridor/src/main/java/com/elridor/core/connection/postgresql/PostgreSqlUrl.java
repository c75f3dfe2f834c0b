/*
 * Parses and writes PostgreSQL JDBC URLs, holding host, port, database, schema, user and password
 * as fields that move between three forms: the public URL string, a property map and a secure
 * property map. The constructor reads the public string and then the secure properties; the public
 * string never supplies the password, so it comes only from the secure map or a property map.
 * toPublicString rebuilds the URL from the fields, writing the password only as the "{password}"
 * placeholder. Query parameters other than user, currentSchema and password are carried through
 * unchanged in additionalDBConnectionString.
 */
package com.elridor.core.connection.postgresql;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * "jdbc:postgresql://host:port/database?user=..&password={password}&currentSchema=..". The
 * password is a secure property; the public string carries only the placeholder, which
 * PostgreSqlConnectionHandler.connect replaces. Other parameters are kept as they are.
 */
public class PostgreSqlUrl extends AbstractConnectionUrlImplementation {
	public static final String URL_PREFIX = "jdbc:postgresql:";
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 5432;
	public static final String DEFAULT_DB = "postgres";
	private static final String SCHEMA_PARAMETER = "currentSchema";
	private static final String SEPARATOR = "&";

	/**
	 * These are the defaults used when the URL leaves a part out; fromPublicString resets host,
	 * port, database, schema and user to them before each parse, but leaves password as it was.
	 */
	protected String hostName = DEFAULT_HOST;
	protected int port = DEFAULT_PORT;
	protected String dbName = DEFAULT_DB;
	protected String schemaName = null;
	protected String user = null;
	protected String password = null;
	/**
	 * Holds the query parameters not handled as fields, joined with '&' in their original order
	 * and text; it is empty after parsing a URL that has none.
	 */
	protected String additionalDBConnectionString = null;

	public PostgreSqlUrl(String urlString, Map<String, String> secureProperties) {
		if (!StringUtils.isEmpty(urlString)) {
			fromPublicString(urlString);
		}
		if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
			// Only the password is read from the secure map; a null or empty map leaves it null.
			fromSecureProperties(secureProperties);
		}
	}

	public String getSchemaName() {
		return schemaName;
	}

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		// An empty password removes the key rather than storing an empty value, so the map holds a
		// password only when there is one.
		if (!StringUtils.isEmpty(password)) {
			securePropertiesMap.put(StandardProperties.password.name(), password);
		} else {
			securePropertiesMap.remove(StandardProperties.password.name());
		}
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		this.password = securePropertiesMap.get(StandardProperties.password.name());
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		// The password is never written here, since it travels only through the secure properties;
		// port is written only when positive.
		if (hostName != null) {
			propertyMap.put(StandardProperties.hostName.name(), hostName);
		}
		if (port > 0) {
			propertyMap.put(StandardProperties.port.name(), Integer.toString(port));
		}
		if (dbName != null) {
			propertyMap.put(StandardProperties.dbName.name(), dbName);
		}
		if (schemaName != null) {
			propertyMap.put(StandardProperties.schemaName.name(), schemaName);
		}
		if (user != null) {
			propertyMap.put(StandardProperties.user.name(), user);
		}
		if (additionalDBConnectionString != null) {
			propertyMap.put("additionalDBConnectionString", additionalDBConnectionString);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		// Only keys present in the map overwrite fields, so a partial map updates just those
		// parts; a non-numeric port makes parseInt throw NumberFormatException.
		if (propertyMap.containsKey(StandardProperties.hostName.name())) {
			hostName = propertyMap.get(StandardProperties.hostName.name());
		}
		if (propertyMap.containsKey(StandardProperties.port.name())) {
			port = Integer.parseInt(propertyMap.get(StandardProperties.port.name()));
		}
		if (propertyMap.containsKey(StandardProperties.dbName.name())) {
			dbName = propertyMap.get(StandardProperties.dbName.name());
		}
		if (propertyMap.containsKey(StandardProperties.schemaName.name())) {
			schemaName = propertyMap.get(StandardProperties.schemaName.name());
		}
		if (propertyMap.containsKey(StandardProperties.user.name())) {
			user = propertyMap.get(StandardProperties.user.name());
		}
		if (propertyMap.containsKey(StandardProperties.password.name())) {
			password = propertyMap.get(StandardProperties.password.name());
		}
		if (propertyMap.containsKey("additionalDBConnectionString")) {
			additionalDBConnectionString = propertyMap.get("additionalDBConnectionString");
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		if (!testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		String rest = urlString.substring(URL_PREFIX.length());
		hostName = DEFAULT_HOST;
		port = DEFAULT_PORT;
		dbName = DEFAULT_DB;
		schemaName = null;
		user = null;

		String query = "";
		int queryPos = rest.indexOf('?');
		if (queryPos >= 0) {
			query = rest.substring(queryPos + 1);
			rest = rest.substring(0, queryPos);
		}
		// "//host:port/db", "//host/db", "//host" or just "db".
		if (rest.startsWith("//")) {
			rest = rest.substring(2);
			int slashPos = rest.indexOf('/');
			String hostPort = slashPos >= 0 ? rest.substring(0, slashPos) : rest;
			rest = slashPos >= 0 ? rest.substring(slashPos + 1) : "";
			int colonPos = hostPort.indexOf(':');
			if (colonPos >= 0) {
				// A colon with nothing after it, as in "//db1:/sales", makes parseInt fail on the
				// empty text.
				port = Integer.parseInt(hostPort.substring(colonPos + 1));
				hostPort = hostPort.substring(0, colonPos);
			}
			// An empty host, as in "//:6000/x", keeps localhost.
			if (!hostPort.isEmpty()) {
				hostName = hostPort;
			}
		}
		// With "//host" and no slash, rest is empty and the database stays postgres. Without "//",
		// as in "jdbc:postgresql:sales", the whole text is the database, and host and port keep
		// their defaults.
		if (!rest.isEmpty()) {
			dbName = rest;
		}

		StringBuilder additional = new StringBuilder();
		// Splitting an empty query gives one empty pair, which the empty-key check skips. Password
		// pairs are dropped, since their value is only the placeholder. A user or currentSchema
		// pair with an empty value, such as "user=", does not set the field and is kept in the
		// additional string.
		for (String pair : query.split(SEPARATOR)) {
			int equalsPos = pair.indexOf('=');
			String key = equalsPos >= 0 ? pair.substring(0, equalsPos) : pair;
			String value = equalsPos >= 0 ? pair.substring(equalsPos + 1) : null;
			if ("user".equals(key) && !StringUtils.isEmpty(value)) {
				user = value;
			} else if (SCHEMA_PARAMETER.equals(key) && !StringUtils.isEmpty(value)) {
				schemaName = value;
			} else if (!"password".equals(key) && !key.isEmpty()) {
				if (additional.length() > 0) {
					additional.append(SEPARATOR);
				}
				additional.append(pair);
			}
		}
		additionalDBConnectionString = additional.toString();
	}

	@Override
	public String toPublicString() {
		StringBuilder urlBuilder = new StringBuilder(URL_PREFIX).append("//")
				.append(StringUtils.isEmpty(hostName) ? DEFAULT_HOST : hostName);
		if (port > 0) {
			urlBuilder.append(':').append(port);
		}
		urlBuilder.append('/');
		if (!StringUtils.isEmpty(dbName)) {
			urlBuilder.append(dbName);
		}
		// The first parameter written gets '?' and each later one gets '&'; with only a password
		// set and the default database, the result ends "/postgres?password={password}".
		String separator = "?";
		if (!StringUtils.isEmpty(user)) {
			urlBuilder.append(separator).append("user=").append(user);
			separator = SEPARATOR;
		}
		if (!StringUtils.isEmpty(password)) {
			urlBuilder.append(separator).append("password={password}");
			separator = SEPARATOR;
		}
		if (!StringUtils.isEmpty(schemaName)) {
			urlBuilder.append(separator).append(SCHEMA_PARAMETER).append('=').append(schemaName);
			separator = SEPARATOR;
		}
		if (!StringUtils.isEmpty(additionalDBConnectionString)) {
			urlBuilder.append(separator).append(additionalDBConnectionString);
		}
		return urlBuilder.toString();
	}

	public static boolean testUrlString(String urlString) {
		// Only the prefix is checked and null is rejected; fromPublicString relies on this test
		// before cutting off the prefix.
		return urlString != null && urlString.startsWith(URL_PREFIX);
	}
}
