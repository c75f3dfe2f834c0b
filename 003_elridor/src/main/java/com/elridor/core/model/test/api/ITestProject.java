package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasOutputArguments;
import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IHasSecureStoreLocation;
import com.elridor.core.model.base.api.IHasTagTypes;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IImageProvider;
import com.elridor.core.model.base.api.IOutputArgument;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ITagTreeItem;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.serialization.api.IPortable;

import java.io.File;
import java.net.URL;
import java.util.List;

public interface ITestProject
	extends
		IHasTitle,
		IHasDocumentation,
		IPortable,
		IHasSecureStoreLocation,
		IConnectionTreeItem,
		IEffectiveTestVariableProvider,
		IHasConnectionClasses,
		IHasTagTypes,
		ITagTreeItem,
		IUiScreenMappingManager,
		ITestFunctionManager,
		IImageProvider,
		IResourceUrlProvider,
		IHasSecretsEncryption
	{

	/**
	 * Is the project read-only
	 */
	boolean isReadOnly();

	/**
	 * Get the relative path of the project's configuration directory
	 */
	String getRelativeConfigPath();

	/**
	 * Get the relative path of the project's tests directory
	 */
	String getRelativeTestsPath();

	/**
	 * Get the relative path of the project's test plans directory
	 */
	String getRelativeTestPlansPath();

	/**
	 * Get the relative path of the project's templates directory
	 */
	String getRelativeTemplatesPath();

	/**
	 * Get the currently selected test environment name
	 */
	String getSelectedTestEnvironmentName();

	/**
	 * Set the currently selected test environment name
	 */
	void setSelectedTestEnvironmentName(String value);

	/**
	 * Get the currently selected browser configuration name
	 */
	String getSelectedBrowserConfigurationName();

	/**
	 * Set the currently selected browser configuration name
	 */
	void setSelectedBrowserConfigurationName(String value);

	/**
	 * Get the currently selected browser provider name
	 */
	String getSelectedBrowserProviderName();

	/**
	 * Set the currently selected browser provider name
	 */
	void setSelectedBrowserProviderName(String value);

	/**
	 * Get the currently selected browser provider's device name
	 */
	String getSelectedBrowserProviderDeviceName();

	/**
	 * Set the currently selected browser provider's device name
	 */
	void setSelectedBrowserProviderDeviceName(String value);

	/**
	 * Get the currently selected web browser type
	 */
	WebBrowserType getSelectedWebBrowserType();

	/**
	 * Get the currently selected browser provider
	 */
	IBrowserProvider getSelectedBrowserConfiguration();

	/**
	 * Set the selected web browser type
	 */
	void setSelectedWebBrowserType(WebBrowserType value);

	/**
	 * Get the list of test environments
	 */
	List<ITestEnvironment> getTestEnvironments();

	/**
	 * Are secret test environments needed for test plans
	 */
	boolean isTestPlanSecretTestEnvironmentsNeeded();

	/**
	 * Set the list of test environments
	 */
	void setTestEnvironments(List<ITestEnvironment> value);

	/**
	 * Add a test environment to the list of test environments
	 */
	void addTestEnvironment(ITestEnvironment value);

	/**
	 * Remove a test environment from the list of test environments
	 */
	void removeTestEnvironment(ITestEnvironment value);

	/**
	 * Get the list of test applications
	 */
	List<ITestApplication> getTestApplications();

	/**
	 * Set the list of test applications
	 */
	void setTestApplications(List<ITestApplication> value);

	/**
	 * Add a test application to the list of test applications
	 */
	void addTestApplication(ITestApplication value);

	/**
	 * Remove a test application from the list of test applications
	 */
	void removeTestApplication(ITestApplication value);

	/**
	 * Get the list of test variables
	 */
	List<ITestVariable> getTestVariables();

	/**
	 * Set the list of test variables
	 */
	void setTestVariables(List<ITestVariable> value);

	/**
	 * Add a test variable to the list of test variables
	 */
	void addTestVariable(ITestVariable value);

	/**
	 * Remove a test variable from the list of test variables
	 */
	void removeTestVariable(ITestVariable value);

	/**
	 * Get the list of browser configurations
	 */
	List<IBrowserConfiguration> getBrowserConfigurations();

	/**
	 * Set the list of browser configurations
	 */
	void setBrowserConfigurations(List<IBrowserConfiguration> value);

	/**
	 * Add a new browser configuration to the list of browser configurations
	 */
	void addBrowserConfiguration(IBrowserConfiguration browserConfiguration);

	/**
	 * Remove a browser configuration from the list of browser configurations
	 */
	void removeBrowserConfiguration(IBrowserConfiguration browserConfiguration);

	/**
	 * Add a test item listener
	 */
	void addTestItemListener(ITestItemListener listener);

	/**
	 * Remove a test item listener
	 */
	void removeTestItemListener(ITestItemListener listener);

	/**
	 * Notify listeners that test item has been added
	 */
	void fireTestItemAdded(ITestItem testItem);

	/**
	 * Notify listeners that test item has been removed
	 */
	void fireTestItemRemoved(ITestItemContainer parent, ITestItem testItem);

	/**
	 * Notify listeners that test item has been updated
	 */
	void fireTestItemUpdated(ITestItem testItem);

	/**
	 * Get the test API with the given identifier
	 */
	ITestApi getTestApi(IIdentifier identifier);

	/**
	 * Get proposals for test variables
	 */
	List<ValueProposal> getTestVariableProposals();

	/**
	 * Get proposals for possible values of test value for the specific argument
	 */
	List<ValueProposal> getTestValueProposalsForArgument(
		ITestItem context,
		IParameter argument,
		IValue testValue);

	/**
	 * Get field proposals for the given source
	 */
	List<ValueProposal> getFieldProposalsForArgument(
		ITestItem testItem,
		List<String> fieldSourceLabelPath);

	/**
	 * Get proposals for function calls
	 */
	List<ValueProposal> getFunctionCallProposals();

	/**
	 * Get connection variable name proposals for the specific argument
	 */
	List<ValueProposal> getConnectionVariableNameProposalsForArgument(
		ITestItem context,
		IParameter argument,
		IValue testValue,
		String[] existingFieldNames,
		boolean fieldNamesIncludeVariableValue);

	/**
	 * Get the absolute path of the project directory
	 */
	String getAbsoluteProjectPath();

	/**
	 * Get the absolute path, given a relative path based on the project directory
	 */
	String toAbsolutePath(String relativePath);

	/**
	 * Get the relative path, based on the project directory, of the absolute path
	 */
	String toRelativePath(String absolutePath);

	/**
	 * Get the test plugin that implements a test API
	 */
	ITestPlugin getTestPluginForTestApi(IIdentifier testApiIdentifier);

	/**
	 * Get the file for saving a test case to
	 */
	File getFileForTestCase(ITestCase testCase);

	/**
	 * Load the test case from the file
	 */
	ITestCase loadTestCase(File file) throws Exception;

	/**
	 * Make a test clause with the given clause category
	 */
	ITestClause makeTestClause(ITestApiClause clauseCategory);

	/**
	 * Make a test api parameter with the given value path
	 */
	ITestApiParameter makeTestApiParameter(String valuePath);

	/**
	 * Make an api call with the given test api id
	 */
	IApiCall makeApiCall(IIdentifier testApiId);

	/**
	 * Get the parameter for an argument
	 */
	IParameter getParameter(IHasArguments callHolder, IArgument argument);

	/**
	 * Get the parameter for an output argument
	 */
	IParameter getParameter(
		IHasOutputArguments callHolder,
		IOutputArgument argument);

	/**
	 * Link the parameter to the given value holder
	 */
	void setLinkedToHasValueUrl(IParameter parameter, IHasValue hasValue);

	/**
	 * Set the default value of the value holder for the parameter
	 */
	void setDefaultValue(IHasValue hasValue, IParameter parameter);

	/**
	 * Get the test case with the given identifier
	 */
	ITestCase getTestCase(IIdentifier testCaseId);

	/**
	 * Find the connection with the specified connection name
	 */
	IConnection findConnection(String connectionName);

	/**
	 * Get the test function with the given identifier
	 */
	ITestFunction getTestFunction(IIdentifier functionId);

	/**
	 * Get the test function with the given function name
	 */
	@Override
	ITestFunction getTestFunction(String functionName);

	/**
	 * Get the test variable with the given variable name
	 */
	ITestVariable getTestVariable(String variableName);

	/**
	 * Get the effective connection url
	 */
	IConnectionUrl getEffectiveConnectionUrl(IConnection connection);

	/**
	 * Get the cache path of the test project
	 */
	String getTestProjectCachePath();

	/**
	 * Get a title for an api call
	 */
	String getApiCallTitle(IApiCall apiCall);

	/**
	 * Get a title for an test case call
	 */
	String getTestCaseCallTitle(ITestCaseCall testCaseCall);

	/**
	 * Get the path to the browser executable
	 */
	String getBrowserExecutablePath();

	/**
	 * Set the path to the browser executable
	 */
	void setBrowserExecutablePath(String value);

	/**
	 * Get the browser profile path
	 */
	String getBrowserProfilePath();

	/**
	 * Set the browser profile path
	 */
	void setBrowserProfilePath(String value);

	/**
	 * Get the browser debug port
	 */
	int getBrowserDebugPort();

	/**
	 * Set the browser debug port
	 */
	void setBrowserDebugPort(int value);

	/**
	 * Get the runtime configuration
	 */
	IRuntimeConfiguration getRuntimeConfiguration();

	/**
	 * Does the test item have a breakpoint?
	 */
	boolean hasBreakpoint(ITestItem testItem);

	/**
	 * Set or clear the breakpoint marker for the test item
	 */
	void setBreakpoint(ITestItem testItem, boolean breakpoint);

	/**
	 * Make logged url readable if necessary.
	 */
	String resolveLoggedUrl(String url, boolean markStart);

	/**
	 * Gets an object of the given class name, or the class itself, to access a
	 * static field on. Returns null if not found or error
	 */
	Object getConfiguredTagClass(String className);

	/**
	 * Gets the url of a local resource given a folder relative path, or null if not
	 * found
	 */
	@Override
	URL getResourceUrl(String folderRelativePath);

	/**
	 * Register a test case listener
	 */
	void addTestCaseListener(ITestCaseListener testCaseListener);

	/**
	 * Unregister a test case listener
	 */
	void removeTestCaseListener(ITestCaseListener testCaseListener);

	/**
	 * Start the Test Builder on the given port
	 */
	void startTestBuilder(int port);

	/**
	 * Close the Test Builder
	 */
	void closeTestBuilder();

	/**
	 * Start the web socket server
	 */
	void startWebSocketServer();

	/**
	 * End a Test Builder session
	 */
	void endTestBuilderSession(int sessionId);

	/**
	 * Gets the plugin path provider
	 */
	IPluginPathProvider getPluginPathProvider();

	/**
	 * Get the types of test run monitor to be used during the test run
	 */
	List<String> getTestRunMonitors();

	/**
	 * Get the bin directory URL
	 */
	URL getBinPath();

	/**
	 * Get the browser tooling manager
	 */
	IBrowserToolingManager getBrowserToolingManager();

	/**
	 * Get the browser providers for this test project
	 */
	List<IBrowserProvider> getBrowserProviders();

	/**
	 * Get a browser provider for this test project with the given name
	 */
	IBrowserProvider getBrowserProvider(String name);

	/**
	 * Add a browser provider for this test project
	 */
	void addBrowserProvider(IBrowserProvider provider);

	/**
	 * Remove a browser provider for this test project
	 */
	void removeBrowserProvider(IBrowserProvider provider);

	/**
	 * Get the browser applications for this test project
	 */
	List<IBrowserApplication> getBrowserApplications();

	/**
	 * Get a browser application for this test project
	 */
	IBrowserApplication getBrowserApplication(String name);

	/**
	 * Add a browser application for this test project
	 */
	void addBrowserApplication(IBrowserApplication browser);

	/**
	 * Remove a browser application for this test project
	 */
	void removeBrowserApplication(IBrowserApplication browser);

	/**
	 * Get the test plan item for the given file
	 */
	ITestPlanItem getTestPlanItem(File testPlanFile);

	/**
	 * Get the connection with the given identifier
	 */
	IConnection getConnection(IIdentifier idReference);

	/**
	 * Get the connection with the given name
	 */
	IConnection getConnection(String connectionName);

	/**
	 * Get the connection details object for the connection and url.
	 *
	 * @param connection the connection
	 * @param url the connection url
	 */
	IConnectionDetails getConnectionDetails(IConnection connection, IConnectionUrl url);

	/**
	 * Get the connection details object for the connection and url.
	 *
	 * @param connection the connection
	 * @param url the connection url
	 * @param isAbstract whether abstract connection details are wanted
	 */
	IConnectionDetails getConnectionDetails(IConnection connection, IConnectionUrl url, boolean isAbstract);
}
