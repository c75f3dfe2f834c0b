/*
 * Runs database test operations over JDBC, chosen by operation name. dbConnect opens a connection
 * and wraps it, with its commit behaviour and a connection state, in a DbConnection. The later
 * operations take that DbConnection back as the runtime connection. Insert, update, read and
 * delete build double-quoted SQL from table metadata returned by JdbcSupport.getTable. Plain
 * argument keys name the value columns and keys with the where__ prefix name the equality
 * conditions, with placeholders bound in table column order. Results are stored as named value
 * lists under resultName, failures are logged rather than thrown, and every operation method
 * returns null.
 */
package com.elridor.core.connection.jdbc;

import com.elridor.core.connection.AbstractConnectionHandler;
import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IHasRemedialAction;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses can override isUseOutputForGeneratedKeys to read inserted keys through an OUTPUT
 * INSERTED clause instead of the JDBC generated-keys API, and can override the schema-listing
 * methods below.
 */
public abstract class AbstractJdbcConnectionHandler extends AbstractConnectionHandler implements IJdbcConnectionHandler
{
    /**
     * Argument keys that start with this prefix become WHERE equality conditions, while the bare
     * column name is a value column; for example "where__ID" adds "ID" = ? to the WHERE clause of
     * update, delete and read, and "ID" alone is a value to insert, set or select.
     */
    public static final String WHERE_PARAMNAME_PREFIX = "where__";

