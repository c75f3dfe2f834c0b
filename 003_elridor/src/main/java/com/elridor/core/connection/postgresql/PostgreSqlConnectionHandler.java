/*
 * Opens and describes PostgreSQL JDBC connections for the connection framework. accept decides by
 * URL prefix and operation name. connect loads the driver and puts the stored password into the
 * URL's "{password}" placeholder before calling DriverManager. getConnectionUrlImplementation and
 * getSchemas both parse the same URL string plus secure properties through PostgreSqlUrl.
 */
package com.elridor.core.connection.postgresql;

import com.elridor.core.connection.jdbc.AbstractJdbcConnectionHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Handles JDBC connections whose URL starts with "jdbc:postgresql:".
 */
public class PostgreSqlConnectionHandler extends AbstractJdbcConnectionHandler {
	public static final String NAME = "PostgreSQL";

	private static final String POSTGRESQL_JDBC_DRIVER = "org.postgresql.Driver";

	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		// A non-PostgreSQL URL is refused before the operation is looked at, so no operation name
		// alone makes this handler apply.
		if (!PostgreSqlUrl.testUrlString(connectionDetails.getUrlString())) {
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
			// Loading the class runs the driver's static setup, which registers it with
			// DriverManager; without the driver jar the ClassNotFoundException becomes a message
			// asking for it.
			Class.forName(POSTGRESQL_JDBC_DRIVER);
		} catch (ClassNotFoundException e) {
			throw new Exception("Unable to load PostgreSQL driver.  Please add it to your project's \"lib\" folder.");
		}

		// The public URL carries the "{password}" placeholder written by PostgreSqlUrl.
		String urlString = forConnectionDetails.getUrlString();
		if (forConnectionDetails.getSecureProperties() != null) {
			String password = forConnectionDetails.getSecureProperties()
					.get(IConnectionUrlImplementation.StandardProperties.password.name());
			if (password != null) {
				// The password is URL-encoded because it lands in the query string: a password
				// "a&b" becomes "a%26b" instead of splitting into a second parameter. With no
				// secure properties or no password, the placeholder stays in the URL as it is.
				urlString = urlString.replace("{password}", URLEncoder.encode(password, "UTF-8"));
			}
		}
		return DriverManager.getConnection(urlString);
	}

	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		return new PostgreSqlUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		// Returns null rather than an empty list: no extra parameters for any operation.
		return null;
	}

	@Override
	public String[] getSchemas(IConnectionDetails connectionDetails, Connection dbConnection) throws SQLException {
		PostgreSqlUrl url = new PostgreSqlUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		// When the URL names a currentSchema, only that schema is offered, after the "<any>"
		// entry; otherwise the base class decides, given the live connection.
		if (url.getSchemaName() != null) {
			return new String[] { "<any>", url.getSchemaName() };
		}
		return super.getSchemas(connectionDetails, dbConnection);
	}
}
