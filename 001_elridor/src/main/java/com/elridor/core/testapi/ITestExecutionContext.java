package com.elridor.core.testapi;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IProvarValueAdapter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.support.api.IMessageSupport;

import java.util.List;
import java.util.Map;

/**
 * This is the central API handed to running test APIs. Through the interfaces it extends, it also
 * provides connection details, connection state updates, managed resources, runtime configuration
 * and parameter details, so one object serves all of these needs.
 */
public interface ITestExecutionContext extends IConnectionDetailsProvider, IConnectionStateUpdater, IManagedResourceManager, IRuntimeConfiguration, ITestApiParameterDetailsProvider
{
    /**
     * Character limit of 1000 that is offered with the length-limited toString overload. Keep it
     * positive, since it is meant to be used as a maxLength value.
     */
    int MAX_TOSTRING_LENGTH = 1000;

    /**
     * Write a single line of text to an artifact associated with scoped test execution.
     * <p>
     * If append is true then write new line to end of file.
     * <p>
     * If append is false then remove any previous artifacts of the same name
     * and write the new line as the first line of the file.
     *
     * @param fileName The name of artifact to write
     * @param line The line to write
     * @param append Whether to append to previous contents of the file
     */
    void writeTestArtifactLine(String fileName, String line, boolean append);
    /**
     * Reads back the lines of an artifact that was written with writeTestArtifactLine, using the
     * same file name. After a write with append false, only that last line is left, because the
     * earlier contents were removed.
     */
    List<String> readTestArtifactLines(String fileName);

    /**
     * @return the ID of the current run for logging purposes.
     */
    int getRunId();

    /**
     * @return the ID of the current update counter to determine if API results are stale
     */
    int getCurrentUpdateSeq();

    /**
     * @return the i18n message support for this execution context.
     */
    IMessageSupport getMessageSupport();

    /**
     * Gets a value from the current test execution context.
     *
     * @param name The name of the value to get
     * @param encodedValue An encoded value passed with the lookup
     * @return the value
     */
    Object getValue(String name, Object encodedValue);

    /**
     * Set a value of arbitrary type on the current test execution context. This should only be used by those
     * APIs that have direct knowledge of the IProvarDefaultValueAdapter instance that created the Object instance.
     *
     * @param name The name of the value to set
     * @param encodedValue The encoded Object that is to be set as the value
     * @param scopeSetOnCallingClause The scope over which the value will be set by the calling clause
     */
    void setValue(String name, Object encodedValue, ValueScope scopeSetOnCallingClause);

    /**
     * Sets the value of an IChildParamater instance with childParameterName as the Name.
     *
     * @param childParameterName The name of the child parameter
     * @param encodedChildValue The encoded value to set on the child value
     */
    void setChildParameter(String childParameterName, Object encodedChildValue);

    /**
     * @return a classloader that may be used by drivers to load custom classes.
     * Loads classes placed in the project-level $plugins folder.
     */
    ClassLoader getClassLoader();

    /**
     * Fetches raw data for the given url
     *
     * @param uri URI containing the URL intended to be fetched
     * @return The fetched bytes
     * @throws TestError
     */
    byte[] fetchUrlContents(String uri) throws TestError;

    /**
     * Obtain a string spresentation of an encoded value as would be used in a DiagnosticAction API to log a value on the test log
     *
     * Invokes toString for simple types like String or number
     *
     * @param encodedValue The value to convert to a string
     * @return A string representation of the value that can be used for logging
     */
    String toString(Object encodedValue);
    /**
     * Works like toString(Object), but the result is limited to maxLength characters.
     * MAX_TOSTRING_LENGTH is the limit provided for this. Use this overload when logging values
     * that may be large, such as collections or long strings.
     */
    String toString(Object encodedValue, int maxLength);

    /**
     * Perform the specified operation using parameterValues on the IRuntimeConnection that represents the runtime connection
     * within this test for connectionName.
     *
     * @param operation The operation to perform
     * @param isIoOperation Whether this is a read or write operation
     * @param connectionName The unique connectionName within the scope of this test that maps to a runtime connection
     * @param parameterValues The encoded parameter values
     */
    Object doConnectionOperation(String operation, boolean isIoOperation, String connectionName, Map<String, Object> parameterValues);

