package com.elridor.core.connection.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A database table as reported by the JDBC metadata: its columns in column order and its primary
 * key columns in key order.
 */
public class Table implements IHasCatalog, IHasSchema {

	private String catalog;
	private String schema;
	private String name;
	private String type;
	private String remarks;
	private final List<Column> columns = new ArrayList<Column>();
	// Keyed by KEY_SEQ, so the names come out in key order whatever order the driver reports.
	private final Map<Integer, String> primaryKeyColumns = new TreeMap<Integer, String>();

	public Table() {
	}

	@Override
	public String getCatalog() {
		return catalog;
	}

	@Override
	public void setCatalog(String value) {
		this.catalog = value;
	}

	@Override
	public String getSchema() {
		return schema;
	}

	@Override
	public void setSchema(String value) {
		this.schema = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void addColumn(Column column) {
		columns.add(column);
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setPrimaryKeyColumn(String columnName, int keySeq) {
		primaryKeyColumns.put(keySeq, columnName);
	}

	public List<String> getPrimaryKeyColumnNames() {
		return new ArrayList<String>(primaryKeyColumns.values());
	}
}
