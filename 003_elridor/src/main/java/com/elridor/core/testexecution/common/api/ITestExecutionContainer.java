package com.elridor.core.testexecution.common.api;

import com.elridor.core.connection.api.IImplementsTestItemTransactions;
import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPortableValueReference;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.IConnectionStateUpdater;
import com.elridor.core.testapi.ILoginResult;
import com.elridor.core.testapi.IManagedResourceManager;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestArtifact;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.ITestFunctionExecutionResult;
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testapi.TestApiExecutionStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents a single Test Execution Container. This is the interface through which Java functions can be discovered
 * and invoked and Page Object metadata can be discovered.
 */
public interface ITestExecutionContainer extends IHasId, IManagedResourceManager, IImplementsTestItemTransactions {

	/**
	 * @return The Id pre-allocated to the container by the Test Execution Service that the container will use when
	 * it reports back to the service.
	 */
	int getAllocatedId();

	/**
	 * Current lifecycle state of the container, as one of the values in the nested Status enum.
	 */
	Status getStatus();

	/**
	 * Listeners registered here are dropped again through removeListener.
	 */
	void addListener(ITestExecutionContainerListener listener);

	void removeListener(ITestExecutionContainerListener listener);

	/**
	 * @param classLoader  Provar maintains a ClassLoader instance that is dedicated to the currently open Test Project and
	 * is intended to be used to load artefacts in the Test Project (e.g. Page Object implementations and
	 * anything they depend on).<br/>
	 */
	void setClassLoader(ClassLoader classLoader);

	/**
	 * Provide Logger for logging test execution information.
	 * @param tecLogger Test execution container logger instance
	 */
	void setTecLogger(Logger tecLogger);
	
	/**
	 * Provide Logger for capturing test messages.
	 * @param testLogger Test logger instance
	 */
	void setTestLogger(Logger testLogger);

	
	/**
	 * When called, the Test Execution Container should attempt to connect to the appropriate endpoint in Provar
	 * and then acknowledge that connection to Provar. This will allow the Container to become active in Provar so
	 * that it can receive requests to discover metadata and to execute Test API invocations. The container should
	 * attempt to discover all of the metadata that it can find - potentially performing a hot-swap of the Page
	 * Object implementations, controls, etc.
	 * 
	 * @param allocatedTestExecutionContainerId - Id allocated to this container; it becomes the container's id.
	 * @param projectPlugin - True if Test APIs and Test Functions load from the Test Project's classes.
	 * @param seleniumPlugin - True if Test APIs, Page Objects, Page Controls, page strategies and Web Components
	 * load from the Test Project's classes.
	 */
	ITestExecutionContainerMetadata completeConnection(int allocatedTestExecutionContainerId, boolean projectPlugin, boolean seleniumPlugin);

	/**
	 * Refresh the metadata loaded.
	 * 
	 * @param refreshTestApis If true, the Test API classes are loaded afresh.
	 * @param refreshTestFunctions If true, the Test Function classes are loaded afresh.
	 * @param refreshPageObjects If false, UI Page Object classes will not be 'refreshed' (i.e. hot-swapped).
	 * @return The metadata found within the Test Project.<br/>
	 */
	ITestExecutionContainerMetadata refresh(boolean refreshTestApis, boolean refreshTestFunctions, boolean refreshPageObjects);

	/**
	 * These getters cover the same kinds of metadata that ITestExecutionContainerMetadata carries
	 * from completeConnection and refresh.
	 */
	Collection<ITestApi> getAvailableTestApis();

	Collection<ITestFunction> getAvailableTestFunctions();

	Collection<IPageObject> getAvailablePageObjects();
	
	Collection<IPageControl> getAvailablePageControls();

	Collection<IPageWaitClass> getAvailablePageWaits();

	Collection<IPageStrategy> getAvailablePageStrategies();

	Collection<IWebComponent> getAvailableWebComponents();

	/**
	 * Runs one Test API invocation. The caller supplies the API's execution status and the status
	 * of the clause run last. The two booleans say whether the API's setup and teardown methods
	 * run. Failures surface as TestError.
	 */
	ITestApiExecutionResult invokeTestApi(ITestExecutionContext executionContext,
			ITestApiReference testApiReference,
			TestApiExecutionStatus testApiExecutionStatus,
			TestApiExecutionStatus clauseExecutionStatus,
			boolean invokeSetup,
			boolean invokeTeardown,
			FailureBehaviour failureBehaviour,
			List<IParameter> parameters) throws TestError;
			
	ITestFunctionExecutionResult invokeTestFunction(ITestExecutionContext executionContext, IIdentifier functionId) throws TestError;
	/**
	 * Takes the same Test API reference and parameter list as invokeTestApi, so the artifacts can
	 * be captured for that same call.
	 */
	List<ITestArtifact> captureFailureArtifacts(ITestExecutionContext executionContext, ITestApiReference testApiReference, List<IParameter> parameters) throws TestError;

	/**
	 * The resource is the one held by the variable with this name at the given scope level.
	 */
	void releaseManagedResource(ITestExecutionContext executionContext, int atScopeLevel, String name);

	/**
	 * Turns portable value references into primitive values.
	 */
	List<IPrimitiveValue> getValues(List<IPortableValueReference> valueReferences);
	/**
	 * Returns raw bytes for the given path.
	 */
	byte[] getImage(String path);

