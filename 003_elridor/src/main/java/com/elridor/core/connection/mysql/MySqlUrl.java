package com.elridor.core.connection.mysql;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MySqlUrl extends AbstractConnectionUrlImplementation {
    // Constants for URL definition
    public static final String URL_PREFIX = "jdbc:mysql:";
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 3306;
    public static final String DEFAULT_DB = "test";
    /**
     * Separator between query pairs, used both to split and to rejoin them.
     */
    private static final String MYSQL_SEPARATOR = "&";

    protected String hostName = DEFAULT_HOST;
    protected int port = DEFAULT_PORT;
    protected String dbName = DEFAULT_DB;
    protected String schemaName = null;
    protected String user = null;
    protected String password = null;
    /**
     * Query pairs other than user, schemaName and password, kept as one "&"-joined string.
     */
    protected String additionalDBConnectionString = null;

    public MySqlUrl() {}

    /**
     * Copies every field, including the password.
     */
    public MySqlUrl(MySqlUrl fromUrl) {
        this.hostName = fromUrl.getHostName();
        this.port = fromUrl.getPort();
        this.dbName = fromUrl.getDbName();
        this.schemaName = fromUrl.getSchemaName();
        this.user = fromUrl.getUser();
        this.password = fromUrl.getPassword();
        this.additionalDBConnectionString = fromUrl.getAdditionalDBConnectionString();
    }

    public String getAdditionalDBConnectionString() {
        return additionalDBConnectionString;
    }

    public void setAdditionalDBConnectionString(String additionalDBConnectionString) {
        this.additionalDBConnectionString = additionalDBConnectionString;
    }

    /**
     * Create not from a single URL String, but from the UrlString and SecureProperties separately
     *
     * @param urlString
     * @param secureProperties
     */
    public MySqlUrl(String urlString, Map<String, String> secureProperties) {
        // An empty urlString skips parsing, so the defaults localhost, 3306 and "test" remain.
        if (!StringUtils.isEmpty(urlString)) {
            this.fromPublicString(urlString);
        }

        // Secure properties set only the password.
        if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
            this.fromSecureProperties(secureProperties);
        }
    }


    @Override
    public void toSecureProperties(Map<String, String> securePropertiesMap) {
        // An empty password removes the entry, so a previously stored password is not left behind.
        if (!StringUtils.isEmpty(password)) {
            securePropertiesMap.put(StandardProperties.password.name(), password);
        } else {
            securePropertiesMap.remove(StandardProperties.password.name());
        }
    }

    @Override
    public void fromSecureProperties(Map<String, String> securePropertiesMap) {
        // An absent entry sets the password to null.
        this.password = securePropertiesMap.get(StandardProperties.password.name());
    }


    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        // Arguments are evaluated left to right, so the old value is captured before the
        // assignment, and the event carries both the old and new values.
        firePropertyChange("hostName", this.hostName, this.hostName = StringSupport.nullIfEmpty(hostName));
    }


    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        firePropertyChange("port", this.port, this.port = port);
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
        // Assigns without firing a property change, unlike the host, port, database, user and
        // password setters.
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

    @Override
    public void toPropertyMap(Map<String, String> propertyMap) {
        // The password is not written here; it goes only through toSecureProperties. A port of 0
        // or less is left out.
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
        // Only keys present in the map overwrite fields, and missing keys keep the current values;
        // a non-numeric port throws NumberFormatException.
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

    // Smallest of two positions, ignoring -1 (not found)
    private static int minFoundPosition(int first, int second) {
        // Examples: (-1,5) gives 5, (3,7) gives 3, and (-1,-1) gives -1, meaning no separator was
        // found.
        if (first < 0) {
            return second;
        }
        if (second < 0) {
            return first;
        }
        return Math.min(first, second);
    }

    @Override
    public void fromPublicString(String urlString) {
        if(!MySqlUrl.testUrlString(urlString)) {
            // An unrecognised prefix raises an Error rather than an Exception.
            throw new Error("The supplied urlString is not a valid instance of this URL.");
        }

        // Each parse starts again from the defaults, so parts missing from the string are reset
        // rather than kept; the password is not touched.
        urlString = urlString.substring(URL_PREFIX.length());
        hostName = DEFAULT_HOST;
        port = DEFAULT_PORT;
        dbName = DEFAULT_DB;
        schemaName = null;
        user = null;

        // Without "//" there is no host part: "jdbc:mysql:shop" keeps localhost and 3306 and takes
        // "shop" as the database.
        if (urlString.startsWith("//")) {
            urlString = urlString.substring(2);
            // The host ends at the first ':', '/' or '?'; e.g. "db1:3307/shop" gives host "db1"
            // and leaves ":3307/shop".
            int sepPos = minFoundPosition(
                    urlString.indexOf(':'),
                     minFoundPosition(
                         urlString.indexOf('/'),
                         urlString.indexOf('?')
                     )
            );
            if (sepPos >= 0) {
                hostName = urlString.substring(0, sepPos);
                urlString = urlString.substring(sepPos);
            } else {
                hostName = urlString;
                urlString = "";
            }
        }

        if (urlString.startsWith(":")) {
            urlString = urlString.substring(1);
            // The port runs to the first '/' or '?', or to the end; a non-numeric port such as
            // ":abc" throws NumberFormatException.
            int sepPos = minFoundPosition(
                    urlString.indexOf('/'),
                    urlString.indexOf('?')
            );
            if (sepPos >= 0) {
                String portString = urlString.substring(0, sepPos);
                urlString = urlString.substring(sepPos);
                port = Integer.parseInt(portString);
            } else {
                String portString = urlString;
                urlString = "";
                port = Integer.parseInt(portString);
            }
        }

        // A leading '/' is dropped and the database name runs to '?'; a string that is only a
        // query keeps the default database.
        if (urlString.length() > 0 && !urlString.startsWith("?")) {
            if (urlString.startsWith("/")) {
                urlString = urlString.substring(1);
            }
            int sepPos = urlString.indexOf('?');
            if (sepPos >= 0) {
                dbName = urlString.substring(0, sepPos);
                urlString = urlString.substring(sepPos);
            } else {
                dbName = urlString;
                urlString = "";
            }
        }

        if (urlString.startsWith("?")) {
            urlString = urlString.substring(1);
        }

        StringBuilder additionalParameterBuilder = new StringBuilder();
        // Example: "user=bob&useSSL=false&password=x" sets user to "bob", keeps "useSSL=false" as
        // additional text and drops the password pair. A pair without '=' keeps just its key, and
        // "user=" with an empty value goes to the additional text.
        String[] pairs = urlString.split(MYSQL_SEPARATOR);

        for (String pair : pairs) {
            int equalsPos = pair.indexOf('=');
            String key;
            String value;
            if (equalsPos >= 0) {
                key = pair.substring(0, equalsPos);
                value = pair.substring(equalsPos + 1);
            } else {
                key = pair;
                value = null;
            }

            if ("user".equals(key) && !StringUtils.isEmpty(value)) {
                user = value;
            } else if ("schemaName".equals(key) && !StringUtils.isEmpty(value)) {
                schemaName = value;
            } else if (!"password".equals(key)) {
                if (value != null) {
                    additionalParameterBuilder.append(key + "=" + value);
                } else {
                    additionalParameterBuilder.append(key);
                }

                additionalParameterBuilder.append(MYSQL_SEPARATOR);
            }
        }

        // Removes the trailing separator. With no query, split yields one empty pair, so the
        // builder holds "&" and ends as "", giving an empty rather than null additional string.
        if(additionalParameterBuilder.length() > 0) {
            additionalParameterBuilder.deleteCharAt(additionalParameterBuilder.length() - 1);
        }

        additionalDBConnectionString = additionalParameterBuilder.toString();
    }

    @Override
    public String toPublicString() {
        StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);

        if (!StringUtils.isEmpty(hostName)) {
            urlBuilder.append("//").append(hostName);
        }

        if (port > 0) {
            urlBuilder.append(":").append(port);
        }

        if (!StringUtils.isEmpty(dbName)) {
            // The '/' is written only when a host or port precedes the database name, so with both
            // absent the result is "jdbc:mysql:test", which fromPublicString reads back as
            // database "test".
            if (urlBuilder.length() > URL_PREFIX.length()) {
                urlBuilder.append('/');
            }
            urlBuilder.append(dbName);
        }

        boolean queryStarted = false;
        if (!StringUtils.isEmpty(schemaName)) {
            urlBuilder.append(queryStarted ? '&' : '?');
            queryStarted = true;
            urlBuilder.append("schemaName").append('=').append(schemaName);
        }

        if (!StringUtils.isEmpty(user)) {
            urlBuilder.append(queryStarted ? '&' : '?');
            queryStarted = true;
            urlBuilder.append("user").append('=').append(user);
        }

        if (!StringUtils.isEmpty(password)) {
            urlBuilder.append(queryStarted ? '&' : '?');
            queryStarted = true;
            // Only the placeholder is written, and MySqlConnectionHandler.connect substitutes the
            // real password from secure properties; parsing this string drops the pair again.
            urlBuilder.append("password").append('=').append("{password}");
        }

        if (!StringUtils.isEmpty(additionalDBConnectionString)) {
            urlBuilder.append(queryStarted ? '&' : '?');
            queryStarted = true;
            urlBuilder.append(additionalDBConnectionString);
        }

        return urlBuilder.toString();
    }

    public static boolean testUrlString(String urlString) {
        // urlString must be non-null, and the prefix check is case-sensitive.
        if (urlString.startsWith(URL_PREFIX)) {
            return true;
        } else {
            return false;
        }
    }
}
