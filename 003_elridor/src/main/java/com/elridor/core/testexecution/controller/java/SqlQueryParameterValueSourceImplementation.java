/*
 * Supplies parameter values by running a SQL query and streaming each result row as a named-value
 * list. The constructor parses the source URL into a connection name, query text and row limit.
 * getResultSet picks a JDBC handler from the connection URL, connects, resolves the query text as
 * an expression and executes it. iterator wraps that result set in ResultSetIterator, which reads
 * one row ahead and stops at the row limit. The shared statement field ties getResultSet, close
 * and cancel together, so only the most recently opened query can be closed or cancelled.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.connection.jdbc.AbstractJdbcConnectionHandler;
import com.elridor.core.connection.jdbc.SqlQuerySupport;
import com.elridor.core.connection.jdbc.SqlQueryUrl;
import com.elridor.core.connection.mysql.MySqlConnectionHandler;
import com.elridor.core.connection.mysql.MySqlUrl;
import com.elridor.core.connection.oracle.OracleConnectionHandler;
import com.elridor.core.connection.oracle.OracleThinUrl;
import com.elridor.core.connection.postgresql.PostgreSqlConnectionHandler;
import com.elridor.core.connection.postgresql.PostgreSqlUrl;
import com.elridor.core.connection.sqlserver.SqlServerConnectionHandler;
import com.elridor.core.connection.sqlserver.SqlServerUrl;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testexecution.common.java.TestApiParameterImpl;
import com.elridor.core.testexecution.controller.api.IParameterValueSourceImplementation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SQL Query implementation of a parameter value source.
 */
public class SqlQueryParameterValueSourceImplementation implements IParameterValueSourceImplementation {
	private IConnectionDetailsProvider connectionDetailsProvider;
	private IRuntimeConfiguration runtimeConfiguration;
	private IValueManager valueManager;
	private IValueResolutionContext valueResolutionContext;
	private IParameterValueSource parameterValueSource;
	/**
	 * Parsed once in the constructor; supplies the connection name, query text and row limit for
	 * every later query.
	 */
	private SqlQueryUrl sqlQueryUrl;
	private ArrayList<IValue> values;
	/**
	 * Parameters derived from the result columns, built on the first getResultParameters call and
	 * reused afterwards.
	 */
	private List<ITestApiParameter> resultParameters;
	
	/**
	 * Streams rows from one open result set, turning each row into a named-value list, and closes
	 * the shared statement when rows run out, a read fails or the limit is hit.
	 */
	class ResultSetIterator implements Iterator<IValue> {
		private ResultSet resultSet;
		private ResultSetMetaData resultSetMetadata;
		/**
		 * Counts rows handed out by next; it is compared against rowLimit before any lookahead.
		 */
		private int position = 0;
		private int rowLimit;
		/** Null if the lookahead has not yet been performed. "HasNext" value is cached here */
		private Boolean hasNext = null;
		
		protected ResultSetIterator(ResultSet resultSet, int rowLimit) {
			this.resultSet = resultSet;
			this.rowLimit = rowLimit;
		}

