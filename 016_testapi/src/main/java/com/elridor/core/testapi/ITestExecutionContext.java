package com.elridor.core.testapi;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.ILogRecordParentManager;
import com.elridor.core.model.base.api.IProvarValueAdapter;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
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

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Runtime context of a test run. It joins the inherited providers with stored values, artifacts,
 * connection and UI operations, and error tracking.
 */
public interface ITestExecutionContext extends  IConnectionDetailsProvider
										      ,IConnectionStateUpdater
											  ,IManagedResourceManager
											  ,IUiRuntimeConfiguration
											  ,ITestApiParameterDetailsProvider
									          ,ILogRecordParentManager
									          ,IWebBrowserConfigurationProvider
											  {
	/**
	 * Shared length limit. toString(Object, int) takes its own limit per call.
	 */
	public static final int MAX_TOSTRING_LENGTH = 1000;

	int getRunId();
	
	int getCurrentUpdateSeq();
	
	IMessageSupport getMessageSupport();

	/**
	 * The scope here is a plain Object, while setValue takes a ValueScope.
	 */
	Object getValue(String key, Object scope);
	void setValue(String key, Object value, ValueScope valueScope);

	/**
	 * Controls how the method's parameter objects are passed to child test api implementations.
	 * 
	 * @param propertyName - the field parameter value to set
	 * @param childValue - the runtime version of the parameter it needs to pass to child implementations.
	 */
	void setChildParameter(String propertyName, Object childValue);

	/**
	 * @return - the class loader used to load test api classes.
	 */
	ClassLoader getClassLoader();

	/**
	 * Write a line of textual data to a new or existing named artifact.
	 * 
	 * @param artifactRelativePath - the artifact relative path name (e.g. process.csv)
	 * @param content - the new line to append to the artifact.
	 * @param isLastInRecord - the new line represents the end of a text record.
	 *   
	 * @return the full path of the file written.
	 */
	String writeTestArtifactLine( String artifactRelativePath, String content, boolean isLastInRecord);
	/**
	 * Returns a 0 based list of the lines of text currently in the file.
	 * 
	 * @param artifactRelativePath - the path of the file to read lines from.
	 * 
	 * @return the list (0 based) of the lines of text.
	 */
	List<String> readTestArtifactLines(String artifactRelativePath);

	/**
	 * Get the contents of a file over HTTP/HTTPS into a byte array.
	 * 
	 * @param url - the URL of the file to fetch.
	 * 
	 * @return the content of the remote file.
	 * @throws TestError - unable to fetch the contents of the file at the specified URL.
	 */
	byte[] fetchUrlContents(String url) throws TestError;

	/**
	 * Produce a human readable string from an object.
	 * 
	 * @param object
	 * 
	 * @return the string which describes the passed object
	 */
	String toString(Object object);
	/**
	 * Same as toString(Object), with the caller choosing the length limit.
	 */
	String toString(Object object, int maxLength);

	/**
	 * Perform an operation on a connection and return the result to the caller.
	 * 
	 * @param operation - the operation to perform on the connection
	 * @param arguments - the arguments to pass to the operation
	 * 
	 * @return the result of the operation.
	 */
	Object doConnectionOperation(String typeName, boolean create, String operation, Map<String, Object> arguments);
	/**
	 * Runs the operation on a connection already in hand, rather than one found by type name.
	 */
	Object doConnectionOperation(IRuntimeConnection runtimeConnection, String typeName, String operation, Map<String, Object> parameters);
 

	/**
	 * Return the IRuntimeConnection instance of type for the named connection (if it exists).
	 * 
	 * @param <T> - the type of IRuntimeConnection subclass to return
	 * @param typeName - the name of the connection whose connection should be returned 
	 * 
	 * @return the IRuntimeConnection instance for the named connection or <code>null</code> if it does not exist.
	 */
	<T extends IRuntimeConnection> T getRuntimeConnection(String typeName, boolean create, boolean connect);
	/**
	 * Takes the run id explicitly, alongside the inherited state updater.
	 */
	void updateConnectionState(int runId, IConnectionState state);
	/**
	 * First overload takes a type name and a single message. The second takes a topic with brief
	 * and detail texts.
	 */
	IConnectionState createConnectionState(IConnectionDetails connectionDetails, String typeName, IConnectionState.ConnectionStatus status, String message, IConnectionState.Counter[] counters, String[] artefacts);
	IConnectionState createConnectionState(IConnectionDetails details, String topic, String valueBrief, IConnectionState.ConnectionStatus status, String valueDetail, IConnectionState.Counter[] counters, String[] artefacts);

	/**
	 * Perform a UI operation on the named connection.
	 *
	 * @param operation - the operation to perform
	 * @param connectionName - the name of the connection to operate against
	 * @param arguments - the arguments to pass to the operation
	 */
	void doUiOperation(String operation, String connectionName, String connectionPath, Map<String, Object> arguments);

	/**
	 * Returns the full path of the project
	 *
	 * @return - the full path of the project
	 */
	String getProjectPath();

	/*
	 * Get the UI mapping for the given screen mapping name
	 */
	IUiScreenMapping getScreenMapping(String name);

	IUiScreenMappingManager getUiScreenMappingManager();

	/**
	 * Write a test artifact to a file.
	 *
	 * @param testArtifactType - the type of test artifact to write
	 * @param testName - the name of the test whose test artifact is being written
	 * @param runName - identifies the test run.
	 * @param relativePath - the relative path of the file to write
	 * @param timeForAge - the time that will be used as the creation time
	 * @param content - the content of the file to write
	 */
	void writeTestArtifact(TestArtifactType testArtifactType, String testName, String runName, String relativePath, long timeForAge, byte[] content);

	FailureBehaviour getFailureBehaviour();

	/**
	 * The flags and adapters are passed per call. The second overload also takes an explicit row
	 * number.
	 */
	Object applyRowLocator(IValue rowLocatorValue, Object returned, boolean okIfNoEvidence, boolean okOnMultiple, boolean okOnAmbiguous, IProvarValueAdapter... adapters);
	Object applyRowLocator(int rowNumber, IValue rowLocatorValue, Object returned, boolean okIfNoEvidence, boolean okOnMultiple, boolean okOnAmbiguous, IProvarValueAdapter... adapters);

	boolean isErrorsEncountered();
	/**
	 * Paired with isErrorsEncountered, which reads what this call records.
	 */
	void errorEncountered();

	RunMode getRunMode();
	Object doUrlOperation(IUrlTargetValue urlTarget, String operation, Map<String, Object> arguments);

	boolean isTestCaseSuccessful();

	/**
	 * Errors of the current test case. getTestRunErrors holds one list per entry added through
	 * addTestRunErrors.
	 */
	List<String> getCurrentTestCaseErrors();
	List<List<String>> getTestRunErrors();

	void addTestRunErrors( Collection<String> testCaseErrors);

	/**
	 * May block. Callers must handle InterruptedException as well as resolution failures.
	 */
	IValue resolveValue(IValue value) throws ValueResolutionFailure, InterruptedException;

	/**
	 * Returned as a plain Object to be used as a shared lock.
	 */
	Object getTestExecutionMutex();

	/**
	 * Resolve a UI locator.
	 *
	 * @param connectionDetails: provides the connection details
	 * @param locatorValue: how the resource is located
	 * @param parameters: any additional parameters provided at runtime
	 * @return: the resolved result
	 */
	IUiLocatorResolution resolveLocator(IUiLocatorResolutionContext context, IConnectionDetails connectionDetails, IUiTargetValue targetValue,
			IUiLocatorValue locatorValue, String locator, Map<String, IValue> namedValues, Map<String, Object> parameters);

	void setSelectedBrowserConfiguration(ISelectedBrowserConfiguration selectedBrowserConfiguration);

	ITestArtifactManager getTestArtifactManager();

	/**
	 * Swaps the provider used for connection details, although this context is itself an
	 * IConnectionDetailsProvider.
	 */
	void setConnectionDetailProvider (IConnectionDetailsProvider connectionDetailsProvider);

}
