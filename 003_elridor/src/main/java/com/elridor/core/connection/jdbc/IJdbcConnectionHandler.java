/*
 * Operations a database-specific handler supplies on top of IConnectionHandler: opening a JDBC
 * connection for given details, listing all or filtered schemas, listing object types and checking
 * whether a string is a valid table name.
 */
package com.elridor.core.connection.jdbc;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.testapi.IConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

public interface IJdbcConnectionHandler extends IConnectionHandler {
	public Connection connect(IRuntimeConfiguration testExecutionContext, IConnectionDetails forConnectionDetails) throws Exception;
	public String[] getFilteredSchemas(IConnectionDetails forConnectionDetails);
	public boolean isValidTableName(String tableName);

	public String[] getSchemas(IConnectionDetails forConnectionDetails, Connection connection) throws SQLException;
	public String[] getObjectTypes(Connection connection);
}
