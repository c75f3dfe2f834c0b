/*
 * STAND-IN (stubs/) for the Oracle JDBC driver: no Oracle server can be had here. Accepts
 * "jdbc:oracle:thin:[user[/password]]@[//]host[:port](/service|:SID)" and hands on to H2 in
 * Oracle mode (see stubs.jdbc.H2DelegatingDriver). As in Oracle, each user works in a schema of
 * its own name.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import stubs.jdbc.H2DelegatingDriver;

public class OracleDriver extends H2DelegatingDriver {

	static {
		register(new OracleDriver());
	}

	@Override
	protected String getUrlPrefix() {
		return "jdbc:oracle:thin:";
	}

	@Override
	protected String getH2Mode() {
		return "Oracle";
	}

	@Override
	protected Connection wrap(Connection h2Connection, Properties props) throws SQLException {
		String schema = props.getProperty("user", "sa").toUpperCase().replace("\"", "");
		try (Statement statement = h2Connection.createStatement()) {
			statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
			statement.execute("SET SCHEMA \"" + schema + "\"");
		}
		return h2Connection;
	}

	@Override
	protected void parseUrl(String rest, Properties props) throws SQLException {
		int atPos = rest.lastIndexOf('@');
		if (atPos < 0) {
			throw new SQLException("Invalid Oracle URL, '@' expected: " + getUrlPrefix() + rest);
		}
		String credentials = rest.substring(0, atPos);
		int slashPos = credentials.indexOf('/');
		if (!credentials.isEmpty()) {
			props.putIfAbsent("user", slashPos >= 0 ? credentials.substring(0, slashPos) : credentials);
			if (slashPos >= 0) {
				props.putIfAbsent("password", credentials.substring(slashPos + 1));
			}
		}
		String address = rest.substring(atPos + 1);
		if (address.startsWith("//")) {
			address = address.substring(2);
		}
		// "host:port/service" or "host:port:SID"
		String[] parts = address.split("[:/]");
		props.putIfAbsent("host", parts[0]);
		if (parts.length > 1) {
			props.putIfAbsent("port", parts[1]);
		}
		if (parts.length > 2) {
			props.putIfAbsent("database", parts[2]);
		}
	}
}
