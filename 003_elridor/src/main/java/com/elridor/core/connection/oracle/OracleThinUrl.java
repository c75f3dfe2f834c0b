/*
 * Converts an Oracle thin URL to host, port, database name, user and password fields and back. The
 * constructor parses the public string first and then reads the password from the secure
 * properties, because parsing never takes a password from the string. Property maps are a third
 * way in and out, and toPropertyMap also derives the schema name from the user. The public string
 * carries only the "{password}" placeholder, never the password itself.
 */
package com.elridor.core.connection.oracle;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle thin URL: "jdbc:oracle:thin:user/{password}@//host:port/service", also read in the SID
 * form "jdbc:oracle:thin:@host:port:SID". The password is a secure property; the public string
 * carries only the placeholder, which OracleConnectionHandler.connect replaces.
 */
public class OracleThinUrl extends AbstractConnectionUrlImplementation {
	public static final String URL_PREFIX = "jdbc:oracle:thin:";
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 1521;
	public static final String DEFAULT_DB = "XE";

	/**
	 * These defaults stand until a URL or a property map supplies a value; fromPublicString resets
	 * them before it parses.
	 */
	protected String hostName = DEFAULT_HOST;
	protected int port = DEFAULT_PORT;
	protected String dbName = DEFAULT_DB;
	protected String user = null;
	protected String password = null;

	public OracleThinUrl(String urlString, Map<String, String> secureProperties) {
		if (!StringUtils.isEmpty(urlString)) {
			fromPublicString(urlString);
		}
		if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
			fromSecureProperties(secureProperties);
		}
	}

	public String getUser() {
		return user;
	}

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		// An empty or null password removes any earlier entry, so the map keeps no stale password.
		if (!StringUtils.isEmpty(password)) {
			securePropertiesMap.put(StandardProperties.password.name(), password);
		} else {
			securePropertiesMap.remove(StandardProperties.password.name());
		}
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		// A map without the entry sets the password to null.
		this.password = securePropertiesMap.get(StandardProperties.password.name());
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		if (hostName != null) {
			propertyMap.put(StandardProperties.hostName.name(), hostName);
		}
		// A port of zero or less is left out of the map.
		if (port > 0) {
			propertyMap.put(StandardProperties.port.name(), Integer.toString(port));
		}
		if (dbName != null) {
			propertyMap.put(StandardProperties.dbName.name(), dbName);
		}
		if (user != null) {
			propertyMap.put(StandardProperties.user.name(), user);
			// Oracle's schema is the user's own one.
			propertyMap.put(StandardProperties.schemaName.name(), user.toUpperCase());
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		// Only keys present in the map change a field, so a partial map updates just those fields.
		// A missing or non-numeric port value throws NumberFormatException.
		if (propertyMap.containsKey(StandardProperties.hostName.name())) {
			hostName = propertyMap.get(StandardProperties.hostName.name());
		}
		if (propertyMap.containsKey(StandardProperties.port.name())) {
			port = Integer.parseInt(propertyMap.get(StandardProperties.port.name()));
		}
		if (propertyMap.containsKey(StandardProperties.dbName.name())) {
			dbName = propertyMap.get(StandardProperties.dbName.name());
		}
		if (propertyMap.containsKey(StandardProperties.user.name())) {
			user = propertyMap.get(StandardProperties.user.name());
		}
		if (propertyMap.containsKey(StandardProperties.password.name())) {
			password = propertyMap.get(StandardProperties.password.name());
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		// Anything without the thin prefix is rejected with an Error rather than a checked
		// exception.
		if (!testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		String rest = urlString.substring(URL_PREFIX.length());
		// The fields are reset so nothing from an earlier parse survives; the password is left as
		// it is.
		hostName = DEFAULT_HOST;
		port = DEFAULT_PORT;
		dbName = DEFAULT_DB;
		user = null;

		// "user/password@address": the credentials end at the last '@'.
		int atPos = rest.lastIndexOf('@');
		// For example, "hr/{password}@//db:1521/XEPDB1" gives the credentials "hr/{password}" and
		// leaves "//db:1521/XEPDB1" to parse.
		if (atPos >= 0) {
			String credentials = rest.substring(0, atPos);
			rest = rest.substring(atPos + 1);
			// Only the text before the first '/' is the user, and the part after it is ignored. An
			// empty user leaves user null.
			int slashPos = credentials.indexOf('/');
			String userPart = slashPos >= 0 ? credentials.substring(0, slashPos) : credentials;
			if (!userPart.isEmpty()) {
				user = userPart;
			}
		}
		// Strips the "//" of the service form; the SID form has none.
		if (rest.startsWith("//")) {
			rest = rest.substring(2);
		}
		// "host:port/service" or "host:port:SID"; the host ends at the first ':' or '/'.
		int sepPos = StringUtils.indexOfAny(rest, ":/");
		// For "db:1521/XEPDB1" the host is "db". With no ':' or '/', the whole rest is the host,
		// and the port and database keep their defaults.
		String host = sepPos >= 0 ? rest.substring(0, sepPos) : rest;
		if (!host.isEmpty()) {
			hostName = host;
		}
		// Only a ':' after the host introduces a port. Afterwards sepPos points at the separator
		// after the port within the shortened rest, or is -1.
		if (sepPos >= 0 && rest.charAt(sepPos) == ':') {
			rest = rest.substring(sepPos + 1);
			int endPos = StringUtils.indexOfAny(rest, ":/");
			// "1521/XEPDB1" and "1521:ORCL" both give port 1521; a non-numeric port throws
			// NumberFormatException.
			port = Integer.parseInt(endPos >= 0 ? rest.substring(0, endPos) : rest);
			sepPos = endPos;
		}
		// The text after the separator is the database name, so "db:1521/XEPDB1" yields "XEPDB1".
		// A trailing separator keeps the default.
		if (sepPos >= 0 && sepPos + 1 < rest.length()) {
			dbName = rest.substring(sepPos + 1);
		}
	}

	@Override
	public String toPublicString() {
		StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);
		// The placeholder is written only with a user and a non-empty password; without a user,
		// neither appears.
		if (!StringUtils.isEmpty(user)) {
			urlBuilder.append(user);
			if (!StringUtils.isEmpty(password)) {
				urlBuilder.append("/{password}");
			}
		}
		// The service form "@//host" is always written, so a SID-form URL comes back as
		// "@//host:port/SID".
		urlBuilder.append("@//").append(StringUtils.isEmpty(hostName) ? DEFAULT_HOST : hostName);
		if (port > 0) {
			urlBuilder.append(':').append(port);
		}
		if (!StringUtils.isEmpty(dbName)) {
			urlBuilder.append('/').append(dbName);
		}
		return urlBuilder.toString();
	}

	/**
	 * Only the prefix is checked, so any string beginning with it passes.
	 */
	public static boolean testUrlString(String urlString) {
		return urlString != null && urlString.startsWith(URL_PREFIX);
	}
}
