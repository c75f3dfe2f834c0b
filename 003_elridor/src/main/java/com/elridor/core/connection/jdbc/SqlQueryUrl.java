package com.elridor.core.connection.jdbc;

/**
 * The parts of a "db:sqlquery?connection=..&query=..&rowLimit=.." URL; SqlQuerySupport fills and
 * writes it through UrlSupport's setters and getters.
 */
public class SqlQueryUrl {

	private String connection;
	private String query;
	private int rowLimit;

	public SqlQueryUrl() {
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getRowLimit() {
		return rowLimit;
	}

	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}
}