		@Override
		public boolean hasNext() {
			/* If we are limiting the total number of rows in the result set, then test if we reached the limit. */
			if (position >= rowLimit) {
				// The limit is checked on every call before the cursor moves, so with a limit of
				// 2, once two rows have been returned each further hasNext call logs, closes and
				// returns false without reading a third row.
				runtimeConfiguration.getTestLogger().info(new StringBuilder("The Row Limit has been reached for the Parameter Value Source.  Row Limit: ").append(rowLimit).toString());
				close();
				return false;
			}
			// The cursor only advances when no lookahead is cached, so repeated hasNext calls
			// without next do not skip rows.
			if (hasNext == null) {
				try {
					hasNext = resultSet.next();
				} catch (SQLException e) {
					runtimeConfiguration.getTestLogger().severe(new StringBuilder("Error reading next Parameter Value Source row.  Message: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					// A read error counts as the end of the rows rather than being propagated.
					hasNext = false;
				}
				// This inner call repeats the limit check and then returns the value just cached;
				// on false the statement is closed, which also releases its result set.
				if (!hasNext()) {
					try {
						if (resultSet != null && !resultSet.isClosed()) {
							close();
						}
					} catch (SQLException e) {
						runtimeConfiguration.getTestLogger().severe(new StringBuilder("Error reading next Parameter Value Source row.  Message: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					}
				}
			}
			return hasNext;
		}

		@Override
		public IValue next() {
			// Runs or reuses the lookahead; past the end or the limit the caller gets null rather
			// than an exception.
			if (!hasNext()) {
				return null;
			}
			INamedValueListValue result = ValueFactory.makeNamedValueListValue();
			try {
				// Metadata is fetched once per iterator and reused for every row.
				if (resultSetMetadata == null) resultSetMetadata = resultSet.getMetaData();
				// JDBC columns are numbered from 1, so the loop runs from 1 up to the column count
				// inclusive.
				for (int i = 1; i <= resultSetMetadata.getColumnCount(); i++) {
					String name = resultSetMetadata.getColumnLabel(i);
					// Labels are converted the same way getResultParameters converts them, so the
					// value names in each row match the declared result parameters.
					name = StringSupport.toVariableName(name, false);
					Object value = resultSet.getObject(i);
					IValue iValue = ValueFactory.makeValue(value);
					INamedValue namedValue = ValueFactory.makeNamedValue(name, iValue );
					result.addNamedValue(namedValue);
				}
			} catch (SQLException e) {
				// A row that fails part way ends the iteration and is not returned.
				runtimeConfiguration.getTestLogger().severe(new StringBuilder("Error reading next Parameter Value Source row.  Message: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				hasNext = false;
				close();
				return null;
			}
			// Clearing the cache makes the next hasNext call advance the cursor, and position
			// counts this row toward the limit.
			hasNext = null;
			position++;
			return result;
		}

		public void remove() {
		}
	}
	
	/**
	 * Only parses the source URL; no connection is opened until iterator or getResultParameters is
	 * called.
	 */
	public SqlQueryParameterValueSourceImplementation(IRuntimeConfiguration runtimeConfiguration, IConnectionDetailsProvider connectionDetailsProvider, IValueResolutionContext valueResolutionContext, IParameterValueSource parameterValueSource, boolean testMode) {
		this.connectionDetailsProvider = connectionDetailsProvider;
		this.runtimeConfiguration = runtimeConfiguration;
		this.valueResolutionContext = valueResolutionContext;
		this.parameterValueSource = parameterValueSource;
		this.testMode = testMode;
		sqlQueryUrl = SqlQuerySupport.parseUrl(parameterValueSource.getSourceUrlString());
	}
	
	public boolean isSizeKnown() {
		return false;
	}
	
	/**
	 * Each call runs the query again on a new statement; any failure to connect, resolve or
	 * execute is logged and null is returned instead of an iterator.
	 */
	public Iterator<IValue> iterator() {
		try {
			return new ResultSetIterator(getResultSet(), sqlQueryUrl.getRowLimit());
		} catch (Exception e) {
			runtimeConfiguration.getTestLogger().severe(new StringBuilder("Error opening Parameter Value Source.  Message: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
		return null;
	}
	
	/**
	 * Counts only the values list and reports 0 when it is null; rows streamed through iterator
	 * are not counted, and isSizeKnown returns false.
	 */
	public int size() {
		List<IValue> values = getValues();
		return (values == null ? 0 : values.size());
	}

	public List<IValue> getValues() {
		return values;
	}
	
	public boolean isEmpty() {
		if (getValues() == null || getValues().isEmpty()) return true;
		return false;
	}

	/**
	 * Runs the full query only to read column labels, then closes the statement in the finally
	 * block. Because the list is created before the query runs, a failure leaves an empty list
	 * cached, and later calls return it without querying again.
	 */
	public List<ITestApiParameter> getResultParameters() throws Exception {
		if(resultParameters == null) {
		resultParameters = new ArrayList<ITestApiParameter>();
		try {
			ResultSet rs = getResultSet();
			ResultSetMetaData rsmd = rs.getMetaData();
			
			for(int i = 1; i <= rsmd.getColumnCount(); i++) {
				String name = rsmd.getColumnLabel(i);
				name = StringSupport.toVariableName(name, false);
				
				ITestApiParameter param = new TestApiParameterImpl();
				param.setName(name);
				resultParameters.add(param);
			}
		} finally {
			close();
		}
		}
		return resultParameters;
	}

	/**
	 * Parses the stored query text as an expression so that references inside it are resolved
	 * against the resolution context at call time. The result is then formatted back into SQL
	 * text, and each call resolves it afresh.
	 */
	public String getResolvedQueryString() throws ExpressionSupport.ExpressionError, ValueResolutionFailure, InterruptedException {
		String queryString = sqlQueryUrl.getQuery();
		IValue queryExpression = ExpressionSupport.parse((ITestFunctionManager)valueResolutionContext.getTestFunctionManager(), queryString, false);
		if (queryExpression instanceof IResolvableValue) {
			IResolvableValue queryResolvable = (IResolvableValue)queryExpression;
			queryExpression = queryResolvable.resolve(valueResolutionContext);
		}
		StringBuilder queryBuilder = new StringBuilder();
		ExpressionSupport.format(queryBuilder, queryExpression);
		return queryBuilder.toString();
	}

	public void cancel() {
		// Sets the flag and asks the driver to abort whatever query the current statement is
		// running; with no open statement only the flag changes.
		cancelled = true;
		if (statement != null) {
			try {
				statement.cancel();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Under JDBC, closing the statement also closes its result set; the field is cleared so that
	 * cancel and later close calls skip it.
	 */
	private void close() {
		if(statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				runtimeConfiguration.getTestLogger().severe(new StringBuilder("Failed to close statement.  Message: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			}
		}
		statement = null;
	}
	
	private ResultSet getResultSet() throws Exception {
		String connectionName = sqlQueryUrl.getConnection();
		IConnectionDetails connectionDetails = connectionDetailsProvider.getConnectionDetails(connectionName, false);
		 
		AbstractJdbcConnectionHandler connectionHandler;
		
		// Handlers are tried in this fixed order and the first URL test that matches wins; a URL
		// matching none of them throws.
		if(MySqlUrl.testUrlString(connectionDetails.getUrlString())) {
			connectionHandler = new MySqlConnectionHandler();
		}
		else if(PostgreSqlUrl.testUrlString(connectionDetails.getUrlString())) {
			connectionHandler = new PostgreSqlConnectionHandler();
		}
		else if(OracleThinUrl.testUrlString(connectionDetails.getUrlString())) {
			connectionHandler = new OracleConnectionHandler();
		}
		else if(SqlServerUrl.testUrlString(connectionDetails.getUrlString())) {
			connectionHandler = new SqlServerConnectionHandler();
		}
		else {
			throw new MessageWrapperException("Unsupported DB connection type: " + connectionDetails.getUrlString());
		}
		
		Connection connection = connectionHandler.connect(runtimeConfiguration, connectionDetails);

		// Stored in the shared field before the query runs so that cancel can reach a long-running
		// query and close can release it later; opening a second query replaces the reference to
		// the first.
		statement = connection.createStatement();

		String queryString = getResolvedQueryString();
		return statement.executeQuery(queryString);
	}

	public String getSourceDescription() throws Exception {
		// Resolves the query again, so the description shows the SQL as it would run at this
		// moment.
		return new StringBuilder("DB Query.    Connection: ").append(sqlQueryUrl.getConnection()).append(", query: ").append(getResolvedQueryString()).toString();
	}

	private boolean cancelled = false;
	private Statement statement;
	private boolean testMode = false;
	private int position = 0;
}
