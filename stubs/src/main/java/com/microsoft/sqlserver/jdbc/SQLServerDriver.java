/*
 * STAND-IN (stubs/) for the SQL Server JDBC driver: no SQL Server can be had here. Accepts
 * "jdbc:sqlserver://host[:port][;databaseName=..;user=..;password=..]" and hands on to H2 in
 * MSSQLServer mode (see stubs.jdbc.H2DelegatingDriver). T-SQL's "INSERT ... OUTPUT INSERTED.col
 * VALUES ..." is turned into H2's "SELECT col FROM FINAL TABLE (INSERT ... VALUES ...)", which
 * returns the inserted keys the same way.
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.jdbc.H2DelegatingDriver;

public class SQLServerDriver extends H2DelegatingDriver {

	private static final Pattern OUTPUT_INSERT = Pattern.compile(
			"(?is)\\s*(INSERT\\s+INTO\\s+.*?\\))\\s*OUTPUT\\s+(.+?)\\s+(VALUES\\s*\\(.*)");

	static {
		register(new SQLServerDriver());
	}

	@Override
	protected String getUrlPrefix() {
		return "jdbc:sqlserver:";
	}

	@Override
	protected String getH2Mode() {
		return "MSSQLServer";
	}

	@Override
	protected void parseUrl(String rest, Properties props) throws SQLException {
		int semicolonPos = rest.indexOf(';');
		String address = semicolonPos >= 0 ? rest.substring(0, semicolonPos) : rest;
		if (semicolonPos >= 0) {
			putPairs(props, rest.substring(semicolonPos + 1), ";");
		}
		if (props.containsKey("databaseName")) {
			props.setProperty("database", props.getProperty("databaseName"));
		}
		putHostPort(props, address.startsWith("//") ? address.substring(2) : address);
	}

	@Override
	protected Connection wrap(Connection h2Connection, Properties props) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if ("prepareStatement".equals(method.getName()) && args != null && args[0] instanceof String) {
						args[0] = translate((String) args[0]);
					}
					try {
						return method.invoke(h2Connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	static String translate(String sql) {
		Matcher matcher = OUTPUT_INSERT.matcher(sql);
		if (!matcher.matches()) {
			return sql;
		}
		String columns = matcher.group(2).replaceAll("(?i)INSERTED\\.", "");
		return "SELECT " + columns + " FROM FINAL TABLE (" + matcher.group(1) + " " + matcher.group(3) + ")";
	}
}