    /**
     * @param connectionName The name of the runtime connection to be fetched
     * @param <T> The type of the target to be fetched associated with the connection
     * @return fetches the apit target encapsulated by the runtime connection (or whatever object is most appropriate). return null to fail the test if the target doesn't exist
     */
    <T extends IRuntimeConnection> T getRuntimeConnection(String connectionName);

    /**
     * Redeclared from IConnectionStateUpdater with the same contract. It updates only the most
     * recent io record for the given connection state within this run, as identified by getRunId.
     */
    @Override
    void updateConnectionState(IConnectionState connectionState);

    /**
     * Creates a connection state object that represents a change to a remote API connection state.
     * A remote API is any API or protocol that can be targeted by multiple resources. Examples would be
     * SFDC Force.com, WSDL, SOAP, REST, etc...
     *
     * @param connectionDetails Details of the managed connection
     * @param apiName Name of the API
     * @param status Status of the remote connection
     * @param message Message to write to log
     * @param counts Statistics counts for the remote connection
     * @param textValues Statistic text values for the remote connection
     * @return the created connection state
     */
    IConnectionState createConnectionState(
            IConnectionDetails connectionDetails,
            String apiName,
            IConnectionState.ConnectionStatus status,
            String message,
            IConnectionState.Counter[] counts,
            String[] textValues);

    /**
     * Creates a connection state object that represents a change to a remote API resource state.
     * A remote API is any API or protocol that can be targeted by multiple resources. Examples would be
     * SFDC Partner API, or URL based REST/WSDL/SOAP services.
     *
     * @param connectionDetails Details of the managed connection
     * @param apiName Name of the API
     * @param targetUrl The URL of the end point for the API resource being targeted
     * @param status Status of the remote connection
     * @param message Message to write to log
     * @param counts Statistics counts for the remote connection
     * @param textValues Statistic text values for the remote connection
     * @return the created connection state
     */
    IConnectionState createConnectionState(
            IConnectionDetails connectionDetails,
            String apiName,
            String targetUrl,
            IConnectionState.ConnectionStatus status,
            String message,
            IConnectionState.Counter[] counts,
            String[] textValues);

    /**
     * Perform the specified UI operation on the current screen
     *
     * @param uiOperation The operation to perform
     * @param screenName The name of the screeen
     * @param componentName The component mapping name.
     * @param parameterValues The encoded parameter values
     */
    void doUiOperation(String uiOperation, String screenName, String componentName, Map<String, Object> parameterValues);

    /**
     * @return A path to the project that this api is running in
     */
    String getProjectPath();

    /**
     * Looks up the screen mapping registered under the given screen name for the current
     * execution. Use getUiScreenMappingManager when more than a single lookup by name is needed.
     */
    IUiScreenMapping getScreenMapping(String screenName);

    /**
     * Gives access to the manager that holds the screen mappings used by getScreenMapping and by
     * UI operations.
     */
    IUiScreenMappingManager getUiScreenMappingManager();

    /**
     * Allows writing into the testing artifacts a file
     *
     * @param artifactType test artifact type
     * @param testName test in which the artifact will be created
     * @param apiName api name
     * @param uid unique identifier for the artifact
     * @param msEpoch epoch time
     * @param data content to be written into the file
     */
    void writeTestArtifact(
            TestArtifactType artifactType,
            String testName,
            String apiName,
            String uid,
            long msEpoch,
            byte[] data
    );

    /**
     * @return the failure behaviour associated with the execution context.
     */
    FailureBehaviour getFailureBehaviour();


    /**
     * Gets the row on which a field belongs,
     * Expects the locator to be a RowLocator instance that identifies a row.
     * <p>
     * This method will unwrap the hierarchy of row locators
     * to eventually return the real row that a field is contained in.
     * <p>
     * It will also return the real row for a ROW locator that contains a TAB locator
     *
     * @param locatorValue A reference to a RowLocator
     * @param table If required the table, otherwise null
     * @return An instance of a row for the current table implementation
     */
    Object applyRowLocator(IValue locatorValue, Object table, IProvarValueAdapter... rowAdapters);

    /**
     * Indicates whether any errors have been encountered during test execution.
     */
    public boolean isErrorsEncountered();

    /**
     * Flag that an error has been encountered during test execution.
     */
    public void errorEncountered();
}
