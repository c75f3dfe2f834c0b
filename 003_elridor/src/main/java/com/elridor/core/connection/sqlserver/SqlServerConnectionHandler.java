/*
 * Opens SQL Server JDBC connections for a fixed set of database operations. accept claims a
 * request only when the URL starts with "jdbc:sqlserver:" and the operation is one of six names.
 * connect parses the details through SqlServerUrl to get the user, database and authentication
 * type, reads the password from the secure properties, and passes the host and port part of the
 * URL to DriverManager. The database name and credentials travel separately as connection
 * Properties.
 */
package com.elridor.core.connection.sqlserver;

import com.elridor.core.connection.jdbc.AbstractJdbcConnectionHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.StringSupport;

import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class SqlServerConnectionHandler extends AbstractJdbcConnectionHandler
{
    public static final String NAME = "SqlServer";

    @Override
    protected boolean isUseOutputForGeneratedKeys()
    {
        return true;
    }

    @Override
    public boolean accept(String operation, IConnectionDetails connectionDetails)
    {
        // Both conditions must hold: a null URL, a different URL scheme or an operation outside
        // the listed six all return false.
        if (connectionDetails.getUrlString() != null && connectionDetails.getUrlString().startsWith("jdbc:sqlserver:"))
        {
            if (!"dbConnect".equals(operation) && !"dbRead".equals(operation) && !"sqlQuery".equals(operation)
                    && !"dbInsert".equals(operation) && !"dbUpdate".equals(operation)
                    && !"dbDelete".equals(operation))
            {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public java.sql.Connection connect(
        IRuntimeConfiguration runtimeConfiguration, IConnectionDetails forConnectionDetails)
        throws Exception
    {
        try
        {
            // Loads the Microsoft driver class by name so DriverManager can find it; a missing jar
            // becomes a checked Exception with a hint about the lib folder.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        }
        catch (ClassNotFoundException ex)
        {
            throw new Exception("Unable to load SQL Server driver.  Please add it to your project's \"lib\" folder.");
        }

        String urlString = forConnectionDetails.getUrlString();

        // The same details are parsed by SqlServerUrl, so user, dbName and authenticationType come
        // from the "key=value" pairs after the host and port.
        IConnectionUrlImplementation sqlServerUrl = getConnectionUrlImplementation(forConnectionDetails);
        String user = sqlServerUrl.getProperty(IConnectionUrlImplementation.StandardProperties.user.name());
        String dbName = sqlServerUrl.getProperty(IConnectionUrlImplementation.StandardProperties.dbName.name());

        // Stays empty when there is no secure map at all or the map has no "password" key.
        String password = "";
        if (forConnectionDetails.getSecureProperties() != null)
        {
            password = forConnectionDetails.getSecureProperties().get("password");
            if (password == null)
            {
                password = "";
            }
        }

        java.sql.Connection result = null;

        Statement stmt = null;

        try
        {
            Properties props = new Properties();
            props.put("databaseName", dbName);
            String urlSubString = urlString.indexOf(";") >= 0 ? urlString.substring(0, urlString.indexOf(";")) : urlString;

            if (StringSupport
                .equals(sqlServerUrl.getProperty(IConnectionUrlImplementation.StandardProperties.authenticationType.name()),
                    SqlServerUrl.AuthType.WINDOWS.name()))
            {
                // Windows authentication sends no user or password; the driver is told to use
                // integrated security through the URL suffix.
                urlSubString += ";integratedSecurity=true;";
            }
            else
            {
                // SQL authentication sends the user from the parsed URL and the password from the
                // secure map; the password is the empty string when none was stored.
                props.put("user", user);
                props.put("password", password);
            }

            result = DriverManager.getConnection(urlSubString, props);

        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }

        return result;
    }

    @Override
    public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails)
    {
        return new SqlServerUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
    }

    @Override
    public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails)
    {
        // Offers no extra parameters for any operation; callers receive null rather than an empty
        // list.
        return null;
    }
}