    /**
     * Dispatches on an exact, case-sensitive match of the operation name; any other name returns
     * null without logging anything, so a misspelt operation silently does nothing.
     */
    @Override
    public Object perform(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, Map<String, Object> additionalArguments)
    {
        if ("dbConnect".equals(operation))
        {
            return performConnect(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
        }
        else if ("sqlQuery".equals(operation))
        {
            return performQuery(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
        }
        else if ("dbRead".equals(operation))
        {
            return performRead(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
        }
        else if ("dbInsert".equals(operation))
        {
            return performInsert(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
        }
        else if ("dbUpdate".equals(operation))
        {
            return performUpdate(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
        }
        else if ("dbDelete".equals(operation))
        {
            return performDelete(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
        }
        else
        {
            return null;
        }
    }

    /**
     * Opens the connection and publishes its connection state under resultName; any exception,
     * including a bad commitBehaviour name, is caught and logged, and the method still returns
     * null.
     */
    public Object performConnect(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, Map<String, Object> additionalArguments)
    {
	    try
        {
            // The state is created with status Opening before any connection attempt, and it is
            // moved to Open only after the connection has been obtained and configured.
            IConnectionState connectionState = testExecutionContext.createConnectionState(
            		connectionDetails, "DB Connection",
            		IConnectionState.ConnectionStatus.Opening, "Opening connection", null, null);

            // false is passed as the fallback, so a caller who gives no autoCommit argument gets a
            // connection with auto-commit switched off.
            boolean autoCommit = ConnectionSupport.getBooleanValue(apiArguments, "autoCommit", false);
            String commitBehaviourString = ConnectionSupport.getStringValue(apiArguments, "commitBehaviour");
            DbConnection.CommitBehaviour commitBehaviour;
            // A null or empty commitBehaviour falls back to CommitIfSuccessful. Any other text
            // must match an enum constant name exactly, or valueOf throws
            // IllegalArgumentException, which the catch below logs, and no connection is opened.
            if (StringUtils.isEmpty(commitBehaviourString))
            {
                commitBehaviour = DbConnection.CommitBehaviour.CommitIfSuccessful;
            }
            else
            {
                commitBehaviour = DbConnection.CommitBehaviour.valueOf(commitBehaviourString);
            }

            String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
            ValueScope resultScope =  ConnectionSupport.getResultScopeValue(apiArguments);
            // The state records the variable name and scope that its value is stored under in step
            // 120.
            connectionState.setVariableName(resultName);
            connectionState.setValueScope(resultScope);

            testExecutionContext.getTestLogger().info("Opening DB Connection.  Connection Name: "
                + connectionDetails.getName()
                + ", URL: " + connectionDetails.getUrlString()
                + ", Auto Commit: " + autoCommit
                + ", CommitBehaviour: " + commitBehaviour);

            Connection connection = connect(testExecutionContext, connectionDetails);
            // Auto-commit is set on the new connection before it is wrapped, so every later
            // statement run through this DbConnection follows this setting.
            connection.setAutoCommit(autoCommit);

            DbConnection dbConnection = new DbConnection(resultName,
                connectionDetails, connection, commitBehaviour, connectionState);

            testExecutionContext.getTestLogger().info("DB Connection opened successfully.");
            // Reached only when connect and setAutoCommit both succeeded; an exception above skips
            // it, and the error path below does not change the status.
            connectionState.setStatus(IConnectionState.ConnectionStatus.Open, "Open");

            // The DbConnection is registered as a managed resource first and referenced only after
            // its state is stored; the variable set under resultName holds the connection state,
            // not the DbConnection.
            testExecutionContext.registerManagedResource(dbConnection);
            testExecutionContext.setValue(resultName, connectionState, resultScope);
            testExecutionContext.referenceManagedResource(dbConnection);
        }
        catch (Exception ex)
        {
            testExecutionContext.getTestLogger().severe("Error opening DB Connection.  Connection Name: "
                + connectionDetails.getName()
                + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
            // Exceptions that implement IHasRemedialAction add a second log line with their
            // suggested action, but only when that text is non-empty.
            if (ex instanceof IHasRemedialAction)
            {
                IHasRemedialAction hasRemedialAction = (IHasRemedialAction)ex;
                if (!StringUtils.isEmpty(hasRemedialAction.getRemedialAction()))
                {
                    testExecutionContext.getTestLogger().info(hasRemedialAction.getRemedialAction());
                }
            }
        }
        return null;
    }

    /**
     * Inserts one row using only the table columns whose exact names appear as argument keys. With
     * columns A, B, C and arguments A and C, the SQL is INSERT INTO "T" ( "A", "C" ) VALUES ( ?, ?
     * ), with A bound at index 1 and C at index 2. The DbConnection and a non-empty tableName are
     * required.
     */
    public Object performInsert(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
                Map<String, IValue> apiArguments, Map<String, Object> additionalArguments)
    {
        // The connection must be the DbConnection created by performConnect; anything else,
        // including null, is logged as severe and nothing is run.
        if (!(runtimeConnection instanceof DbConnection))
        {
            testExecutionContext.getTestLogger().severe("The previously opened DB Connection must be supplied.  Connection Name: " + connectionDetails.getName());
            return null;
        }
        DbConnection dbConnection = (DbConnection)runtimeConnection;

        String tableName = ConnectionSupport.getStringValue(apiArguments, "tableName");
        if (StringUtils.isEmpty(tableName))
        {
            testExecutionContext.getTestLogger().severe("The Table Name is required.  Connection Name: " + connectionDetails.getName()
                 + ", Table Name: " + tableName);
            return null;
        }

        PreparedStatement statement = null;
        ResultSet generatedKeysResultSet = null;
        try
        {
            getConnectionUrlImplementation(connectionDetails);
            // Unlike update, delete and read, which pass false, the insert path passes true to
            // getTable; a null result means the table was not found, and that is logged.
            Table table = JdbcSupport.getTable(testExecutionContext, connectionDetails, tableName, true);
            if (table == null)
            {
                testExecutionContext.getTestLogger().severe("The Table is not present in the Connection's schema.  Connection Name: "
                    + connectionDetails.getName()
                     + ", Table Name: " + tableName);
                return null;
            }

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("INSERT INTO ");
            // The schema prefix is added only for a non-empty schema. Double quotes make the names
            // quoted identifiers, so the database matches them exactly, case included.
            if (!StringUtils.isEmpty(table.getSchema()))
            {
                sqlBuilder.append('"').append(table.getSchema()).append("\".");
            }
            sqlBuilder.append('"').append(table.getName()).append("\" ( ");
            boolean firstColumn = true;
            for (Column column : table.getColumns())
            {
                // Presence of the key is the only test. Because control arguments such as
                // tableName and resultName live in the same map, a column whose name equals one of
                // them would also be included.
                if (!apiArguments.containsKey(column.getName()))
                {
                    continue;
                }
                if (firstColumn)
                {
                    firstColumn = false;
                }
                else
                {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append('"').append(column.getName()).append('"');
            }

            List<String> pkColumnList = table.getPrimaryKeyColumnNames();
            // OUTPUT form, used only when the table has primary-key columns and the subclass
            // enables it, for example INSERT INTO "T" ( "A" ) OUTPUT INSERTED.ID VALUES ( ? ). The
            // key names after INSERTED. are appended unquoted.
            if (!CollectionSupport.isNullOrEmpty(pkColumnList)
                    && isUseOutputForGeneratedKeys())
            {
                sqlBuilder.append(" ) OUTPUT ");

                Iterator<String> itr = pkColumnList.iterator();
                while (itr.hasNext())
                {
                    sqlBuilder.append("INSERTED." + itr.next());
                    if (itr.hasNext())
                    {
                        sqlBuilder.append(",");
                    }
                }

                sqlBuilder.append(" VALUES ( ");
            }
            else
            {
                sqlBuilder.append(" ) VALUES ( ");
            }

            // This second pass must skip exactly the same columns as the first, so the count of ?
            // placeholders equals the count of names in the column list.
            firstColumn = true;
            for (Column column : table.getColumns())
            {
                if (!apiArguments.containsKey(column.getName()))
                {
                    continue;
                }
                if (firstColumn)
                {
                    firstColumn = false;
                }
                else
                {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append('?');
            }

            sqlBuilder.append(" ) ");

            testExecutionContext.getTestLogger().info("Preparing SQL: " + sqlBuilder.toString());
            // The statement is prepared in one of three ways. With the OUTPUT clause it is a plain
            // prepare, and the keys arrive as a result set. With primary keys but no OUTPUT, the
            // driver is asked for those key columns by name. With no primary keys, the driver
            // returns whatever generated keys it reports.
            if (!CollectionSupport.isNullOrEmpty(pkColumnList)
                    && isUseOutputForGeneratedKeys())
            {
                statement = dbConnection.getConnection().prepareStatement(sqlBuilder.toString());
            }
            else if (!CollectionSupport.isNullOrEmpty(pkColumnList))
            {
                String[] pkColumnArray = pkColumnList.toArray(new String[pkColumnList.size()]);
                statement = dbConnection.getConnection().prepareStatement(sqlBuilder.toString(), pkColumnArray);
            }
            else
            {
                statement = dbConnection.getConnection().prepareStatement(sqlBuilder.toString(), Statement.RETURN_GENERATED_KEYS);
            }

            int paramIndex = 1;
            // This third pass walks columns in the same order as the SQL text, so paramIndex,
            // which starts at 1 as JDBC requires, lines up with each placeholder.
            for (Column column : table.getColumns())
            {
                if (!apiArguments.containsKey(column.getName()))
                {
                    continue;
                }
                IValue columnValue = apiArguments.get(column.getName());
                // Column.getSqlValue converts the test value into the JDBC object bound below.
                // Date values are logged with their epoch milliseconds as well, so time-zone
                // shifts can be seen in the log.
                Object sqlValue = column.getSqlValue(columnValue);
                String valueText;
                if (sqlValue instanceof Date)
                {
                    valueText = sqlValue + " (" + ((Date)sqlValue).getTime() + ')';
                }
                else
                {
                    valueText = sqlValue == null ? "<null>" : sqlValue.toString();
                }
                testExecutionContext.getTestLogger().info(StringSupport.arrowedItem("Binding value") + paramIndex + " : "
                     + valueText + " (" + (sqlValue == null ? "null" : sqlValue.getClass().getCanonicalName()) + ")");

                statement.setObject(paramIndex, sqlValue);
                paramIndex++;
            }

            testExecutionContext.getTestLogger().info("Executing statement ...");
            statement.execute();
            testExecutionContext.getTestLogger().info("Execution successful.");

            String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
            ValueScope resultScope =  ConnectionSupport.getResultScopeValue(apiArguments);
            // Keys are read only when a resultName is given; otherwise the insert still runs, but
            // any generated keys are ignored.
            if (!StringUtils.isEmpty(resultName))
            {
                testExecutionContext.getTestLogger().info("Extracting generated keys ...");
                INamedValueListValue resultValue = ValueFactory.makeNamedValueListValue(
                    null, testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq());

                // This must match the choice made at prepare time: OUTPUT rows come back as the
                // statement's ordinary result set, and otherwise getGeneratedKeys is used.
                if (!CollectionSupport.isNullOrEmpty(pkColumnList)
                        && isUseOutputForGeneratedKeys())
                {
                    generatedKeysResultSet = statement.getResultSet();
                }
                else
                {
                    generatedKeysResultSet = statement.getGeneratedKeys();
                }
                ResultSetMetaData rsm = generatedKeysResultSet.getMetaData();
                while (generatedKeysResultSet.next())
                {
                    for (int i=0; i<rsm.getColumnCount(); i++)
                    {
                        String columnName = rsm.getColumnName(i+1);
                        Object columnValue = generatedKeysResultSet.getObject(i+1);
                        // RowId and null key values are skipped, so the stored list may have fewer
                        // entries than the result set has columns, or none at all.
                        if (columnValue instanceof RowId || columnValue == null)
                        {
                            continue;
                        }

                        // Each key is cast to Serializable; a driver object that is not
                        // Serializable throws ClassCastException, which is logged as an insert
                        // error even though the row has already been executed.
                        IValue value = ValueFactory.makeValue((Serializable)columnValue,
                                testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                                ValueMutability.Immutable);
                        resultValue.addNamedValue(ValueFactory.makeNamedValue(columnName, value,
                            testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                            ValueMutability.Immutable));

                        testExecutionContext.getTestLogger().info(StringSupport.arrowedItem("Generated Key")
                            + columnName + " : " + columnValue);
                    }
                }

                testExecutionContext.setValue(resultName, resultValue, resultScope);
            }
        }
        catch (Exception ex)
        {
            testExecutionContext.getTestLogger().severe("Error executing DB Insert.  Connection Name: "
                + connectionDetails.getName()
                + ", Table Name: " + tableName
                + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
        }
        finally
        {
            // The result set is closed before its statement, and each close has its own try, so a
            // failure to close one is logged as a warning and does not stop the other from
            // closing.
            if (generatedKeysResultSet != null)
            {
                try
                {
                    generatedKeysResultSet.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close Generated Keys ResultSet.  Name: "
                        + connectionDetails.getName()
                        + ", Table Name: " + tableName
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close DB Statement.  Name: "
                        + connectionDetails.getName()
                        + ", Table Name: " + tableName
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
        }
        return null;
    }

    /**
     * Defaults to false, which sends every insert down the JDBC generated-keys path; an override
     * returning true switches tables with primary keys to the OUTPUT INSERTED clause.
     */
    protected boolean isUseOutputForGeneratedKeys()
    {
        return false;
    }

    /**
     * Plain column keys build the SET list and where__ keys build the WHERE list. With arguments
     * NAME and where__ID the SQL is UPDATE "T" SET "NAME" = ?  WHERE "ID" = ? , with NAME bound at
     * index 1 and ID at index 2. The same connection and tableName checks as insert apply first.
     */
    public Object performUpdate(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, Map<String, Object> additionalArguments)
    {
        if (!(runtimeConnection instanceof DbConnection))
        {
            testExecutionContext.getTestLogger().severe("The previously opened DB Connection must be supplied.  Connection Name: " + connectionDetails.getName());
            return null;
        }
        DbConnection dbConnection = (DbConnection)runtimeConnection;

        String tableName = ConnectionSupport.getStringValue(apiArguments, "tableName");
        if (StringUtils.isEmpty(tableName))
        {
            testExecutionContext.getTestLogger().severe("The Table Name is required.  Connection Name: " + connectionDetails.getName()
                 + ", Table Name: " + tableName);
            return null;
        }

        PreparedStatement statement = null;
        try
        {
            getConnectionUrlImplementation(connectionDetails);
            Table table = JdbcSupport.getTable(testExecutionContext, connectionDetails, tableName, false);
            if (table == null)
            {
                testExecutionContext.getTestLogger().severe("The Table is not present in the Connection's schema.  Connection Name: "
                    + connectionDetails.getName()
                     + ", Table Name: " + tableName);
                return null;
            }

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("UPDATE ");
            if (!StringUtils.isEmpty(table.getSchema()))
            {
                sqlBuilder.append('"').append(table.getSchema()).append("\".");
            }
            sqlBuilder.append('"').append(table.getName()).append("\" SET ");
            boolean firstColumn = true;
            for (Column column : table.getColumns())
            {
                if (!apiArguments.containsKey(column.getName()))
                {
                    continue;
                }
                if (firstColumn)
                {
                    firstColumn = false;
                }
                else
                {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append('"').append(column.getName()).append("\" = ? ");
            }

            // WHERE is appended unconditionally, so with no where__ arguments the text ends in "
            // WHERE " with no condition, and the resulting SQLException is logged by the catch.
            sqlBuilder.append(" WHERE ");
            firstColumn = true;
            for (Column column : table.getColumns())
            {
                String whereParamName = WHERE_PARAMNAME_PREFIX + column.getName();
                if (!apiArguments.containsKey(whereParamName))
                {
                    continue;
                }
                if (firstColumn)
                {
                    firstColumn = false;
                }
                else
                {
                    sqlBuilder.append(" AND ");
                }
                sqlBuilder.append('"').append(column.getName()).append("\" = ? ");
            }

            testExecutionContext.getTestLogger().info("Preparing SQL: " + sqlBuilder.toString());
            statement = dbConnection.getConnection().prepareStatement(sqlBuilder.toString());

            int paramIndex = 1;
            // SET values are bound first and WHERE values second, each in table column order,
            // which matches the order their placeholders appear in the SQL text; paramIndex
            // carries over between the two loops.
            for (Column column : table.getColumns())
            {
                if (!apiArguments.containsKey(column.getName()))
                {
                    continue;
                }
                IValue columnValue = apiArguments.get(column.getName());
                Object sqlValue = column.getSqlValue(columnValue);

                testExecutionContext.getTestLogger().info("==Binding set value=> " + paramIndex + " : "
                        + sqlValue + " (" + (sqlValue == null ? "null" : sqlValue.getClass().getCanonicalName()) + ")");

                statement.setObject(paramIndex, sqlValue);
                paramIndex++;
            }

            for (Column column : table.getColumns())
            {
                String whereParamName = WHERE_PARAMNAME_PREFIX + column.getName();
                if (!apiArguments.containsKey(whereParamName))
                {
                    continue;
                }
                // The WHERE value is read from the prefixed key but converted with the unprefixed
                // column's getSqlValue, so it gets the same type handling as a SET value.
                IValue columnValue = apiArguments.get(whereParamName);
                Object sqlValue = column.getSqlValue(columnValue);
                testExecutionContext.getTestLogger().info(StringSupport.arrowedItem("Binding where value")
                         + column.getName() + " = " + sqlValue + " (" + (sqlValue == null ? "null" : sqlValue.getClass().getCanonicalName()) + ")");

                statement.setObject(paramIndex, sqlValue);
                paramIndex++;
            }

            testExecutionContext.getTestLogger().info("Executing statement ...");
            statement.execute();
            testExecutionContext.getTestLogger().info("Execution successful.");
        }
        catch (Exception ex)
        {
            testExecutionContext.getTestLogger().severe("Error executing DB Update.  Connection Name: "
                + connectionDetails.getName()
                + ", Table Name: " + tableName
                + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close DB Statement.  Name: "
                        + connectionDetails.getName()
                        + ", Table Name: " + tableName
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
        }

        return null;
    }

    /**
     * Deletes the rows matching every where__ argument, joined with AND. With where__ID and
     * where__CODE the SQL is DELETE FROM "T" WHERE "ID" = ?  AND "CODE" = ? , with ID bound at
     * index 1 and CODE at index 2.
     */
    public Object performDelete(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, Map<String, Object> additionalArguments)
    {
        if (!(runtimeConnection instanceof DbConnection))
        {
            testExecutionContext.getTestLogger().severe("The previously opened DB Connection must be supplied.  Connection Name: " + connectionDetails.getName());
            return null;
        }
        DbConnection dbConnection = (DbConnection)runtimeConnection;

        String tableName = ConnectionSupport.getStringValue(apiArguments, "tableName");
        if (StringUtils.isEmpty(tableName))
        {
            testExecutionContext.getTestLogger().severe("The Table Name is required.  Connection Name: " + connectionDetails.getName()
                 + ", Table Name: " + tableName);
            return null;
        }

        PreparedStatement statement = null;
        try
        {
            getConnectionUrlImplementation(connectionDetails);
            Table table = JdbcSupport.getTable(testExecutionContext, connectionDetails, tableName, false);
            if (table == null)
            {
                testExecutionContext.getTestLogger().severe("The Table is not present in the Connection's schema.  Connection Name: "
                    + connectionDetails.getName()
                     + ", Table Name: " + tableName);
                return null;
            }

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("DELETE FROM ");
            if (!StringUtils.isEmpty(table.getSchema()))
            {
                sqlBuilder.append('"').append(table.getSchema()).append("\".");
            }
            // WHERE is always appended, so at least one where__ argument is needed for the
            // statement text to be complete.
            sqlBuilder.append('"').append(table.getName()).append("\" WHERE ");
            boolean firstColumn = true;
            for (Column column : table.getColumns())
            {
                String whereParamName = WHERE_PARAMNAME_PREFIX + column.getName();
                if (!apiArguments.containsKey(whereParamName))
                {
                    continue;
                }
                if (firstColumn)
                {
                    firstColumn = false;
                }
                else
                {
                    sqlBuilder.append(" AND ");
                }
                sqlBuilder.append('"').append(column.getName()).append("\" = ? ");
            }

            testExecutionContext.getTestLogger().info("Preparing SQL: " + sqlBuilder.toString());
            statement = dbConnection.getConnection().prepareStatement(sqlBuilder.toString());

            int paramIndex = 1;
            // Binding repeats the filter used to build the text above, so each placeholder gets
            // the value of the column it was written for.
            for (Column column : table.getColumns())
            {
                String whereParamName = WHERE_PARAMNAME_PREFIX + column.getName();
                if (!apiArguments.containsKey(whereParamName))
                {
                    continue;
                }
                IValue columnValue = apiArguments.get(whereParamName);
                Object sqlValue = column.getSqlValue(columnValue);

                testExecutionContext.getTestLogger().info("==Binding where value=> " + column.getName() + " = " +
                        sqlValue + " (" + (sqlValue == null ? "null" : sqlValue.getClass().getCanonicalName()) + ")");

                statement.setObject(paramIndex, sqlValue);
                paramIndex++;
            }

            testExecutionContext.getTestLogger().info("Executing statement ...");
            statement.execute();
            testExecutionContext.getTestLogger().info("Execution successful.");
        }
        catch (Exception ex)
        {
            testExecutionContext.getTestLogger().severe("Error executing DB Delete.  Connection Name: "
                + connectionDetails.getName()
                + ", Table Name: " + tableName
                + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close DB Statement.  Name: "
                        + connectionDetails.getName()
                        + ", Table Name: " + tableName
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
        }
        return null;
    }

    /**
     * Selects the columns named by plain argument keys, whose values are ignored because only
     * their presence counts, filtered by the where__ keys. Every returned row is flattened into
     * one named list, so two rows of ID and NAME give ID, NAME, ID, NAME in row order.
     */
    public Object performRead(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, Map<String, Object> additionalArguments)
    {
        if (!(runtimeConnection instanceof DbConnection))
        {
            testExecutionContext.getTestLogger().severe("The previously opened DB Connection must be supplied.  Connection Name: " + connectionDetails.getName());
            return null;
        }
        DbConnection dbConnection = (DbConnection)runtimeConnection;

        String tableName = ConnectionSupport.getStringValue(apiArguments, "tableName");
        if (StringUtils.isEmpty(tableName))
        {
            testExecutionContext.getTestLogger().severe("The Table Name is required.  Connection Name: " + connectionDetails.getName()
                 + ", Table Name: " + tableName);
            return null;
        }

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try
        {
            getConnectionUrlImplementation(connectionDetails);
            Table table = JdbcSupport.getTable(testExecutionContext, connectionDetails, tableName, false);
            if (table == null)
            {
                testExecutionContext.getTestLogger().severe("The Table is not present in the Connection's schema.  Connection Name: "
                    + connectionDetails.getName()
                     + ", Table Name: " + tableName);
                return null;
            }

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT ");
            boolean firstColumn = true;
            // At least one plain column key is needed, or the select list is empty and the text
            // reads SELECT  FROM.
            for (Column column : table.getColumns())
            {
                if (!apiArguments.containsKey(column.getName()))
                {
                    continue;
                }
                if (firstColumn)
                {
                    firstColumn = false;
                }
                else
                {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append('"').append(column.getName()).append('"');
            }
            sqlBuilder.append(" FROM ");
            if (!StringUtils.isEmpty(table.getSchema()))
            {
                sqlBuilder.append('"').append(table.getSchema()).append("\".");
            }
            sqlBuilder.append('"').append(table.getName()).append('"');
            // Unlike update and delete, WHERE is emitted only when the first where__ argument is
            // found, so a read with no conditions returns every row.
            firstColumn = true;
            for (Column column : table.getColumns())
            {
                if (!apiArguments.containsKey(WHERE_PARAMNAME_PREFIX + column.getName()))
                {
                    continue;
                }
                if (firstColumn)
                {
                    sqlBuilder.append(" WHERE ");
                    firstColumn = false;
                }
                else
                {
                    sqlBuilder.append(" AND ");
                }
                sqlBuilder.append('"').append(column.getName()).append("\" = ?");
            }

            testExecutionContext.getTestLogger().info("Preparing SQL: " + sqlBuilder.toString());
            statement = dbConnection.getConnection().prepareStatement(sqlBuilder.toString());

            int paramIndex = 1;
            for (Column column : table.getColumns())
            {
                String whereParamName = WHERE_PARAMNAME_PREFIX + column.getName();
                if (!apiArguments.containsKey(whereParamName))
                {
                    continue;
                }
                IValue columnValue = apiArguments.get(whereParamName);
                Object sqlValue = column.getSqlValue(columnValue);

                testExecutionContext.getTestLogger().info("==Binding where value=> " + column.getName() + " = " +
                        sqlValue + " (" + (sqlValue == null ? "null" : sqlValue.getClass().getCanonicalName()) + ")");

                statement.setObject(paramIndex, sqlValue);
                paramIndex++;
            }

            testExecutionContext.getTestLogger().info("Executing statement ...");
            resultSet = statement.executeQuery();

            String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
            ValueScope resultScope =  ConnectionSupport.getResultScopeValue(apiArguments);
            if (!StringUtils.isEmpty(resultName))
            {
                testExecutionContext.getTestLogger().info("Execution successful.  Extracting returned values ...");
                INamedValueListValue resultValue = ValueFactory.makeNamedValueListValue(
                    null, testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq());
                while (resultSet.next())
                {
                    // Metadata is fetched again for each row. getColumnValue reads DATE columns
                    // with a GMT calendar and all other columns with getObject.
                    ResultSetMetaData rsm = resultSet.getMetaData();
                    for (int i=0; i<rsm.getColumnCount(); i++)
                    {
                        String columnName = rsm.getColumnName(i+1);
                        Object columnValue = getColumnValue(resultSet, rsm, i);

                        // A null column value goes to makeValue unchanged, and a non-Serializable
                        // driver object throws ClassCastException, which is logged as a read
                        // error.
                        IValue value = ValueFactory.makeValue((Serializable)columnValue,
                            testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                            ValueMutability.Immutable);
                        resultValue.addNamedValue(ValueFactory.makeNamedValue(columnName, value,
                            testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                            ValueMutability.Immutable));

                        String valueText;
                        if (columnValue instanceof Date)
                        {
                            valueText = columnValue + " (" + ((Date)columnValue).getTime() + ')';
                        }
                        else
                        {
                            valueText = columnValue == null ? "<null>" : columnValue.toString();
                        }
                        testExecutionContext.getTestLogger().info("== Returning value => " + columnName + " : " + valueText);
                    }
                }

                testExecutionContext.setValue(resultName, resultValue, resultScope);
            }
            else
            {
                // With no resultName the query still runs, but its rows are never read, and the
                // result set is simply closed in the finally block.
                testExecutionContext.getTestLogger().info("Execution successful.  Not extracting returned values because to Result Name was specified.");
            }
        }
        catch (Exception ex)
        {
            testExecutionContext.getTestLogger().severe("Error executing DB Read.  Connection Name: "
                + connectionDetails.getName()
                + ", Table Name: " + tableName
                + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
        }
        finally
        {
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close ResultSet.  Connection Name: "
                        + connectionDetails.getName()
                        + ", Table Name: " + tableName
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close DB Statement.  Connection Name: "
                        + connectionDetails.getName()
                        + ", Table Name: " + tableName
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
        }

        return null;
    }

    /**
     * Runs the raw query text through a plain Statement, with no parameter binding, and stores a
     * list with one named value list per row. Two rows of two columns give a list of two entries,
     * each holding two named values, unlike performRead's single flat list.
     */
    public Object performQuery(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, Map<String, Object> additionalArguments)
    {
        if (!(runtimeConnection instanceof DbConnection))
        {
            testExecutionContext.getTestLogger().severe("The previously opened DB Connection must be supplied.  Connection Name: " + connectionDetails.getName());
            return null;
        }
        DbConnection dbConnection = (DbConnection)runtimeConnection;

        String queryString = ConnectionSupport.getStringValue(apiArguments, "query");
        if (StringUtils.isEmpty(queryString))
        {
            testExecutionContext.getTestLogger().severe("The Query is required.  Connection Name: " + connectionDetails.getName());
            return null;
        }

        Statement statement = null;
        ResultSet resultSet = null;
        int rowsAffected = 0;
        try
        {
            testExecutionContext.getTestLogger().info("Executing Query: " + queryString);
            statement = dbConnection.getConnection().createStatement();
            // execute returns true when the first result is a result set and false for an update
            // count; only that first result is examined.
            boolean gotResult = statement.execute(queryString);
            if (gotResult)
            {
                resultSet = statement.getResultSet();
            }
            else
            {
                rowsAffected = statement.getUpdateCount();
            }

            String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
            ValueScope resultScope =  ConnectionSupport.getResultScopeValue(apiArguments);
            // For statements that return no rows, a given resultName still receives an empty list;
            // the affected-row count is only logged, and only on this branch.
            if (!StringUtils.isEmpty(resultName))
            {
                String loggingMessage = gotResult ? "Execution successful.  Extracting returned values ..." : "Execution successful. Number of Rows affected: " + rowsAffected;
                testExecutionContext.getTestLogger().info(loggingMessage);

                IValueListValue resultValue = ValueFactory.makeValueListValue(null,
                    testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq());
                // The metadata stays null when there is no result set, and the resultSet != null
                // guard in the loop keeps it from being used in that case.
                ResultSetMetaData resultSetMetaData = (resultSet != null) ? resultSet.getMetaData() : null;

                int rowNumber = 1;
                while (resultSet != null && resultSet.next())
                {
                    testExecutionContext.getTestLogger().info("Extracting row number " + rowNumber);
                    INamedValueListValue rowValue = ValueFactory.makeNamedValueListValue(null,
                            testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq());

                    // Column indexes here are zero-based and converted to JDBC's 1-based indexes
                    // both here and inside getColumnValue.
                    for (int i=0; i<resultSetMetaData.getColumnCount(); i++)
                    {
                        String columnName = resultSetMetaData.getColumnName(i+1);
                        Object columnValue = getColumnValue(resultSet, resultSetMetaData, i);

                        IValue value = ValueFactory.makeValue((Serializable)columnValue,
                            testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                            ValueMutability.Immutable);
                        rowValue.addNamedValue(ValueFactory.makeNamedValue(columnName, value,
                            testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                            ValueMutability.Immutable));

                        testExecutionContext.getTestLogger().info("== Returning value => " + columnName + " : " + columnValue);
                    }

                    resultValue.addValue(rowValue);
                    rowNumber++;
                }

                testExecutionContext.setValue(resultName, resultValue, resultScope);
            }
            else
            {
                testExecutionContext.getTestLogger().info("Execution successful.  Not extracting returned values because to Result Name was specified.");
            }
        }
        catch (Exception ex)
        {
            testExecutionContext.getTestLogger().severe("Error executing SQL Query.  Connection Name: "
                + connectionDetails.getName()
                + ", Query: " + queryString
                + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
        }
        finally
        {
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close ResultSet.  Connection Name: "
                        + connectionDetails.getName()
                        + ", Query: " + queryString
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                    testExecutionContext.getTestLogger().warning("Failed to close DB Statement.  Connection Name: "
                        + connectionDetails.getName()
                        + ", Query: " + queryString
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                }
            }
        }
        return null;
    }

    /**
     * Returns null; subclasses can override this to supply a list of schemas.
     */
    @Override
    public String[] getFilteredSchemas(IConnectionDetails withConnectionDetails)
    {
        return null;
    }

    /**
     * Accepts non-empty names made only of letters, digits, '_', '@' and '#', using
     * Character.isLetter and isDigit, so non-ASCII letters and digits also pass. "T#1" is valid,
     * while "dbo.T" and "my table" are not, because of the dot and the space.
     */
    @Override
    public boolean isValidTableName(String name)
    {
        if (StringUtils.isEmpty(name))
        {
            return false;
        }

        for (int i=0; i<name.length(); i++)
        {
            char ch = name.charAt(i);
            if (ch == '_' || ch == '@' || ch == '#' || Character.isDigit(ch) || Character.isLetter(ch))
            {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the choice list with "<any>" first, then schema names, then catalog names, each added
     * only if not already present, so a name that is both a schema and a catalog appears once.
     */
    @Override
    public String[] getSchemas(IConnectionDetails connectionDetails, Connection dbConnection) throws SQLException
    {
        List<String> result = new ArrayList<String>();
        result.add("<any>");
        ResultSet rs = null;
        try
        {
            rs = dbConnection.getMetaData().getSchemas();
            while (rs.next())
            {
                // TABLE_SCHEM and, below, TABLE_CAT are the column labels defined by JDBC
                // DatabaseMetaData for getSchemas and getCatalogs.
                String tableSchema = rs.getString("TABLE_SCHEM");
                if (!result.contains(tableSchema))
                {
                    result.add(tableSchema);
                }
            }
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
                // rs is reset to null after closing, so if getMetaData or getCatalogs throws
                // below, the second finally does not close the schema result set a second time.
                rs = null;
            }
        }

        // Catalog names are offered as schemas too
        try
        {
            rs = dbConnection.getMetaData().getCatalogs();
            while (rs.next())
            {
                String tableCat = rs.getString("TABLE_CAT");
                if (!result.contains(tableCat))
                {
                    result.add(tableCat);
                }
            }
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        }

        // Exceptions from either metadata call propagate to the caller after the open result set
        // is closed, unlike the perform methods, which log them instead.
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String[] getObjectTypes(Connection dbConnection)
    {
        // A fixed list, with "<any>" first, that does not query the connection.
        return new String[] { "<any>","Table","View","Synonym" };
    }

    /**
     * Takes a zero-based index and adds 1 for JDBC. DATE columns are read through a GMT calendar,
     * so the driver builds the date as if the stored value were in GMT rather than the JVM's
     * default zone; every other type comes from getObject as the driver maps it.
     */
    private Object getColumnValue(ResultSet resultSet, ResultSetMetaData resultSetMetaData, int columnIndex) throws SQLException
    {
        if (resultSetMetaData.getColumnType(columnIndex+1) == Types.DATE)
        {
            return resultSet.getDate(columnIndex+1, new GregorianCalendar(TimeZone.getTimeZone("GMT")));
        }
        return resultSet.getObject(columnIndex+1);
    }
}
