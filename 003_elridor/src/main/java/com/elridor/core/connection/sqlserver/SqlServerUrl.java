package com.elridor.core.connection.sqlserver;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SqlServerUrl extends AbstractConnectionUrlImplementation
{
    /**
     * Every string passed to fromPublicString must start with this prefix; the connection handler
     * uses the same text in accept.
     */
    public static final String URL_PREFIX = "jdbc:sqlserver:";
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 1433;
    /**
     * These defaults are applied both at construction and at the start of every fromPublicString
     * call.
     */
    public static final String DEFAULT_DB = "test";

    /**
     * The constant names SQL and WINDOWS are what appear in strings and maps, read back via
     * valueOf; the description text is never parsed.
     */
    public enum AuthType
    {
        SQL("SQL Authentication"),
        WINDOWS("Windows");

        private String description;

        private AuthType(String descr)
        {
            this.description = descr;
        }

        public String getDescription()
        {
            return description;
        }
    }

    protected String hostName = DEFAULT_HOST;
    protected int port = DEFAULT_PORT;
    protected String dbName = DEFAULT_DB;
    protected String user = null;
    protected String password = null;
    /**
     * A new instance uses SQL authentication; only WINDOWS changes how the handler connects.
     */
    protected AuthType authenticationType = AuthType.SQL;

    /**
     * Default constructor
     */
    public SqlServerUrl()
    {
        super();
    }

    /**
     * Copy constructor
     */
    public SqlServerUrl(SqlServerUrl orig)
    {
        this.hostName = orig.getHostName();
        this.port = orig.getPort();
        this.dbName = orig.getDbName();
        this.user = orig.getUser();
        this.password = orig.getPassword();
        this.authenticationType = orig.getAuthenticationType();
    }

    /**
     * Parses the public string first and then the secure map, so the password comes from the
     * secure properties; fromPublicString never sets it.
     */
    public SqlServerUrl(String urlString, Map<String, String> secureProperties)
    {
        if (!StringUtils.isEmpty(urlString))
        {
            fromPublicString(urlString);
        }

        if (!CollectionSupport.isNullOrEmpty(secureProperties))
        {
            fromSecureProperties(secureProperties);
        }
    }

    @Override
    public void toSecureProperties(Map<String, String> securePropertiesMap)
    {
        // Keeps the secure map in step with this object: a non-empty password is stored and an
        // empty or null one removes the key.
        if (!StringUtils.isEmpty(password))
        {
            securePropertiesMap.put(IConnectionUrlImplementation.StandardProperties.password.name(), password);
        }
        else
        {
            securePropertiesMap.remove(IConnectionUrlImplementation.StandardProperties.password.name());
        }
    }

    @Override
    public void fromSecureProperties(Map<String, String> securePropertiesMap)
    {
        // Assigns unconditionally, so a map without a password key clears any password already
        // held.
        this.password = securePropertiesMap.get(IConnectionUrlImplementation.StandardProperties.password.name());
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        // The old value is read as an argument before the assignment expression runs, and that
        // expression yields the new stored value. The event therefore carries old and new
        // correctly without a temporary variable.
        firePropertyChange("hostName", this.hostName,
            this.hostName = StringSupport.nullIfEmpty(hostName));
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        // Keeps the old port boxed before overwriting it, because the field cannot be read inline
        // after the assignment as the String setters do.
        Integer oldValue = this.port;
        this.port = port;
        firePropertyChange("port", oldValue, port);
    }

    public String getDbName()
    {
        return dbName;
    }

    public void setDbName(String dbName)
    {
        firePropertyChange("dbName", this.dbName,
            this.dbName = StringSupport.nullIfEmpty(dbName));
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        firePropertyChange("user", this.user,
            this.user = StringSupport.nullIfEmpty(user));
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        firePropertyChange("password", this.password,
            this.password = StringSupport.nullIfEmpty(password));
    }

    public AuthType getAuthenticationType()
    {
        return authenticationType;
    }

    public void setAuthenticationType(AuthType authType)
    {
        AuthType oldValue = this.authenticationType;
        this.authenticationType = authType;
        firePropertyChange("authenticationType", oldValue, authType);
    }

    @Override
    public void toPropertyMap(Map<String, String> propertyMap)
    {
        if (hostName != null)
        {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.hostName.name(), hostName);
        }
        // A port of zero or less is left out of the map, matching toPublicString, which also
        // writes the port only when it is positive.
        if (port > 0)
        {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.port.name(), Integer.toString(port));
        }
        if (dbName != null)
        {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.dbName.name(), dbName);
        }
        // The password is deliberately absent from this map; it goes only through
        // toSecureProperties.
        if (user != null)
        {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.user.name(), user);
        }

        if (authenticationType != null)
        {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.authenticationType.name(), authenticationType.name());
        }
    }

    @Override
    public void fromPropertyMap(Map<String, String> propertyMap)
    {
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.hostName.name()))
        {
            this.hostName = propertyMap.get(IConnectionUrlImplementation.StandardProperties.hostName.name());
        }
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.port.name()))
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric or null port value,
            // aborting the remaining assignments.
            this.port = Integer.parseInt(propertyMap.get(IConnectionUrlImplementation.StandardProperties.port.name()));
        }
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.dbName.name()))
        {
            this.dbName = propertyMap.get(IConnectionUrlImplementation.StandardProperties.dbName.name());
        }
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.user.name()))
        {
            this.user = propertyMap.get(IConnectionUrlImplementation.StandardProperties.user.name());
        }
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.password.name()))
        {
            this.password = propertyMap.get(IConnectionUrlImplementation.StandardProperties.password.name());
        }
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.authenticationType.name()))
        {
            // The value must exactly match "SQL" or "WINDOWS", or valueOf throws
            // IllegalArgumentException.
            this.authenticationType = AuthType.valueOf(propertyMap.get(IConnectionUrlImplementation.StandardProperties.authenticationType.name()));
        }
    }

    @Override
    public void fromPublicString(String urlString)
    {
        if (!testUrlString(urlString))
        {
            throw new Error("The supplied urlString is not a valid instance of this URL.");
        }

        urlString = urlString.substring(URL_PREFIX.length());

        // Resetting first means anything absent from the string reverts to its default rather than
        // keeping an earlier value. For example, a string without "//" yields host "localhost" and
        // a string without ":port" yields 1433.
        this.hostName = DEFAULT_HOST;
        this.port = DEFAULT_PORT;
        this.dbName = DEFAULT_DB;
        this.user = null;
        this.authenticationType = AuthType.SQL;

        if (urlString.startsWith("//"))
        {
            urlString = urlString.substring(2);

            String hostName;

            // The host name ends at the first ':' or ';' that is present
            int colonPos = urlString.indexOf(':');
            int semicolonPos = urlString.indexOf(';');
            int sepPos = colonPos < 0 ? semicolonPos
                : (semicolonPos < 0 ? colonPos : Math.min(colonPos, semicolonPos));

            if (sepPos >= 0)
            {
                hostName = urlString.substring(0, sepPos);
                urlString = urlString.substring(sepPos);
            }
            else
            {
                hostName = urlString;
                urlString = "";
            }

            this.hostName = hostName;

        }

        // The port runs up to the next ';' or to the end; in the trace above portString is "1444"
        // and the rest becomes ";databaseName=sales;user=sa;".
        if (urlString.startsWith(":"))
        {
            urlString = urlString.substring(1);

            String portString;

            int sepPos = urlString.indexOf(';');

            if (sepPos >= 0)
            {
                portString = urlString.substring(0, sepPos);
                urlString = urlString.substring(sepPos);
            }
            else
            {
                portString = urlString;
                urlString = "";
            }

            // A non-numeric port such as ":abc;" throws NumberFormatException after the defaults
            // have already been applied.
            port = Integer.parseInt(portString);
        }

        // Drops the one separator left after the host or port so the first split segment is a real
        // key=value pair.
        if (urlString.startsWith(";"))
        {
            urlString = urlString.substring(1);
        }

        // String.split discards trailing empty strings, so a trailing ';' adds no segment. The
        // trace yields "databaseName=sales" and "user=sa".
        for (String prop : urlString.split(";"))
        {
            int equalsPos = prop.indexOf('=');
            String propertyKey;
            String propertyValue;

            if (equalsPos >= 0)
            {
                propertyKey = prop.substring(0, equalsPos);
                propertyValue = prop.substring(equalsPos + 1);
            }
            else
            {
                propertyKey = prop;
                propertyValue = null;
            }

            // Only "user", "databaseName" and "authenticationType" are recognized; other keys,
            // including the "password" placeholder written by toPublicString, are ignored.
            if ("user".equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                user = propertyValue;
            }

            if ("databaseName".equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                dbName = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.authenticationType.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                authenticationType = AuthType.valueOf(propertyValue);
            }
        }
    }

    @Override
    public String toPublicString()
    {
        StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);

        if (!StringUtils.isEmpty(hostName))
        {
            urlBuilder.append("//").append(hostName);
        }

        // The ';' after the port lets the key=value pairs that follow be appended directly; each
        // pair carries its own trailing ';'.
        if (port > 0)
        {
            urlBuilder.append(":").append(port).append(";");
        }

        if (!StringUtils.isEmpty(dbName))
        {
            urlBuilder.append("databaseName=").append(dbName).append(";");
        }

        if (authenticationType != null)
        {
            urlBuilder.append("authenticationType=").append(authenticationType.name()).append(";");
        }

        if (!StringUtils.isEmpty(user))
        {
            urlBuilder.append("user=").append(user).append(";");
        }

        // Marks that a password exists without revealing it; the parser skips this key, so the
        // real value has to come from the secure properties.
        if (!StringUtils.isEmpty(password))
        {
            urlBuilder.append("password={password}");
        }

        return urlBuilder.toString();
    }

    public static boolean testUrlString(String urlString)
    {
        // Pure prefix test; it throws NullPointerException for a null argument, which the string
        // constructor avoids by checking for an empty string first.
        return urlString.startsWith(URL_PREFIX);
    }
}
