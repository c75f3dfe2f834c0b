package com.elridor.core.connection.jdbc;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

/**
 * A table column as reported by the JDBC metadata. getSqlValue turns a test value into the object
 * bound to a statement parameter for this column's type.
 */
public class Column {

	private String name;
	private String dataType;
	private String remarks;
	private String defaultValue;
	private boolean nullable;
	private boolean autoIncrement;
	private Table table;

	public Column() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType the driver's TYPE_NAME, such as "VARCHAR", "int4" or "DATETIME"
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * Dates become java.sql.Timestamp, java.sql.Date or java.sql.Time by the column type; text
	 * given for a numeric column becomes a BigDecimal and text for a boolean column a Boolean.
	 * Anything else is bound as it is. A missing value binds SQL NULL.
	 */
	public Object getSqlValue(IValue value) {
		if (!(value instanceof IPrimitiveValue)) {
			return value == null ? null : value.toString();
		}
		Serializable object = ((IPrimitiveValue) value).getValue();
		if (object == null) {
			return null;
		}
		String type = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
		if (object instanceof Date) {
			long time = ((Date) object).getTime();
			if (type.contains("TIMESTAMP") || type.contains("DATETIME")) {
				return new java.sql.Timestamp(time);
			}
			if (type.contains("DATE")) {
				return new java.sql.Date(time);
			}
			if (type.contains("TIME")) {
				return new java.sql.Time(time);
			}
			return new java.sql.Timestamp(time);
		}
		if (object instanceof String) {
			String text = ((String) object).trim();
			if (isNumericType(type) && !text.isEmpty()) {
				return new BigDecimal(text);
			}
			if ((type.startsWith("BOOL") || type.equals("BIT")) && !text.isEmpty()) {
				return Boolean.valueOf(text.equals("1") || Boolean.parseBoolean(text));
			}
		}
		return object;
	}

	private static boolean isNumericType(String type) {
		return type.contains("INT") || type.contains("DEC") || type.contains("NUMERIC") || type.contains("NUMBER")
				|| type.contains("FLOAT") || type.contains("DOUBLE") || type.contains("REAL") || type.contains("MONEY")
				|| type.contains("SERIAL");
	}
}
