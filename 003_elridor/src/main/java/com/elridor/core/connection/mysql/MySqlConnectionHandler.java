/*
 * Connection handler for MySQL URLs that opens JDBC connections through the MariaDB driver. accept
 * limits it to "jdbc:mysql:" URLs and six database operations. connect puts the password from
 * secure properties into the "{password}" placeholder that MySqlUrl writes, opens the connection
 * and switches the session to ANSI SQL mode. Schema listing and URL editing rely on MySqlUrl
 * parsing the same URL string.
 */
package com.elridor.core.connection.mysql;

import com.elridor.core.connection.jdbc.AbstractJdbcConnectionHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class MySqlConnectionHandler extends AbstractJdbcConnectionHandler {
    public static final String NAME = "MySQL";

    private static final String MARIADB_JDBC_DRIVER_PATH = "org.mariadb.jdbc.Driver";

    @Override
    public boolean accept(String operation, IConnectionDetails connectionDetails) {
        // A null URL is rejected before startsWith is called; the prefix check is case-sensitive.
        if (connectionDetails.getUrlString() == null || !connectionDetails.getUrlString().startsWith("jdbc:mysql:")) {
            return false;
        }

        if (
                "dbConnect".equals(operation) ||
                "dbRead".equals(operation) ||
                "sqlQuery".equals(operation) ||
                "dbInsert".equals(operation) ||
                "dbUpdate".equals(operation) ||
                "dbDelete".equals(operation)
                ) {
            return true;
        }

        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Connection connect(
            IRuntimeConfiguration runtimeConfiguration,
            IConnectionDetails forConnectionDetails) throws Exception {
        try {
            // Loading the driver class by name runs its static initialiser, which registers it
            // with DriverManager; a missing jar becomes a plain Exception telling the user where
            // to put it.
            Class.forName(MARIADB_JDBC_DRIVER_PATH);
        } catch (ClassNotFoundException e) {
            throw new Exception(
                    "Unable to load MySQL driver.  Please add it to your project's \"lib\" folder.");
        }

        String urlString = forConnectionDetails.getUrlString();

        // The stored URL holds the literal "{password}" in place of the secret; with no password
        // available, the placeholder stays in the URL as written.
        if (forConnectionDetails.getSecureProperties() != null) {
            String password =
                    forConnectionDetails
                            .getSecureProperties()
                            .get(IConnectionUrlImplementation.StandardProperties.password.name());
            if (password != null) {
                urlString = urlString.replace("{password}", password);
            }
        }

        final Connection result = DriverManager.getConnection(urlString);
        try (final Statement stmt = result.createStatement()) {
            // ANSI mode makes double quotes delimit identifiers and || concatenate strings, as in
            // standard SQL.
            stmt.executeUpdate("SET SESSION sql_mode = 'ANSI'");
        } catch (Exception e) {
            // If session setup fails, the open connection is closed before rethrowing so it does
            // not leak, and any failure while closing is attached as a suppressed exception.
            try {
                result.close();
            } catch (SQLException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
        return result;
    }

    @Override
    public IConnectionUrlImplementation getConnectionUrlImplementation(
            IConnectionDetails connectionDetails) {
        return new MySqlUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
    }

    @Override
    public List<IParameter> getAdditionalParameters(
            String operation,
            IConnectionDetails connectionDetails) {
        return null;
    }

    @Override
    public String[] getSchemas(IConnectionDetails connectionDetails, Connection dbConnection)
            throws SQLException {
        String urlString = connectionDetails.getUrlString();
        MySqlUrl mysqlUrl = new MySqlUrl(urlString, connectionDetails.getSecureProperties());

        // When the URL names a schema, only "<any>" and that schema are offered, without querying
        // the database; otherwise the JDBC base class supplies the list.
        if (mysqlUrl.getSchemaName() != null) {
            return new String[] { "<any>", mysqlUrl.getSchemaName() };
        } else {
            return super.getSchemas(connectionDetails, dbConnection);
        }
    }
}
