package com.elridor.core.connection.db2;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DB2Url extends AbstractConnectionUrlImplementation {

	/**
	 *  How does the URL end. Successive properties are specified with the DB2_URL_END_CHAR in scope after the jdbc:db2: prefix
	 */
	private static final String DB2_URL_END_CHAR = ";";
	public static final String URL_PREFIX = "jdbc:db2:";
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 50000;
	public static final String DEFAULT_DB = "sample";
	protected String hostName = DEFAULT_HOST;
	protected int port = DEFAULT_PORT;
	protected String dbName = DEFAULT_DB;
	protected String schemaName = null;
	protected String user = null;
	protected String password = null;
	
	public DB2Url() {
	}
	
	public DB2Url(DB2Url fromUrl) {
		// Note: may need to adjust this if complex types added
		hostName = fromUrl.getHostName();
		port = fromUrl.getPort();
		dbName = fromUrl.getDbName();
		schemaName = fromUrl.getSchemaName();
		user = fromUrl.getUser();
		password = fromUrl.getPassword();
	}
	
	/**
	 * A null or empty string leaves the field defaults in place. The secure map is read after the
	 * string, so it supplies the password.
	 */
	public DB2Url(String publicString, Map<String, String> secureProperties) {
		if (!StringUtils.isEmpty(publicString)){
			fromPublicString(publicString);	
		}
		if (!CollectionSupport.isNullOrEmpty(secureProperties)){
			fromSecureProperties(secureProperties);	
		}
	}

	/**
	 * An empty password removes the key, so the map never keeps an earlier password.
	 */
	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		if (!StringUtils.isEmpty(password)) {
			securePropertiesMap.put(IConnectionUrlImplementation.StandardProperties.password.name(), password);
		} else {
			securePropertiesMap.remove(IConnectionUrlImplementation.StandardProperties.password.name());
		}
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		password = securePropertiesMap.get(IConnectionUrlImplementation.StandardProperties.password.name());
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		// Java evaluates arguments left to right, so the old value is read before the assignment
		// inside the call replaces it.
		firePropertyChange("hostName", this.hostName, this.hostName = StringSupport.nullIfEmpty(hostName));
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// The old port is boxed before the field is overwritten, so the event carries both values.
		Integer oldPort = this.port;
		this.port = port;
		firePropertyChange("port", oldPort, Integer.valueOf(port));
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		firePropertyChange("dbName", this.dbName, this.dbName = StringSupport.nullIfEmpty(dbName));
	}	
	
	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}	
	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		firePropertyChange("user", this.user, this.user = StringSupport.nullIfEmpty(user));
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		firePropertyChange("password", this.password, this.password = StringSupport.nullIfEmpty(password));
	}

	/**
	 * Null fields and a port of zero or less are left out of the map. The password is never
	 * written here.
	 */
	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		// Simple types:
		if (hostName != null) {
			propertyMap.put(IConnectionUrlImplementation.StandardProperties.hostName.name(), hostName);	
		}
		if (port > 0) {
			propertyMap.put(IConnectionUrlImplementation.StandardProperties.port.name(), Integer.toString(port));	
		}
		if (dbName != null) {
			propertyMap.put(IConnectionUrlImplementation.StandardProperties.dbName.name(), dbName);			
		}
		if (schemaName != null) {
			propertyMap.put(IConnectionUrlImplementation.StandardProperties.schemaName.name(), schemaName);
		}
		if (user != null) {
			propertyMap.put(IConnectionUrlImplementation.StandardProperties.user.name(), user);
		}

	}

	/**
	 * Only keys that are present overwrite a field. A port value that is not numeric makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		// Simple types:
		if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.hostName.name()) ) {
			hostName = propertyMap.get(IConnectionUrlImplementation.StandardProperties.hostName.name());
		}
		if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.port.name()) ) {
			port = Integer.parseInt(propertyMap.get(IConnectionUrlImplementation.StandardProperties.port.name()));
		}
		if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.dbName.name()) ) {
			dbName = propertyMap.get(IConnectionUrlImplementation.StandardProperties.dbName.name());
		}
		if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.schemaName.name()) ) {
			schemaName = propertyMap.get(IConnectionUrlImplementation.StandardProperties.schemaName.name());
		}		
		if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.user.name()) ) {
			user = propertyMap.get(IConnectionUrlImplementation.StandardProperties.user.name());
		}
		if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.password.name()) ) {
			password = propertyMap.get(IConnectionUrlImplementation.StandardProperties.password.name());
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		if (!testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		urlString = urlString.substring(URL_PREFIX.length());
		if (urlString.endsWith(DB2_URL_END_CHAR)) {
			urlString = urlString.substring(0, urlString.length()-1);
		}
		
		// Set defaults:
		hostName = DEFAULT_HOST;
		port = DEFAULT_PORT;
		dbName = DEFAULT_DB;
		schemaName = null;
		user = null;
		
		// Process jdbc:db2://hostName:port/dbName:properties
		//                   ^^^^^^^^^^^

		if (urlString.startsWith("//")) {
			urlString = urlString.substring(2);
			// The host ends at whichever comes first, the port's ':' or the database's '/'.
			int sepPos = indexOfFirst(urlString, '/', ':');
			if (sepPos >= 0) {
				hostName = urlString.substring(0, sepPos);
				urlString = urlString.substring(sepPos);
			} else {
				hostName = urlString;
				urlString = "";
			}
		}
		
		// Process jdbc:db2://hostName:port/dbName:properties
		//                             ^^^^^

		if (urlString.startsWith(":")) {
			urlString = urlString.substring(1);
			int sepPos = indexOfFirst(urlString, '/', ':');
			String portString;
			if (sepPos >= 0) {
				portString = urlString.substring(0, sepPos);
				urlString = urlString.substring(sepPos);
			} else {
				portString = urlString;
				urlString = "";
			}
			// A port that is not numeric throws NumberFormatException here.
			port = Integer.parseInt(portString);
		}
		// Process jdbc:db2://hostName:port/dbName:properties
		//                                   ^^^^^

		if (urlString.length() > 0 && !urlString.startsWith(":")) {
			if (urlString.startsWith("/")) {
				urlString = urlString.substring(1);
			}
			int sepPos = urlString.indexOf(':');
			if (sepPos >= 0) {
				dbName = urlString.substring(0, sepPos);
				urlString = urlString.substring(sepPos);
			} else {
				dbName = urlString;
				urlString = "";
			}
		}
		if (urlString.startsWith(":")) {
			urlString = urlString.substring(1);
		}
		
		// Process jdbc:db2://hostName:port/dbName:properties
		//                                          ^^^^^^^^^^...
		
		for (String pair : urlString.split(DB2_URL_END_CHAR)) {
			String key;
			String value;
			int equalsPos = pair.indexOf('=');
			if (equalsPos >= 0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos+1);
			} else {
				key = pair;
				value = null;
			}
			if ("user".equals(key) && !StringUtils.isEmpty(value)) {
				user = value;	
			}
			if ("currentSchema".equals(key) && !StringUtils.isEmpty(value)) {
				schemaName = value;
			}		
		}
		
	}

	// Position of the first occurrence of either separator, or -1 if neither is present
	private static int indexOfFirst(String value, char first, char second) {
		int firstPos = value.indexOf(first);
		int secondPos = value.indexOf(second);
		// When the first separator is absent, secondPos is returned as is, and it may itself be
		// -1.
		if (firstPos < 0) {
			return secondPos;
		}
		return secondPos < 0 ? firstPos : Math.min(firstPos, secondPos);
	}

	@Override
	public String toPublicString() {
		StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);
		if (!StringUtils.isEmpty(hostName)){
			urlBuilder.append("//").append(hostName);
		}
		if (port > 0){
			urlBuilder.append(":").append(port);
		}
		if (!StringUtils.isEmpty(dbName)){
			// The '/' is added only if a host or port was written, so a lone database gives
			// "jdbc:db2:SALES;".
			if (urlBuilder.length() > URL_PREFIX.length()){
				urlBuilder.append('/');
			}
			urlBuilder.append(dbName);
		}
		// This marks where properties start, so the first property is introduced by ':' and each
		// later one by ';'.
		int propertiesStart = urlBuilder.length();
		if (!StringUtils.isEmpty(schemaName)){
			urlBuilder.append(':');
			urlBuilder.append("currentSchema=").append(schemaName);
		}		
		if (!StringUtils.isEmpty(user)){
			urlBuilder.append(urlBuilder.length() > propertiesStart ? DB2_URL_END_CHAR : ":");
			urlBuilder.append("user=").append(user);
		}
		if (!StringUtils.isEmpty(password)){
			urlBuilder.append(urlBuilder.length() > propertiesStart ? DB2_URL_END_CHAR : ":");
			urlBuilder.append("password={password}");
		}
		
		// The trailing ';' is always added, and fromPublicString strips it again.
		urlBuilder.append(DB2_URL_END_CHAR);
		return urlBuilder.toString();
	}

	/**
	 * Only the prefix is checked; the rest is validated while fromPublicString parses it.
	 */
	public static boolean testUrlString(String urlString) {
		return urlString.startsWith(URL_PREFIX);
	}

	/**
	 * The password is always shown masked.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append("DB2Url [hostName=").append(hostName)
				.append(", port=").append(port)
				.append(", dbName=").append(dbName)
				.append(", schemaName=").append(schemaName)
				.append(", user=").append(user)
				.append(", password=").append("******")
				.append(", toString()=").append(super.toString())
				.append("]")
				.toString();
	}

}
