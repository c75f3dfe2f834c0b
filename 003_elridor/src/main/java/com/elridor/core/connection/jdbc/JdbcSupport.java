/*
 * Static helpers that pick a database-specific IJdbcConnectionHandler from the JDBC URL prefix,
 * open and close connections through it, and read a table's description from JDBC metadata.
 * getConnectionHandler is the single dispatch point, and getConnection and getTable both go
 * through it. getTable opens its own connection for the lookup and builds a Table with its Columns
 * and, optionally, its primary key order. It then closes the result sets and the connection in a
 * finally block.
 */
package com.elridor.core.connection.jdbc;

import com.elridor.core.connection.db2.DB2ConnectionHandler;
import com.elridor.core.connection.mysql.MySqlConnectionHandler;
import com.elridor.core.connection.oracle.OracleConnectionHandler;
import com.elridor.core.connection.postgresql.PostgreSqlConnectionHandler;
import com.elridor.core.connection.sqlserver.SqlServerConnectionHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public class JdbcSupport {

	public static IJdbcConnectionHandler getConnectionHandler(
			IConnectionDetails forConnectionDetails) 
			throws Exception {
		
		if (forConnectionDetails.getUrlString().startsWith("jdbc:postgresql:"))  return new PostgreSqlConnectionHandler();
		if (forConnectionDetails.getUrlString().startsWith("jdbc:mysql:")) return new MySqlConnectionHandler();
		if (forConnectionDetails.getUrlString().startsWith("jdbc:oracle:thin:")) return new OracleConnectionHandler();
		if (forConnectionDetails.getUrlString().startsWith("jdbc:sqlserver:")) return new SqlServerConnectionHandler();
		if (forConnectionDetails.getUrlString().startsWith("jdbc:db2:")) return  new DB2ConnectionHandler();
		
		
		return null;
	}
	
	public static Connection getConnection(
			IRuntimeConfiguration runtimeConfiguration,
			IConnectionDetails forConnectionDetails) 
			throws Exception {
		
		// An unrecognised URL gives null here rather than an exception, unlike getTable.
		IJdbcConnectionHandler connectionHandler = getConnectionHandler(forConnectionDetails);
		if (connectionHandler == null) {
			return null;
		}
		
		return connectionHandler.connect(runtimeConfiguration, forConnectionDetails);
	}

	/**
	 * Lets a caller that already has the handler skip the prefix lookup.
	 */
	public static Connection getConnection(
			IRuntimeConfiguration runtimeConfiguration,
			IJdbcConnectionHandler connectionHandler,
			IConnectionDetails forConnectionDetails)
			throws Exception {
	   
	   return connectionHandler.connect(runtimeConfiguration, forConnectionDetails);
    }
    
	public static void closeConnection(
			IConnectionDetails forConnectionDetails,
			Connection connection) 
			throws Exception {
		
		// Null or already closed connections are left alone, so getTable's finally block can call
		// this even when connecting failed.
		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
		
	}
   
	public static Table getTable(
			IRuntimeConfiguration runtimeConfiguration,
			IConnectionDetails forConnectionDetails,
			String tableName, 
			boolean populatePrimaryKeys) 
			throws Exception {
		
		ResultSet tablesResultSet = null;
		ResultSet columnsResultSet = null;
		ResultSet primaryKeysResultSet = null;
		
		DatabaseMetaData dbMetaData = null;
		Connection metaDataConnection = null;
		
		try {
			IJdbcConnectionHandler connectionHandler = getConnectionHandler(forConnectionDetails);
			if (connectionHandler == null) {
				throw new IllegalArgumentException("Unsupported connection URL");
			}
			metaDataConnection = getConnection(runtimeConfiguration, connectionHandler, forConnectionDetails);
			dbMetaData = metaDataConnection.getMetaData();
			
			// Catalog and schema come from properties parsed from the connection URL. Either may
			// be null, which JDBC metadata treats as not narrowing the search.
			IConnectionUrlImplementation urlImpl = connectionHandler.getConnectionUrlImplementation(forConnectionDetails);
			String catalogName = urlImpl.getProperty(IConnectionUrlImplementation.StandardProperties.catalogName.name()); 
			String schemaName = urlImpl.getProperty(IConnectionUrlImplementation.StandardProperties.schemaName.name());
			
			// A schema prefix on the table name overrides the schema from the URL.
			int	dotPos = tableName.indexOf('.');
			// A dot only splits the name when it comes after the first character. "sales.orders"
			// becomes schema "sales" and table "orders", "a.b.c" becomes schema "a" and table
			// "b.c", and ".orders" is left whole.
			if (dotPos > 0) {
				schemaName = tableName.substring(0, dotPos);
				tableName = tableName.substring(dotPos + 1);
			}
						
			// A null type array asks for objects of every type, so views can match as well as
			// tables.
			String[] tableTypes = null;
			tablesResultSet = dbMetaData.getTables(catalogName, schemaName, tableName, tableTypes);
	        // Only the first matching row is used.
	        if (!tablesResultSet.next()) {
	        	return null; // Not found.
	        }
	        
	        Table table = new Table();
	        table.setCatalog(tablesResultSet.getString("TABLE_CAT"));
	        table.setSchema(tablesResultSet.getString("TABLE_SCHEM"));
	        table.setName(tablesResultSet.getString("TABLE_NAME"));
	        table.setType(tablesResultSet.getString("TABLE_TYPE"));
	        table.setRemarks(tablesResultSet.getString("REMARKS"));
	        
	        // Uses the catalog, schema and name reported for the found row rather than the inputs,
	        // and "%" selects all of its columns.
	        columnsResultSet = dbMetaData.getColumns(table.getCatalog(), table.getSchema(), table.getName(), "%");
	        
	        while (columnsResultSet.next()) {
	            
	        	Column column = new Column();
	        	
	            column.setName(columnsResultSet.getString("COLUMN_NAME"));
	            column.setDataType(columnsResultSet.getString("TYPE_NAME"));
	            column.setRemarks(columnsResultSet.getString("REMARKS"));
	            column.setDefaultValue(columnsResultSet.getString("COLUMN_DEF"));
	            // IS_NULLABLE is "YES", "NO" or empty when unknown. Only "YES" sets true, and the
	            // same rule holds for IS_AUTOINCREMENT.
	            column.setNullable("YES".equals(columnsResultSet.getString("IS_NULLABLE")));
	            column.setAutoIncrement("YES".equals(columnsResultSet.getString("IS_AUTOINCREMENT")));
	            column.setTable(table);
	            
	            table.addColumn(column);
	        }	        
	        
	        if (populatePrimaryKeys) {
	            primaryKeysResultSet = dbMetaData.getPrimaryKeys(table.getCatalog(), table.getSchema(), table.getName());
	            while (primaryKeysResultSet.next()) {
	            	// KEY_SEQ is the column's 1-based position within a composite key, so a key on
	            	// (order_id, line_no) gives 1 and 2.
	            	int keySeq = primaryKeysResultSet.getShort("KEY_SEQ");
	            	String columnName = primaryKeysResultSet.getString("COLUMN_NAME");
	            	table.setPrimaryKeyColumn(columnName, keySeq);
	            }
	        }
	        
	        return table;
	        	        
		} finally {
			// The result sets are closed in reverse order of opening, before the connection.
			if (primaryKeysResultSet != null)
				primaryKeysResultSet.close(); 
			if (columnsResultSet != null)
				columnsResultSet.close(); 
			if (tablesResultSet != null)
				tablesResultSet.close();
			// The metadata connection is opened for this lookup only.
			closeConnection(forConnectionDetails, metaDataConnection);
		}
	}
	
}
