/*
 * Connects to Oracle through the thin JDBC driver. accept claims only thin URLs and only the
 * database operations listed there. connect loads the driver, puts the secure password into the
 * public URL and opens the connection through DriverManager. The URL model used for editing and
 * schema listing is an OracleThinUrl built from the same details.
 */
package com.elridor.core.connection.oracle;

import com.elridor.core.connection.api.ConnectionErrorCode;
import com.elridor.core.connection.api.ConnectionException;
import com.elridor.core.connection.jdbc.AbstractJdbcConnectionHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Handles JDBC connections whose URL starts with "jdbc:oracle:thin:".
 */
public class OracleConnectionHandler extends AbstractJdbcConnectionHandler {
	public static final String NAME = "Oracle";

	private static final String ORACLE_JDBC_DRIVER = "oracle.jdbc.OracleDriver";

	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		// The URL test comes first, so no operation is claimed for a URL without the thin prefix.
		if (!OracleThinUrl.testUrlString(connectionDetails.getUrlString())) {
			return false;
		}
		return "dbConnect".equals(operation) || "dbRead".equals(operation) || "sqlQuery".equals(operation)
				|| "dbInsert".equals(operation) || "dbUpdate".equals(operation) || "dbDelete".equals(operation);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Connection connect(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails forConnectionDetails)
			throws Exception {
		try {
			// Loading the class by name registers the driver with DriverManager. A missing driver
			// surfaces as ORACLE_DRIVER_NOT_FOUND.
			Class.forName(ORACLE_JDBC_DRIVER);
		} catch (ClassNotFoundException e) {
			throw new ConnectionException(ConnectionErrorCode.ORACLE_DRIVER_NOT_FOUND, e);
		}

		// The public URL carries the "{password}" placeholder written by OracleThinUrl.
		String urlString = forConnectionDetails.getUrlString();
		// With no secure properties or no password entry, the placeholder stays in the URL and
		// goes to the driver as it is.
		if (forConnectionDetails.getSecureProperties() != null) {
			String password = forConnectionDetails.getSecureProperties()
					.get(IConnectionUrlImplementation.StandardProperties.password.name());
			if (password != null) {
				urlString = urlString.replace("{password}", password);
			}
		}
		return DriverManager.getConnection(urlString);
	}

	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		return new OracleThinUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		// No extra parameters are offered for any operation.
		return null;
	}

	@Override
	public String[] getSchemas(IConnectionDetails connectionDetails, Connection dbConnection) throws SQLException {
		OracleThinUrl url = new OracleThinUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		if (url.getUser() != null) {
			// With a user in the URL, the list is "<any>" plus that user in upper case, and the
			// database is not queried; for example, user hr gives { "<any>", "HR" }.
			return new String[] { "<any>", url.getUser().toUpperCase() };
		}
		// Without a user, the base class's schema lookup over the open connection is used.
		return super.getSchemas(connectionDetails, dbConnection);
	}
}
