/*
 * STAND-IN (stubs/) for the IBM DB2 JDBC driver: no DB2 server can be had here. Accepts
 * "jdbc:db2://host[:port]/database[:key=value;...]" and hands on to H2 in DB2 mode (see
 * stubs.jdbc.H2DelegatingDriver).
 */
package com.ibm.db2.jcc;

import java.sql.SQLException;
import java.util.Properties;

import stubs.jdbc.H2DelegatingDriver;

public class DB2Driver extends H2DelegatingDriver {

	static {
		register(new DB2Driver());
	}

	@Override
	protected String getUrlPrefix() {
		return "jdbc:db2:";
	}

	@Override
	protected String getH2Mode() {
		return "DB2";
	}

	@Override
	protected void parseUrl(String rest, Properties props) throws SQLException {
		if (rest.startsWith("//")) {
			rest = rest.substring(2);
			int slashPos = rest.indexOf('/');
			putHostPort(props, slashPos >= 0 ? rest.substring(0, slashPos) : rest);
			rest = slashPos >= 0 ? rest.substring(slashPos + 1) : "";
		}
		// "database:key=value;key=value;"
		int colonPos = rest.indexOf(':');
		props.putIfAbsent("database", colonPos >= 0 ? rest.substring(0, colonPos) : rest);
		if (colonPos >= 0) {
			putPairs(props, rest.substring(colonPos + 1), ";");
		}
	}
}
