package com.elridor.core.testexecution.container.java;

import com.elridor.core.connection.api.IImplementsTestItemTransactions;
import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPortableValueReference;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.UnresolvedValueError;
import com.elridor.core.model.base.java.AbstractUriBasedValue;
import com.elridor.core.model.base.java.AnchoredValueImpl;
import com.elridor.core.model.base.java.ConnectionStateImpl;
import com.elridor.core.model.base.java.IdBasedReference;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;
import com.elridor.core.model.ui.api.IUiLocatorResolver;
import com.elridor.core.model.ui.api.IUiLocatorResolverProvider;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.DateSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ICapturesFailureArtifacts;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.IConnectionHandlerProvider;
import com.elridor.core.testapi.IConnectionStateUpdater;
import com.elridor.core.testapi.ILoginResult;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestApiParameterDetailsProvider;
import com.elridor.core.testapi.ITestArtifact;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.ITestFunctionExecutionResult;
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;
import com.elridor.core.testapi.PageObjectClassLoader;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.DialogLocatorStrategy;
import com.elridor.core.testapi.annotations.LabelLocatorStrategy;
import com.elridor.core.testapi.annotations.PageControl;
import com.elridor.core.testapi.annotations.PageObject;
import com.elridor.core.testapi.annotations.PageSectionLocatorStrategy;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.TabLocatorStrategy;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.WebComponent;
import com.elridor.core.testapi.exceptions.TestFailure;
import com.elridor.core.testexecution.common.api.ITestApiReference;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerListener;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerMetadata;
import com.elridor.core.testexecution.common.api.IValueDisposalManager;
import com.elridor.core.testexecution.common.exceptions.TestApiArgumentError;
import com.elridor.core.testexecution.common.exceptions.TestApiInstantiationError;
import com.elridor.core.testexecution.common.exceptions.TestApiParameterNotFoundError;
import com.elridor.core.testexecution.common.java.ConsoleTestLogger;
import com.elridor.core.testexecution.common.java.DialogLocatorStrategyImpl;
import com.elridor.core.testexecution.common.java.LabelLocatorStrategyImpl;
import com.elridor.core.testexecution.common.java.PageControlImpl;
import com.elridor.core.testexecution.common.java.PageObjectImpl;
import com.elridor.core.testexecution.common.java.PageSectionLocatorStrategyImpl;
import com.elridor.core.testexecution.common.java.PageWaitClassImpl;
import com.elridor.core.testexecution.common.java.PortableIdentifierImpl;
import com.elridor.core.testexecution.common.java.TabLocatorStrategyImpl;
import com.elridor.core.testexecution.common.java.TestApiExecutionResultImpl;
import com.elridor.core.testexecution.common.java.TestApiImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContainerMetadataImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.TestFunctionExecutionResultImpl;
import com.elridor.core.testexecution.common.java.TestFunctionImpl;
import com.elridor.core.testexecution.common.java.ValueManagerImpl;
import com.elridor.core.testexecution.common.java.WebComponentImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.openqa.selenium.WebElement;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class TestExecutionContainerImpl implements ITestExecutionContainer, IConnectionHandlerProvider, ITestApiParameterDetailsProvider, IUiLocatorResolverProvider {

    private static final boolean TRACE_DISCOVERY = false;
    private static final boolean TRACE_PAGEOBJECT_HOTSWAPPING = false;

    /**
     * Null until discovery runs. After that it is a fresh list on every discovery.
     */
    public List<String> testRunMonitorClassNames = null;

    private IIdentifier id;
    private int allocatedId;
    private boolean projectPlugin;
    private boolean seleniumPlugin;
    private IReference tecReference;
    /**
     * Test API instances awaiting re-invocation after clause execution, with the most recent on
     * top.
     */
    private Stack<Object> resumeStack = new Stack<Object>();

    private TestApiImpl currentTestApi;
    private List<IParameter> currentGeneratedParameters;
    private Status status = Status.stopped;

    private List<ITestExecutionContainerListener> listeners = new ArrayList<>();

    private Logger tecLogger;
    private Logger testLogger;

    private IWebBrowserConfigurationProvider webBrowserConfigProvider;
    private IConnectionDetailsProvider connectionDetailsProvider;
    private IConnectionStateUpdater connectionStateUpdater;
    private IUiScreenMappingManager uiScreenMappingManager;
    private ITestArtifactManager testArtifactManager;

    private ClassLoader defaultClassLoader;

    private ClassLoader testRunMonitorClassLoader;
    private ClassLoader testApiClassLoader;
    private ClassLoader testFunctionClassLoader;
    private ClassLoader pageObjectClassLoader;
    private ClassLoader pageControlClassLoader;
    private ClassLoader pageStrategyClassLoader;
    private ClassLoader webComponentClassLoader;

    private String testArtifactsPath;
    private String testProjectPath;
    private String coreBundlePath;
    private String chromeExecutablePath;
    private String seleniumLibPath;

    private ISelectedBrowserConfiguration selectedBrowserConfiguration;
    private RunMode runMode;
    private String powPluginPath;
    private String powConnectUrl;
    private Map<String, String> runTimeConfigurationProperties;

    private IBrowserToolingManager browserToolingManager;

    private String testProjectCachePath;

    /**
     * Package names to scan. A trailing ".*" includes sub-packages, and a null or empty list
     * discovers nothing of that kind.
     */
    @Parameter
    public List<String> testRunMonitorPackages;

    @Parameter
    public List<String> testApiPackages;

    @Parameter
    public List<String> testFunctionPackages;

    @Parameter
    public List<String> pageObjectPackages;

    @Parameter
    public List<String> pageControlPackages;

    @Parameter
    public List<String> pageWaitPackages;

    @Parameter
    public List<String> pageStrategyPackages;

    @Parameter
    public List<String> connectionHandlerPackages;

    /**
     * ManagedResource instances.
     */
    private Map<String, IManagedResource> managedResourceMap = new HashMap<>();

    /**
     * Id generator for ManagedResource instances.
     */
    private long nextManagedResourceId = 0L;

    /**
     * Declares and initializes loggers for the test execution process.
     *
     */
    public TestExecutionContainerImpl() {
        // The field starts as stopped, so this first change to starting notifies listeners, of
        // which there are none yet.
        tecLogger = new ConsoleTestLogger("tecLogger", null);
        testLogger = new ConsoleTestLogger("testLogger", null);
        defaultClassLoader = Thread.currentThread().getContextClassLoader();
        this.setStatus(Status.starting);
    }

    /**
     * Sets the testLogger.
     *
     * @param value the testLogger
     */
    public void setTestLogger(final Logger value) {
        testLogger = value;
    }

    /**
     * Gets the testLogger.
     *
     * @return the testLogger
     */
    @Override
    public Logger getTestLogger() {
        return testLogger;
    }

    /**
     * Sets the tecLogger.
     *
     * @param value the tecLogger
     */
    public void setTecLogger(final Logger value) {
        tecLogger = value;
    }

    /**
     * Gets the tecLogger.
     *
     * @return the tecLogger
     */
    protected Logger getTecLogger() {
        return tecLogger;
    }

    /**
     * Sets the connectionDetailsProvider.
     *
     * @param value connectionDetailsProvider
     */
    @Override
    public void setConnectionDetailsProvider(final IConnectionDetailsProvider value) {
        connectionDetailsProvider = value;
    }

    /**
     * Completes the connection of this test execution container.
     *
     * @param allocatedTestExecutionContainerId the id assigned to the test execution container
     * @param projectPlugin true to use project-specific plugins
     * @param seleniumPlugin true to use selenium-related plugins
     * @return meta-data information for the test execution container
     */
    @Override
    public ITestExecutionContainerMetadata completeConnection(final int allocatedTestExecutionContainerId, final boolean projectPlugin,
            final boolean seleniumPlugin) {

        // The id and reference must be set before discovery and before the metadata is built,
        // because both embed this container's id.
        this.allocatedId = allocatedTestExecutionContainerId;
        this.projectPlugin = projectPlugin;
        this.seleniumPlugin = seleniumPlugin;
        this.id = new PortableIdentifierImpl(Integer.toString(allocatedTestExecutionContainerId));
        this.tecReference = new IdBasedReference(this.id);

        // Force discovery
        final Collection<ITestApi> testApis = getAvailableTestApis();
        // The first getter call above ran discovery for every component kind. These calls only
        // read the maps that pass built.
        final Collection<ITestFunction> testFunctions = getAvailableTestFunctions();
        final Collection<IPageControl> pageControls = getAvailablePageControls();
        final Collection<IPageObject> pageObjects = getAvailablePageObjects();
        final Collection<IPageWaitClass> pageWaits = getAvailablePageWaits();
        final Collection<IPageStrategy> pageStrategies = getAvailablePageStrategies();
        final Collection<IWebComponent> webComponents = getAvailableWebComponents();
        final List<String> testRunMonitors = getAvailableTestRunMonitors();

        tecLogger.info("Plug-in container initialisation complete.  Allocated id: " + allocatedTestExecutionContainerId + ", Test Api count: " + testApis.size()
                + ", Test Function count: " + testFunctions.size() + ", Page Object count: " + pageObjects.size() + ", Page Control count: " + pageControls.size()
                + ", Page Wait count: " + pageWaits.size() + ", Page Strategy count: " + pageStrategies.size() + ", Web Component count: " + webComponents.size()
                + ", Test Run Monitor count: " + testRunMonitors.size());

        // Listeners see started only after discovery has finished.
        this.setStatus(Status.started);

        return getMetadata();
    }

    /**
     * Refreshes the API/Data components available to this container.
     *
     * @param refreshTestApis true to refresh Test APIs
     * @param refreshTestFunctions true to refresh Test Functions
     * @param refreshPageObjects true to refresh Page Objects
     * @return meta-data information for the test execution container
     */
    @Override
    public ITestExecutionContainerMetadata refresh(final boolean refreshTestApis, final boolean refreshTestFunctions, final boolean refreshPageObjects) {

        tecLogger.info("Start of refresh.  refreshTestApis: " + refreshTestApis + ", refreshTestFunctions: " + refreshTestFunctions + ", refreshPageObjects: "
                + refreshPageObjects);

        final ITestExecutionContainerMetadata metadata;

        // The whole refresh holds the discovery lock, so lookups cannot observe half-rebuilt maps.
        synchronized (this.installedComponentSync) {

            // Always force the test class loader to be re-created.
            this.testApiClassLoader = null;

            // Clearing a map makes the next getter rebuild every map, not just that one, because
            // discovery always runs in full.
            if (refreshTestApis) {
                installedApiMap = null;
                testApiClassLoader = null;
            }
            if (refreshTestFunctions) {
                installedFunctionMap = null;
                testFunctionClassLoader = null;
            }

            // Old page object and web component maps are kept so that rediscovery can carry over
            // each item's last hot-swap time by id.
            if (refreshPageObjects) {
                if (installedPageObjectMap != null) {
                    prevPageObjectMap = installedPageObjectMap;
                }
                if (installedWebComponentsMap != null) {
                    prevWebComponentMap = installedWebComponentsMap;
                }
                installedPageWaitsMap = null;
                installedPageStrategiesMap = null;
                installedPageObjectMap = null;
                installedPageControlsMap = null;
                installedWebComponentsMap = null;
                pageObjectClassLoader = null;
                // Page control and web component loaders are not cleared here, so those classes
                // keep their cached loader.
                pageStrategyClassLoader = null;
            }
            // Building the metadata calls every getter, so any map cleared above is rediscovered
            // at this point.
            metadata = getMetadata();

            // Every map is non-null here, because getMetadata has just run discovery where needed.
            tecLogger.info("End of refresh.  Test Api count: " + installedApiMap.size() + ", Test Function count: " + installedFunctionMap.size()
                    + ", Page Object count: " + installedPageObjectMap.size() + ", Page Control count: " + installedPageControlsMap.size() + ", Page Waits count: "
                    + installedPageWaitsMap.size() + ", Page Strategy count: " + installedPageStrategiesMap.size() + ", Web Component count: "
                    + installedWebComponentsMap.size() + ", Test Run Monitor count: " + this.getAvailableTestRunMonitors().size());

        }
        return metadata;
    }

    /**
     * Gets the collection of class locators for discovered Test Run Monitors.
     *
     * @return Test Run Monitors
     */
    @Override
    public List<String> getAvailableTestRunMonitors() {
        // Each getter holds the discovery lock and discovers on first use. The returned collection
        // is a live view of the current map and is not a copy.
        synchronized (installedComponentSync) {
            if (testRunMonitorClassNames == null) {
                discoverInstalledComponents();
            }
            return testRunMonitorClassNames;
        }
    }

    /**
     * Gets the collection of Test APIs available to this container.
     *
     * @return Test APIs
     */
    public Collection<ITestApi> getAvailableTestApis() {
        synchronized (installedComponentSync) {
            if (installedApiMap == null) {
                discoverInstalledComponents();
            }
            return installedApiMap.values();
        }
    }

    /**
     * Gets the collection of Test Functions available to this container.
     *
     * @return Test Functions
     */
    public Collection<ITestFunction> getAvailableTestFunctions() {
        synchronized (installedComponentSync) {
            if (installedFunctionMap == null) {
                discoverInstalledComponents();
            }
            return installedFunctionMap.values();
        }
    }

    /**
     * Gets the collection of Page Objects available to this container.
     *
     * @return Page Objects
     */
    public Collection<IPageObject> getAvailablePageObjects() {
        synchronized (installedComponentSync) {
            if (installedPageObjectMap == null) {
                discoverInstalledComponents();
            }
            return installedPageObjectMap.values();
        }
    }

    /**
     * Gets the collection of Page Controls available to this container.
     *
     * @return Page Controls
     */
    public Collection<IPageControl> getAvailablePageControls() {
        synchronized (installedComponentSync) {
            if (installedPageControlsMap == null) {
                discoverInstalledComponents();
            }
            return installedPageControlsMap.values();
        }
    }

    /**
     * Gets the collection of Page Waits available to this container.
     *
     * @return Collection of Page Waits
     */
    public Collection<IPageWaitClass> getAvailablePageWaits() {
        synchronized (installedComponentSync) {
            if (installedPageWaitsMap == null) {
                discoverInstalledComponents();
            }
            return installedPageWaitsMap.values();
        }
    }

    /**
     * Gets the collection of Page Strategies available to this container.
     *
     * @return Page Strategies
     */
    public Collection<IPageStrategy> getAvailablePageStrategies() {
        synchronized (installedComponentSync) {
            if (installedPageStrategiesMap == null) {
                discoverInstalledComponents();
            }
            return installedPageStrategiesMap.values();
        }
    }

    /**
     * Gets the collection of Web Components available to this container.
     *
     * @return Web Components
     */
    public Collection<IWebComponent> getAvailableWebComponents() {
        synchronized (installedComponentSync) {
            if (installedWebComponentsMap == null) {
                discoverInstalledComponents();
            }
            return installedWebComponentsMap.values();
        }
    }

    /**
     * Gets the meta-data for the Test Execution container.
     *
     * @return meta-data info for the container
     */
    private ITestExecutionContainerMetadata getMetadata() {

        // Calling every getter here forces discovery of anything not yet loaded.
        return new TestExecutionContainerMetadataImpl(id, getAvailableTestApis(), getAvailableTestFunctions(), getAvailablePageObjects(), getAvailablePageControls(),
                getAvailablePageWaits(), getAvailablePageStrategies(), getAvailableWebComponents(), getAvailableTestRunMonitors());
    }

    /**
     * Gets any parameters that should be displayed as part of the connection wizard.
     *
     * @param operation the name of the operation
     * @param connectionDetails the parameters input
     * @return the additional values
     */
    @Override
    public Collection<IParameter> getAdditionalConnectionParameters(final String operation, final IConnectionDetails connectionDetails) {
        // Handlers are tried in HashMap order, so when several accept the same operation, which
        // one answers is not defined. Null is returned when none accepts or when the handler
        // throws.
        synchronized (installedComponentSync) {

            if (installedConnectionHandlerMap == null) {
                discoverInstalledComponents();
            }
            try {
                for (final IConnectionHandler handler : installedConnectionHandlerMap.values()) {
                    if (handler.accept(operation, connectionDetails)) {
                        return handler.getAdditionalParameters(operation, connectionDetails);
                    }
                }
                // Handler not found.
                return null;

            } catch (final Exception ex) {
                // Catch and display exceptions on the console
                System.err.println("Exception in getAdditionalConnectionParameters.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Gets additional properties for the specified connection.
     *
     * @param testExecutionContext the runtime context
     * @param connectionValue the connection value
     * @return list of name-value pairs
     */
    @Override
    public List<INameAndValue> getInternalConnectionProperties(final ITestExecutionContext testExecutionContext, final IValue connectionValue) {

        // The connection value must be a ConnectionStateImpl, otherwise a ClassCastException is
        // thrown before any handler is consulted.
        final IConnectionDetails connectionDetails = ((ConnectionStateImpl) connectionValue).getConnectionDetails();
        final IRuntimeConnection runtimeConnection = testExecutionContext.getRuntimeConnection(((ConnectionStateImpl) connectionValue).getVariableName(), true, false);
        synchronized (installedComponentSync) {

            if (installedConnectionHandlerMap == null) {
                discoverInstalledComponents();
            }
            try {
                for (final IConnectionHandler handler : installedConnectionHandlerMap.values()) {
                    // Handlers are asked with a null operation, so they are matched on connection
                    // details alone.
                    if (handler.accept(null, connectionDetails)) {
                        return (List<INameAndValue>) handler.perform(testExecutionContext, "ConnectionDetail", runtimeConnection,
                                connectionDetails, null, null);
                    }
                }
            } catch (final Exception ex) {
                // Catch and display exceptions on the console
                System.err.println("Exception in getInternalConnectionProperties.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                ex.printStackTrace();
            }
            // Handler not found.
            return null;
        }
    }

    /**
     * Gets the id of the Test Execution Container.
     *
     * @return Test Execution Container Id
     */
    @Override
    public IIdentifier getId() {
        return id;
    }

    /**
     * Gets the containers allocated Id
     *
     * @return The allocated Id
     */
    @Override
    public int getAllocatedId() {
        return this.allocatedId;
    }

    /**
     * Sets the id of the Test Execution Container.
     *
     * @param id Test Execution Container Id
     */
    public void setId(final IIdentifier id) {
        this.id = id;
    }

    /**
     * Gets the class loader used in the TestRunMonitor subsystem.
     *
     * @return the test run monitor class loader
     */
    @Override
    public ClassLoader getTestRunMonitorClassLoader() {
        // Each subsystem loader is created once and cached. It is rebuilt only after the field is
        // set back to null, as refresh and setClassLoader do for some of them.
        if (testRunMonitorClassLoader == null) {
            if (projectPlugin || seleniumPlugin) {
                testRunMonitorClassLoader = getProjectBinClassLoader();
            } else {
                testRunMonitorClassLoader = defaultClassLoader;
            }
        }
        return testRunMonitorClassLoader;
    }

    /**
     * Gets the class loader used in the TestAPI subsystem.
     *
     * @return the Test API class loader
     */
    @Override
    public ClassLoader getTestApiClassLoader() {
        if (testApiClassLoader == null) {
            if (projectPlugin || seleniumPlugin) {
                testApiClassLoader = getProjectBinClassLoader();
            } else {
                testApiClassLoader = defaultClassLoader;
            }
        }
        return testApiClassLoader;
    }

    @Override
    public ClassLoader getTestFunctionClassLoader() {
        if (testFunctionClassLoader == null) {
            // With projectPlugin, test functions get their own project loader. Otherwise they
            // share the Test API loader, so a rebuilt API loader is picked up only after this
            // field is also cleared.
            if (projectPlugin) {
                testFunctionClassLoader = getProjectBinClassLoader();
            } else {
                testFunctionClassLoader = getTestApiClassLoader();
            }
        }
        return testFunctionClassLoader;
    }

    /**
     * Gets the class loader used in the Page Object subsystem.
     *
     * @return the page object class loader
     */
    @Override
    public ClassLoader getPageObjectClassLoader() {
        if (pageObjectClassLoader == null) {
            // Page objects, page controls, page strategies and web components use a project loader
            // only when seleniumPlugin is set. Otherwise they share the Test API loader.
            if (seleniumPlugin) {
                pageObjectClassLoader = getProjectBinClassLoader();
            } else {
                pageObjectClassLoader = getTestApiClassLoader();
            }
        }
        return pageObjectClassLoader;
    }

    /**
     * Gets the class loader used in the Page Control subsystem.
     *
     * @return the page control class loader
     */
    public ClassLoader getPageControlClassLoader() {
        if (pageControlClassLoader == null) {
            if (seleniumPlugin) {
                pageControlClassLoader = getProjectBinClassLoader();
            } else {
                pageControlClassLoader = getTestApiClassLoader();
            }
        }
        return pageControlClassLoader;
    }

    /**
     * Gets the class loader used in the Page Strategy subsystem.
     *
     * @return the page strategy class loader
     */
    @Override
    public ClassLoader getPageStrategyClassLoader() {
        if (pageStrategyClassLoader == null) {
            if (seleniumPlugin) {
                pageStrategyClassLoader = getProjectBinClassLoader();
            } else {
                pageStrategyClassLoader = getTestApiClassLoader();
            }
        }
        return pageStrategyClassLoader;
    }

    /**
     * Gets the class loader used in the Web Component subsystem.
     *
     * @return the web component class loader
     */
    @Override
    public ClassLoader getWebComponentClassLoader() {
        if (webComponentClassLoader == null) {
            if (seleniumPlugin) {
                webComponentClassLoader = getProjectBinClassLoader();
            } else {
                webComponentClassLoader = getTestApiClassLoader();
            }
        }
        return webComponentClassLoader;
    }

    /**
     * A new class loader is built on every call, from the project's bin folder, its lib folder and
     * each jar under lib, in that order. The order decides which copy of a class wins. Callers
     * cache the result, so two subsystems share a loader only when one delegates to the other's
     * getter.
     */
    private ClassLoader getProjectBinClassLoader() {

        final File projectLib = new File(this.testProjectPath, "lib");
        final File projectBin = new File(this.testProjectPath, "bin");
        try {
            final List<URL> urlsToAdd = new ArrayList<>();
            urlsToAdd.add(projectBin.toURI().toURL());
            urlsToAdd.add(projectLib.toURI().toURL());

            // Add jar files from the project's lib folder
            for (final File jarPath : FileSupport.findAllFilesWithExtension(projectLib, ".jar")) {

                urlsToAdd.add(jarPath.toURI().toURL());
            }
            // The parent is the default loader, so classes found there take precedence over
            // project classes under normal parent-first delegation.
            return new PageObjectClassLoader((URL[]) urlsToAdd.toArray(new URL[urlsToAdd.size()]), defaultClassLoader);

        } catch (final MalformedURLException ex) {
            Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE,
                    "Error creating PageObjectClassLoader.  projectBin path: " + projectBin.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex),
                    ex);
        }
        // If a URL cannot be formed, the error is logged and the thread context loader is used
        // instead of the project loader.
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Sets the class loader to be used when locating Test APIs, Page Objects and Page Controls.
     *
     * @param classLoader class loader to use
     */
    @Override
    public void setClassLoader(final ClassLoader classLoader) {
        // Clears the cached API, page object, page control and function loaders so that they are
        // rebuilt from the new default. The test run monitor, page strategy and web component
        // loaders keep their cached instances.
        defaultClassLoader = classLoader;
        // Ensure that the class loaders are null
        testApiClassLoader = null;
        pageObjectClassLoader = null;
        pageControlClassLoader = null;
        testFunctionClassLoader = null;
    }

    /**
     * Registers the ManagedResource with the Test Execution Container.
     *
     * @param managedResource the managed resource to register
     * @return the Id assigned to the ManagedResource.
     */
    @Override
    public String registerManagedResource(final IManagedResource managedResource) {
        // Ids are decimal strings starting at "1", because the counter is incremented before use.
        // The counter is never reused within this container.
        final String id = Long.toString(++nextManagedResourceId);
        this.managedResourceMap.put(id, managedResource);
        // The connection state is stamped with the id and this container's reference. A later
        // release by variable name can then find the resource in the map.
        if (managedResource.getConnectionState() != null) {
            managedResource.getConnectionState().setManagedResourceId(id);
            managedResource.getConnectionState().setManagingTestExecutionContainerReference(tecReference);
        }
        return id;
    }

    /**
     * Increases the reference count of the specified managed resource.
     *
     * @param managedResource the Managed Resource to be referenced
     */
    @Override
    public void referenceManagedResource(final IManagedResource managedResource) {
        managedResource.reference();
    }

    /**
     * Decreases the reference count of the specified managed resource.
     *
     * @param managedResource the Managed Resource to be released
     */
    @Override
    public void releaseManagedResource(final IManagedResource managedResource) {
        managedResource.release();
    }

    /**
     * Closes the managed resource associated with the specified resource id.
     *
     * @param testExecutionContext the test execution context
     * @param id Id of the managed resource
     */
    @Override
    public void closeManagedResource(final ITestExecutionContext testExecutionContext, final String id) {
        // The id must be registered. The resource is closed but stays in the map.
        final IManagedResource managedResource = this.managedResourceMap.get(id);
        managedResource.close(testExecutionContext);
    }

    /**
     * Gets the ids of the resources currently managed by this environment.
     *
     * @return list of managed resources
     */
    @Override
    public List<String> getManagedResources() {
        // Returns a snapshot of the ids, so changes to the map after the call do not affect the
        // list.
        return new ArrayList<>(this.managedResourceMap.keySet());
    }

    /**
     * Gets the managed resource with the specified id.
     *
     * @param managedResourceId id of the managed resource
     * @return the managed resource or null if not found
     */
    @Override
    public IManagedResource getManagedResource(final String managedResourceId) {
        return this.managedResourceMap.get(managedResourceId);
    }

    /**
     * Invokes the specified Test API.
     *
     * @param testExecutionContext Test Execution Context
     * @param apiReference the references to the Test API
     * @param testApiExecutionStatus the execution status the Test API is invoked with
     * @param subTestStepSetExecutionStatus the execution status of the sub test step set
     * @param invokeSetup true to invoke the setup method of the specified API
     * @param invokeTeardown true to invoke the teardown method of the specified API
     * @param failureBehaviour indicates the behaviour of the API (normal or retry based on test case return value
     * @param generatedParameters parameters generated at runtime
     * @return execution output
     * @throws TestError the test execution error (if any)
     */
    @Override
    public ITestApiExecutionResult invokeTestApi(final ITestExecutionContext testExecutionContext, final ITestApiReference apiReference,
            final TestApiExecutionStatus testApiExecutionStatus, final TestApiExecutionStatus subTestStepSetExecutionStatus, final boolean invokeSetup,
            final boolean invokeTeardown, final FailureBehaviour failureBehaviour, final List<IParameter> generatedParameters) throws TestError {

        currentGeneratedParameters = generatedParameters;

        currentTestApi = (TestApiImpl) getTestApi(apiReference);

        final Field executionResultField = currentTestApi.getImplTestApiExecutionResultField();
        final Field testExecutionContextField = currentTestApi.getImplTestExecutionContextField();
        final Field testLoggerField = currentTestApi.getImplTestLoggerField();

        final Method execMethod;

        final Object testApiInst;
        // A resumed call reuses the instance pushed after an earlier call asked to be re-invoked
        // after clause execution. The stack is LIFO, so nested resumes pair innermost first. A
        // resume with nothing pushed makes Stack.pop throw EmptyStackException before any result
        // is built.
        if (testApiExecutionStatus == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION) {
            testApiInst = resumeStack.pop();
        } else {
            testApiInst = getTestApiInstance(currentTestApi);
        }

        final TestExecutionContextImpl testExecutionContextImpl = (TestExecutionContextImpl) testExecutionContext;
        testExecutionContextImpl.setExecutingTestExecutionContainerReference(tecReference);
        testExecutionContextImpl.setFailureBehaviour(failureBehaviour);
        final TestApiExecutionResultImpl executionResult = new TestApiExecutionResultImpl(testApiExecutionStatus, subTestStepSetExecutionStatus);

        // Register a listener to monitor the logger and intercept SEVERE messages
        final Handler loggerListener = new Handler() {
            @Override
            public void close() throws SecurityException {

            }

            @Override
            public void flush() {

            }

            @Override
            public void publish(final LogRecord logRecord) {
                // Any record at SEVERE or above marks the result FAILED. OFF is excluded because
                // its int value is above SEVERE. Only the first such message is kept, because
                // later records see the status already FAILED.
                if (logRecord.getLevel().intValue() >= Level.SEVERE.intValue() && logRecord.getLevel().intValue() != Level.OFF.intValue()
                        && executionResult.getTestApiExecutionStatus() != TestApiExecutionStatus.FAILED) {
                    executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
                    executionResult.setMessage(logRecord.getMessage());
                }
            }
        };

        // The listener goes on the context's test logger and is removed in the finally block, so
        // it observes exactly this invocation's logging.
        testExecutionContext.getTestLogger().addHandler(loggerListener);

        // Arguments are set before the logger, result and context fields are injected. Any
        // parameter whose name matches one of those public fields would be overwritten by the
        // injection below.
        try {
            setTestApiArguments(testExecutionContext, currentTestApi, testApiInst);
        } catch (final RuntimeException ex) {
            testExecutionContext.getTestLogger().removeHandler(loggerListener);
            throw ex;
        }

        execMethod = currentTestApi.getImplExecuteMethod();
        try {

            // Fields are injected before setup so that setup can already use the logger, result
            // and context.
            if (testLoggerField != null) {
                testLoggerField.set(testApiInst, testExecutionContext.getTestLogger());
            }

            if (executionResultField != null) {
                executionResultField.set(testApiInst, executionResult);
            }
            if (testExecutionContextField != null) {
                testExecutionContextField.set(testApiInst, testExecutionContextImpl);
            }

            // Setup runs only when the caller asks for it and the API declares a setup method.
            if (invokeSetup && currentTestApi.getImplSetupMethod() != null) {
                currentTestApi.getImplSetupMethod().invoke(testApiInst);
            }

            execMethod.invoke(testApiInst);

            // Update the execution result
            if (executionResultField == null && executionResult.getTestApiExecutionStatus() != TestApiExecutionStatus.FAILED) {
                // When the API has no result field it cannot report its own status, so a run
                // without SEVERE logging counts as SUCCEEDED. With a result field, the status is
                // whatever the API left in it.
                executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
            }

            // Teardown runs only if setup and execute returned normally. An exception from either
            // skips it.
            if (invokeTeardown && currentTestApi.getImplTeardownMethod() != null) {
                currentTestApi.getImplTeardownMethod().invoke(testApiInst);
            }

        } catch (final InvocationTargetException itEx) {

            // Update the execution result to include a failure message.
            executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            // A TestFailure thrown inside the API is an expected test failure: only its message is
            // recorded, with no class name or stack trace.
            if (itEx.getTargetException() instanceof TestFailure) {
                executionResult.setMessage(itEx.getTargetException().getMessage());
                // The listener is still attached here, but the status is already FAILED, so this
                // log line does not replace the message.
                testExecutionContext.getTestLogger().severe(executionResult.getMessage());

            } else {
                final Throwable ex = itEx.getTargetException();

                // Update the execution result to include failure details.
                executionResult.setMessage("Unexpected exception in TestApi.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
                executionResult.setStackTrace(MessageSupport.getStackTrace(ex));

                // Log the exception to testLogger.
                testExecutionContext.getTestLogger().severe(MessageSupport.getExceptionClassesAndMessages(ex));

            }

        } catch (final TestFailure ex) {
            // Update the execution result to include failure details.
            executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            // A TestFailure reaching this point was not thrown through the reflective invoke. Its
            // exception type is copied, and nothing is written to the test logger.
            executionResult.setMessage(ex.getMessage());
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setExceptionType(ex.getExceptionType());

        } catch (final Exception ex) {

            // Update the execution result to include failure details.
            executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            executionResult.setMessage("Unexpected exception in TestApi.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
            String exceptionType = null;
            // The optional analyser receives the instance and the exception. A failure inside it
            // is only logged, so the original error remains the reported result.
            if (currentTestApi.getImplExceptionAnalyserMethod() != null) {
                try {
                    currentTestApi.getImplExceptionAnalyserMethod().invoke(testApiInst, ex);
                } catch (final Exception ex1) {
                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }

            if (exceptionType == null) {
                exceptionType = "other";
            }
            executionResult.setExceptionType(exceptionType);

            // Log the exception to testLogger.
            testExecutionContext.getTestLogger().severe(MessageSupport.getExceptionClassesAndMessages(ex));

        } finally {
            // Always detaches the listener, even when an unexpected error escapes, so later
            // invocations are not marked as failed by it.
            testExecutionContext.getTestLogger().removeHandler(loggerListener);
        }

        // The instance is kept only when the API both asked to be re-invoked and ended in a
        // first-clause or next-clause status. The matching resume call pops it again.
        if (executionResult.getReinvokeAfterClauseExecution()) {

            if (executionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE
                    || executionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.EXECUTE_NEXT_CLAUSE) {
                resumeStack.push(testApiInst);
            }
        }

        return executionResult;
    }

    /**
     * Invokes the specified Test Function.
     *
     * @param testExecutionContext Test Execution Context
     * @param testFunctionId the identifier of the Test Function to invoke
     * @return execution output
     * @throws TestError
     */
    @Override
    public ITestFunctionExecutionResult invokeTestFunction(final ITestExecutionContext testExecutionContext, final IIdentifier testFunctionId) throws TestError {

        final TestFunctionImpl testFunctionImpl = (TestFunctionImpl) getTestFunction(testFunctionId);

        final Field testExecutionContextField = testFunctionImpl.getImplTestExecutionContextField();
        final Field testLoggerField = testFunctionImpl.getImplTestLoggerField();

        final Object testApiInst = getTestFunctionInstance(testFunctionImpl);

        setTestFunctionArguments(testExecutionContext, testFunctionImpl, testApiInst);

        final TestExecutionContextImpl testExecutionContextImpl = (TestExecutionContextImpl) testExecutionContext;
        testExecutionContextImpl.setExecutingTestExecutionContainerReference(tecReference);
        final TestFunctionExecutionResultImpl executionResult = new TestFunctionExecutionResultImpl();

        // Register a listener to monitor the logger and intercept SEVERE messages
        final Handler loggerListener = new Handler() {

            @Override
            public void close() throws SecurityException {

            }

            @Override
            public void flush() {

            }

            @Override
            public void publish(final LogRecord record) {
                // Unlike Test APIs, every SEVERE record overwrites the message, so the last one
                // wins. No status is kept for functions.
                if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                    executionResult.setMessage(record.getMessage());
                }
            }
        };

        // Functions log through the container's own test logger, not the context's logger used by
        // Test APIs.
        testLogger.addHandler(loggerListener);

        final Method execMethod = testFunctionImpl.getImplExecuteMethod();
        try {

            if (testLoggerField != null) {
                testLoggerField.set(testApiInst, testLogger);
            }
            if (testExecutionContextField != null) {
                testExecutionContextField.set(testApiInst, testExecutionContextImpl);
            }

            // The execute method's return value is wrapped as an immutable value stamped with the
            // current update sequence, as both created and updated sequence.
            final Object result = execMethod.invoke(testApiInst);
            executionResult.setReturnValue(
                    ValueFactory.makeValue(result, testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable, tecReference));

        } catch (final InvocationTargetException itEx) {

            if (itEx.getTargetException() instanceof TestFailure) {
                // Update the execution result to include failure details.
                executionResult.setMessage(itEx.getTargetException().getMessage());
                // Log the exception to testLogger.
                testLogger.severe(executionResult.getMessage());

            } else {
                final Throwable ex = itEx.getTargetException();

                // Update the execution result to include failure details.
                executionResult.setMessage("Unexpected exception in TestFunction.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
                executionResult.setStackTrace(MessageSupport.getStackTrace(ex));

                // Log the exception to testLogger.
                testLogger.severe(MessageSupport.getExceptionClassesAndMessages(ex));
            }

        } catch (final TestFailure ex) {
            // Update the execution result to include failure details.
            executionResult.setMessage(ex.getMessage());
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setExceptionType(ex.getExceptionType());

        } catch (final Exception ex) {

            // Update the execution result to include failure details.
            executionResult.setMessage("Unexpected exception in TestFunction.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
            String exceptionType = null;
            if (testFunctionImpl.getImplExceptionAnalyserMethod() != null) {
                try {
                    testFunctionImpl.getImplExceptionAnalyserMethod().invoke(testApiInst, ex);
                } catch (final Exception ex1) {
                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            if (exceptionType == null) {
                exceptionType = "other";
            }
            executionResult.setExceptionType(exceptionType);

            // Log the exception to testLogger.
            testLogger.severe(MessageSupport.getExceptionClassesAndMessages(ex));

        } finally {
            testLogger.removeHandler(loggerListener);
        }

        return executionResult;
    }

    /**
     * Gets the specified test api
     *
     * @param apiReference the reference to the API
     * @return the test api
     * @throws TestApiInstantiationError if the requested test api is not installed in this Test Execution Container
     */
    private ITestApi getTestApi(final ITestApiReference apiReference) throws TestApiInstantiationError {

        final ITestApi testApi;
        synchronized (installedComponentSync) {
            // This does not trigger discovery, so the API map must already have been built by
            // completeConnection or by one of the getters. An unknown id raises
            // TestApiInstantiationError.
            testApi = installedApiMap.get(apiReference.getTestApiId());
            if (testApi == null) {
                throw new TestApiInstantiationError(this, "getTestApi", "TestApiNotInstalled",
                        "The requested API is not available under this Test Execution Container.  Test API Id: {1}.", apiReference.getTestApiId());
            }
        }
        return testApi;
    }

    /**
     * Gets the specified test function
     *
     * @param testFunctionId the id of the test function to be returned
     * @return the test function
     * @throws TestApiInstantiationError if the requested test function is not installed in this Test Execution Container
     */
    private ITestFunction getTestFunction(final IIdentifier testFunctionId) throws TestApiInstantiationError {

        final ITestFunction testFunction;
        synchronized (installedComponentSync) {
            // As with APIs, no discovery is triggered here. An id that was not installed raises
            // TestApiInstantiationError.
            testFunction = installedFunctionMap.get(testFunctionId);
            if (testFunction == null) {
                throw new TestApiInstantiationError(this, "getTestFunction", "TestFunctionNotInstalled",
                        "The requested function is not available under this Test Execution Container.  Test Function Id: {1}.", testFunctionId);
            }
        }

        return testFunction;
    }

    /**
     * Creates an object instance for the specified Test API.
     *
     * @param testApi Test API whose instance is to be returned
     * @return instance of the specified Test API
     * @throws TestApiInstantiationError
     */
    private Object getTestApiInstance(final ITestApi testApi) throws TestApiInstantiationError {

        final TestApiImpl testApiImpl = (TestApiImpl) testApi;
        final Class<?> apiClass = testApiImpl.getImplClass();

        try {

            final Constructor<?> ctor = ((TestApiImpl) testApi).getImplCtor();
            // A null argument array is treated as no arguments, so each Test API needs a
            // constructor that takes none. Any construction failure is wrapped with the API name
            // and class.
            return ctor.newInstance((Object[]) null);

        } catch (final Exception ex) {
            throw new TestApiInstantiationError(ex, this, "getTestApiInstance",
                    "An unexpected error was thrown while creating the Test API.  Test API Name: {1}, Class Name: {2}, Message: {3}.", testApi.getName(), apiClass.getCanonicalName(),
                    ex.getMessage());
        }
    }

    /**
     * Creates an object instance for the specified Test Function.
     *
     * @param testFunction Test Function whose instance is to be returned
     * @return instance of the specified Test Function
     * @throws TestApiInstantiationError
     */
    private Object getTestFunctionInstance(final ITestFunction testFunction) throws TestApiInstantiationError {

        final TestFunctionImpl testFunctionImpl = (TestFunctionImpl) testFunction;
        final Class<?> apiClass = testFunctionImpl.getImplClass();

        try {

            final Constructor<?> ctor = ((TestFunctionImpl) testFunction).getImplCtor();
            return ctor.newInstance((Object[]) null);

        } catch (final Exception ex) {
            throw new TestApiInstantiationError(ex, this, "getTestFunctionInstance",
                    "An unexpected error was thrown while creating the Test Function.  Test Function Name: {1}, Class Name: {2}, Message: {3}.", testFunction.getName(),
                    apiClass.getCanonicalName(), ex.getMessage());
        }
    }

    /**
     * Sets all the argument values of the specified Test API.
     *
     * @param testExecutionContext the test execution context
     * @param testApi the Test API whose arguments are to be set
     * @param testApiInst instance of the Test API
     * @throws TestApiParameterNotFoundError if a parameter value cannot be resolved.
     * @throws TestApiArgumentError if a parameter value cannot be set.
     */
    private void setTestApiArguments(final ITestExecutionContext testExecutionContext, final ITestApi testApi, final Object testApiInst)
            throws TestApiParameterNotFoundError, TestApiArgumentError {

        final ValueManagerImpl valueManagerImpl = (ValueManagerImpl) ((TestExecutionContextImpl) testExecutionContext).getValueManager();
        final TestApiImpl testApiImpl = (TestApiImpl) testApi;

        // Initialise the generated parameter Map if required.
        final Field mapField = testApiImpl.getImplGeneratedArgumentMapField();
        // The generated-argument map is created before any argument is set. Parameters without a
        // matching public field are stored in it.
        if (mapField != null) {
            try {
                Map mapValue = (Map) mapField.get(testApiInst);
                if (mapValue == null) {
                    mapValue = new HashMap<>();
                    mapField.set(testApiInst, mapValue);
                }
            } catch (final Exception ex) {
                throw new TestError(ex, this, "setTestApiArgument", "Failed to create empty generated argument map. Test API Name: {1}, Messages: {2}.", testApi.getName(),
                        MessageSupport.getExceptionClassesAndMessages(ex));
            }
        }

        // Set the value used for the argument.
        final Map<String, IValue> parameters = valueManagerImpl.getParameterValues();
        // With no parameter values only the map initialisation takes effect, and no field is
        // assigned.
        if (CollectionSupport.isNullOrEmpty(parameters)) {
            return;
        }

        for (final Map.Entry<String, IValue> paramEntry : parameters.entrySet()) {
            setTestApiArgument(testExecutionContext, testApiImpl, testApiInst, paramEntry.getKey(), paramEntry.getValue());
        }
    }

    /**
     * Sets all the argument values of the specified Test Function.
     *
     * @param testExecutionContext the test execution context
     * @param testFunction the Test Function whose arguments are to be set
     * @param testFunctionInst instance of the Test Function
     * @throws TestApiParameterNotFoundError if a parameter value cannot be resolved.
     * @throws TestApiArgumentError if a parameter value cannot be set.
     */
    private void setTestFunctionArguments(final ITestExecutionContext testExecutionContext, final ITestFunction testFunction, final Object testFunctionInst)
            throws TestApiParameterNotFoundError, TestApiArgumentError {

        final ValueManagerImpl valueManagerImpl = (ValueManagerImpl) ((TestExecutionContextImpl) testExecutionContext).getValueManager();

        final Map<String, IValue> parameters = valueManagerImpl.getParameterValues();
        if (CollectionSupport.isNullOrEmpty(parameters)) {
            return;
        }

        for (final Map.Entry<String, IValue> paramEntry : parameters.entrySet()) {
            setTestFunctionArgument(testFunction, testFunctionInst, paramEntry.getKey(), paramEntry.getValue(), testExecutionContext);
        }
    }

    /**
     * Sets the argument (parameter) of the specified Test API Impl.
     *
     * @param testExecutionContext the test execution context
     * @param testApiImpl the Test API Impl
     * @param testApiInst the Test API Impl instance
     * @param paramName the name of the parameter whose value is to be set
     * @param value the parameter value
     * @throws TestApiParameterNotFoundError if the value of the parameter to be set is not found
     * @throws TestApiArgumentError if the value of the parameter to be set cannot be set as required
     */
    private void setTestApiArgument(final ITestExecutionContext testExecutionContext, final TestApiImpl testApiImpl, final Object testApiInst, final String paramName,
            final IValue value) throws TestApiParameterNotFoundError, TestApiArgumentError {

        final boolean debug = false;

        Field field;
        TestApiParameter testApiParameter;
        ConnectionType connectionTypeAnno;
        try {
            // getField sees only public fields, inherited ones included. A parameter backed by a
            // non-public field falls into the generated-map path or is dropped.
            field = testApiInst.getClass().getField(paramName);
            testApiParameter = field.getAnnotation(TestApiParameter.class);
            connectionTypeAnno = field.getAnnotation(ConnectionType.class);

        } catch (final NoSuchFieldException nsfEx) {
            // With neither a public field nor a generated map, the value is silently ignored.
            if (testApiImpl.getImplGeneratedArgumentMapField() == null) {
                // No field and no generated parameter Map, so the value cannot be set.
                return;
            }
            // The value will be set via the generated parameter Map.
            field = null;
            testApiParameter = null;
            connectionTypeAnno = null;
        }
        if (debug) {
            System.out.println("DEBUG: Setting argument.  paramName: " + paramName + ", value: " + (value == null ? "null" : value.getClass().getCanonicalName())
                    + ", field: " + field);
        }

        Object argumentValue = null;
        // The branch order matters: null first, then manual resolution, then the value kinds. A
        // manuallyResolved field therefore receives the raw IValue even when it wraps a primitive.
        if (value == null) {
            argumentValue = null;

        } else if (testApiParameter != null && testApiParameter.manuallyResolved()) {

            argumentValue = value;

        } else if (value instanceof IPrimitiveValue) {

            argumentValue = ((IPrimitiveValue) value).getValue();

        } else if (value instanceof IUrlValue) {

            argumentValue = ((IUrlValue) value).getUrl();

        } else if (value instanceof AbstractUriBasedValue || value instanceof IUrlTargetValue) {

            // URI-based and URL-target values are passed through whole, unlike IUrlValue, which is
            // reduced to its URL.
            argumentValue = value;

        } else if (value instanceof IValueListValue) {

            // Lists are rebuilt element by element. Primitives are unwrapped, named-value lists
            // become containedType objects when the annotation names one, and anything else is
            // kept as the IValue.
            final List values = new ArrayList();
            final IValueListValue valueListValue = (IValueListValue) value;
            final List<IValue> valueList = valueListValue.getValues();
            if (valueList != null) {
                for (final IValue v : valueList) {

                    if (v instanceof IPrimitiveValue) {

                        values.add(((IPrimitiveValue) v).getValue());

                    } else if (v instanceof INamedValueListValue && testApiParameter != null && !Void.class.equals(testApiParameter.containedType())) {

                        final Class<?> fieldClass;
                        final Object target;
                        try {

                            fieldClass = testApiParameter.containedType();
                            // containedType is created through its no-argument constructor. If
                            // that fails, the break abandons the rest of the list, and the values
                            // gathered so far are still used.
                            target = fieldClass.newInstance();

                        } catch (final Exception ex) {
                            Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                            break;
                        }

                        final List<INamedValue> namedValues = ((INamedValueListValue) v).getNamedValues();

                        for (final INamedValue namedValue : namedValues) {
                            Field targetField;
                            try {
                                // Named values are matched to public fields of the target by name.
                                // The first name with no field ends this element's mapping, and
                                // later named values are skipped.
                                targetField = target.getClass().getField(namedValue.getValueName());

                            } catch (final NoSuchFieldException nsfEx) {
                                break;
                            }

                            if (namedValue.getValue() instanceof IPrimitiveValue) {
                                // Primitive values are converted to the target field's type before
                                // assignment.
                                final Object av = TypeSupport.castToType(((IPrimitiveValue) namedValue.getValue()).getValue(), targetField.getType());
                                try {

                                    targetField.set(target, av);

                                    // If we are setting the primitive value
                                    // Also set the IValue value (note that we only need to do this
                                    // once so we just look for "value"

                                    if (namedValue.getKey().equals("value")) {
                                        // The entry keyed "value" also stores its original IValue
                                        // in the public field named by IVALUE_FIELD, once per
                                        // target.
                                        targetField = target.getClass().getField(IVALUE_FIELD);
                                        targetField.set(target, namedValue.getValue());
                                    }

                                } catch (final NoSuchFieldException noSuchFieldException) {
                                    // A target without that field is only warned about, and
                                    // mapping continues with the next named value.
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.WARNING, "There is no such field present: Field = " + IVALUE_FIELD,
                                            noSuchFieldException);
                                } catch (final Exception ex) {
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                                    break;
                                }

                            } else if (namedValue.getValue() == null || targetField.getType().isAssignableFrom(namedValue.getValue().getClass())) {
                                try {
                                    // Non-primitive named values are assigned only when null or
                                    // already of a compatible type.
                                    targetField.set(target, namedValue.getValue());
                                } catch (final Exception ex) {
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                                    break;
                                }
                            }
                            // Values whose type does not match the field are skipped.
                        }
                        // The target is added even when only some of its fields were set.
                        values.add(target);

                    } else {
                        values.add(v);
                    }

                }
            }
            argumentValue = values;

        } else if (value instanceof IMimeContent) {
            argumentValue = value;

        } else if (value instanceof INamedValueListValue) {
            argumentValue = value;

        } else {

            // Value kinds not handled above stop argument setting with an UnresolvedValueError, so
            // later parameters of this call are not set.
            throw new UnresolvedValueError(
                    "Unable to resolve argument value.  ParamName: " + paramName + ", value class: " + (value == null ? "null" : value.getClass().getCanonicalName())
                            + ", value: " + value + ", field: " + field);
        }

        // Cast the value to the type of the field
        if (field != null) {

            // A String on a field marked @ConnectionType, where the field's type is not String, is
            // treated as the name of an open connection.
            if (connectionTypeAnno != null && argumentValue instanceof String && !String.class.equals(field.getType())) {
                argumentValue = castConnectionNameToType(testExecutionContext, testApiImpl, paramName, (String) argumentValue, field.getType(), connectionTypeAnno);

            } else {
                argumentValue = TypeSupport.castToType(argumentValue, field.getType());
            }

            try {

                // A failure to assign the field is logged as SEVERE and not thrown. The
                // invocation's logger listener then marks the API as failed.
                field.set(testApiInst, argumentValue);

                if (debug) {
                    System.out.println("DEBUG: Setting via field.  paramName: " + paramName + ", argumentValue: " + argumentValue);
                }

            } catch (final Exception ex) {
                testExecutionContext.getTestLogger().severe("Failed to set a Test API Parameter value.  Test API Name: " + testApiImpl.getName() + ", Parameter Name: " + paramName + ", Value: "
                        + argumentValue + ", Messages: " + MessageSupport.getExceptionMessages(ex));
                return;
            }

        } else if (testApiImpl.getImplGeneratedArgumentMapField() != null) {

            // Set the value in the generated parameter map.
            final Field mapField = testApiImpl.getImplGeneratedArgumentMapField();
            try {

                if (debug) {
                    testLogger.fine("Adding to generated param map.  paramName: " + paramName + ", argumentValue: " + argumentValue);
                }
                // The map was created in setTestApiArguments. Values stored here keep their
                // resolved form, with no type cast.
                final Map mapValue = (Map) mapField.get(testApiInst);
                mapValue.put(paramName, argumentValue);

            } catch (final Exception ex) {
                testLogger.severe("Failed to set a generated Test API Parameter value.  Test API Name: " + testApiImpl.getName() + ", Parameter Name: " + paramName
                        + ", Value: " + argumentValue + ", Messages: " + MessageSupport.getExceptionClassesAndMessages(ex));
                return;
            }

        } else {
            // This branch is reached only when a public field exists in neither form. With a
            // generated map but no field, the previous branch applies.
            testLogger.warning("Param could not be set.  paramName: " + paramName + ", argumentValue: " + argumentValue);
        }

    }

    /**
     * Resolves the named runtime connection to the type required by a Test API parameter.
     *
     * @param testExecutionContext the test execution context
     * @param testApiImpl the Test API
     * @param paramName the name of the parameter
     * @param connectionName the name of the connection
     * @param type the required type
     * @param connectionTypeAnno the connection type annotation of the parameter
     * @return the connection (or its adapter) of the required type, or null if it cannot be resolved.
     */
    private Object castConnectionNameToType(final ITestExecutionContext testExecutionContext, final ITestApi testApiImpl, final String paramName, final String connectionName,
            final Class<?> type, final ConnectionType connectionTypeAnno) {

        final IRuntimeConnection runtimeConnection = testExecutionContext.getRuntimeConnection(connectionName, false, true);

        // With no open connection of that name, the field later receives null. The SEVERE log then
        // fails the invocation through the logger listener.
        if (runtimeConnection == null) {
            testExecutionContext.getTestLogger().severe("No previously opened connection was found.  Test API Name: " + testApiImpl.getName() + ", Parameter Name: " + paramName + ", Connection Name: "
                    + connectionName);
            return null;
        } else if (IRuntimeConnection.class.isAssignableFrom(type)) {
            // Fields typed as IRuntimeConnection, or a supertype of it, receive the connection
            // object itself.
            return runtimeConnection;
        }

        // If the connection implements IAdaptable then try to adapt the connection to the type.
        if (runtimeConnection instanceof IAdaptable) {
            // Other field types are served through IAdaptable. The adapter is used only if it
            // really is an instance of the required type.
            final Object adapted = ((IAdaptable) runtimeConnection).getAdapter(type);
            if (adapted != null && type.isAssignableFrom(adapted.getClass())) {
                return adapted;
            }
        }

        tecLogger.severe("Unable to cast connection to the required type.  Test API Name: " + testApiImpl.getName() + ", Parameter Name: " + paramName
                + ", Connection Name: " + connectionName + ", Required type: " + type.getCanonicalName() + ", Actual type: " + runtimeConnection.getClass().getCanonicalName());

        // An unconvertible connection leaves the field null. This is logged on the container
        // logger, not the test logger.
        return null;
    }

    /**
     * Sets the argument (parameter) of the specified Test Function.
     *
     * @param testFunction the Test Function
     * @param testFunctionInst the Test Function instance
     * @param paramName the name of the parameter whose value is to be set
     * @param value the parameter value
     * @throws TestApiParameterNotFoundError if the value of the parameter to be set is not found
     * @throws TestApiArgumentError if the value of the parameter to be set cannot be set as required
     */
    private void setTestFunctionArgument(final ITestFunction testFunction, final Object testFunctionInst, final String paramName, final IValue value,
            final ITestExecutionContext testExecutionContext) throws TestApiParameterNotFoundError, TestApiArgumentError {

        final Field field;
        final TestApiParameter testApiParameter;
        try {
            // Functions have no generated-argument map, so a parameter without a public field is
            // warned about and skipped.
            field = testFunctionInst.getClass().getField(paramName);
            testApiParameter = field.getAnnotation(TestApiParameter.class);

        } catch (final NoSuchFieldException nsfEx) {
            testLogger.warning("Parameter not defined for test function.  Function: " + testFunction.getName() + ", parameter: " + paramName);
            return;
        }

        Object argumentValue = null;
        if (value == null) {
            argumentValue = null;

        } else if (value instanceof IPrimitiveValue) {

            argumentValue = ((IPrimitiveValue) value).getValue();

        } else if (value instanceof IValueListValue) {

            final List values = new ArrayList();
            final IValueListValue valueListValue = (IValueListValue) value;
            final List<IValue> valueList = valueListValue.getValues();
            if (valueList != null) {
                for (final IValue v : valueList) {

                    if (v instanceof IPrimitiveValue) {

                        values.add(((IPrimitiveValue) v).getValue());

                    } else if (v instanceof INamedValueListValue && testApiParameter != null && !Void.class.equals(testApiParameter.containedType())) {

                        final Class fieldClass;
                        final Object target;
                        try {

                            fieldClass = testApiParameter.containedType();
                            target = fieldClass.newInstance();

                        } catch (final Exception ex) {
                            Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                            break;
                        }

                        final List<INamedValue> namedValues = ((INamedValueListValue) v).getNamedValues();

                        for (final INamedValue namedValue : namedValues) {
                            final Field targetField;
                            try {
                                targetField = target.getClass().getField(namedValue.getValueName());

                            } catch (final NoSuchFieldException nsfEx) {
                                break;
                            }

                            // Only primitive named values are mapped for functions. Other value
                            // kinds leave the target field unset.
                            if (namedValue.getValue() instanceof IPrimitiveValue) {
                                final Object av = TypeSupport.castToType(((IPrimitiveValue) namedValue.getValue()).getValue(), targetField.getType());
                                try {

                                    targetField.set(target, av);

                                } catch (final Exception ex) {
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                                    break;
                                }
                            }
                            // Non-primitive values are skipped.
                        }

                        values.add(target);

                    } else {
                        values.add(v);
                    }

                }
            }
            argumentValue = values;

        } else if (value instanceof INamedValueListValue) {
            argumentValue = value;

        } else {
            throw new UnresolvedValueError(
                    "Could not resolve the " + paramName + " parameter for the " + testFunction.getTitle() + " Test Function - the value type is not supported.  Value Type: "
                            + (value == null ? "<null>" : value.getClass().getCanonicalName()));
        }

        // Cast the value to the type of the field
        try {

            // A failed conversion surfaces as IllegalArgumentException, which is reported as an
            // UnresolvedValueError naming the function and parameter.
            argumentValue = TypeSupport.castToType(argumentValue, field.getType(), false);

            final ValueManagerImpl valueManagerImpl = (ValueManagerImpl) ((TestExecutionContextImpl) testExecutionContext).getValueManager();
            // These two parameters are also published as string variables in the value manager, so
            // that they are visible beyond this function's fields.
            if ("outputFormat".equals(paramName)) {
                valueManagerImpl.setVariable("outputFormat", ValueFactory.makeValue(argumentValue.toString()));
            }
            if ("timeZone".equals(paramName)) {
                valueManagerImpl.setVariable("timeZone", ValueFactory.makeValue(argumentValue.toString()));
            }

        } catch (final IllegalArgumentException iaEx) {
            throw new UnresolvedValueError(
                    "Could not resolve the " + paramName + " parameter for the " + testFunction.getTitle() + " Test Function - " + iaEx.getMessage() + ".  Value Type: "
                            + (value == null ? "<null>" : value.getClass().getCanonicalName()));
        }

        try {

            // Assignment failures are logged as SEVERE and not thrown.
            field.set(testFunctionInst, argumentValue);

        } catch (final Exception ex) {
            testLogger.severe("Failed to set a Test Function Parameter value.  Test Function Name: " + testFunction.getName() + ", Parameter Name: " + paramName
                    + ", Value: " + argumentValue + ", Messages: " + MessageSupport.getExceptionMessages(ex));
        }
    }

    /**
     * Gets all the classes (not just those marked with an annotation) in a Java package.
     *
     * @param inPackage Name of the package to be searched for classes, Test APIs, Data Object Classes, Page Objects and Page Controls.
     * @param classLoader the class loader to search
     * @param checkPackage true to load each class and check its package
     * @return collection of classes present in the package
     */
    public List<ClassInfo> getAllClassesInPackage(String inPackage, final ClassLoader classLoader, final boolean checkPackage) {
        assert classLoader != null;

        // Check for a package wildcard.
        boolean includeSubPackages = false;
        // A trailing ".*" asks for sub-packages too, e.g. "com.acme.*" is searched as "com.acme"
        // with includeSubPackages true.
        if (inPackage.endsWith(".*")) {
            includeSubPackages = true;
            inPackage = inPackage.substring(0, inPackage.length() - 2);
        }

        final String path;
        // An empty package name searches from the resource root "/".
        if (StringUtils.isEmpty(inPackage)) {
            path = "/";
        } else {
            // Resource paths use slashes and a trailing separator, e.g. "com.acme.pages" becomes
            // "com/acme/pages/".
            path = inPackage.replace('.', '/') + '/';
        }

        final Enumeration<URL> resources;
        try {
            // The same package can exist in several directories or jars on the loader's path, so
            // every matching root is searched.
            resources = classLoader.getResources(path);

        } catch (final IOException ex) {
            throw new TestError(ex, TestExecutionContainerImpl.class, "classLoader.getResources", "Failed to load resources for Test Api Package.  Package Name: {1}, Resource Path: {2}.",
                    path, inPackage);
        }

        // Results from all roots are merged into one set sorted by class name. Names found in more
        // than one root are deduplicated.
        final TreeSet<ClassInfo> classes = new TreeSet<>();
        while (resources.hasMoreElements()) {
            final URL resource = resources.nextElement();
            classes.addAll(findClasses(resource, inPackage, includeSubPackages));
        }

        // Filter out classes whose name does not contain the package name.
        final ArrayList<ClassInfo> classList = new ArrayList<>();
        for (final ClassInfo classInfo : classes) {
            // This is a substring test, not a prefix test. It removes the unrelated jar entries
            // collected by findClasses, but a name that merely contains the package text elsewhere
            // passes.
            if (!classInfo.getClassName().contains(inPackage)) {
                continue;
            }

            if (checkPackage) {
                try {

                    // Loading can fail with linkage errors as well as exceptions, which is why
                    // Throwable is caught. A class that fails to load is logged and left out
                    // rather than aborting the scan.
                    classInfo.setClassInstance(classLoader.loadClass(classInfo.getClassName()));

                } catch (final Throwable ex) {

                    tecLogger.warning("Error loading class while searching for Test APIs.  Package Name: " + inPackage + ", Class Name: " + classInfo.getClassName());

                    ex.printStackTrace();
                    // Could not load class dynamically!
                    continue;
                }
                // A class with no Package object is accepted only when the requested package is
                // empty or "/".
                if (classInfo.getClassInstance().getPackage() == null) {
                    if (!StringUtils.isEmpty(inPackage) && !"/".equals(inPackage)) {
                        continue;
                    }
                } else {
                    if (!classInfo.getClassInstance().getPackage().getName().equals(inPackage)) {
                        // A sub-package must match up to a dot, so "com.acme" accepts
                        // "com.acme.pages" but not "com.acmex".
                        if (!includeSubPackages || !classInfo.getClassInstance().getPackage().getName().startsWith(inPackage + '.')) {
                            continue;

                        }
                    }
                }
            }
            classList.add(classInfo);
        }

        return classList;
    }

    /**
     * Searches the specified URL for any classes within the specified package. Classes which are in subpackages must also be visible to the class loader.
     *
     * @param directory The root directory to search from for classes.
     * @param packageName The name of the package to be searched for Test APIs, Data Classes, Page Object's or Page Controls.
     * @param includeSubPackages true to also search sub-directories
     * @return A set of all the class file names found in the specified directory.
     */
    private TreeSet<ClassInfo> findClasses(URL directory, final String packageName, final boolean includeSubPackages) {

        try {
            final TreeSet<ClassInfo> classes = new TreeSet<>();

            // Eclipse bundle URLs cannot be listed directly. FileLocator.resolve turns them into a
            // file: or jar: URL that the branches below can handle.
            if (directory.getProtocol().equals("bundleresource")) {
                directory = FileLocator.resolve(directory);
            }

            // Note: This will also support embedded JAR (directory specification includes "!")
            if (directory.getProtocol().equals("jar") && directory.getFile().contains("!")) {
                // Splits nested jar URLs on "!". For example, "file:/a.jar!/lib/b.jar!/com/x/"
                // gives ["file:/a.jar", "/lib/b.jar", "/com/x/"]. The first part is the outer jar,
                // the middle parts are embedded jars, and the last part is the package path.
                final String[] split = directory.getFile().split("!");

                // Open the outer Jar file.
                final URL jar = new URL(split[0]);
                ZipInputStream zip = new ZipInputStream(jar.openStream());
                try {
                ZipEntry entry = null;
                // Locate the enclosed Jars. There may be more than one Jar.
                for (int i = 1; i < split.length - 1; i++) {

                    // Zip entry names have no leading slash, so "/lib/b.jar" has to become
                    // "lib/b.jar" before it can match.
                    String embeddedJarName = split[i];
                    if (embeddedJarName.charAt(0) == '/') {
                        embeddedJarName = embeddedJarName.substring(1);
                    }

                    // Entries are read in order until the embedded jar is found. If it is never
                    // found, the stream is exhausted and the final loop below collects nothing.
                    while ((entry = zip.getNextEntry()) != null) {

                        if (entry.getName().equals(embeddedJarName)) {
                            // Wraps the current stream so that the following reads walk the
                            // entries of the embedded jar instead of the outer one.
                            zip = new ZipInputStream(zip);
                            break;
                        }
                    }
                }

                // Collects every .class entry in the innermost jar, whatever its package. Classes
                // outside the requested package are removed later by the name filter in
                // getAllClassesInPackage.
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.getName().endsWith(".class")) {
                        classes.add(new ClassInfo(entry));
                    }
                }
                } finally {
                    zip.close();
                }
            }

            // get the files from that directory
            final File dir = new File(URLDecoder.decode(directory.getFile(), "UTF-8"));
            // A jar URL's file part, such as "file:/a.jar!/com/x/", normally names no directory on
            // disk. In that case the jar entries gathered above are returned here.
            if (!dir.exists()) {
                return classes;
            }
            final File[] files = dir.listFiles();

            for (final File file : files) {

                // We are looking for a sub directory or a class within this package
                if (file.isDirectory()) {
                    // Check if we can search sub-directories.
                    if (includeSubPackages) {

                        // A directory name containing a dot could not be a package segment,
                        // because it would corrupt the dotted package name built next.
                        assert !file.getName().contains(".");
                        // Search this directory too.
                        final URL dirUrl = file.toURI().toURL();
                        // The recursion carries the package name down the tree, e.g. "com.acme"
                        // with directory "pages" becomes "com.acme.pages".
                        final String dirPackageName = packageName + "." + file.getName();
                        classes.addAll(findClasses(dirUrl, dirPackageName, includeSubPackages));
                    }

                } else if (file.getName().endsWith(".class")) {
                    classes.add(new ClassInfo(packageName, file));
                }
            }
            return classes;
        } catch (final Exception ex) {
            // Any I/O, URL or decoding failure in the walk is rethrown as a TestError naming the
            // directory and package. Discovery of that package stops at this point.
            throw new TestError(ex, TestExecutionContainerImpl.class, "Failed to load classes from resource.  Directory: {1}, Package: {2}.", directory.getFile(), packageName);
        }
    }

    /**
     * Name and timestamp of one discovered class file or jar entry. The class itself is filled in
     * later, and only when getAllClassesInPackage is called with checkPackage set.
     */
    public static class ClassInfo implements Comparable {

        private Class<?> classInstance;
        private String className;
        private long lastModifiedUtc;

        public ClassInfo(final ZipEntry entry) {
            // Turns a jar entry path into a class name. Everything from the first "$" is dropped,
            // so "com/acme/Page$Inner.class" becomes "com.acme.Page". Nested classes therefore
            // fold into their outer class, and the TreeSet keeps one entry for the name.
            this.className = entry.getName().replaceAll("[$].*", "").replaceAll("[.]class", "").replace('/', '.');

            // Uses the modification time of the jar entry
            this.lastModifiedUtc = entry.getTime();
        }

        public ClassInfo(final String packageName, final File file) {
            // Drops the 6-character ".class" suffix, e.g. "LoginPage.class" becomes "LoginPage".
            // Unlike jar entries, "$" is kept here, so a nested class file "Page$Inner.class"
            // stays a separate name.
            this.className = file.getName().substring(0, file.getName().length() - 6);
            if (!StringUtils.isEmpty(packageName)) {
                // The file constructor is passed the package derived from the directory walk, e.g.
                // "com.acme" plus "Page" gives "com.acme.Page". An empty package leaves the bare
                // name for the default package.
                this.className = packageName + '.' + className;
            }
            this.lastModifiedUtc = file.lastModified();

        }

        public Class<?> getClassInstance() {
            return classInstance;
        }

        public void setClassInstance(final Class<?> classInstance) {
            this.classInstance = classInstance;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(final String className) {
            this.className = className;
        }

        public long getLastModifiedUtc() {
            return lastModifiedUtc;
        }

        public void setLastModifiedUtc(final long lastModifiedUtc) {
            this.lastModifiedUtc = lastModifiedUtc;
        }

        /**
         * Ordering and TreeSet identity depend on the class name alone. Two entries with the same
         * name from different roots count as one, and whichever is added first is kept.
         */
        @Override
        public int compareTo(final Object other) {
            if (other instanceof ClassInfo) {
                return this.className.compareTo(((ClassInfo) other).getClassName());
            } else {
                // Anything that is not a ClassInfo compares as equal. Such an object in a TreeSet
                // would be treated as a duplicate of the first element it meets.
                return 0;
            }
        }
    }

    /**
     * Guards every installed* map and the discovery process. The managed resource map is not
     * guarded by it.
     */
    private Object installedComponentSync = new Object();
    private Map<IIdentifier, ITestApi> installedApiMap = null;
    private Map<IIdentifier, ITestFunction> installedFunctionMap = null;
    private Map<IIdentifier, IPageObject> installedPageObjectMap = null;
    /**
     * Previous page object and web component maps are set by refresh and read by discovery. They
     * are never cleared.
     */
    private Map<IIdentifier, IPageObject> prevPageObjectMap = null;
    private Map<IIdentifier, IWebComponent> prevWebComponentMap = null;
    private Map<IIdentifier, IPageControl> installedPageControlsMap = null;
    private Map<IIdentifier, IPageWaitClass> installedPageWaitsMap = null;
    private Map<IIdentifier, IPageStrategy> installedPageStrategiesMap = null;
    private Map<IIdentifier, IWebComponent> installedWebComponentsMap = null;

    /**
     * Connection handlers are keyed by handler name, and locator resolvers by service name.
     */
    private Map<String, IConnectionHandler> installedConnectionHandlerMap = null;
    private Map<String, IUiLocatorResolver> installedLocatorResolverMap = null;

    @Override
    public void releaseManagedResource(final ITestExecutionContext testExecutionContext, final int atScopeLevel, final String name) {

        // Releases one reference to the resource held in a variable and closes the resource once
        // it is no longer referenced.
        final ValueManagerImpl valueManagerImpl = (ValueManagerImpl) ((TestExecutionContextImpl) testExecutionContext).getValueManager();
        IManagedResource managedResource = null;

        final IValue value = valueManagerImpl.getVariableValue(atScopeLevel, name);
        String managedResourceId = null;
        String managedResourceText = "managed resource";
        String resourceMessageLoggingProp = "test.def.sf.conn.success.closeManagedResource";

        // Every exit path below ends with logBasicEnd, so the log record opened here is always
        // completed.
        final long logRecordId = LoggingSupport.logBasicStart(testExecutionContext, "test.def.sf.conn.inProgress.closeManagedResource", managedResourceText, name);

        // First, check for IConnectionState
        if (value instanceof IConnectionState) {
            final IConnectionState connectionState = (IConnectionState) value;
            managedResourceId = connectionState.getManagedResourceId();
            // Connection states locate their resource through the id stamped at registration. An
            // unknown id leaves the resource null, and the method just ends the log record.
            managedResource = this.managedResourceMap.get(managedResourceId);
            // Second, check for AnchoredValue (containing a ManagedResource)
        } else if (value instanceof AnchoredValueImpl) {
            final AnchoredValueImpl anchoredValueImpl = (AnchoredValueImpl) value;
            final Object valueObj = anchoredValueImpl.getValue();
            // Is this a managed resource?
            if (valueObj instanceof IManagedResource) {
                // An anchored value holds the resource directly and has no id, so closing it does
                // not remove any map entry.
                managedResource = (IManagedResource) valueObj;
            } else {
                LoggingSupport.logError(testExecutionContext, "test.def.sf.conn.error.managedResourceInterfaceNotImplemented", null, name,
                        (valueObj == null ? "null" : valueObj.getClass().getCanonicalName()));
                LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, resourceMessageLoggingProp, managedResourceText, name);
                return;
            }
        } else {
            // Log an error.
            LoggingSupport.logError(testExecutionContext, "test.def.sf.conn.error.managedResourceNotAnchored", null, name,
                    value == null ? "null" : value.getClass().getCanonicalName());
            LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, resourceMessageLoggingProp, managedResourceText, name);
            return;
        }

        if (managedResource == null) {
            LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, resourceMessageLoggingProp, managedResourceText, name);
            return;
        }
        // Decrement the reference count.
        managedResource.release();

        // The resource is closed only when its last reference has gone.
        if (!managedResource.isReferenced()) {

            try {

                LoggingSupport.logDetail(testExecutionContext, logRecordId, "test.def.sf.conn.inProgress.closingUnusedResource", managedResource.getResourceTypeTitle(), name);
                managedResource.close(testExecutionContext);

            } catch (final Exception ex) {
                LoggingSupport.logError(testExecutionContext, "test.def.sf.conn.error.closeManagedResourceFailed", ex, name);
            }

            // The map entry is removed even if close threw, so a failed close is not retried
            // through this container.
            if (managedResourceId != null) {
                this.managedResourceMap.remove(managedResourceId);
            }

        } else {
            LoggingSupport.logDetail(testExecutionContext, "test.def.sf.conn.success.managedResourceNotClosed", managedResource.getResourceTypeTitle(), name);
        }
        LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, resourceMessageLoggingProp, managedResource.getResourceTypeTitle(), name);
    }

    @Override
    public List<IPrimitiveValue> getValues(final List<IPortableValueReference> forReferences) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Names without a .png or .gif ending are tried as PNG first, then GIF. For example, "logo"
     * tries "logo.png", then "logo.gif".
     */
    @Override
    public byte[] getImage(final String imageName) {
        byte[] result = null;
        // No restrictions on name, so guess the type.

        if (!imageName.endsWith(".png") && !imageName.endsWith(".gif")) {
            result = getImageInternal(imageName + ".png");
            if (result == null) {
                result = getImageInternal(imageName + ".gif");
            }
        } else {
            result = getImageInternal(imageName);
        }

        if (result == null) {
            tecLogger.warning("Image not found on the plug-in's claspath.  ImageName: " + imageName);
        }

        return result;
    }

    private byte[] getImageInternal(final String imageName) {
        InputStream is = null;
        try {

            is = this.getClass().getClassLoader().getResourceAsStream(imageName);

            // A missing resource gives null, so getImage can try the next extension.
            if (is == null) {
                // Image not found.
                tecLogger.warning("Image not found on classpath.  ");
                return null;
            }

            final byte[] result = new byte[is.available()];
            is.read(result);
            return result;

        } catch (final IOException ex) {
            tecLogger.warning("Failed to read image data from classpath.  path: " + imageName + ", Message: " + ex.getMessage());
            return null;

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException ex) {
                    tecLogger.warning("Failed to close input stream for image.  path: " + imageName + ", Message: " + ex.getMessage());
                }
            }
        }
    }

    @Override
    public void addListener(final ITestExecutionContainerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(final ITestExecutionContainerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * Setting the same status again notifies no one. Listeners are called synchronously, in
     * registration order.
     */
    private void setStatus(final Status newStatus) {
        if (newStatus == status) {
            return;
        }
        final Status oldStatus = this.status;
        this.status = newStatus;
        for (final ITestExecutionContainerListener listener : listeners) {
            listener.statusChanged(this, oldStatus, newStatus);
        }
    }

    @Override
    public void exit(final IRuntimeConfiguration runtimeConfiguration) {
        // Resources are closed only when a configuration is supplied, and the map is not cleared.
        // The status becomes stopped in either case.
        if (runtimeConfiguration != null) {
            for (final IManagedResource resource : this.managedResourceMap.values()) {
                resource.close(runtimeConfiguration);
            }
        }

        this.setStatus(Status.stopped);
    }

    /**
     * Sets the location on the local machine where test artifacts (failure screenshots, downloaded files, etc.) are to be stored.
     *
     * @param path the root folder for test artifacts
     */
    @Override
    public void setTestArtifactsPath(final String path) {
        this.testArtifactsPath = path;
    }

    /**
     * Gets the location on the local machine where test artifacts (failure screenshots, downloaded files, etc.) are to be stored.
     *
     * @return the root folder for test artifacts
     */
    @Override
    public String getTestArtifactsPath() {
        return this.testArtifactsPath;
    }

    /**
     * Sets the location on the local machine where the test project is stored.
     *
     * @param path of root folder of the test project
     */
    @Override
    public void setTestProjectPath(final String path) {
        this.testProjectPath = path;
    }

    /**
     * Gets the location on the local machine where the test project is stored.
     *
     * @return the root folder of the test project
     */
    @Override
    public String getTestProjectPath() {
        return testProjectPath;
    }

    public String getCoreBundlePath() {
        return this.coreBundlePath;
    }

    /**
     * Sets the path of CoreBundle , as resolved by the Eclipse runtime.
     *
     * @param coreBundlePath the CoreBundle path
     */
    public void setCoreBundlePath(final String coreBundlePath) {
        this.coreBundlePath = coreBundlePath;
    }

    public String getChromeExecutablePath() {
        return this.chromeExecutablePath;
    }

    /**
     * Sets the chrome executable path.
     *
     * @param chromeExecutablePath the 'chrome browser launcher' path
     */
    public void setChromeExecutablePath(final String chromeExecutablePath) {
        this.chromeExecutablePath = chromeExecutablePath;
    }

    /**
     * Gets the location on the local machine where the test project 'cache' is to be stored.
     *
     * @return the project cache location
     */
    @Override
    public String getTestProjectCachePath() {
        return this.testProjectCachePath;
    }

    /**
     * Sets the location on the local machine where the test project 'cache' is to be stored.
     *
     * @param path the project cache location
     */
    @Override
    public void setTestProjectCachePath(final String path) {
        this.testProjectCachePath = path;
    }

    /**
     * Rebuilds every component map in one pass under the lock. Any single null map therefore
     * triggers a full rediscovery.
     */
    private void discoverInstalledComponents() {
        synchronized (installedComponentSync) {

            // Test run monitor classes are recorded by name only. They are never loaded or checked
            // here.
            this.testRunMonitorClassNames = new ArrayList<>();
            if (!CollectionSupport.isNullOrEmpty(this.testRunMonitorPackages)) {
                for (final String packageName : this.testRunMonitorPackages) {
                    this.tecLogger.info("Loading Test Run Monitors from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getTestRunMonitorClassLoader();
                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, false)) {
                        try {

                            testRunMonitorClassNames.add(classInfo.getClassName());

                        } catch (final Throwable ex) {
                            final String message = getErrorMessage(classInfo, ex, "Error while processing Test Run Monitor.");
                            System.out.println("WARNING: " + message);
                            tecLogger.warning(message);
                        }
                    }
                }
            }

            // Load Test APIs.
            this.installedApiMap = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(this.testApiPackages)) {
                for (final String packageName : this.testApiPackages) {
                    // A package named exactly "reports" is never scanned for Test APIs.
                    if (packageName.equals("reports")) {
                        continue;
                    }
                    tecLogger.info("Loading Test APIs from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getTestApiClassLoader();

                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        // Only classes carrying @TestApi are installed. A class that fails to
                        // construct is logged and skipped, and the rest of the package is still
                        // processed.
                        if (classInfo.getClassInstance().isAnnotationPresent(TestApi.class)) {

                            try {
                                final TestApiImpl jTestApi = new TestApiImpl(this.testApiClassLoader, classInfo.getClassInstance());
                                installedApiMap.put(jTestApi.getId(), jTestApi);

                            } catch (final Throwable ex) {
                                final String message = getErrorMessage(classInfo, ex, "Error while processing Test API.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            // Load Test Functions
            this.installedFunctionMap = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(this.testFunctionPackages)) {
                for (final String packageName : testFunctionPackages) {
                    tecLogger.info("Loading Test Functions from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getTestFunctionClassLoader();

                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        if (classInfo.getClassInstance().isAnnotationPresent(TestFunction.class)) {

                            try {
                                final TestFunctionImpl jTestFunction = new TestFunctionImpl(this.testApiClassLoader, classInfo.getClassInstance());
                                installedFunctionMap.put(jTestFunction.getId(), jTestFunction);

                            } catch (final Throwable ex) {
                                final String message = getErrorMessage(classInfo, ex, "Error while processing Test Function.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            // Load Locator Strategies
            this.installedPageStrategiesMap = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(this.pageStrategyPackages)) {
                for (final String packageName : pageStrategyPackages) {
                    tecLogger.info("Loading Page Strategies from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getPageStrategyClassLoader();
                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        try {
                            // A class is installed under the first strategy annotation that
                            // matches, in the order Label, Dialog, Tab, Page Section.
                            if (isLabelLocatorStrategy(classInfo.getClassInstance())) {

                                tecLogger.info("Found LabelLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName());

                                final LabelLocatorStrategyImpl strategy = new LabelLocatorStrategyImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedPageStrategiesMap).put(strategy.getId(), strategy);

                            } else if (isDialogLocatorStrategy(classInfo.getClassInstance())) {

                                tecLogger.info("Found DialogLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName());

                                final DialogLocatorStrategyImpl strategy = new DialogLocatorStrategyImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedPageStrategiesMap).put(strategy.getId(), strategy);

                            } else if (isTabLocatorStrategy(classInfo.getClassInstance())) {

                                tecLogger.info("Found TabLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName());

                                final TabLocatorStrategyImpl strategy = new TabLocatorStrategyImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedPageStrategiesMap).put(strategy.getId(), strategy);

                            } else if (isPageSectionLocatorStrategy(classInfo.getClassInstance())) {

                                tecLogger.info("Found PageSectionLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName());

                                final PageSectionLocatorStrategyImpl strategy = new PageSectionLocatorStrategyImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedPageStrategiesMap).put(strategy.getId(), strategy);
                            }

                        } catch (final Throwable ex) {
                            final String message = getErrorMessage(classInfo, ex, "Error while processing Page Strategy.");
                            System.out.println("WARNING: " + message);
                            tecLogger.warning(message);

                        }
                    }
                }
            }

            // Load Page Controls
            this.installedPageControlsMap = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(this.pageControlPackages)) {
                for (final String packageName : this.pageControlPackages) {
                    tecLogger.info("Loading Page Controls from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getPageControlClassLoader();
                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        if (isPageControl(classInfo.getClassInstance())) {
                            try {

                                tecLogger.info("Found PageControl: " + classInfo.getClassInstance().getCanonicalName());

                                final PageControlImpl pageControl = new PageControlImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedPageControlsMap).put(pageControl.getId(), pageControl);

                            } catch (final Throwable ex) {
                                final String message = getErrorMessage(classInfo, ex, "Error while processing Page Control.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);

                            }
                        }
                    }
                }
            }

            // Load Page Waits
            this.installedPageWaitsMap = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(this.pageWaitPackages)) {
                for (final String packageName : this.pageWaitPackages) {
                    tecLogger.info("Loading Page Waits from package.  Package: " + packageName);
                    // Page waits are found through the page control loader.
                    final ClassLoader classLoader = this.getPageControlClassLoader();
                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        if (isPageWait(classInfo.getClassInstance())) {
                            try {

                                tecLogger.info("Found PageWait: " + classInfo.getClassInstance().getCanonicalName());

                                final PageWaitClassImpl pageWait = new PageWaitClassImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedPageWaitsMap).put(pageWait.getId(), pageWait);

                            } catch (final Throwable ex) {
                                final String message = getErrorMessage(classInfo, ex, "Error while processing Page Wait.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);

                            }
                        }
                    }
                }
            }

            // Load Web Components
            this.installedWebComponentsMap = new HashMap<>();
            // Web components are scanned from the page object packages, and before page objects.
            // The page object loop can then exclude them.
            if (!CollectionSupport.isNullOrEmpty(this.pageObjectPackages)) {
                for (final String packageName : this.pageObjectPackages) {
                    tecLogger.info("Loading Web Components from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getWebComponentClassLoader();
                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        if (isWebComponent(classInfo.getClassInstance())) {
                            try {

                                tecLogger.info("Found WebComponent: " + classInfo.getClassInstance().getCanonicalName());
                                final WebComponentImpl webComponent = new WebComponentImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedWebComponentsMap).put(webComponent.getId(), webComponent);

                                // Inherit the last hot swap time from the previous Web Component, if any.
                                final IWebComponent prevWebComponent = prevWebComponentMap == null ? null : prevWebComponentMap.get(webComponent.getId());
                                // Carrying the previous hot-swap time keeps waits in
                                // waitForPageObjectToHotSwap satisfied after a refresh.
                                if (prevWebComponent != null) {
                                    webComponent.setLastHotSwapUtc(prevWebComponent.getLastHotSwapUtc());
                                }

                            } catch (final Throwable ex) {
                                final String message = getErrorMessage(classInfo, ex, "Error while processing Web Component.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            // Load Page Objects
            this.installedPageObjectMap = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(this.pageObjectPackages)) {
                for (final String packageName : this.pageObjectPackages) {
                    tecLogger.info("Loading Page Objects from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getPageObjectClassLoader();
                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        // Web component classes, and classes nested in them, are not also
                        // installed as page objects.
                        if (isPageObject(classInfo.getClassInstance()) && !isWebComponentChild(classInfo.getClassInstance())) {
                            try {

                                tecLogger.info("Found PageObject: " + classInfo.getClassInstance().getCanonicalName());

                                final PageObjectImpl pageObject = new PageObjectImpl(this.testApiClassLoader, classInfo.getClassInstance(),
                                        classInfo.getLastModifiedUtc());
                                ((Map) installedPageObjectMap).put(pageObject.getId(), pageObject);

                                // Inherit the last hot swap time from the previous Page Object, if any.
                                final IPageObject prevPageObject = prevPageObjectMap == null ? null : prevPageObjectMap.get(pageObject.getId());
                                if (prevPageObject != null) {
                                    pageObject.setLastHotSwapUtc(prevPageObject.getLastHotSwapUtc());
                                }

                            } catch (final Throwable ex) {
                                final String message = getErrorMessage(classInfo, ex, "Error while processing Page Object.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);

                            }
                        }
                    }
                }
            }

            // Load Connection Handlers
            this.installedConnectionHandlerMap = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(this.connectionHandlerPackages)) {
                for (final String packageName : this.connectionHandlerPackages) {
                    tecLogger.info("Loading Connection Handlers from package.  Package: " + packageName);
                    final ClassLoader classLoader = this.getTestApiClassLoader();
                    for (final ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        final Class<?> classInstance = classInfo.getClassInstance();
                        // Check if this class implements the IConnectionHandler interface.
                        if (IConnectionHandler.class.isAssignableFrom(classInstance) && !Modifier.isAbstract(classInstance.getModifiers())) {
                            final IConnectionHandler handler;
                            try {
                                // Handlers must be concrete and have a public no-argument
                                // constructor. One that fails to construct is logged and skipped.
                                handler = (IConnectionHandler) classInstance.newInstance();

                            } catch (final Throwable e) {
                                final String message = getErrorMessage(classInfo, e, "Error creating Connection Handler.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                                continue;
                            }

                            tecLogger.info("Loaded the connectionHandler: " + handler.getName());
                            // Handlers with the same name replace each other, so the last one
                            // discovered wins.
                            installedConnectionHandlerMap.put(handler.getName(), handler);
                        }
                    }
                }
            }

            // Load Locator Resolvers
            this.installedLocatorResolverMap = new HashMap<>();
            tecLogger.info("Loading Locator Resolvers");
            // Locator resolvers come from the OSGi service registry rather than from package
            // scanning. A null filter selects every registered resolver.
            final BundleContext context = Activator.getContext();
            ServiceReference<?>[] serviceReferences = null;
            try {
                serviceReferences = context.getAllServiceReferences(IUiLocatorResolver.class.getName(), null);
            } catch (final InvalidSyntaxException e) {
                e.printStackTrace();
            }
            if (serviceReferences != null) {
                for (final ServiceReference<?> serviceReference : serviceReferences) {
                    // A resolver with the same name as an earlier one replaces it.
                    final IUiLocatorResolver service = (IUiLocatorResolver) context.getService(serviceReference);
                    tecLogger.info("Loaded Locator Resolver: " + service.getName());
                    installedLocatorResolverMap.put(service.getName(), service);
                }
            }
        }
    }

    private String getErrorMessage(final ClassInfo classInfo, final Throwable ex, final String errorMessage) {
        return errorMessage + " Class: " + classInfo.getClassInstance().getCanonicalName() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
    }

    /**
     * Loads only the locator resolvers. Resolver lookups therefore do not force a full component
     * discovery.
     */
    private void discoverLocatorResolvers() {
        synchronized (installedComponentSync) {
            // Load Locator Resolvers
            this.installedLocatorResolverMap = new HashMap<>();
            tecLogger.info("Loading Locator Resolvers");
            final BundleContext context = Activator.getContext();
            ServiceReference<?>[] serviceReferences = null;
            try {
                serviceReferences = context.getAllServiceReferences(IUiLocatorResolver.class.getName(), null);
            } catch (final InvalidSyntaxException e) {
                e.printStackTrace();
            }
            if (serviceReferences != null) {
                for (final ServiceReference<?> serviceReference : serviceReferences) {
                    final IUiLocatorResolver service = (IUiLocatorResolver) context.getService(serviceReference);
                    tecLogger.info("Loaded Locator Resolver: " + service.getName());
                    installedLocatorResolverMap.put(service.getName(), service);
                }
            }
        }
    }

    /**
     * Tests whether the specified class is a Page Object.
     * <p>
     * A class is a Page Object if it carries an annotation that is itself annotated with `@PageObject`, or if it declares a WebElement field.
     *
     * @param clazz the class to be tested
     * @return true if the class is a Page Object
     */
    private boolean isPageObject(final Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        try {

            // Check for an annotation that is marked with @PageObject.
            for (final Annotation anno : clazz.getAnnotations()) {
                final Class<? extends Annotation> annoType = anno.annotationType();
                // This is a meta-annotation check: the class's annotation must itself carry
                // @PageObject.
                if (annoType.isAnnotationPresent(PageObject.class)) {
                    return true;
                }
            }

            // Otherwise check for WebElement fields.
            for (final Field f : clazz.getDeclaredFields()) {
                // Only fields declared on the class itself are checked, not inherited ones.
                if (WebElement.class.isAssignableFrom(f.getType())) {
                    return true;
                }
            }
            return false;

        } catch (final Throwable t) {
            // Reflection can throw linkage errors when field types cannot be loaded. Such a class
            // is treated as not being a page object.
            tecLogger.warning("Exception checking is class is a Page Object.  Class: " + clazz.getName() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(t));
            return false;
        }
    }

    /**
     * Checks whether the specified class is a Web Component.
     *
     * @param clazz class to be tested
     * @return true if class is Web Component
     */
    private boolean isWebComponent(final Class<?> clazz) {
        if (clazz == null) {
            return false;
        }

        if (clazz.getAnnotation(WebComponent.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * True when the class or any enclosing class is a web component, checked recursively outward.
     */
    private boolean isWebComponentChild(final Class<?> clazz) {
        if (clazz == null) {
            return false;
        }

        if (isWebComponent(clazz)) {
            return true;
        } else if (clazz.getEnclosingClass() != null) {
            return isWebComponentChild(clazz.getEnclosingClass());
        }
        return false;
    }

    /**
     * Checks whether the specified class is a Page Control.
     *
     * @param clazz class to be tested
     * @return true if class is Page Control
     */
    private boolean isPageControl(final Class<?> clazz) {
        if (clazz == null) {
            return false;
        }

        if (clazz.getAnnotation(PageControl.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the specified class is a Page Wait.
     *
     * @param clazz class to be tested
     * @return true if class is Page Wait
     */
    private boolean isPageWait(final Class<?> clazz) {
        if (clazz == null) {
            return false;
        }

        if (clazz.getAnnotation(PageWait.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the specified class implements Label locator strategy.
     *
     * @param clazz the class to be tested
     * @return true if the class implements Label locator strategy
     */
    private boolean isLabelLocatorStrategy(final Class<?> clazz) {
        if (clazz != null && clazz.getAnnotation(LabelLocatorStrategy.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the specified class implements Dialog locator strategy.
     *
     * @param clazz class to be tested
     * @return true if class implements Dialog locator strategy
     */
    private boolean isDialogLocatorStrategy(final Class<?> clazz) {
        if (clazz != null && clazz.getAnnotation(DialogLocatorStrategy.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the specified class is a Tab Locator Strategy.
     *
     * @param clazz class to be tested
     * @return true if class is a Tab Locator Strategy
     */
    private boolean isTabLocatorStrategy(final Class<?> clazz) {
        if (clazz != null && clazz.getAnnotation(TabLocatorStrategy.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the specified class is a Page Section Locator Strategy.
     *
     * @param clazz class to be tested
     * @return true if class is a Page Section Locator Strategy
     */
    private boolean isPageSectionLocatorStrategy(final Class<?> clazz) {
        if (clazz != null && clazz.getAnnotation(PageSectionLocatorStrategy.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the first Connection Handler that accepts the specified operation and connection.
     *
     * @param operation the name of the operation
     * @param connectionDetails the connection details
     * @return handler for the operation, or null if none accepts it
     */
    @Override
    public IConnectionHandler getConnectionHandler(final String operation, final IConnectionDetails connectionDetails) {

        synchronized (installedComponentSync) {

            if (installedConnectionHandlerMap == null) {
                discoverInstalledComponents();
            }

            // Handlers are tried in HashMap order. The first one that accepts is returned, or null
            // if none does.
            for (final IConnectionHandler handler : installedConnectionHandlerMap.values()) {
                if (handler.accept(operation, connectionDetails)) {
                    return handler;
                }
            }
            // Handler not found.
            return null;
        }
    }

    /**
     * Gets the first Locator Resolver that accepts the specified locator.
     *
     * @param locatorResolutionContext the locator resolution context
     * @param target the UI target
     * @param locator the locator to be resolved
     * @return the resolver, or null if none accepts the locator
     */
    @Override
    public IUiLocatorResolver getLocatorResolver(final IUiLocatorResolutionContext locatorResolutionContext, final IUiTargetValue target, final IUiLocatorValue locator) {

        synchronized (installedComponentSync) {

            // Only resolvers are discovered here, independently of the other component maps.
            if (installedLocatorResolverMap == null) {
                discoverLocatorResolvers();
            }

            for (final IUiLocatorResolver locatorResolver : installedLocatorResolverMap.values()) {
                if (locatorResolver.acceptLocator(locatorResolutionContext, target, locator)) {
                    return locatorResolver;
                }
            }
            // Handler not found.
            return null;
        }
    }

    /**
     * Sets the connectionStateUpdater.
     *
     * @param value connectionStateUpdater
     */
    @Override
    public void setConnectionStateUpdater(final IConnectionStateUpdater value) {
        this.connectionStateUpdater = value;
    }

    /**
     * Sets the uiScreenMappingManager.
     *
     * @param value uiScreenMappingManager
     */
    @Override
    public void setUiScreenMappingManager(final IUiScreenMappingManager value) {
        this.uiScreenMappingManager = value;
    }

    /**
     * Sets the testArtifactsManager.
     *
     * @param value testArtifactsManager
     */
    @Override
    public void setTestArtifactManager(final ITestArtifactManager value) {
        this.testArtifactManager = value;
    }

    @Override
    public IParameter getParameterDetails(final String forParameterName) {

        // Answers for the API most recently set up by invokeTestApi or captureFailureArtifacts.
        // Declared parameters take precedence over generated ones with the same name.
        if (currentTestApi == null || forParameterName == null) {
            return null;
        }

        final IParameter result = currentTestApi.getParameter(forParameterName);
        if (result != null) {
            return result;
        }

        if (currentGeneratedParameters != null) {
            for (final IParameter generatedParameter : currentGeneratedParameters) {
                if (forParameterName.equals(generatedParameter.getName())) {
                    return generatedParameter;
                }
            }
        }

        return null;
    }

    /**
     * Sets the valueDisposalManager.
     *
     * @param value valueDisposalManager
     */
    @Override
    public void setValueDisposalManager(final IValueDisposalManager value) {
        // Not used
    }

    /**
     * Performs a login using the specified sso connection.
     *
     * @param runtimeConfiguration the runtime configuration
     * @param ssoConnection Provar connection name
     * @param credentials username and password
     * @return the result of the login
     */
    @Override
    public ILoginResult doSsoLogin(final IRuntimeConfiguration runtimeConfiguration, final String ssoConnection, final Map<String, String> credentials) {
        // No Java support
        return null;
    }

    /**
     * Sets the path to Selenium Libraries.
     *
     * @param path the Selenium library path
     */
    @Override
    public void setSeleniumLibPath(final String path) {
        this.seleniumLibPath = path;
    }

    /**
     * Sets the web browser configuration settings
     *
     * @param config the web browser configuration
     */
    @Override
    public void setWebBrowserConfiguration(final ISelectedBrowserConfiguration config) {
        this.selectedBrowserConfiguration = config;
    }

    /**
     * Sets the run mode.
     *
     * @param value the run mode
     */
    @Override
    public void setRunMode(final RunMode value) {
        this.runMode = value;
    }

    /**
     * Sets the Chrome extension path.
     *
     * @param value the chrome extension path
     */
    @Override
    public void setChromeExtensionPath(final String value) {
        this.powPluginPath = value;
    }

    /**
     * Sets the web browser connect url
     *
     * @param value the web browser connect URL
     */
    @Override
    public void setChromeExtensionConnectUrl(final String value) {
        this.powConnectUrl = value;
    }

    /**
     * sets additional execution properties
     *
     * @param runTimeConfigurationProperties the additional execution properties
     */
    @Override
    public void setRunTimeConfigurationProperties(final Map<String, String> runTimeConfigurationProperties) {
        this.runTimeConfigurationProperties = runTimeConfigurationProperties;
    }

    /**
     * Name of the field that receives the IValue of a named "value" entry.
     */
    public static final String IVALUE_FIELD = "iValue";

    @Override
    public void waitForPageObjectToHotSwap(final ITestExecutionContext testExecutionContext, final String pageObjectId, long onOrAfterUtc, final long timeoutMs) {

        // Round off the time
        onOrAfterUtc = DateSupport.getRoundedOffTime(onOrAfterUtc);

        final long logSeq = LoggingSupport.info(testExecutionContext,
                "Waiting for Page Object to update.  Page Object Id: " + pageObjectId + ", onOrAfterUtc: " + DateSupport.formatTime(onOrAfterUtc) + ", timeout(seconds): "
                        + DateSupport.formatElapsedTime(timeoutMs, true));
        // The parent log record opened here is closed in the finally block, even if the wait
        // throws.
        testExecutionContext.openParentLogRecord(logSeq);

        LoggingSupport.info(testExecutionContext,
                logSeq, "Start of wait for Page Object to update.  Page Object Id: " + pageObjectId + ", onOrAfterUtc: " + DateSupport.formatTime(onOrAfterUtc)
                        + ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true));

        boolean timedOut = false;
        long durationMs = 0;
        try {

            final long startUtc = System.currentTimeMillis();
            while (true) {

                // The same id may name a page object or a web component, and a match on either
                // satisfies the wait.
                IPageObject pageObject = getPageObjectWithId(pageObjectId);
                IWebComponent webComponentPO = getWebComponentWithId(pageObjectId);

                // An unknown id forces a page object refresh once per polling round until it
                // appears.
                if (pageObject == null && webComponentPO == null) {
                    // Try forcing a refresh.
                    refresh(false, false, true);

                    pageObject = getPageObjectWithId(pageObjectId);
                    webComponentPO = getWebComponentWithId(pageObjectId);
                    if (pageObject != null) {
                        // Items found only after the forced refresh get the current time as their
                        // modified time.
                        pageObject.setLastModifiedUtc(System.currentTimeMillis());
                    }
                    if (webComponentPO != null) {
                        webComponentPO.setLastModifiedUtc(System.currentTimeMillis());
                    }
                }

                final long currentUtc = System.currentTimeMillis();
                durationMs = currentUtc - startUtc;

                // Check if the PageObject is available and not stale.
                if ((pageObject != null || webComponentPO != null)
                        && ((pageObject != null && pageObject.getLastHotSwapUtc() >= onOrAfterUtc) || (webComponentPO != null && webComponentPO.getLastHotSwapUtc() >= onOrAfterUtc))) {

                    LoggingSupport.update(testExecutionContext, logSeq,
                            "Page Object refresh wait successful.  Page Object Id: " + pageObjectId + ", duration(seconds): " + DateSupport.formatElapsedTime(durationMs, true));
                    break;
                }
                // The freshness check comes before the timeout check, so a timeout of 0 still
                // makes one check.
                if (durationMs >= timeoutMs) {
                    timedOut = true;
                    break;
                }

                // Sleeps at most 250 ms and never past the deadline. With a 1000 ms timeout and
                // 900 ms elapsed, it sleeps 100 ms.
                final long sleepMs = Math.min(250, timeoutMs - durationMs);
                try {
                    // An interrupt only cuts one sleep short. Polling continues until success or
                    // timeout.
                    Thread.sleep(sleepMs);
                } catch (final InterruptedException ex) {
                    // Do nothing
                }
            }
        } finally {
            testExecutionContext.closeParentLogRecord(logSeq);
        }
        // A timeout is reported only as a warning. The caller gets no exception.
        if (timedOut) {
            LoggingSupport.warning(testExecutionContext, null, -1L,
                    "The Page Object update wait timed out.  Page Object Id: " + pageObjectId + ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true)
                            + ", duration(seconds): " + DateSupport.formatElapsedTime(durationMs, true));
        }
    }

    /**
     * A linear search over the current page objects, comparing the id's string form. It can
     * trigger discovery through the getter.
     */
    private IPageObject getPageObjectWithId(final String pageObjectId) {
        final Collection<IPageObject> pageObjects = getAvailablePageObjects();
        for (final IPageObject pageObject : pageObjects) {
            if (pageObjectId.equals(pageObject.getId().asString())) {
                return pageObject;
            }
        }
        return null;
    }

    @Override
    public void pageObjectRefreshed(final ITestExecutionContext testExecutionContext, final String pageObjectId, final long utc) {
        // Records a page object's hot-swap time and wakes any threads waiting on that object.
        testExecutionContext.getTestLogger().info("Got pageObjectRefreshed notification.  pageObjectId: " + pageObjectId + ", utc: " + DateSupport.formatTime(utc));

        IPageObject pageObject = getPageObjectWithId(pageObjectId);
        IWebComponent webComponentPageObjectPO = getWebComponentWithId(pageObjectId);

        if (pageObject == null && webComponentPageObjectPO == null) {
            // PageObject not found, so do a refresh to update the list of PageObjects maintained by the TEC
            refresh(false, false, true);
            // So now we should attempt to find the pageObject again
            pageObject = getPageObjectWithId(pageObjectId);
            webComponentPageObjectPO = getWebComponentWithId(pageObjectId);

            // Ids containing "$" are expected to be missing, because nested classes are not
            // installed separately, so no warning is logged for them.
            if (pageObject == null && webComponentPageObjectPO == null) {
                // Still no success.
                if (!pageObjectId.contains("$")) {
                    LoggingSupport.warning(testExecutionContext, "Page Object not found for pageObjectRefreshed notification.  pageObjectId: " + pageObjectId);
                }
                return; // Unable to find the Page Object
            }
        }
        // The page object wins when both it and a web component carry the id. Setting the time
        // under the object's monitor and calling notifyAll wakes waiters blocked on it.
        if (pageObject != null) {
            synchronized (pageObject) {
                pageObject.setLastHotSwapUtc(utc);
                pageObject.notifyAll();
            }
        } else if (webComponentPageObjectPO != null) {
            synchronized (webComponentPageObjectPO) {
                webComponentPageObjectPO.setLastHotSwapUtc(utc);
                webComponentPageObjectPO.notifyAll();
            }
        }
    }

    @Override
    public void pageControlRefreshed(final ITestExecutionContext testExecutionContext, final String pageControlId, final long utc) {

        // For controls, strategies and web components, a refresh notice updates the last-modified
        // time, not a hot-swap time.
        IPageControl pageControl = getPageControlWithId(pageControlId);
        if (pageControl == null) {
            refresh(false, false, true);
            pageControl = getPageControlWithId(pageControlId);
            if (pageControl == null) {
                // Still nothing found
                if (!pageControlId.contains("$")) {
                    LoggingSupport.warning(testExecutionContext, "Page Control not found for pageControlRefreshed notification.  pageControlId: " + pageControlId);
                }
                return;
            }
        }
        synchronized (pageControl) {
            pageControl.setLastModifiedUtc(utc);
            pageControl.notifyAll();
        }
    }

    private IPageControl getPageControlWithId(final String pageControlId) {
        final Collection<IPageControl> pageControls = getAvailablePageControls();
        for (final IPageControl pageControl : pageControls) {
            if (pageControlId.equals(pageControl.getId().asString())) {
                return pageControl;
            }
        }
        return null;
    }

    @Override
    public void pageStrategyRefreshed(final ITestExecutionContext testExecutionContext, final String strategyId, final long utc) {

        IPageStrategy strategy = getPageStrategyWithId(strategyId);
        if (strategy == null) {
            refresh(false, false, true);
            strategy = getPageStrategyWithId(strategyId);
            if (strategy == null) {
                if (!strategyId.contains("$")) {
                    LoggingSupport.warning(testExecutionContext, "Locator Strategy not found for pageStrategyRefreshed notification.  strategyId: " + strategyId);
                }
                return;
            }
        }
        synchronized (strategy) {
            strategy.setLastModifiedUtc(utc);
            strategy.notifyAll();
        }
    }

    private IPageStrategy getPageStrategyWithId(final String strategyId) {
        final Collection<IPageStrategy> pageStrategies = getAvailablePageStrategies();
        for (final IPageStrategy strategy : pageStrategies) {
            if (strategyId.equals(strategy.getId().asString())) {
                return strategy;
            }
        }
        return null;
    }

    @Override
    public void webComponentRefreshed(final ITestExecutionContext testExecutionContext, final String webComponentId, final long utc) {
        IWebComponent webComponent = getWebComponentWithId(webComponentId);
        if (webComponent == null) {
            refresh(false, false, true);
            webComponent = getWebComponentWithId(webComponentId);
            if (webComponent == null) {
                if (!webComponentId.contains("$")) {
                    LoggingSupport.warning(testExecutionContext, "Web Component not found for webComponentRefreshed notification.  webComponentId: " + webComponentId);
                }
                return;
            }
        }
        synchronized (webComponent) {
            webComponent.setLastModifiedUtc(utc);
            webComponent.notifyAll();
        }
    }

    private IWebComponent getWebComponentWithId(final String webComponentId) {
        final Collection<IWebComponent> webComponents = getAvailableWebComponents();
        // safeIterable is used so that a null collection iterates as empty.
        for (final IWebComponent webComponent : CollectionSupport.safeIterable(webComponents)) {
            if (webComponentId.equals(webComponent.getId().asString())) {
                return webComponent;
            }
        }
        return null;
    }

    @Override
    public List<ITestArtifact> captureFailureArtifacts(final ITestExecutionContext testExecutionContext, final ITestApiReference apiReference,
            final List<IParameter> generatedParameters) throws TestError {

        // These are recorded as the current API and parameters, as in invokeTestApi, so
        // getParameterDetails answers for this capture.
        currentGeneratedParameters = generatedParameters;

        currentTestApi = (TestApiImpl) getTestApi(apiReference);

        final Field testExecutionContextField = currentTestApi.getImplTestExecutionContextField();
        final Field testLoggerField = currentTestApi.getImplTestLoggerField();

        final Object testApiInst;

        testApiInst = getTestApiInstance(currentTestApi);
        setTestApiArguments(testExecutionContext, currentTestApi, testApiInst);

        // The cast happens outside the try block, so an API that does not implement
        // ICapturesFailureArtifacts throws ClassCastException to the caller.
        final ICapturesFailureArtifacts capturesFailureArtifacts = (ICapturesFailureArtifacts) testApiInst;

        try {

            if (testLoggerField != null) {
                testLoggerField.set(testApiInst, testExecutionContext.getTestLogger());
            }
            if (testExecutionContextField != null) {
                testExecutionContextField.set(testApiInst, testExecutionContext);
            }
            return capturesFailureArtifacts.captureFailureArtifacts();

        } catch (final Exception ex) {
            // Any failure during injection or capture yields null instead of an empty list.
            return null;
        }
    }

    @Override
    public void setTableMappingExtensionPath(final String value) {
    }

    @Override
    public int getDebugPort() {
        // Not defined for Java
        return 0;
    }

    /**
     * Notifies the managed resources that a test item is starting.
     *
     * @param testExecutionContext the test execution context
     * @param testItemType the type of the test item
     * @param testItemId the id of the test item
     * @param testExecutionTitle the title of the test execution
     */
    @Override
    public void testItemExecutionStarting(final ITestExecutionContext testExecutionContext, final IImplementsTestItemTransactions.TestItemType testItemType,
            final IIdentifier testItemId, final String testExecutionTitle) {

        // Only managed resources that implement IImplementsTestItemTransactions are told that a
        // test item is starting.
        for (final IManagedResource managedResource : this.managedResourceMap.values()) {
            if (managedResource instanceof IImplementsTestItemTransactions) {
                final IImplementsTestItemTransactions implementsTestItemTransactions = (IImplementsTestItemTransactions) managedResource;
                implementsTestItemTransactions.testItemExecutionStarting(testExecutionContext, testItemType, testItemId, testExecutionTitle);
            }
        }
    }

    @Override
    public void testItemExecutionEnding(final ITestExecutionContext testExecutionContext, final IImplementsTestItemTransactions.TestItemType testItemType,
            final IIdentifier testItemId, final String testExecutionTitle, final int successfulCount, final int failedCount, final int skippedCount) {

        // Item counts are passed through unchanged to each transactional resource.
        for (final IManagedResource managedResource : this.managedResourceMap.values()) {
            if (managedResource instanceof IImplementsTestItemTransactions) {
                final IImplementsTestItemTransactions implementsTestItemTransactions = (IImplementsTestItemTransactions) managedResource;
                implementsTestItemTransactions.testItemExecutionEnding(testExecutionContext, testItemType, testItemId, testExecutionTitle, successfulCount, failedCount,
                        skippedCount);
            }
        }
    }

    @Override
    public void setWebBrowserConfigurationProvider(final IWebBrowserConfigurationProvider value) {
        this.webBrowserConfigProvider = value;
    }

    @Override
    public void setBrowserToolingManager(final IBrowserToolingManager value) {
        this.browserToolingManager = value;
    }

}
