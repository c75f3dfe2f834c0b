/*
 * Wraps a JDBC Connection as a named, reference-counted runtime connection and settles its open
 * transaction at the end of each test case according to the CommitBehaviour given at construction.
 * testItemExecutionEnding acts only on TESTCASE items and commits, rolls back or does nothing.
 * close moves the shared IConnectionState through Closing to Closed around closing the wrapped
 * connection. isUsable and getUnusableReason check the same null and isClosed conditions. The
 * connection has no parent.
 */
package com.elridor.core.connection.jdbc;

import com.elridor.core.connection.api.IImplementsTestItemTransactions;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

public class DbConnection extends ReferenceCountedConnection implements IImplementsTestItemTransactions {
    /**
     * Selects what testItemExecutionEnding does with the transaction when a test case ends.
     */
    public enum CommitBehaviour {
        NeverCommit, AlwaysCommit, CommitIfSuccessful, AlwaysRollback
    }

    private String name;
    private IConnectionDetails connectionDetails;
    private Connection underlyingConnection;
    private CommitBehaviour commitBehaviour;
    /**
     * Shared status object: close reads it to skip a repeat close, then writes Closing and Closed
     * around the actual close.
     */
    private IConnectionState connectionState;

    /**
     * Logger used only by close to report a failed close; the constructor does not set it.
     */
    @TestLogger
    public Logger testLogger;

    public DbConnection(
        String name,
        IConnectionDetails connectionDetails,
        Connection underlyingConnection,
        CommitBehaviour commitBehaviour,
        IConnectionState connectionState) {
        this.name = name;
        this.connectionDetails = connectionDetails;
        this.underlyingConnection = underlyingConnection;
        this.commitBehaviour = commitBehaviour;
        this.connectionState = connectionState;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public Connection getConnection() {
        return this.underlyingConnection;
    }

    public void setConnection(Connection dbConnection) {
        this.underlyingConnection = dbConnection;
    }

    /**
     * An exception from isClosed counts as unusable instead of propagating, so callers get a plain
     * false.
     */
    public boolean isUsable() {
    	try {
			return this.underlyingConnection != null && !this.underlyingConnection.isClosed();
		} catch (SQLException ex) {
			return false;
		}
    }

    /**
     * Checks the same conditions as isUsable, in the same order, and gives a readable reason for
     * each outcome.
     */
    public String getUnusableReason() {
    	if (this.underlyingConnection == null) {
    		return "The underlying connection is null.";
    	}
    	try {
			if (!this.underlyingConnection.isClosed()) {
				return "The connection is ok.";
			} else {
				return "The underlying connection is closed.";
			}
		} catch (SQLException ex) {
			return "Error testing whether the underlying connection is closed.  Message: " + ex.getMessage();
		}
    }
    
    @Override
    public void close(IRuntimeConfiguration testExecutionContext) {
    	
        // A status of Closed or Closing means a close already ran or is in progress, so a second
        // call returns without touching the connection.
        if (this.connectionState.getConnectionStatus() == IConnectionState.ConnectionStatus.Closed ||
                this.connectionState.getConnectionStatus() == IConnectionState.ConnectionStatus.Closing) {
        	return;
        }
    	
        try {
            // A null or already closed connection leaves the status unchanged.
            if (this.underlyingConnection != null && !this.underlyingConnection.isClosed()) {
                this.connectionState.setStatus(IConnectionState.ConnectionStatus.Closing, "Closing");
                this.underlyingConnection.close();
                // Clearing the reference makes isUsable false afterwards. If close throws, this
                // step and the Closed status are skipped, so the status stays Closing and later
                // calls return early.
                this.underlyingConnection = null;
                this.connectionState.setStatus(IConnectionState.ConnectionStatus.Closed, "Closed");
            }
        } catch (SQLException ex) {
            // The failure is logged, not rethrown, so callers of close see no exception.
            this.testLogger.severe("Error while closing database connection.  Name: " + this.name + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
        }
    }

    @Override
    public IConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }

    @Override
    public IConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public IRuntimeConnection getParentConnection() {
        // This connection never has a parent, and setParentConnection ignores its argument to
        // match.
        return null;
    }

    @Override
    public void setParentConnection(IRuntimeConnection parent) {
        // Does nothing
    }

    @Override
    public String getResourceTypeTitle() {
        return "DB Connection";
    }

    @Override
    public void testItemExecutionStarting(
        ITestExecutionContext testExecutionContext,
        TestItemType testItemType,
        IIdentifier testItemId,
        String testExecutionTitle) {
        if (testItemType != TestItemType.TESTCASE) return;
        // Does nothing
    }

    @Override
    public void testItemExecutionEnding(
            ITestExecutionContext testExecutionContext,
            TestItemType testItemType,
            IIdentifier testItemId,
            String testExecutionTitle,
            int successfulCount,
            int failedCount,
            int skippedCount) {
        // Suites and other item types are ignored, so commits and rollbacks happen only at test
        // case boundaries.
        if (testItemType != TestItemType.TESTCASE) return;
        // In every branch a commit or rollback failure is logged at severe level and not rethrown.
        switch (this.commitBehaviour) {
            case NeverCommit:
            // NeverCommit and any value without its own case leave the transaction open.
            default:
                break;
            case AlwaysCommit:
                testExecutionContext.getTestLogger().info("Committing updates for SQLServer connection for AlwaysCommit setting.  Connection: " + this.getName());
                try {
                    this.underlyingConnection.commit();
                } catch (SQLException sqlEx) {
                    testExecutionContext.getTestLogger().severe("Failed to commit SQLServer updates.    Connection: "
                            + this.getName()
                            + ", cause: "
                            + MessageSupport.getExceptionClassesAndMessages(sqlEx));
                }
                break;
            case CommitIfSuccessful:
                // Only the failed count decides. For example, successful 3, failed 0, skipped 2
                // commits, while failed 1 rolls back whatever the other counts are.
                if (failedCount == 0) {
                    testExecutionContext.getTestLogger().info("Committing updates for SQLServer connection for CommitIfSuccessful setting because Test Case was successful.  Connection: " + this.getName());
                    try {
                        this.underlyingConnection.commit();
                    } catch (SQLException sqlEx) {
                        testExecutionContext.getTestLogger().severe("Failed to commit SQLServer updates.    Connection: "
                                + this.getName()
                                + ", cause: "
                                + MessageSupport.getExceptionClassesAndMessages(sqlEx));
                    }
                } else {
                    testExecutionContext.getTestLogger().info("Rolling back updates for SQLServer connection for CommitIfSuccessful setting because Test Case failed.  Connection: " + this.getName());
                    try {
                        this.underlyingConnection.rollback();
                    } catch (SQLException sqlEx) {
                        testExecutionContext.getTestLogger().severe("Failed to rollback SQLServer updates.    Connection: "
                                + this.getName()
                                + ", cause: "
                                + MessageSupport.getExceptionClassesAndMessages(sqlEx));
                    }
                }
                break;
            case AlwaysRollback:
                testExecutionContext.getTestLogger().info("Rolling back updates for SQLServer connection for AlwaysRoolback setting.  Connection: " + this.getName());
                try {
                    this.underlyingConnection.rollback();
                } catch (SQLException sqlEx) {
                    testExecutionContext.getTestLogger().severe("Failed to rollback SQLServer updates.    Connection: "
                            + this.getName()
                            + ", cause: "
                            + MessageSupport.getExceptionClassesAndMessages(sqlEx));
                }
                break;
        }
    }
}
