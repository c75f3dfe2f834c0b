/*
 * STAND-IN (stubs/): base of the JDBC driver stand-ins for database servers that cannot be had
 * here (SQL Server, DB2, Oracle). A subclass accepts its database's JDBC URLs and hands each
 * connection on to an in-memory H2 database in that database's compatibility mode. The H2
 * database is named after host, port and database of the URL and lives until the JVM ends, so
 * every connection to the same URL sees the same data. User and password go to H2 unchanged: the
 * first connection creates the database with them and later ones must match.
 */
package stubs.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class H2DelegatingDriver implements Driver {

	/** The JDBC URL prefix this driver accepts, such as "jdbc:sqlserver:". */
	protected abstract String getUrlPrefix();

	/** The H2 compatibility mode, such as "MSSQLServer". */
	protected abstract String getH2Mode();

	/**
	 * Reads the database's own URL, less its prefix, into host, port, database, user and password;
	 * entries already in props (the caller's info) win.
	 */
	protected abstract void parseUrl(String rest, Properties props) throws SQLException;

	/** Lets a subclass adapt the H2 connection to its dialect; unchanged by default. */
	protected Connection wrap(Connection h2Connection, Properties props) throws SQLException {
		return h2Connection;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(getUrlPrefix());
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties props = new Properties();
		if (info != null) {
			props.putAll(info);
		}
		parseUrl(url.substring(getUrlPrefix().length()), props);
		String name = (getH2Mode() + "_" + props.getProperty("host", "localhost") + "_"
				+ props.getProperty("port", "") + "_" + props.getProperty("database", "default")).replaceAll("[^A-Za-z0-9_]", "_");
		String h2Url = "jdbc:h2:mem:" + name + ";MODE=" + getH2Mode() + ";DB_CLOSE_DELAY=-1";
		return wrap(DriverManager.getConnection(h2Url, props.getProperty("user", "sa"), props.getProperty("password", "")), props);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** Copies each "key=value" of the list (split by separator) into props unless already set. */
	protected static void putPairs(Properties props, String list, String separator) {
		for (String pair : list.split(separator)) {
			int equalsPos = pair.indexOf('=');
			if (equalsPos > 0 && !props.containsKey(pair.substring(0, equalsPos).trim())) {
				props.setProperty(pair.substring(0, equalsPos).trim(), pair.substring(equalsPos + 1).trim());
			}
		}
	}

	/** Sets host and port from "host[:port]" unless already set. */
	protected static void putHostPort(Properties props, String hostPort) {
		int colonPos = hostPort.indexOf(':');
		props.putIfAbsent("host", colonPos >= 0 ? hostPort.substring(0, colonPos) : hostPort);
		if (colonPos >= 0) {
			props.putIfAbsent("port", hostPort.substring(colonPos + 1));
		}
	}

	protected static void register(Driver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