	/**
	 * Gracefully exit the JVM.
	 *
	 * @param runtimeConfiguration The Runtime Configuration in use.
	 */
	void exit(IRuntimeConfiguration runtimeConfiguration);

	/**
	 * Set the path to the 'core bundle' folder. The 'core bundle' contains Java Functions related to the fundamental
	 * Provar functionality needed for every Test Project - for example it contains the Test Api implementations and
	 * the UI function implementations).
	 *
	 * @param coreBundlePath The path to the core bundle.
	 */
	void setCoreBundlePath(String coreBundlePath);

	/**
	 * Provide the path to the current Test Project. The Test Execution Controller will communicate this path to the Test
	 * Execution Container to allow it to establish the starting context for Test Execution.
	 *
	 * @param testProjectPath The path the current Test Project.
	 */
	void setTestProjectPath(String testProjectPath);
	/**
	 * This is one of several path setters that the controller calls before execution begins.
	 */
	void setChromeExecutablePath(String chromeExecutablePath);
	
	/**
	 * Set the path to where the WebDriver implementation is installed
	 * @param seleniumLibPath The fully qualified path of the library. 
	 */
	void setSeleniumLibPath(String seleniumLibPath);
	
	/**
	 * Sets the browser selection used by this container. Compare
	 * setWebBrowserConfigurationProvider, which supplies configurations on demand.
	 */
	void setWebBrowserConfiguration(ISelectedBrowserConfiguration webBrowserConfiguration);

	/**
	 * Sets the run mode that applies to later invocations.
	 */
	void setRunMode(RunMode runMode);

	/**
	 * Set the path of the Chrome extension folder if we have just passed it from Provar
	 * @param chromeExtensionPath
	 */
	void setChromeExtensionPath(String chromeExtensionPath);

	/**
	 * This is a separate extension path from the one given to setChromeExtensionPath.
	 */
	void setTableMappingExtensionPath(String tableMappingExtensionPath);

	/**
	 * Sets the URL the Chrome extension uses to connect.
	 */
	void setChromeExtensionConnectUrl(String chromeExtensionConnectUrl);
	
	/**
	 * Set the path of the TestProjectCachePath folder 
	 * @param testProjectCachePath
	 */
	void setTestProjectCachePath(String testProjectCachePath);

	/**
	 * Set the Key/Value pairs that will be used to 'make URLs concrete' in the current Test Project.
	 *
	 * @param runTimeConfigurationProperties
	 */
	void setRunTimeConfigurationProperties(Map<String, String> runTimeConfigurationProperties);

	/**
	 * Sets the folder that receives test artifacts. Compare setTestArtifactManager.
	 */
	void setTestArtifactsPath(String testArtifactsPath);

	/**
	 * Set the object that provides details about Connections.
	 *
	 * @param connectionDetailsProvider
	 */
	void setConnectionDetailsProvider(IConnectionDetailsProvider connectionDetailsProvider);

	/**
	 * Sets the provider the container asks for browser configurations.
	 */
	void setWebBrowserConfigurationProvider(IWebBrowserConfigurationProvider webBrowserConfigurationProvider);

	/**
	 * Sets the object the container uses to report connection state changes.
	 */
	void setConnectionStateUpdater(IConnectionStateUpdater connectionStateUpdater);

	/**
	 * Extra parameters for the operation on a connection, derived from its details.
	 */
	Collection<IParameter> getAdditionalConnectionParameters(String operation, IConnectionDetails connectionDetails);

	void setUiScreenMappingManager(IUiScreenMappingManager uiScreenMappingManager);

	void setTestArtifactManager(ITestArtifactManager testArtifactManager);

	void setValueDisposalManager(IValueDisposalManager valueDisposalManager);

	/**
	 * Performs an SSO login against loginUrl using the given connection properties.
	 */
	ILoginResult doSsoLogin(IRuntimeConfiguration runtimeConfiguration, String loginUrl, Map<String, String> connectionProperties);

	/**
	 * The onOrAfterUtc argument takes the same kind of value that page strategies expose through
	 * getLastHotSwapUtc.
	 */
	void waitForPageObjectToHotSwap(ITestExecutionContext executionContext, String pageObjectId, long onOrAfterUtc, long timeoutMs);
	
	/**
	 * Port exposed by the container for debugging.
	 */
	int getDebugPort();

	/**
	 * Names of the test run monitors. ITestExecutionContainerMetadata carries the same kind of
	 * list.
	 */
	List<String> getAvailableTestRunMonitors();

	/**
	 * Sets the object that provides details about browser and device related tooling.
	 * Must be set before using the browser tooling manager to run any tests.
	 */
	void setBrowserToolingManager(IBrowserToolingManager browserToolingManager);

	/**
	 * Connection properties for the given connection value, resolved within the execution context.
	 */
	List<INameAndValue> getInternalConnectionProperties(ITestExecutionContext executionContext, IValue connection);

	//****************************************************************************************************
	// Nested Types
	//****************************************************************************************************

	enum Status {
		/**
		 * Constant names are lower case, and name() and valueOf use them exactly as spelled.
		 * Renaming or reordering the constants changes those strings and the ordinal() values.
		 */
		unstarted,
		stopped,
		stopping,
		starting,
		started,
		failed,
		disabled,
		testStarting,
		refreshing
	}
}
