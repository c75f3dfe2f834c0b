package com.elridor.core.testexecution.common.api;

import com.elridor.core.connection.api.IImplementsTestItemTransactions;
import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPortableValueReference;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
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
 * Hosts test execution. It lists the Test APIs, functions and page objects it offers and runs
 * them. Status changes go to registered listeners.
 */
public interface ITestExecutionContainer extends IHasId, IManagedResourceManager, IImplementsTestItemTransactions {
    /**
     * Lifecycle states of a container. Listeners receive the old and the new value when the status
     * changes.
     */
    enum Status {
        unstarted, stopped, stopping, starting, started, failed, disabled, testStarting, refreshing
    }

    int getAllocatedId();
    Status getStatus();
    
    void addListener(ITestExecutionContainerListener listener);
    void removeListener(ITestExecutionContainerListener listener);

    void setClassLoader(ClassLoader classLoader);
  
    void setTecLogger(Logger tecLogger);
    void setTestLogger(Logger testLogger);

    /**
     * Finishes connecting and returns metadata describing what the container offers. The id
     * allocated to the container becomes its id; the two flags say whether Test APIs and Test
     * Functions, and the Selenium page classes, load from the Test Project's classes.
     */
    ITestExecutionContainerMetadata completeConnection(int allocatedTestExecutionContainerId, boolean projectPlugin, boolean seleniumPlugin);
    /**
     * The three flags choose what is loaded afresh: Test APIs, Test Functions and Page Objects.
     */
    ITestExecutionContainerMetadata refresh(boolean refreshTestApis, boolean refreshTestFunctions, boolean refreshPageObjects);

    Collection<ITestApi> getAvailableTestApis();
    Collection<ITestFunction> getAvailableTestFunctions();
    Collection <IPageObject> getAvailablePageObjects();
    Collection <IPageControl> getAvailablePageControls();
    Collection <IPageWaitClass> getAvailablePageWaits();

    /**
     * Runs one Test API with the given parameters. The caller supplies the API's execution status
     * and the status of the clause run last; the two flags say whether the API's setup and
     * teardown methods run. failureBehaviour governs what happens on failure, and errors surface
     * as TestError.
     */
    ITestApiExecutionResult invokeTestApi(ITestExecutionContext testExecutionContext, ITestApiReference testApiReference,
                                          TestApiExecutionStatus testApiExecutionStatus, TestApiExecutionStatus clauseExecutionStatus,
                                          boolean invokeSetup, boolean invokeTeardown,
                                          FailureBehaviour failureBehaviour, List<IParameter> parameters) throws TestError;

    ITestFunctionExecutionResult invokeTestFunction(ITestExecutionContext testExecutionContext, IIdentifier testFunctionId) throws TestError;

    /**
     * Collects artifacts after a failure, taking the same reference and parameters as the Test API
     * call they describe.
     */
    List<ITestArtifact> captureFailureArtifacts(ITestExecutionContext testExecutionContext, ITestApiReference testApiReference, List<IParameter> parameters) throws TestError;

    /**
     * The resource is the one held by the variable with this name at the given scope level.
     */
    void releaseManagedResource(ITestExecutionContext testExecutionContext, int atScopeLevel, String name);

    /**
     * Resolves portable value references to their primitive values.
     */
    List<IPrimitiveValue> getValues(List<IPortableValueReference> valueReferences);

    byte[] getImage(String value);

    void exit(IRuntimeConfiguration runTimeContext);



    // Configuration methods
    void setCoreBundlePath(String coreBundlePath);
    void setTestProjectPath(String testProjectPath);
    void setChromeExecutablePath(String chromeExecutablePath);
    void setSeleniumLibPath(String seleniumLibPath);
    void setWebBrowserConfiguration(ISelectedBrowserConfiguration selectedWebBrowserConfiguration);

    void setRunMode(RunMode runMode);
    void setChromeExtensionPath(String chromeExtensionPath);
    void setTableMappingExtensionPath(String tableMappingExtensionPath);
    void setChromeExtensionConnectUrl(String chromeExtensionConnectUrl);
    void setTestProjectCachePath(String testProjectCachePath);
    void setRunTimeConfigurationProperties(Map<String, String> runTimeConfigurationProperties);
    void setTestArtifactsPath(String testArtifactsPath);


    /**
     * These providers and managers supply connection, browser, artifact and UI-mapping services
     * the container relies on.
     */
    void setConnectionDetailsProvider(IConnectionDetailsProvider connectionDetailsProvider);
    void setWebBrowserConfigurationProvider(IWebBrowserConfigurationProvider browserConfigurationProvider);
    void setConnectionStateUpdater(IConnectionStateUpdater connectionStateUpdater);
    Collection<IParameter> getAdditionalConnectionParameters(String operation, IConnectionDetails connectionDetails);
	void setUiScreenMappingManager(IUiScreenMappingManager uiScreenMappingManager);
	void setTestArtifactManager(ITestArtifactManager testArtifactManager);
	void setValueDisposalManager(IValueDisposalManager valueDisposalManager);

	/**
	 * ssoFields holds the named field values used for the SSO login called ssoName.
	 */
	ILoginResult doSsoLogin(IRuntimeConfiguration runTimeConfiguration, String ssoName, Map<String, String> ssoFields);
	/**
	 * Waits until the page object is hot-swapped on or after the given time, or the timeout
	 * passes.
	 */
	void waitForPageObjectToHotSwap(ITestExecutionContext tc, String pageObjectId, long onOrAfterUtc, long timeoutMs);

	int getDebugPort();
	List<String> getAvailableTestRunMonitors();
	void setBrowserToolingManager(IBrowserToolingManager browserToolingManager);
}
