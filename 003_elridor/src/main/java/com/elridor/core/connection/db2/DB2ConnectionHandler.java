package com.elridor.core.connection.db2;

import com.elridor.core.connection.jdbc.AbstractJdbcConnectionHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DB2ConnectionHandler extends AbstractJdbcConnectionHandler {
	private static final String COM_IBM_DB2_JCC_DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	public static final String NAME = "DB2";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		// A null URL or one without the jdbc:db2: prefix is rejected before the operation is
		// looked at.
		if (connectionDetails.getUrlString() == null ||
			!connectionDetails.getUrlString().startsWith(DB2Url.URL_PREFIX)) {
			return false;
		}

		// Only these six operations are handled. Any other operation returns false, even for a DB2
		// URL.
		if ("dbConnect".equals(operation) ||
			"dbRead"    .equals(operation) ||
			"sqlQuery"  .equals(operation) ||
			"dbInsert"  .equals(operation) ||
			"dbUpdate"  .equals(operation) ||
			"dbDelete"  .equals(operation)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Get the name of the connection type handled by this class
	 * @return a name identifying the handler
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Connect to the given connection details
	 * 
	 * @param runtimeConfiguration
	 * @param forConnectionDetails
	 * @return a connection using the url and properties passed
	 * @throws Exception if the DB2 driver cannot be loaded or the connection fails
	 */
	@Override
	public java.sql.Connection connect(IRuntimeConfiguration runtimeConfiguration, IConnectionDetails forConnectionDetails) throws Exception {
			
		// Load the DB2 driver so that DriverManager can resolve jdbc:db2: URLs
		try {
			Class.forName(COM_IBM_DB2_JCC_DB2_DRIVER);
		} catch (ClassNotFoundException e) {
		    throw new Exception("Unable to load DB2 driver.  Please add it to your project's \"lib\" folder.");
		}


		// The public URL holds the literal "{password}" placeholder written by
		// DB2Url.toPublicString. The real password is put in here from the secure properties. With
		// no stored password the placeholder stays in the URL.
		String urlString = forConnectionDetails.getUrlString();
		if (forConnectionDetails.getSecureProperties() != null) {
			String password = forConnectionDetails.getSecureProperties().get(IConnectionUrlImplementation.StandardProperties.password.name());
			if (password != null) {
				urlString = urlString.replace("{password}", password);
			}
		}
			
		Connection result = null;
		Statement stmt = null;
		try {
		    result = DriverManager.getConnection(urlString);
		} finally {
		    if(stmt!=null) {
		        stmt.close();
		    }
		}
		
		return result;
	}

	/**
	 * @param connectionDetails
	 * @return a connection url implementation based upon the urlString provided by the connection details
	 */
	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		return new DB2Url(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	/**
	 * @param operation
	 * @param connectionDetails
	 * @return a list of additional parameters required by this connection, None of these parameters
	 * are to considered to be secure i.e. securityClassification for the parameter should be none.
	 */
	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		// No extra parameters are offered. Callers get null here, not an empty list.
		return null;
	}

    /**
     * Return an array of Schemas supported by the database
     */
    @Override
    public String[] getSchemas(IConnectionDetails connectionDetails, java.sql.Connection dbConnection) throws SQLException {
        final String urlString = connectionDetails.getUrlString();
        final DB2Url url = new DB2Url(urlString, connectionDetails.getSecureProperties());
        
        // When the URL names a currentSchema, the list is just "<any>" and that schema. Only
        // without one is the database asked through the superclass.
        if (url.getSchemaName() != null) {
            return new String[] {"<any>", url.getSchemaName()};
        }
        return super.getSchemas(connectionDetails, dbConnection);
    }
}
