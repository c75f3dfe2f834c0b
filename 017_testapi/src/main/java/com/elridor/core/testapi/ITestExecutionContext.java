package com.elridor.core.testapi;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.ILogRecordParentManager;
import com.elridor.core.model.base.api.IProvarValueAdapter;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.ui.api.IUiLocatorResolution;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.support.api.IMessageSupport;

import java.util.List;
import java.util.Map;

/**
 * One context that combines connection lookup and state updates, managed resources, UI runtime
 * configuration, parameter details, log record parents and browser configuration. An
 * implementation must satisfy all of these interfaces.
 */
public interface ITestExecutionContext extends
															IConnectionDetailsProvider, IConnectionStateUpdater, IManagedResourceManager, 
															IUiRuntimeConfiguration, ITestApiParameterDetailsProvider, ILogRecordParentManager,
															IWebBrowserConfigurationProvider {

	/**
	 * A fixed string length of 1000 characters, declared alongside the toString overloads.
	 */
	int MAX_TOSTRING_LENGTH = 1000;

	/**
	 * Returns the Run Id for this test run.
	 */
	int getRunId();
	
	/**
	 * The update sequence number currently in use. Connection state updates carrying the same
	 * number are correlated as one update.
	 */
	int getCurrentUpdateSeq();
	
	/**
	 * @return a message support interface for access to internationalised messages.  
	 */
	IMessageSupport getMessageSupport();
	
	/**
	 * Get a single variable value.
	 * @param path dotted name path to the variable whose value is required
	 * @param defaultValue value to provide if the requested value is not found.
	 * @return the variable value requested, or the default if the value was not found
	 */
	Object getValue(String path, Object defaultValue);
	
	/**
	 * Set a single variable value.
	 * @param path dotted name path to the variable whose value is to be set
	 * @param value value to assign to the path specified
	 * @param valueScope the scope of the value to be assigned
	 */
	void setValue(String path, Object value, ValueScope valueScope);
	
	/**
	 * Add/replace a single variable value (possibly unresolved) available for
	 * evaluating downstream calls in the stack.
	 * @param name name of the variable to set
	 * @param value the unresolved value to set for the variable
	 */
	void setChildParameter(String name, Object value);
	
	/**
	 * Returns a class loader that can be used to load additional classes supporting the test API.
	 * @return a ClassLoader instance that can be used to load user classes.
	 */
	ClassLoader getClassLoader();
	
	/**
	 * Provides a mechanism to write a line of textual test artifact data.
	 * @param artifactName the name of the artifact; e.g. file path.
	 * @param lineOrContent the line (of text) to be written.
	 * @param append true if the line (of text) should be appended to the artifact
	 * @return the path of the artifact where the line(s) were written; e.g. the name of a temp file used to collect the lines.
	 */
	String writeTestArtifactLine(String artifactName, String lineOrContent, boolean append);
	
	/**
	 * Provide a mechanism to read the previously recorded lines of an artifact
	 * @param artifactName the name of the artifact to be read; e.g. file path.
	 * @return the list of lines read from the artifact
	 */
	List<String> readTestArtifactLines(String artifactName);
	
	/**
	 * Fetch the contents of a URL.
	 * @param url the URL for which the contents are to be fetched.
	 * @return a byte array containing the contents fetched from the URL.
	 * @throws TestError if the URL cannot be read or cannot be converted to a URI.
	 */
	byte[] fetchUrlContents(String url) throws TestError;
	
	/**
	 * Renders a value as a string for logs and messages.
	 */
	String toString(Object value);
	
	/**
	 * Same as toString(Object), but bounded by stringMaxLength characters.
	 */
	String toString(Object value, int stringMaxLength);

	/**
	 * Internal method (used by runtime) to allow a connection operation to be
	 * looked up and performed dynamically at runtime.
	 * @param connectionName the name of the connection for which a typed instance will be obtained
	 * @param refresh if true then the connection will be refreshed.
	 * @param operationName the name of the runtime operation to invoke.
	 * @param parameters the set of parameter name and value pairs to be passed to the runtime action.
	 * @return the output of the action, if any, otherwise null
	 */
	Object doConnectionOperation(String connectionName, boolean refresh, String operationName, Map<String, Object> parameters);
	
	/**
	 * Internal method (used by runtime) to allow a connection operation to be
	 * looked up and performed dynamically at runtime.
	 * @param runtimeConnection the connection for which the operation is to be performed.
	 * @param connectionType the type of connection; e.g. sql
	 * @param operationName the name of the runtime operation to invoke.
	 * @param parameters the set of parameter name and value pairs to be passed to the runtime action.
	 * @return the output of the action, if any, otherwise null
	 */
	Object doConnectionOperation(IRuntimeConnection runtimeConnection, String connectionType, String operationName, Map<String, Object> parameters);
	
	<T extends IRuntimeConnection> T getRuntimeConnection(String connectionName, boolean refresh, boolean throwWhenNotDefined);

	/**
	 * Update the state of a connection.
	 * @param updateSeq the update sequence number for correlating updates to a single update.
	 * @param connectionState the state of the connection after applying the update.
	 */
	@Override
	void updateConnectionState(int updateSeq, IConnectionState connectionState);
	
	/**
	 * Create an instance of IConnectionState
	 * @param connectionDetails the connection whose state is being represented
	 * @param name the human readable name for the connection
	 * @param statusCode the status code for the connection details.
	 * @param message an optional message describing the status
	 * @param countersArray optional counters
	 * @param labelsArray optional labels
	 * @return an instance of IConnectionState for the specified connection.
	 */
	IConnectionState createConnectionState(
			IConnectionDetails connectionDetails, 
			String name, 
			IConnectionState.ConnectionStatus statusCode, 
			String message, 
			IConnectionState.Counter[] countersArray, 
			String[] labelsArray
	);

	/**
	 * Create an instance of IConnectionState
	 * @param connectionDetails the connection whose state is being represented
	 * @param name the human readable name for the connection
	 * @param title the human readable name for the connection status
	 * @param statusCode the status code for the connection details.
	 * @param message an optional message describing the status
	 * @param counters optional counters
	 * @param labels optional labels
	 * @return an instance of IConnectionState for the specified connection.
	 */
	IConnectionState createConnectionState(
			IConnectionDetails connectionDetails, 
			String name, 
			String title, 
			IConnectionState.ConnectionStatus statusCode, 
			String message, 
			IConnectionState.Counter[] counters, 
			String[] labels
	);
	
	/**
	 * Invoke a user interface action to create an object.
	 * @param screenName the name of screen on which the operation is to be performed
	 * @param locatorName the name of the UI locator to be used for the identity of the entity
	 * @param operationName the name of the operation to be performed (e.g. save or cancel)
	 * @param values the values for the operation fields
	 */
	void doUiOperation(String screenName, String locatorName, String operationName, Map<String, Object> values);
	
	/**
	 * File system path of the project under test.
	 */
	String getProjectPath();
	
	/**
	 * Looks up the UI screen mapping by its screen name.
	 */
	IUiScreenMapping getScreenMapping(String screenName);
	
	/**
	 * The manager that holds all UI screen mappings for this run.
	 */
	IUiScreenMappingManager getUiScreenMappingManager();
	
	/**
	 * Writes a test artifact (e.g. a screenshot)
	 * @param artifactType the type of artifact (e.g. DOM snapshot)
	 * @param name the name of the artifact (e.g. the logical name of a DOM)
	 * @param title the title of the artifact (e.g. screenshot)
	 * @param mimeContentType the MIME content type of the artifact (e.g. image/png)
	 * @param timestamp the point in time when the artifact was captured
	 * @param data the byte data of the artifact (e.g. the bytes of a PNG screenshot).
	 */
	void writeTestArtifact(TestArtifactType artifactType, String name, String title, String mimeContentType, long timestamp, byte[] data);
	
	/**
	 * Get the Project Behaviour on Failure value indicated in the Results Settings
	 * 
	 * @return FailureBehaviour PROGRAM / STEP / CLAUSE / NULL
	 */
	FailureBehaviour getFailureBehaviour();

	/**
	 * True once errorEncountered has been called during this execution.
	 */
	boolean isErrorsEncountered();

	/**
	 * Records that an error occurred. This does not by itself stop the test.
	 */
	void errorEncountered();
	
	/**
	 * The mode this test run executes in.
	 */
	RunMode getRunMode();
	
	/**
	 * Performs the operation named by typeName against a URL target. The parameter map supplies
	 * the operation's inputs.
	 */
	Object doUrlOperation(IUrlTargetValue urlTarget, String typeName, Map<String, Object> parameters);

	/**
	 * Whether the test case as a whole has succeeded so far.
	 */
	boolean isTestCaseSuccessful();

	/**
	 * Resolves a possibly unresolved parameter value. This can block, so the thread may be
	 * interrupted; a failed resolution throws ValueResolutionFailure.
	 */
	IValue resolveValue(IValue parameterValue) throws ValueResolutionFailure, InterruptedException;

	/**
	 * A shared lock object for this test execution. It only excludes concurrent work if every
	 * caller synchronizes on this same instance.
	 */
	Object getTestExecutionMutex();

	/**
	 * Applies a row locator to a WebElement or WebElement list.
	 * @param value the locator whose value is to be resolved; if null then a single (first) row will be selected.
	 * @param target the list of elements identified, or single element
	 * @param required if true, the value must not be null or empty string
	 * @param allowMultiple if true, the value can be a list of one or more strings, which represents multiple names-by to match
	 * @param strict if true, then we'll throw an exception (if no rows are identified), otherwise return null
	 * @param valueOperators a set of planned operations on the value.
	 * @return the selected element; the selected element may be null if no element is found and strict was set false.
	 */
	Object applyRowLocator(IValue value, Object target, boolean required, boolean allowMultiple, boolean strict, IProvarValueAdapter... valueOperators);
	
	/**
	 * Applies a row locator to a WebElement or WebElement list.
	 * @param index the row index
	 * @param value the locator whose value is to be resolved; if null then a single (first) row will be selected.
	 * @param target the list of elements identified, or single element
	 * @param required if true, the value must not be null or empty string
	 * @param allowMultiple if true, the value can be a list of one or more strings, which represents multiple names-by to match
	 * @param strict if true, then we'll throw an exception (if no rows are identified), otherwise return null
	 * @param valueOperators a set of planned operations on the value.
	 * @return the selected element; the selected element may be null if no element is found and strict was set false.
	 */
	Object applyRowLocator(int index, IValue value, Object target, boolean required, boolean allowMultiple, boolean strict, IProvarValueAdapter... valueOperators);

	/**
	 * Resolves a UI locator for a screen. The resolution uses the connection, target definition,
	 * field values and any legacy options.
	 */
	IUiLocatorResolution resolveLocator(IUiLocatorResolutionContext locatorResolutionContext, IConnectionDetails connectionDetails, IUiTargetValue dtoDef,
			IUiLocatorValue locatorValue, String screenName, Map<String, IValue> values, Map<String, Object> legacyOptions);

}
