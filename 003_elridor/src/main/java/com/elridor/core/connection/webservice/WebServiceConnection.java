/*
 * Abstract base for web service connections that holds a name, connection details, connection
 * state, a parent connection and a test execution context, and extends ReferenceCountedConnection.
 * The values are supplied through one of three constructors or through the setters afterwards.
 * getWebServiceConnection returns the instance itself, so every subclass satisfies
 * IHasWebServiceConnection with no extra code. close does nothing at this level.
 */
package com.elridor.core.connection.webservice;

import com.elridor.core.connection.jdbc.ReferenceCountedConnection;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

/**
 * Base class for connections to web service servers.
 */
public abstract class WebServiceConnection extends ReferenceCountedConnection implements IHasWebServiceConnection {

	 public static final String CONNECTIONNAME_CLASS = "Connection";

	/**
	 * Set only by the four-argument constructor or by setTestExecutionContext; it stays null after
	 * the other two constructors.
	 */
	protected ITestExecutionContext testExecutionContext;

    protected String name;
    protected IConnectionDetails connectionDetails;
    protected IConnectionState connectionState;
    protected IRuntimeConnection parentConnection;

    /**
     * Public and never assigned in this class; it only carries the TestLogger annotation.
     */
    @TestLogger
    public Logger testLogger;


    /**
     * Leaves every field null, so callers must fill them through the setters before use.
     */
    public WebServiceConnection() {
    }

    /**
     * Goes through setTestExecutionContext rather than a direct field write, so a subclass
     * override of that setter also runs during construction.
     */
    public WebServiceConnection( ITestExecutionContext testExecutionContext, String name, IConnectionDetails connectionDetails, IConnectionState connectionState) {
        setTestExecutionContext(testExecutionContext);
        this.connectionDetails = connectionDetails;
        this.connectionState = connectionState;
        this.name = name;
    }
    
    /**
     * Sets only the details; name, state, parent and context stay null until their setters are
     * called.
     */
    public WebServiceConnection( IConnectionDetails connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    @Override
    public IConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }

    @Override
    public IRuntimeConnection getParentConnection() {
        return parentConnection;
    }

    @Override
    public void setParentConnection(IRuntimeConnection parent) {
        parentConnection = parent;
    }

    @Override
    public String getResourceTypeTitle() {
        return "WebServiceConnection";
    }

    @Override
    public IConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Empty body, so closing through this class releases nothing and ignores the runtime
     * configuration.
     */
    @Override
    public void close(final IRuntimeConfiguration runtimeConfiguration) {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public WebServiceConnection getWebServiceConnection() {
        return this;
    }

    public ITestExecutionContext getTestExecutionContext() {
        return testExecutionContext;
    }

    public void setTestExecutionContext(final ITestExecutionContext testExecutionContext) {
        this.testExecutionContext = testExecutionContext;
    }
}
