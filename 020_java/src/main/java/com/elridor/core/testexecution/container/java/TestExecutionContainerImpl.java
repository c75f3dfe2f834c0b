/*
 * Hosts a runner's test code. It scans configured packages for Test APIs, Test Functions, page
 * objects, page controls, page waits, connection handlers and test run monitors, and builds a
 * descriptor for each. On request it runs a Test API or Test Function: it creates an instance
 * through reflection, fills its public parameter fields from the execution context's values,
 * injects logger, result and context fields and invokes its methods. Discovery is lazy and guarded
 * by one lock: any reader that finds its map null rebuilds every map, and refresh nulls maps and
 * class loaders so classes are read again. Managed resources are registered under sequential ids
 * and closed on their last release or on exit, while hot-swap notifications update page object and
 * page control timestamps that a wait method polls.
 */
package com.elridor.core.testexecution.container.java;

import com.elridor.core.connection.api.IImplementsTestItemTransactions;
import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.IMimeContent;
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
import com.elridor.core.support.java.StringSupport;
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
import com.elridor.core.testapi.annotations.PageControl;
import com.elridor.core.testapi.annotations.PageObject;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;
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
import com.elridor.core.testexecution.common.java.PageControlImpl;
import com.elridor.core.testexecution.common.java.PageObjectImpl;
import com.elridor.core.testexecution.common.java.PageWaitClassImpl;
import com.elridor.core.testexecution.common.java.PortableIdentifierImpl;
import com.elridor.core.testexecution.common.java.TestApiExecutionResultImpl;
import com.elridor.core.testexecution.common.java.TestApiImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContainerMetadataImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.TestFunctionExecutionResultImpl;
import com.elridor.core.testexecution.common.java.TestFunctionImpl;
import com.elridor.core.testexecution.common.java.ValueManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.openqa.selenium.WebElement;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * One instance holds the component maps, the class loaders, the managed resources and the Test API
 * that is currently running. Calls that read currentTestApi, such as getParameterDetails,
 * therefore answer for whichever invokeTestApi or captureFailureArtifacts call ran last.
 */
public class TestExecutionContainerImpl implements ITestExecutionContainer, IConnectionHandlerProvider, ITestApiParameterDetailsProvider,
    IUiLocatorResolverProvider {

    private static final boolean TRACE_DISCOVERY = false;
    private static final boolean TRACE_PAGEOBJECT_HOTSWAPPING = false;

    /**
     * Both loggers start as console loggers, so logging works before setTecLogger or setTestLogger
     * is called. The field initialiser has already set the status to stopped. The move to starting
     * notifies no one, because the listener list is still empty while the constructor runs.
     */
    public TestExecutionContainerImpl(){
        this.tecLogger = new ConsoleTestLogger("tecLogger", null);
        this.testLogger = new ConsoleTestLogger("testLogger", null);

        // Keep the current context ClassLoader as the default for loading the container's classes.
        this.defaultClassLoader = Thread.currentThread().getContextClassLoader();

        this.setStatus(Status.starting);
    }

    /**
     * A package name ending in ".*" also takes in its sub-packages, as getAllClassesInPackage
     * shows. For monitors only the class names are collected; the classes themselves are not
     * loaded.
     */
    @Parameter
    public List<String> testRunMonitorPackages;
    /**
     * Cache filled by discovery. Null means discovery has not run yet, and
     * getAvailableTestRunMonitors uses that as its trigger.
     */
    public List<String> testRunMonitorClassNames = null;

    /**
     * Packages searched for classes carrying the TestApi annotation. An entry equal to "reports"
     * is skipped during discovery.
     */
    @Parameter
    public List<String> testApiPackages;

    /**
     * Packages searched for classes carrying the TestFunction annotation. They are loaded with the
     * Test Function class loader.
     */
    @Parameter
    public List<String> testFunctionPackages;

    /**
     * A class in these packages counts as a page object when isPageObject finds a PageObject
     * meta-annotation or a WebElement field.
     */
    @Parameter
    public List<String> pageObjectPackages;

    /**
     * A class in these packages counts as a page control only when it carries the PageControl
     * annotation directly.
     */
    @Parameter
    public List<String> pageControlPackages;

    /**
     * Page waits are found by the PageWait annotation and are loaded with the page control class
     * loader.
     */
    @Parameter
    public List<String> pageWaitPackages;

    /**
     * Connection handler classes must implement IConnectionHandler and have an accessible
     * no-argument constructor, because discovery creates them with newInstance.
     */
    @Parameter
    public List<String> connectionHandlerPackages;

    /**
     * tecLogger carries the container's own diagnostics. testLogger is handed to Test Functions
     * and receives argument-setting errors. Test APIs instead get the logger from the execution
     * context.
     */
    private Logger tecLogger;
    private Logger testLogger;

    /**
     * Collaborators injected by the host through the setters further down.
     */
    private IWebBrowserConfigurationProvider webBrowserConfigProvider;
    private IConnectionDetailsProvider connectionDetailsProvider;
    private IConnectionStateUpdater connectionStateUpdater;
    private IUiScreenMappingManager uiScreenMappingManager;
    private ITestArtifactManager testArtifactManager;

    /**
     * Serves as the parent of every project class loader, and as the loader used when neither
     * plugin flag is set. It is captured from the constructing thread and replaced by
     * setClassLoader.
     */
    private ClassLoader defaultClassLoader;
    /**
     * Per-category loaders built lazily by their getters. A null value means the next getter call
     * builds a new loader.
     */
    private ClassLoader testRunMonitorClassLoader;
    private ClassLoader testApiClassLoader;
    private ClassLoader testFunctionClassLoader;
    private ClassLoader pageObjectClassLoader;
    private ClassLoader pageControlClassLoader;

    /**
     * Paths and settings pushed in by the host through setters. testProjectPath is the one the
     * class loader code reads.
     */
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
     * Normalised test logger for the container.
     */
    public void setTestLogger(Logger testLogger) {
        // A replacement logger takes effect for later invocations. invokeTestFunction attaches its
        // failure listener to whichever logger is set at the time of the call.
        this.testLogger = testLogger;
    }

    public Logger getTestLogger() {
        return this.testLogger;
    }

    /**
     * Normalised storage for the container's private logging.
     */
    public void setTecLogger(Logger tecLogger) {
        this.tecLogger = tecLogger;
    }

    protected Logger getTecLogger() {
        return this.tecLogger;
    }

    public void setConnectionDetailsProvider(IConnectionDetailsProvider connectionDetailsProvider){
        this.connectionDetailsProvider = connectionDetailsProvider;
    }

    /**
     * Must run before anything is executed, because it sets the id and tecReference that
     * invocations stamp on contexts, values and resources. The first getAvailable call starts
     * discovery of every category, and the later calls read the maps it built, so all counts come
     * from one scan. The status moves to started only after discovery, so listeners see started
     * once components are known.
     */
    public ITestExecutionContainerMetadata completeConnection(int allocatedTestExecutionContainerId, boolean projectPlugin, boolean seleniumPlugin) {
        this.allocatedId = allocatedTestExecutionContainerId;
        this.projectPlugin = projectPlugin;
        this.seleniumPlugin = seleniumPlugin;
        // The allocated number becomes a string identifier; for example 7 gives "7". tecReference
        // wraps that id so that managed resources and result values can point back to this
        // container.
        this.id = new PortableIdentifierImpl(Integer.toString(allocatedTestExecutionContainerId));
        this.tecReference = new IdBasedReference(this.id);

        Collection<ITestApi> testApis = getAvailableTestApis();
        Collection<ITestFunction> testFunctions = getAvailableTestFunctions();
        Collection<IPageControl> pageControls = getAvailablePageControls();
        Collection<IPageObject> pageObjects = getAvailablePageObjects();
        Collection<IPageWaitClass> pageWaits = getAvailablePageWaits();
        List<String> testRunMonitors = getAvailableTestRunMonitors();

        tecLogger.info(
                "Plug-in container initialisation complete.  Allocated id: " +
                        allocatedTestExecutionContainerId +
                        ", Test Api count: " + testApis.size() +
                        ", Test Function count: " + testFunctions.size() +
                        ", Page Object count: " + pageObjects.size() +
                        ", Page Control count: " + pageControls.size() +
                        ", Page Wait count: " + pageWaits.size() +
                        ", Test Run Monitor count: " + testRunMonitors.size());

        this.setStatus(Status.started);
        return this.getMetadata();
    }

    @Override
    public ITestExecutionContainerMetadata refresh(boolean refreshTestApis, boolean refreshTestFunctions, boolean refreshPageObjects) {
        tecLogger.info(
                "Start of refresh."
                        + "  refreshTestApis: " + refreshTestApis
                        + ", refreshTestFunctions: " + refreshTestFunctions
                        + ", refreshPageObjects: " + refreshPageObjects);
        synchronized (this.installedComponentSync){
            this.testApiClassLoader = null;
            if (refreshTestApis){
                installedApiMap = null;
                testApiClassLoader = null;
            }
            if (refreshTestFunctions) {
                installedFunctionMap = null;
                testFunctionClassLoader = null;
            }
            if (refreshPageObjects){
                // Keep the previous page objects so that their hot swap times can be carried over to the reloaded ones.
                if (this.installedPageObjectMap != null) {
                    // The condition keeps a null map from overwriting an earlier snapshot.
                    prevPageObjectMap = this.installedPageObjectMap;
                }
                installedPageObjectMap = null;
                installedPageControlsMap = null;
                // Drop the page object class loader so that new versions of the classes are loaded next time.
                pageObjectClassLoader = null;
            }
            // getMetadata calls the getAvailable methods, and the first null map it meets starts a
            // full discovery. The counts logged below therefore describe the reloaded components.
            ITestExecutionContainerMetadata metadata = this.getMetadata();
            tecLogger.info(
                "End of refresh"
                        + ".  Test Api count: " + installedApiMap.size()
                        + ", Test Function count: " + installedFunctionMap.size()
                        + ", Page Object count: " + installedPageObjectMap.size()
                        + ", Page Control count: " + installedPageControlsMap.size()
                        + ", Test Run Monitor count: " + getAvailableTestRunMonitors().size());
            return metadata;
        }
    }

    /**
     * Returns the cached list itself. Each discovery creates a new list, so a list already held by
     * a caller keeps its old contents.
     */
    public List<String> getAvailableTestRunMonitors(){
        synchronized (installedComponentSync) {
            if (this.testRunMonitorClassNames == null){
                discoverInstalledComponents();
            }
            return this.testRunMonitorClassNames;
        }
    }

    /**
     * Each getAvailable method checks only its own map, but a null map rebuilds all of them. The
     * result is a values view of the current HashMap. A later discovery swaps in a new map, so a
     * view held by a caller keeps showing the old components.
     */
    public Collection<ITestApi> getAvailableTestApis() {
        synchronized (installedComponentSync) {
            if (installedApiMap == null) {
                discoverInstalledComponents();
            }
            return this.installedApiMap.values();
        }
    }

    public Collection<ITestFunction> getAvailableTestFunctions() {
        synchronized (installedComponentSync) {
            if (installedFunctionMap == null) {
                discoverInstalledComponents();
            }
            return this.installedFunctionMap.values();
        }
    }

    public Collection<IPageObject> getAvailablePageObjects() {
        synchronized (installedComponentSync) {
            if (installedPageObjectMap == null) {
                discoverInstalledComponents();
            }
            return this.installedPageObjectMap.values();
        }
    }

    public Collection<IPageControl> getAvailablePageControls() {
        synchronized (installedComponentSync) {
            if (installedPageControlsMap == null) {
                discoverInstalledComponents();
            }
            return this.installedPageControlsMap.values();
        }
    }

    public Collection<IPageWaitClass> getAvailablePageWaits() {
        synchronized (installedComponentSync) {
            if (installedPageWaitsMap == null) {
                discoverInstalledComponents();
            }
            return this.installedPageWaitsMap.values();
        }
    }

    /**
     * Gathers all categories into a new metadata object under this container's id. Any category
     * whose map is null triggers discovery on the way.
     */
    private ITestExecutionContainerMetadata getMetadata(){
        return new TestExecutionContainerMetadataImpl(this.id,
                this.getAvailableTestApis(),
                this.getAvailableTestFunctions(),
                this.getAvailablePageObjects(),
                this.getAvailablePageControls(),
                this.getAvailablePageWaits(),
                this.getAvailableTestRunMonitors());
    }

    /**
     * Asks the first handler whose accept returns true for its extra parameters. When several
     * handlers accept, HashMap iteration order decides which one answers. An exception from a
     * handler is printed to standard error, and the method then returns null, the same as when no
     * handler accepts.
     */
    public Collection<IParameter> getAdditionalConnectionParameters(String operation, IConnectionDetails connectionDetails) {
        synchronized (this.installedComponentSync) {

            if (this.installedConnectionHandlerMap == null) {
                discoverInstalledComponents();
            }

            try {
                for (IConnectionHandler connectionHandler : this.installedConnectionHandlerMap.values()) {
                    if (connectionHandler.accept(operation, connectionDetails)) {
                        return connectionHandler.getAdditionalParameters(operation, connectionDetails);
                    }
                }
            } catch (Exception ex){
                System.err.println("Exception in getAdditionalConnectionParameters.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Null until completeConnection or setId assigns it.
     */
    private IIdentifier id;

    @Override
    public IIdentifier getId() {
        return id;
    }

    private int allocatedId;

    public int getAllocatedId() {
        return allocatedId;
    }

    public void setId(IIdentifier id) {
        this.id = id;
    }

    /**
     * Built once and cached. Either plugin flag selects a new project loader; without them the
     * default loader is used.
     */
    public ClassLoader getTestRunMonitorClassLoader(){
        if (this.testRunMonitorClassLoader == null){
            if (this.projectPlugin || this.seleniumPlugin) {
                this.testRunMonitorClassLoader = getProjectBinClassLoader();
            } else {
                this.testRunMonitorClassLoader = defaultClassLoader;
            }
        }
        return this.testRunMonitorClassLoader;
    }

    /**
     * Same rule as the monitor loader, with a separate instance. refresh and setClassLoader clear
     * this loader, so the next call builds a fresh one.
     */
    public ClassLoader getTestApiClassLoader() {
        if (this.testApiClassLoader == null){
            if (this.projectPlugin || this.seleniumPlugin) {
                this.testApiClassLoader = this.getProjectBinClassLoader();
            } else {
                this.testApiClassLoader = defaultClassLoader;
            }
        }
        return this.testApiClassLoader;
    }

    /**
     * With projectPlugin set, Test Functions get their own project loader, separate from the Test
     * API one. Otherwise they share the Test API loader, which is itself a project loader when
     * only seleniumPlugin is set.
     */
    public ClassLoader getTestFunctionClassLoader() {
        if (this.testFunctionClassLoader == null){
            if (this.projectPlugin) {
                this.testFunctionClassLoader = this.getProjectBinClassLoader();
            } else {
                this.testFunctionClassLoader = getTestApiClassLoader();
            }
        }
        return this.testFunctionClassLoader;
    }

    /**
     * Only seleniumPlugin gives page objects a separate project loader. Otherwise they share the
     * Test API loader, which refresh clears every time, so page object classes are reloaded from
     * disk either way.
     */
    public ClassLoader getPageObjectClassLoader() {
        if (this.pageObjectClassLoader == null){
            if (this.seleniumPlugin) {
                this.pageObjectClassLoader = this.getProjectBinClassLoader();
            } else{
                this.pageObjectClassLoader = this.getTestApiClassLoader();
            }
        }
        return this.pageObjectClassLoader;
    }

    /**
     * Same selection as for page objects. Page waits also use this loader.
     */
    public ClassLoader getPageControlClassLoader() {
        if (this.pageControlClassLoader == null){
            if (this.seleniumPlugin) {
                this.pageControlClassLoader = this.getProjectBinClassLoader();
            } else{
                this.pageControlClassLoader = this.getTestApiClassLoader();
            }
        }
        return this.pageControlClassLoader;
    }

    /**
     * Both flags are set by completeConnection. Before that they are false, so every loader getter
     * falls back to the default loader.
     */
    private boolean projectPlugin;
    private boolean seleniumPlugin;
    private IReference tecReference;

    /**
     * Every call builds a new PageObjectClassLoader, parented to defaultClassLoader. It covers
     * testProjectPath's bin folder, its lib folder and every .jar file found under lib. Example:
     * project path /work/p yields /work/p/bin, /work/p/lib and entries such as /work/p/lib/a.jar.
     */
    private ClassLoader getProjectBinClassLoader(){
        File projectLib = new File(this.testProjectPath, "lib");
        File projectBin = new File(this.testProjectPath, "bin");

        // Put the project's bin and lib folders and all of the jar files in lib on the classpath
        try{
            List<URL> urlsToAdd = new ArrayList<URL>();
            urlsToAdd.add(projectBin.toURI().toURL());
            urlsToAdd.add(projectLib.toURI().toURL());
            for (File jarPath : FileSupport.findAllFilesWithExtension(projectLib, ".jar")){
                urlsToAdd.add(jarPath.toURI().toURL());
            }

            return new PageObjectClassLoader(urlsToAdd.toArray(new URL[urlsToAdd.size()]), defaultClassLoader);
        }catch (MalformedURLException e){
            Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(
                Level.SEVERE,
                    "Error creating PageObjectClassLoader.  projectBin path: " + projectBin.getAbsolutePath() +
                     ", cause: " + MessageSupport.getExceptionClassesAndMessages(e), e);
            // Fall back to the current context class loader.
            return Thread.currentThread().getContextClassLoader();
        }
    }


    @Override
    public void setClassLoader(ClassLoader classLoader){
        this.defaultClassLoader = classLoader;
        this.testApiClassLoader = null;
        this.pageObjectClassLoader = null;
        this.pageControlClassLoader = null;
        this.testFunctionClassLoader = null;
    }

    /**
     * Registered resources keyed by the string id that registerManagedResource hands out. An entry
     * is removed only when releaseManagedResource closes a resource it found through a connection
     * state.
     */
    private Map<String, IManagedResource> managedResourceMap = new HashMap<String, IManagedResource>();
    private long nextManagedResourceId = 0;

    @Override
    public String registerManagedResource(IManagedResource managedResource) {
        // Pre-increment makes the ids start at "1": the first registration gets "1", the second
        // gets "2". Ids are never reused.
        String id = Long.toString(++nextManagedResourceId);
        managedResourceMap.put(id, managedResource);
        // Writing the id and the container reference into the connection state is what lets
        // releaseManagedResource find this entry again later from a variable's value.
        if (managedResource.getConnectionState() != null) {
            managedResource.getConnectionState().setManagedResourceId(id);
            managedResource.getConnectionState().setManagingTestExecutionContainerReference(tecReference);
        }
        return id;
    }

    @Override
    public void referenceManagedResource(IManagedResource managedResource) {
        // The reference count lives in the resource itself; the container only forwards the call.
        managedResource.reference();
    }

    @Override
    public void releaseManagedResource(IManagedResource managedResource) {
        managedResource.release();
    }

    @Override
    public void closeManagedResource(ITestExecutionContext testExecutionContext, String id){
        // Closes the resource registered under the id but leaves its entry in the map.
        IManagedResource managedResource = managedResourceMap.get(id);
        managedResource.close(testExecutionContext);
    }

    @Override
    public List<String> getManagedResources(){
        // Returns a copy of the keys, so callers can iterate over it while resources are
        // registered or removed.
        return new ArrayList<String>(managedResourceMap.keySet());
    }
    @Override
    public IManagedResource getManagedResource(String managedResourceId){
        return managedResourceMap.get(managedResourceId);
    }

    /**
     * Set by invokeTestApi and captureFailureArtifacts and read by getParameterDetails. Parameter
     * details therefore answer for the most recently started Test API.
     */
    private TestApiImpl currentTestApi;
    private List<IParameter> currentGeneratedParameters;

    /**
     * Runs one Test API step: it picks an instance, fills its parameters, injects the logger,
     * result and context fields, then calls setup, execute and teardown as requested. Exceptions
     * and severe log records become a FAILED result instead of being thrown. An instance whose
     * result asks to be reinvoked after clause execution stays on resumeStack for a later resume
     * call.
     */
    public ITestApiExecutionResult invokeTestApi(ITestExecutionContext testExecutionContext, ITestApiReference apiReference,
                                                 TestApiExecutionStatus testApiExecutionStatus, final TestApiExecutionStatus subTestStepSetExecutionStatus,
                                                 boolean invokeSetup, boolean invokeTeardown, FailureBehaviour failureBehaviour,
                                                 List<IParameter> generatedParameters)
            throws TestError {

        currentGeneratedParameters = generatedParameters;
        this.currentTestApi = (TestApiImpl) getTestApi(apiReference);
        final Field executionResultField = this.currentTestApi.getImplTestApiExecutionResultField();
        final Field testExecutionContextField = this.currentTestApi.getImplTestExecutionContextField();
        final Field testLoggerField = this.currentTestApi.getImplTestLoggerField();

        final Object testApiInst;
        // A resumed call reuses the instance pushed by an earlier call, so the object's field
        // state survives while its clauses run. The stack is last-in first-out, so nested Test
        // APIs resume innermost first. Arguments are set again on the reused instance.
        if (testApiExecutionStatus == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION){
            testApiInst = this.resumeStack.pop();
        } else {
            testApiInst = getTestApiInstance(this.currentTestApi);
        }
        // Arguments are assigned outside the try block. An argument error therefore propagates to
        // the caller instead of becoming a FAILED result.
        setTestApiArguments(testExecutionContext, this.currentTestApi, testApiInst);

        final TestExecutionContextImpl testExecutionContextImpl = (TestExecutionContextImpl) testExecutionContext;
        // Stamping the container reference and the failure behaviour on the context lets code
        // running inside the Test API see which container runs it and how failures are to be
        // handled.
        testExecutionContextImpl.setExecutingTestExecutionContainerReference(tecReference);
        testExecutionContextImpl.setFailureBehaviour(failureBehaviour);

        final TestApiExecutionResultImpl executionResult = new TestApiExecutionResultImpl(testApiExecutionStatus, subTestStepSetExecutionStatus);

        // The listener turns any log record at SEVERE or above, but not OFF, into a failure. The
        // first such record wins: once the status is FAILED, later records leave the message
        // alone. Example: a warning leaves the status as it is, while a severe record "login
        // failed" sets FAILED with that message.
        java.util.logging.Handler loggerListener = new java.util.logging.Handler() {
            public void publish(LogRecord logRecord) {

                if ((logRecord.getLevel().intValue() >= Level.SEVERE.intValue()
                        && logRecord.getLevel().intValue() != Level.OFF.intValue())
                    && executionResult.getTestApiExecutionStatus() != TestApiExecutionStatus.FAILED) {
                    executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
                    executionResult.setMessage(logRecord.getMessage());
                }
            }
            public void flush() {
            }
            public void close() throws SecurityException {
            }
        };

        // The listener stays on the context's test logger for the duration of the call and is
        // removed in the finally block, so records from other steps never touch this result.
        testExecutionContext.getTestLogger().addHandler(loggerListener);
        final Method execMethod = this.currentTestApi.getImplExecuteMethod();
        try {
            if (testLoggerField != null){
                testLoggerField.set(testApiInst, testExecutionContext.getTestLogger());
            }
            if (executionResultField != null) {
                executionResultField.set(testApiInst, executionResult);
            }
            if (testExecutionContextField != null){
                testExecutionContextField.set(testApiInst, testExecutionContextImpl);
            }
            // Setup runs only when requested and only when the Test API defines a setup method. An
            // exception thrown by setup skips both execute and teardown.
            if (invokeSetup && this.currentTestApi.getImplSetupMethod() != null){
                this.currentTestApi.getImplSetupMethod().invoke(testApiInst);
            }
            execMethod.invoke(testApiInst);
			// Without an injected result field the Test API cannot set its own status, so a run
			// that logged no severe record is marked SUCCEEDED here. When the field is present,
			// the status is left to the Test API.
			if (executionResultField == null 
					&& executionResult.getTestApiExecutionStatus() != TestApiExecutionStatus.FAILED) {
				executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
			}
            // Teardown is reached only when setup and execute both returned normally. Any
            // exception jumps to the catch blocks and skips it.
            if (invokeTeardown && this.currentTestApi.getImplTeardownMethod() != null){
                this.currentTestApi.getImplTeardownMethod().invoke(testApiInst);
            }
        } catch (InvocationTargetException itEx){
            // Reflection wraps exceptions thrown inside the Test API. A TestFailure keeps only its
            // message; other exceptions also record their class name and stack trace. The severe
            // log call that follows does not overwrite the message, because the listener already
            // sees FAILED.
            executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            if (itEx.getTargetException() instanceof TestFailure){
                executionResult.setMessage(itEx.getTargetException().getMessage());
                testExecutionContext.getTestLogger().severe(executionResult.getMessage());
            } else {
                Throwable ex = itEx.getTargetException();
                executionResult.setMessage("Unexpected exception in TestApi.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
                executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
                testExecutionContext.getTestLogger().severe(MessageSupport.getExceptionClassesAndMessages(ex));

            }
        } catch (TestFailure ex){
            // A TestFailure thrown directly, not through reflection, also carries its own
            // exception type into the result.
            executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            executionResult.setMessage(ex.getMessage());
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setExceptionType(ex.getExceptionType());

        } catch (Exception ex) {
            // Other exceptions, such as an IllegalAccessException from Field.set or Method.invoke,
            // are recorded with class name and stack trace. They get an exception type from the
            // analyser described below.
            executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
            executionResult.setMessage("Unexpected exception in TestApi.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
            String exceptionType = null;
            if (this.currentTestApi.getImplExceptionAnalyserMethod() != null) {
                // Let the Test API's exception analyser inspect the exception
                try {
                    // The Test API's analyser is called with the caught exception, and the
                    // toString of its result becomes the type. If the analyser throws, the error
                    // is logged and the default "other" is used instead.
                    Object analysedType = this.currentTestApi.getImplExceptionAnalyserMethod().invoke(testApiInst, ex);
                    if (analysedType != null) {
                        exceptionType = analysedType.toString();
                    }
                } catch (Exception ex1) {
                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            if (exceptionType == null) {
                // Default exception type when none was determined
                exceptionType = "other";
            }
            executionResult.setExceptionType(exceptionType);
            testExecutionContext.getTestLogger().severe(MessageSupport.getExceptionClassesAndMessages(ex));
        } finally {
            testExecutionContext.getTestLogger().removeHandler(loggerListener);
        }

        // The instance is kept only when the Test API both asked to be reinvoked and returned a
        // clause status. Any other outcome drops it, so a later resume call needs a matching
        // earlier push.
        if (executionResult.getReinvokeAfterClauseExecution() &&
            (executionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE
                    || executionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.EXECUTE_NEXT_CLAUSE)) {
            resumeStack.push(testApiInst);
        }

        return executionResult;
    }


    @Override
    public ITestFunctionExecutionResult invokeTestFunction(ITestExecutionContext testExecutionContext, IIdentifier testFunctionId)
        throws TestError {

        final TestFunctionImpl testFunctionImpl = (TestFunctionImpl) getTestFunction(testFunctionId);
        final Field testExecutionContextField = testFunctionImpl.getImplTestExecutionContextField();
        final Field testLoggerField = testFunctionImpl.getImplTestLoggerField();

        final Object testApiInst = getTestFunctionInstance(testFunctionImpl);
        setTestFunctionArguments(testExecutionContext, testFunctionImpl, testApiInst);

        final TestExecutionContextImpl testExecutionContextImpl = (TestExecutionContextImpl) testExecutionContext;
        testExecutionContextImpl.setExecutingTestExecutionContainerReference(tecReference);

        final TestFunctionExecutionResultImpl executionResult = new TestFunctionExecutionResultImpl();
        // Every record at SEVERE or higher overwrites the message, so the result reports the last
        // severe record logged before the call ends.
        java.util.logging.Handler loggerListener = new java.util.logging.Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= Level.SEVERE.intValue()){
                    executionResult.setMessage(record.getMessage());
                }
            }
            public void flush() {
            }
            public void close() throws SecurityException {
            }
        };

        this.testLogger.addHandler(loggerListener);
        final Method execMethod = testFunctionImpl.getImplExecuteMethod();
        try {
            if (testLoggerField != null){
                testLoggerField.set(testApiInst, this.testLogger);
            }
            if (testExecutionContextField != null){
                testExecutionContextField.set(testApiInst, testExecutionContextImpl);
            }
            Object result = execMethod.invoke(testApiInst);
            // Both update-sequence arguments take the context's current sequence. Example: with
            // current sequence 12, the result value is created with 12 in both places.
            executionResult.setReturnValue(ValueFactory.makeValue(result, testExecutionContext.getCurrentUpdateSeq(),
                    testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable, this.tecReference));
        } catch (InvocationTargetException itEx){
            // A wrapped TestFailure keeps only its message. Other exceptions thrown by the
            // function also record their class name and stack trace.
            if (itEx.getTargetException() instanceof TestFailure){
                executionResult.setMessage(itEx.getTargetException().getMessage());
                this.testLogger.severe(executionResult.getMessage());
            } else {
                Throwable ex = itEx.getTargetException();
                executionResult.setMessage("Unexpected exception in TestFunction.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
                executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
                this.testLogger.severe(MessageSupport.getExceptionClassesAndMessages(ex));
            }
        } catch (TestFailure ex){
            executionResult.setMessage(ex.getMessage());
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setExceptionType(ex.getExceptionType());
        } catch (Exception ex) {
            executionResult.setMessage("Unexpected exception in TestFunction.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
            executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
            executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
            String exceptionType = null;
            if (testFunctionImpl.getImplExceptionAnalyserMethod() != null) {
                // Let the Test Function's exception analyser inspect the exception
                try {
                    testFunctionImpl.getImplExceptionAnalyserMethod().invoke(testApiInst, ex);
                } catch (Exception ex1) {
                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            if (exceptionType == null) {
                // Default exception type when none was determined
                exceptionType = "other";
            }
            executionResult.setExceptionType(exceptionType);
           this.testLogger.severe(MessageSupport.getExceptionClassesAndMessages(ex));
        } finally {
            this.testLogger.removeHandler(loggerListener);
        }

        return executionResult;
    }

    /**
     * The lookup uses the reference's Test API id under the discovery lock. The {1} placeholder in
     * the message is filled from the trailing argument.
     */
    private ITestApi getTestApi(ITestApiReference apiReference) throws TestApiInstantiationError {

        ITestApi testApi;
        synchronized (installedComponentSync) {
            testApi = installedApiMap.get(apiReference.getTestApiId());
            if (testApi == null) {
                throw new TestApiInstantiationError(this,
                    "getTestApi",
                    "TestApiNotInstalled",
                    "The requested API is not available under this Test Execution Container.  "
                        + "Test API Id: {1}.",
                    apiReference.getTestApiId());
            }
        }
        return testApi;
    }

    /**
     * Same lookup as getTestApi, keyed directly by the function identifier.
     */
    private ITestFunction getTestFunction(IIdentifier testFunctionId) throws TestApiInstantiationError {

        ITestFunction testFunction;
        synchronized (installedComponentSync) {
            testFunction = installedFunctionMap.get(testFunctionId);
            if (testFunction == null) {
                throw new TestApiInstantiationError(this,
                    "getTestFunction",
                    "TestFunctionNotInstalled",
                    "The requested function is not available under this Test Execution Container.  "
                        + "Test Function Id: {1}.",
                    testFunctionId);
            }
        }
        return testFunction;
    }

    /**
     * Each call builds a new object with the cached constructor. Any failure, including an
     * exception thrown by the constructor, becomes a TestApiInstantiationError that names the API
     * and its class.
     */
    private Object getTestApiInstance(ITestApi testApi) throws TestApiInstantiationError {

        TestApiImpl testApiImpl = (TestApiImpl) testApi;
        Class apiClass = testApiImpl.getImplClass();
        try {
            Constructor<?> ctor = ((TestApiImpl) testApi).getImplCtor();
            return ctor.newInstance();

        } catch (Exception ex) {
            throw new TestApiInstantiationError(ex,
                    this,
                    "getTestApiInstance",
                    "An unexpected error was thrown while creating the Test API.  "
                    + "Test API Name: {1}, Class Name: {2}, Message: {3}.",
                    testApi.getName(), apiClass.getCanonicalName(), ex.getMessage());
        }
    }

    /**
     * Mirrors getTestApiInstance for Test Functions.
     */
    private Object getTestFunctionInstance(ITestFunction testFunction) throws TestApiInstantiationError{

        TestFunctionImpl testFunctionImpl = (TestFunctionImpl) testFunction;
        Class apiClass = testFunctionImpl.getImplClass();
        try {
            Constructor<?> ctor = ((TestFunctionImpl) testFunction).getImplCtor();
            return ctor.newInstance();
        } catch (Exception ex) {
            throw new TestApiInstantiationError(ex,
                    this,
                    "getTestFunctionInstance",
                    "An unexpected error was thrown while creating the Test Function.  "
                    + "Test Function Name: {1}, Class Name: {2}, Message: {3}.",
                    testFunction.getName(), apiClass.getCanonicalName(), ex.getMessage());
        }
    }

    /**
     * The generated argument map is created first, even when there are no parameters, so generated
     * values always have somewhere to go and the Test API can read an empty map. Each parameter
     * value known to the value manager is then offered to the instance. Names without a matching
     * field are dealt with in setTestApiArgument.
     */
    private void setTestApiArguments(ITestExecutionContext testExecutionContext, ITestApi testApi, Object testApiInst)
            throws TestApiParameterNotFoundError, TestApiArgumentError {

        ValueManagerImpl valueManagerImpl = (ValueManagerImpl)((TestExecutionContextImpl) testExecutionContext).getValueManager();
        TestApiImpl testApiImpl = (TestApiImpl) testApi;

        Field mapField = testApiImpl.getImplGeneratedArgumentMapField();
        if (mapField != null){
            try {
                Map mapValue = (Map) mapField.get(testApiInst);
                if (mapValue == null){
                    mapValue = new HashMap();
                    mapField.set(testApiInst, mapValue);
                }

            } catch (Exception ex){
                throw new TestError(ex,
                        this,
                        "setTestApiArgument",
                        "Failed to create empty generated argument map. "
                                + "Test API Name: {1}, Messages: {2}.",
                        testApi.getName(),
                        MessageSupport.getExceptionClassesAndMessages(ex));
            }
        }

        Map<String, IValue> parameters = valueManagerImpl.getParameterValues();
        if (CollectionSupport.isNullOrEmpty(parameters)) {
            return;
        }

        for (Map.Entry<String, IValue> paramEntry : parameters.entrySet()) {
            setTestApiArgument(
                    testExecutionContext,
                    testApiImpl,
                    testApiInst,
                    paramEntry.getKey(),
                    paramEntry.getValue());
        }
    }

    /**
     * Same as setTestApiArguments but without a generated argument map. Unmatched names are
     * reported in setTestFunctionArgument.
     */
    private void setTestFunctionArguments(ITestExecutionContext testExecutionContext, ITestFunction testFunction, Object testFunctionInst) throws TestApiParameterNotFoundError, TestApiArgumentError {

        ValueManagerImpl valueManagerImpl = (ValueManagerImpl)
            ((TestExecutionContextImpl) testExecutionContext).getValueManager();

        Map<String, IValue> parameters = valueManagerImpl.getParameterValues();
        if (CollectionSupport.isNullOrEmpty(parameters)) {
            return;
        }

        for (Map.Entry<String, IValue> paramEntry : parameters.entrySet()) {
            setTestFunctionArgument(
                testFunction,
                testFunctionInst,
                paramEntry.getKey(),
                paramEntry.getValue());
        }
    }

    /**
     * Converts one parameter value to a Java object and assigns it either to the instance's public
     * field of the same name or to the generated argument map. Conversion errors for unsupported
     * value kinds are thrown; assignment errors are only logged.
     */
    private void setTestApiArgument(
            ITestExecutionContext testExecutionContext,
            TestApiImpl testApiImpl,
            Object testApiInst,
            String paramName,
            IValue value)
            throws TestApiParameterNotFoundError, TestApiArgumentError {
        boolean debug = false;

        Field field;
        TestApiParameter testApiParameter;
        ConnectionType connectionTypeAnno;
        try {
            // getField finds only public fields, inherited ones included, so a private field of
            // the same name counts as missing.
            field = testApiInst.getClass().getField(paramName);
            testApiParameter = field.getAnnotation(TestApiParameter.class);
            connectionTypeAnno = field.getAnnotation(ConnectionType.class);
        } catch (NoSuchFieldException e) {
            // A missing field is routed to the generated argument map when the Test API has one.
            // Otherwise the parameter is dropped without any message.
            if (testApiImpl.getImplGeneratedArgumentMapField() != null) {
                // param will be added to the generated parameters map
                field = null;
                testApiParameter = null;
                connectionTypeAnno = null;
            } else {
                return;
            }
        }

        if (debug) {
            System.out.println("DEBUG: Setting argument"
                + ".  paramName: " + paramName
                + ", value: " + (value == null ? "null" : value.getClass().getCanonicalName())
                + ", field: " + field);
        }

        // Evaluate the value
        Object argumentValue;
        // The branches are tested in order. A null value stays null, a manually resolved parameter
        // gets the raw IValue, and after that the value's interface decides. Because IUrlValue is
        // tested before AbstractUriBasedValue, a value that implements both is unwrapped to its
        // URL.
        if (value == null) {
            argumentValue = null;

        } else if (testApiParameter != null && testApiParameter.manuallyResolved()) {
            // Manually resolved parameters get the value as-is
            argumentValue = value;

        } else if (value instanceof IPrimitiveValue) {
            argumentValue = ((IPrimitiveValue) value).getValue();

        } else if (value instanceof IUrlValue){
             argumentValue = ((IUrlValue) value).getUrl();

        } else if (value instanceof AbstractUriBasedValue || value instanceof IUrlTargetValue){
            // URI based and URL target values are passed as-is
            argumentValue = value;

        } else if (value instanceof IValueListValue) {
            // A value list is converted back to a simple list of values (e.g. a list of
            // primitive values)
            List<Object> values = new ArrayList<Object>();
            IValueListValue valueListValue = (IValueListValue) value;
            List<IValue> valueList = valueListValue.getValues();
            // A null inner list produces an empty list, not null.
            if (valueList != null) {
                for (IValue v : valueList) {
                    // Primitives unwrap to their Java value. Named value lists become objects of
                    // the annotation's containedType when that type is something other than Void.
                    // Anything else stays as its IValue.
                    if (v instanceof IPrimitiveValue) {
                        values.add(((IPrimitiveValue) v).getValue());
                    } else if (v instanceof INamedValueListValue && testApiParameter != null && !Void.class.equals(testApiParameter.containedType())) {
                        // A Named Value List element is converted to an instance of the parameter's contained type
                        Object target;
                        try {
                            Class<?> fieldClass = testApiParameter.containedType();
                            // containedType needs an accessible no-argument constructor. If
                            // construction fails, the break ends the whole list loop, so this
                            // element and every later one are left out.
                            target = fieldClass.newInstance();
                        }
                        catch (Exception ex) {
                            Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                            break;
                        }
                        List<INamedValue> namedValues = ((INamedValueListValue)v).getNamedValues();
                        for (INamedValue namedValue : namedValues) {
                            Field targetField;
                            try {
                                // Each name must match a public field of the target. The first
                                // name without one ends the loop for this element and leaves its
                                // remaining fields at their defaults, yet the object is still
                                // added.
                                targetField = target.getClass().getField(namedValue.getValueName());
                            } catch (NoSuchFieldException e) {
                                break;
                            }
                            if (namedValue.getValue() instanceof IPrimitiveValue) {
                                // Primitive values are passed through TypeSupport.castToType with
                                // the target field's declared type before assignment.
                                Object av = TypeSupport.castToType(((IPrimitiveValue) namedValue.getValue()).getValue(), targetField.getType());
                                try {
                                    targetField.set(target, av);
                                } catch (Exception ex) {
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                                    break;
                                }
                            } else if (namedValue.getValue() != null && !targetField.getType().isAssignableFrom(namedValue.getValue().getClass())) {
                                continue;
                            } else {
                                try {
                                    targetField.set(target, namedValue.getValue());
                                } catch (Exception ex) {
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                                    break;
                                }
                            }
                        }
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
            // Any other value kind raises UnresolvedValueError. It passes through
            // setTestApiArguments and out of invokeTestApi before the Test API runs.
            throw new UnresolvedValueError("Unable to resolve argument value.  "
                + "ParamName: " + paramName
                + ", value class: " + (value == null ? "null" : value.getClass().getCanonicalName())
                + ", value: " + value
                + ", field: " + field);
        }

        if (field != null){
            // Derive the cast value
            if (connectionTypeAnno != null && argumentValue instanceof String && !String.class.equals(field.getType())) {
                argumentValue = castConnectionNameToType(
                    testExecutionContext,
                    testApiImpl,
                    paramName,
                    (String) argumentValue,
                    field.getType(),
                    connectionTypeAnno);

            } else {
                // All other values are cast to the field's declared type before assignment.
                argumentValue = TypeSupport.castToType(argumentValue, field.getType());
            }

            // Set the argument
            try {
                field.set(testApiInst, argumentValue);
                if (debug) {
                    System.out.println("DEBUG: Setting via field.  "
                        + "paramName: " + paramName
                        + ", argumentValue: " + argumentValue);
                }
            } catch (Exception ex) {
                // A failed assignment is logged as severe and the method returns normally, leaving
                // the field as it was.
                testLogger.severe(
                    "Failed to set a Test API Parameter value.  "
                        + "Test API Name: " + testApiImpl.getName()
                        + ", Parameter Name: " + paramName
                        + ", Value: " + argumentValue
                        + ", Messages: " + MessageSupport.getExceptionMessages(ex));
            }
        } else if (testApiImpl.getImplGeneratedArgumentMapField() != null) {
            Field mapField = testApiImpl.getImplGeneratedArgumentMapField();
            try {
                if (debug) {
                    testLogger.fine("Adding to generated param map.  "
                        + "paramName: " + paramName
                        + ", argumentValue: " + argumentValue);
                }
                // setTestApiArguments created this map beforehand. A value overwrites any earlier
                // entry with the same name.
                Map mapValue = (Map) mapField.get(testApiInst);
                mapValue.put(paramName, argumentValue);

            } catch (Exception ex) {
                testLogger.severe("Failed to set a generated Test API Parameter value.  "
                        + "Test API Name: " + testApiImpl.getName()
                        + ", Parameter Name: " + paramName
                        + ", Value: " + argumentValue
                        + ", Messages: " + MessageSupport.getExceptionClassesAndMessages(ex));
            }

        }  else {
            testLogger.warning("Param could not be set.  paramName: " + paramName
                    + ", argumentValue: " + argumentValue);
        }
    }


    /**
     * Resolves a connection name to the object that a connection-typed field needs. Three outcomes
     * are possible: the connection itself, an adapter of the required type, or null. Both null
     * cases log the reason.
     */
    private Object castConnectionNameToType(
            ITestExecutionContext testExecutionContext,
            ITestApi testApiImpl,
            String paramName,
            String connectionName,
            Class<?> type,
            ConnectionType connectionTypeAnno) {

        IRuntimeConnection runtimeConnection = testExecutionContext.getRuntimeConnection(connectionName, false, true);
        // A missing connection is logged on testLogger, and null is returned and later assigned to
        // the field.
        if (runtimeConnection == null) {
            testLogger.severe("No previously opened connection was found.  "
                + "Test API Name: " + testApiImpl.getName()
                + ", Parameter Name: " + paramName
                + ", Connection Name: " + connectionName);
            return null;
        }

        // Just return the connection itself if a connection is required
        if (IRuntimeConnection.class.isAssignableFrom(type)) {
            return runtimeConnection;
        }

        // Otherwise adapt the connection to the required type
        if (runtimeConnection instanceof IAdaptable) {
            // The adapter result is accepted only when it is an instance of the required type;
            // anything else falls through to the failure log.
            Object adapted = ((IAdaptable) runtimeConnection).getAdapter(type);
            if (adapted != null
                && type.isAssignableFrom(adapted.getClass())) {
                return adapted;
            }
        }

        // The connection could not be adapted
        this.tecLogger.severe("Unable to cast connection to the required type.  "
            + "Test API Name: " + testApiImpl.getName()
            + ", Parameter Name: " + paramName
            + ", Connection Name: " + connectionName
            + ", Required type: " + type.getCanonicalName()
            + ", Actual type: " + runtimeConnection.getClass().getCanonicalName());
        return null;
    }

    /**
     * Stricter than the Test API version. It has no manual resolution, no URL, URI or MIME values,
     * no generated map, and a cast that fails raises an error instead of letting the value
     * through.
     */
    private void setTestFunctionArgument(ITestFunction testFunction,
                                         Object testApiInst,
                                         String paramName, IValue value)
            throws TestApiParameterNotFoundError, TestApiArgumentError {

        Field field;
        TestApiParameter testApiParameter;
        try {
            field = testApiInst.getClass().getField(paramName);
            testApiParameter = field.getAnnotation(TestApiParameter.class);
        } catch (NoSuchFieldException e) {
            // Unlike Test APIs, an unknown parameter name is reported as a warning, and the value
            // is skipped.
            testLogger.warning("Parameter not defined for test function.  Function: " + testFunction.getName()
                + ", parameter: " + paramName);
            return;
        }

        // Try to extract the value.  It must be a primitive, a value list, or a named value list
        Object argumentValue;
        if (value == null) {
            argumentValue = null;
        } else if (value instanceof IPrimitiveValue) {
            argumentValue = ((IPrimitiveValue) value).getValue();
        } else if (value instanceof IValueListValue) {
            List<Object> values = new ArrayList<Object>();
            IValueListValue valueListValue = (IValueListValue) value;
            List<IValue> valueList = valueListValue.getValues();
            if (valueList != null) {
                for (IValue v : valueList) {
                    if (v instanceof IPrimitiveValue) {
                        values.add(((IPrimitiveValue) v).getValue());
                    } else if (v instanceof INamedValueListValue && testApiParameter != null && !Void.class.equals(testApiParameter.containedType())) {
                        // A Named Value List element is converted to an instance of the parameter's contained type
                        Object target;
                        try {
                            Class fieldClass = testApiParameter.containedType();
                            target = fieldClass.newInstance();
                        }
                        catch (Exception ex) {
                            Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                            break;
                        }
                        List<INamedValue> namedValues = ((INamedValueListValue) v).getNamedValues();
                        for (INamedValue namedValue : namedValues) {
                            Field targetField;
                            try {
                                targetField = target.getClass().getField(namedValue.getValueName());
                            } catch (NoSuchFieldException e) {
                                break;
                            }
                            // In nested named values only primitives are copied; any other value
                            // leaves that field at its default.
                            if (namedValue.getValue() instanceof IPrimitiveValue) {
                                Object av = TypeSupport.castToType(((IPrimitiveValue) namedValue.getValue()).getValue(), targetField.getType());
                                try {
                                    targetField.set(target, av);
                                } catch (Exception ex) {
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                                    break;
                                }
                            } else {
                                continue;
                            }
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
            throw new UnresolvedValueError("Could not resolve the "
                + paramName + " parameter for the "
                + testFunction.getTitle()
                + " Test Function - the value type is not supported.  "
                + "Value Type: "
                + (value == null ? "<null>" : value.getClass().getCanonicalName()));
        }

        // Cast the value to the required type and set the parameter
        try {
            // castToType is called here with an extra false argument, unlike the Test API path. An
            // IllegalArgumentException from the cast becomes an UnresolvedValueError that names
            // the parameter and the function.
            argumentValue = TypeSupport.castToType(argumentValue, field.getType(), false);
        } catch (IllegalArgumentException iaEx){
            throw new UnresolvedValueError("Could not resolve the "
                + paramName + " parameter for the "
                + testFunction.getTitle()
                + " Test Function - " + iaEx.getMessage()
                + ".  Value Type: "
                + (value == null ? "<null>" : value.getClass().getCanonicalName()));
        }
        try {
            field.set(testApiInst, argumentValue);
        } catch (Exception ex) {
            // A failure while setting the field is logged, not thrown, so the function still runs
            // with the field unchanged.
            testLogger.severe(
                    "Failed to set a Test Function Parameter value.  "
                            + "Test Function Name: " + testFunction.getName()
                            + ", Parameter Name: " + paramName
                            + ", Value: " + argumentValue
                            + ", Messages: " + MessageSupport.getExceptionMessages(ex));
        }
    }

    /**
     * Lists the classes under a package that the given loader can see, sorted by name. With
     * checkPackage each class is also loaded and its real package is checked. Without it, the name
     * substring test below is the only filter and nothing is loaded.
     */
    public List<ClassInfo> getAllClassesInPackage(String inPackage, ClassLoader classLoader, boolean checkPackage) {
        assert classLoader != null;

        boolean includeSubPackages = false;
        // Example: "com.acme.*" turns on sub-packages and becomes "com.acme", and the resource
        // path is then "com/acme/".
        if (inPackage.endsWith(".*")){
            includeSubPackages = true;
            inPackage = inPackage.substring(0, inPackage.length() - 2);
        }

        String path;
        // An empty package searches from the loader root.
        if (StringSupport.isNullOrEmpty(inPackage)){
            path = "/";
        } else {
            path = inPackage.replace('.', '/') + '/';
        }

        Enumeration<URL> resources;
        try {
            // getResources returns every location with this path. A package split across bin
            // folders and jars therefore yields several URLs, and each one is scanned in turn.
            resources = classLoader.getResources(path);
        } catch (IOException ex) {
            throw new TestError(ex, TestExecutionContainerImpl.class,
                    "classLoader.getResources",
                    "Failed to load resources for Test Api Package.  Package Name: {1}, "
                    + "Resource Path: {2}.", path, inPackage);
        }

        // The TreeSet orders by class name and keeps one entry per name. Duplicates across
        // locations, and jar inner classes collapsed to their outer name, appear only once.
        TreeSet<ClassInfo> classes = new TreeSet<ClassInfo>();
        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            classes.addAll(findClasses(resource, inPackage, includeSubPackages));
        }

        // Due to the way that classes are found, filter (only classes in or below the specified
        // package will be returned)
        ArrayList<ClassInfo>  classList = new ArrayList<ClassInfo>();
        for (ClassInfo classInfo : classes){
            // contains is a substring test, so package com.acme also keeps names such as
            // com.acmetools.X. The exact check further down removes them only when checkPackage is
            // true.
            if (!classInfo.getClassName().contains(inPackage)){
                continue;
            }

            if (checkPackage){
                // Loading can run static initialisers. Any Throwable, linkage errors included,
                // skips the class with a warning.
                try {
                    classInfo.setClassInstance(classLoader.loadClass(classInfo.getClassName()));
                } catch (Throwable ex) {
                    // Skip classes that fail to load.
                    tecLogger.warning("Error loading class while searching for Test APIs.  Package Name: " + inPackage
                            + ", Class Name: " + classInfo.getClassName());
                    ex.printStackTrace();
                    continue;
                }

                // A class with no package is kept only when the root is searched. Otherwise its
                // package must equal inPackage or, with sub-packages on, start with inPackage
                // followed by a dot. Example: for com.acme.* a class in com.acme.web passes and
                // one in com.acmex does not.
                if (classInfo.getClassInstance().getPackage() == null) {
                    if (!StringSupport.isNullOrEmpty(inPackage) && !"/".equals(inPackage)){
                        continue;
                    }
                } else if (!classInfo.getClassInstance().getPackage().getName().equals(inPackage)
                        && (!includeSubPackages
                                || !classInfo.getClassInstance().getPackage().getName().startsWith(inPackage + '.'))) {
                    continue;
                }
            }

            classList.add(classInfo);
        }

        return classList;
    }

    /**
     * Collects ClassInfo entries from one resource URL. A jar URL has its entries read through zip
     * streams, and a directory URL has its .class files listed, recursing into sub-directories on
     * request.
     */
    private TreeSet<ClassInfo> findClasses(URL directory, String packageName,
            boolean includeSubPackages) {
        try {
            TreeSet<ClassInfo> classes = new TreeSet<ClassInfo>();
            // Eclipse bundle URLs are turned by FileLocator.resolve into a URL with a standard
            // protocol, so the jar and file handling below can read them.
            if (directory.getProtocol().equals("bundleresource")) {
                directory = FileLocator.resolve(directory);
            }
            // Example: "jar:file:/x/outer.jar!/lib/inner.jar!/com/acme/" has the file part
            // "file:/x/outer.jar!/lib/inner.jar!/com/acme/". Splitting on "!" gives the outer jar,
            // one embedded jar name and the package path. The outer jar is opened first.
            if (directory.getProtocol().equals("jar") && directory.getFile().contains("!")) {
                // The parts after the first '!' name jars embedded within the outer jar
                String[] split = directory.getFile().split("!");
                URL jar = new URL(split[0]);
                ZipInputStream zip = new ZipInputStream(jar.openStream());
                try {

                ZipEntry entry = null;
                // The segments between the first and the last name embedded jars. Each one found
                // re-wraps the stream so that it reads the nested jar's bytes. If a name is not
                // found, the outer stream is used up and yields no classes.
                for (int i = 1; i < split.length - 1; ++i) {
                    String embeddedJarName = split[i];
                    if (embeddedJarName.charAt(0) == '/') {
                        embeddedJarName = embeddedJarName.substring(1);
                    }

                    while ((entry = zip.getNextEntry()) != null) {
                        if (entry != null && entry.getName().equals(embeddedJarName)) {
                            zip = new ZipInputStream(zip);
                            break;
                        }
                    }
                }

                // Every .class entry of the innermost jar is collected whatever its package;
                // getAllClassesInPackage filters by name afterwards.
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.getName().endsWith(".class")) {
                        classes.add(new ClassInfo(entry));
                    }
                }
                } finally {
                    // Closing the innermost stream also closes every enclosing stream.
                    zip.close();
                }
            }

            // Decoding turns escaped characters back into the real path. Example:
            // "/my%20proj/bin/com/acme/" becomes "/my proj/bin/com/acme/".
            File dir = new File(URLDecoder.decode(directory.getFile(), "UTF-8"));
            // When the decoded path is not an existing directory, the method returns what it has
            // gathered so far, including any classes read from a jar above.
            if (!dir.exists()) {
                return classes;
            }
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    // Sub-directories are walked only when sub-packages are wanted. Each one
                    // becomes a file URL plus a package name with the directory name appended;
                    // bin/com/acme/web under com.acme gives com.acme.web.
                    if (includeSubPackages) {
                        assert !file.getName().contains(".");
                        String dirUrlString = "file://" + file.getAbsolutePath();
                        String dirPackageName = packageName + "." + file.getName();
                        classes.addAll(findClasses(new URL(dirUrlString), dirPackageName, includeSubPackages));
                    }
                } else if (file.getName().endsWith(".class")) {
                    classes.add(new ClassInfo(packageName, file));
                }
            }
            return classes;
        } catch (Exception ex) {
            // Any failure, from I/O to a malformed URL, is rethrown as a TestError that names the
            // directory and the package.
            throw new TestError(ex, TestExecutionContainerImpl.class,
                "Failed to load classes from resource."
                + "  Directory: {1}, Package: {2}.",
                directory.getFile(), packageName);
        }
    }

    /**
     * Pairs a fully qualified class name with a modification time and, once loaded, the Class
     * object. Ordering and set identity come from the name alone, so a TreeSet keeps the first
     * entry added for each name.
     */
    public static class ClassInfo implements Comparable {

        private Class<?> classInstance;
        private String className;
        private long lastModifiedUtc;

        public ClassInfo(ZipEntry entry) {
            // Everything from the first "$" is dropped, then ".class", then slashes become dots.
            // Example: "com/acme/Login$1.class" and "com/acme/Login.class" both give
            // "com.acme.Login".
            this.className = entry.getName().replaceAll("[$].*", "").replaceAll("[.]class", "")
                    .replace('/', '.');
            this.lastModifiedUtc = entry.getTime();

        }

        public ClassInfo(String packageName, File file) {

            // Strips the six characters of ".class". Example: package com.acme with the file
            // Login.class gives com.acme.Login. Unlike the jar constructor, Login$1.class stays
            // com.acme.Login$1.
            this.className = file.getName().substring(0, file.getName().length() - 6);
            if (!StringSupport.isNullOrEmpty(packageName)) {
                this.className = packageName + '.' + this.className;
            }
            // File.lastModified gives milliseconds since the epoch, or 0 when the file is missing
            // or unreadable.
            this.lastModifiedUtc = file.lastModified();
        }

        public Class<?> getClassInstance() {
            return classInstance;
        }

        public void setClassInstance(Class<?> classInstance) {
            this.classInstance = classInstance;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public long getLastModifiedUtc() {
            return this.lastModifiedUtc;
        }

        public void setLastModifiedUtc(long lastModifiedUtc) {
            this.lastModifiedUtc = lastModifiedUtc;
        }

        @Override
        public int compareTo(Object arg0) {
            // Compared with anything that is not a ClassInfo, this reports equality.
            if (arg0 instanceof ClassInfo) {
                return this.className.compareTo(((ClassInfo) arg0).getClassName());
            }
            return 0;
        }
    }


    /**
     * Holds Test API instances that wait to resume after clause execution. invokeTestApi pushes
     * and pops them.
     */
    private Stack<Object> resumeStack = new Stack<Object>();

    /**
     * Single lock for all discovery maps and the refresh logic; every map reader synchronises on
     * it.
     */
    private Object installedComponentSync = new Object();
    /**
     * Null means not yet discovered or cleared by refresh. Any reader that finds its map null
     * triggers discoverInstalledComponents.
     */
    private Map<IIdentifier, ITestApi> installedApiMap = null;
    private Map<IIdentifier, ITestFunction> installedFunctionMap = null;
    private Map<IIdentifier, IPageObject> installedPageObjectMap = null;
    /**
     * Page objects from before the last page object refresh, kept only so that discovery can copy
     * their last hot-swap times onto the reloaded descriptors with the same id.
     */
    private Map<IIdentifier, IPageObject> prevPageObjectMap = null;
    private Map<IIdentifier, IPageControl> installedPageControlsMap = null;
    private Map<IIdentifier, IPageWaitClass> installedPageWaitsMap = null;

    private Map<String, IConnectionHandler> installedConnectionHandlerMap = null;
    /**
     * Filled with OSGi services. It is rebuilt either by full discovery or by
     * discoverLocatorResolvers alone.
     */
    private Map<String, IUiLocatorResolver> installedLocatorResolverMap = null;

    @Override
    public void releaseManagedResource(ITestExecutionContext testExecutionContext, int atScopeLevel, String name)
    {
        ValueManagerImpl valueManagerImpl = (ValueManagerImpl)((TestExecutionContextImpl) testExecutionContext).getValueManager();
        IManagedResource managedResource = null;
        // The variable is read at the given scope level, and the kind of its value decides how the
        // resource is found.
        IValue value = valueManagerImpl.getVariableValue(atScopeLevel, name);
        String managedResourceId = null;
        if (value instanceof IConnectionState)
        {
            IConnectionState connectionState = (IConnectionState)value;
            // Connection states carry the id written by registerManagedResource, so the registered
            // resource is found in the map. An unknown id gives null, and the method then returns
            // quietly.
            managedResourceId = connectionState.getManagedResourceId();
            managedResource = managedResourceMap.get(managedResourceId);
        }
        else if (value instanceof AnchoredValueImpl)
        {
            AnchoredValueImpl anchoredValueImpl = (AnchoredValueImpl)value;
            Object valueObj = anchoredValueImpl.getValue();
            if (valueObj instanceof IManagedResource)
            {
                managedResource = (IManagedResource)valueObj;
            }
            else
            {
                testLogger.severe("Error closing managed resource - the value doesn't implement IManagedResource.  "
                    + "Name: " + name
                    + ", value class: " + (valueObj == null ? "null" : valueObj.getClass().getCanonicalName()));
                return;
            }
        } else {
            testLogger.severe("Error closing managed resource - the value is not anchored.  "
                + "Name: " + name
                + ", value class: " + (value == null ? "null" : value.getClass().getCanonicalName()));
            return;
        }

        if (managedResource == null)
        {
            return;
        }
        // Releasing first and then testing isReferenced closes the resource only on its last
        // release. Example: after two references, the first release logs that it is still in use
        // and the second closes it.
        managedResource.release();

        if (!managedResource.isReferenced()) {
            // The opening record becomes the parent of the messages logged while closing, and the
            // update at the end rewrites it as a success. The finally block closes the parent even
            // when closing fails.
            long logRecordId = LoggingSupport.info(testExecutionContext, "Closing " + managedResource.getResourceTypeTitle() + "." +
                        "  Name: " + name);
            testExecutionContext.openParentLogRecord(logRecordId);
            try {
                LoggingSupport.info(testExecutionContext, "Closing " + managedResource.getResourceTypeTitle() + " because it is no longer being used." +
                        "  Name: " + name);
                managedResource.close(testExecutionContext);
                LoggingSupport.update(testExecutionContext, logRecordId, managedResource.getResourceTypeTitle() + " closed successfully." +
                        "  Name: " + name);
            } catch (Exception ex) {
                testLogger.severe("Error closing managed resource.  "
                        + "Name: " + name
                        + ", Messages: " + MessageSupport.getExceptionClassesAndMessages(ex));
            } finally {
                testExecutionContext.closeParentLogRecord(logRecordId);
            }

            // Only resources found through a connection state are removed from the map, because
            // only they have a known id here.
            if (managedResourceId != null) {
                managedResourceMap.remove(managedResourceId);
            }
        } else {
            testLogger.info("Not closing " + managedResource.getResourceTypeTitle() + " because it is still being used." +
            "  Name: " + name);
        }
    }

    @Override
    public List<IPrimitiveValue> getValues(List<IPortableValueReference> forReferences) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A name with neither ".png" nor ".gif" is tried with ".png" and then with ".gif". Example:
     * "logo" looks up "logo.png", then "logo.gif". A name that already has one of these extensions
     * is looked up as given.
     */
    @Override
    public byte[] getImage(String imageName) {
        byte[] result = null;
        if (!imageName.endsWith(".png") && !imageName.endsWith(".gif")) {
            result = getImageInternal(imageName + ".png");
            if (result == null) {
                result = getImageInternal(imageName + ".gif");
            }
        } else {
            result = getImageInternal(imageName);
        }
        if (result == null) {
            this.tecLogger.warning("Image not found on the plug-in's claspath.  ImageName: " + imageName);
        }
        return result;
    }

    /**
     * Reads through this class's own class loader, not the project loaders, in 8192-byte chunks. A
     * missing resource or a read error returns null, and the stream is closed in the finally
     * block.
     */
    private byte[] getImageInternal(String imageName) {
        InputStream is = null;
        try {
            is = this.getClass().getClassLoader().getResourceAsStream(imageName);
            if (is == null) {
                this.tecLogger.warning("Image not found on classpath.  ");
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            return buffer.toByteArray();
        } catch (IOException ex) {
            this.tecLogger.warning("Failed to read image data from classpath.  " +
                    "path: " + imageName +
                    ", Message: " + ex.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    this.tecLogger.warning("Failed to close input stream for image." +
                            "  path: " + imageName +
                            ", Message: " + ex.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Listeners are called in the order they were added, on whichever thread changes the status.
     */
    private List<ITestExecutionContainerListener> listeners = new ArrayList<ITestExecutionContainerListener>();

    @Override
    public void addListener(ITestExecutionContainerListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(ITestExecutionContainerListener listener) {
        this.listeners.remove(listener);
    }

    private Status status = Status.stopped;

    @Override
    public Status getStatus() {
        return this.status;
    }

    /**
     * Setting the current status again is a no-op, so listeners hear only real transitions, each
     * with its old and new value.
     */
    private void setStatus(Status newStatus) {
        if (newStatus == this.status) {
            return;
        }

        Status oldStatus = this.status;
        this.status = newStatus;
        for (ITestExecutionContainerListener listener : this.listeners) {
            listener.statusChanged(this, oldStatus, newStatus);
        }
    }

    @Override
    public void exit(IRuntimeConfiguration runtimeConfiguration) {
        if (runtimeConfiguration != null)
        {
            for(IManagedResource resource : this.managedResourceMap.values())
            {
                resource.close(runtimeConfiguration);
            }
        }

        setStatus(Status.stopped);
    }

    public void setTestArtifactsPath(String path) {
        this.testArtifactsPath = path;
    }

    public String getTestArtifactsPath() {
        return this.testArtifactsPath;
    }

    public void setTestProjectPath(String path) {
        this.testProjectPath = path;
    }

    public String getTestProjectPath() {
        return this.testProjectPath;
    }

    public String getCoreBundlePath() {
        return this.coreBundlePath;
    }

    public void setCoreBundlePath(String coreBundlePath) {
        this.coreBundlePath = coreBundlePath;
    }

    public String getChromeExecutablePath() {
        return this.chromeExecutablePath;
    }

    public void setChromeExecutablePath(String chromeExecutablePath) {
        this.chromeExecutablePath = chromeExecutablePath;
    }


    public String getTestProjectCachePath() {
        return testProjectCachePath;
    }

    public void setTestProjectCachePath(String path) {
        testProjectCachePath = path;
    }

    /**
     * Rebuilds every component map from scratch in a fixed order: monitors, Test APIs, functions,
     * page controls, page waits, page objects, connection handlers, then locator resolvers.
     * Failures on single classes are printed and logged as warnings and skipped, so one bad class
     * does not stop discovery. Each category uses its own class loader getter.
     */
    private void discoverInstalledComponents() {

        synchronized (installedComponentSync){

            // Test Run Monitors
            testRunMonitorClassNames = new ArrayList<String>();
            if (!CollectionSupport.isNullOrEmpty(this.testRunMonitorPackages)){
                for (String packageName : testRunMonitorPackages){
                    tecLogger.info("Loading Test Run Monitors from package.  Package: " + packageName);
                    ClassLoader classLoader = this.getTestRunMonitorClassLoader();

                    // The false argument leaves monitor classes unloaded, so only their names are
                    // collected.
                    for (ClassInfo classInfo : this.getAllClassesInPackage(packageName, classLoader, false)) {
                        try {
                            testRunMonitorClassNames.add(classInfo.getClassName());
                        } catch (Throwable ex) {
                            String message = "Error while processing Test Run Monitor.  Class: "
                                    + classInfo.getClassInstance().getCanonicalName()
                                    + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
                            System.out.println("WARNING: " + message);
                            tecLogger.warning(message);
                        }
                    }
                }
            }

            // Test APIs
            installedApiMap = new HashMap<IIdentifier, ITestApi>();
            if (!CollectionSupport.isNullOrEmpty(this.testApiPackages)){
                for (String packageName : testApiPackages){
                    if(packageName.equals("reports")){
                       continue;
                    }
                    tecLogger.info("Loading Test APIs from package.  Package: " + packageName);
                    ClassLoader classLoader = this.getTestApiClassLoader();
                    TestApiImpl jTestApi;

                    for (ClassInfo classInfo : this.getAllClassesInPackage(packageName, classLoader, true)) {
                        // Classes without the TestApi annotation are skipped silently. A
                        // descriptor is keyed by its id, so a later class with the same id
                        // replaces an earlier one.
                        if (classInfo.getClassInstance().isAnnotationPresent(TestApi.class)) {
                            try {
                                jTestApi = new TestApiImpl(testApiClassLoader, classInfo.getClassInstance());
                                installedApiMap.put(jTestApi.getId(), jTestApi);
                            } catch (Throwable ex) {
                                String message = "Error while processing Test API.  Class: "
                                        + classInfo.getClassInstance().getCanonicalName()
                                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            // Test functions
            installedFunctionMap = new HashMap<IIdentifier, ITestFunction>();
            if (!CollectionSupport.isNullOrEmpty(this.testFunctionPackages)){
                for (String packageName : testFunctionPackages){
                    tecLogger.info("Loading Test Functions from package.  Package: " + packageName);
                    ClassLoader classLoader = this.getTestFunctionClassLoader();

                    for (ClassInfo classInfo : this.getAllClassesInPackage(packageName, classLoader, true)){
                        if (classInfo.getClassInstance().isAnnotationPresent(TestFunction.class)) {
                            try{
                                TestFunctionImpl jTestFunction = new TestFunctionImpl(testApiClassLoader, classInfo.getClassInstance());
                                installedFunctionMap.put(jTestFunction.getId(), jTestFunction);
                            } catch (Throwable ex){
                                String message = "Error while processing Test Function.  Class: "
                                        + classInfo.getClassInstance().getCanonicalName()
                                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }

                        }
                    }
                }
            }

            // Page Controls
            installedPageControlsMap = new HashMap<IIdentifier, IPageControl>();
            if (!CollectionSupport.isNullOrEmpty(this.pageControlPackages)){
                for (String packageName : pageControlPackages){
                    tecLogger.info("Loading Page Controls from package.  Package: " + packageName);
                    ClassLoader classLoader = this.getPageControlClassLoader();

                    for (ClassInfo classInfo : this.getAllClassesInPackage(packageName, classLoader, true)){
                        if (this.isPageControl(classInfo.getClassInstance())) {
                            try{
                                tecLogger.info("Found PageControl: " + classInfo.getClassInstance().getCanonicalName());
                                // Page controls keep the file or jar-entry time as their
                                // last-modified time, which pageControlRefreshed later overwrites.
                                PageControlImpl pageControl = new PageControlImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
                                ((Map) installedPageControlsMap).put(pageControl.getId(), pageControl);
                            } catch (Throwable ex){
                                String message = "Error while processing Page Control.  Class: "
                                        + classInfo.getClassInstance().getCanonicalName()
                                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            // Page Waits
            installedPageWaitsMap = new HashMap<IIdentifier, IPageWaitClass>();
            if (!CollectionSupport.isNullOrEmpty(this.pageWaitPackages)){
                for (String packageName : pageWaitPackages){
                    tecLogger.info("Loading Page Waits from package.  Package: " + packageName);
                    // Page waits are scanned with the page control loader, so they follow the same
                    // plugin flag as page controls.
                    ClassLoader classLoader = this.getPageControlClassLoader();

                    for (ClassInfo classInfo : this.getAllClassesInPackage(packageName, classLoader, true)){
                        if (this.isPageWait(classInfo.getClassInstance())) {
                            try{
                                tecLogger.info("Found PageWait: " + classInfo.getClassInstance().getCanonicalName());
                                PageWaitClassImpl pageWait = new PageWaitClassImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
                                ((Map) installedPageWaitsMap).put(pageWait.getId(), pageWait);
                            } catch (Throwable ex){
                                String message = "Error while processing Page Wait.  Class: "
                                        + classInfo.getClassInstance().getCanonicalName()
                                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            // Page Objects
            installedPageObjectMap = new HashMap<IIdentifier, IPageObject>();
            if (!CollectionSupport.isNullOrEmpty(this.pageObjectPackages)) {
                for (String packageName : pageObjectPackages){
                    tecLogger.info("Loading Page Objects from package.  Package: " + packageName);
                    ClassLoader classLoader = this.getPageObjectClassLoader();

                    for (ClassInfo classInfo : this.getAllClassesInPackage(packageName, classLoader, true)) {
                        if (this.isPageObject(classInfo.getClassInstance())) {
                            try {
                                tecLogger.info("Found PageObject: " + classInfo.getClassInstance().getCanonicalName());
                                PageObjectImpl pageObject = new PageObjectImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
                                ((Map) installedPageObjectMap).put(pageObject.getId(), pageObject);

                                // Copying the last hot-swap time from the previous descriptor with
                                // the same id keeps waitForPageObjectToHotSwap from missing a swap
                                // that was recorded before the reload.
                                IPageObject prevPageObject = this.prevPageObjectMap == null ? null : this.prevPageObjectMap.get(pageObject.getId());
                                if (prevPageObject != null) {
                                    pageObject.setLastHotSwapUtc(prevPageObject.getLastHotSwapUtc());
                                }

                            } catch (Throwable ex) {
                                String message = "Error while processing Page Object.  Class: "
                                        + classInfo.getClassInstance().getCanonicalName()
                                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            // Connection Handlers
            installedConnectionHandlerMap = new HashMap<String, IConnectionHandler>();
            if (!CollectionSupport.isNullOrEmpty(this.connectionHandlerPackages)) {
                for (String packageName : connectionHandlerPackages){
                    tecLogger.info("Loading Connection Handlers from package.  Package: " + packageName);
                    ClassLoader classLoader = this.getTestApiClassLoader();

                    for (ClassInfo classInfo : this.getAllClassesInPackage(packageName, classLoader, true)) {
                        // Any class assignable to IConnectionHandler qualifies, with no annotation
                        // needed. Creation failures skip the class with a warning.
                        if (IConnectionHandler.class.isAssignableFrom(classInfo.getClassInstance())) {
                            IConnectionHandler handler;
                            try {
                                handler = (IConnectionHandler) classInfo.getClassInstance().newInstance();
                            } catch (Throwable e) {
                                String message = "Error creating Connection Handler.  Class: "
                                        + classInfo.getClassInstance().getCanonicalName()
                                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e);
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                                continue;
                            }
                            tecLogger.info("Loaded the connectionHandler: " + handler.getName());
                            // Handlers are keyed by their reported name, so a later handler with
                            // the same name replaces an earlier one.
                            installedConnectionHandlerMap.put(handler.getName(), handler);
                        }
                    }
                }
            }

            installedLocatorResolverMap = new HashMap<String, IUiLocatorResolver>();
            tecLogger.info("Loading Locator Resolvers");
            // Locator resolvers come from the OSGi service registry of the bundle context that
            // Activator.getContext returns, not from package scanning.
            BundleContext context = Activator.getContext();
            ServiceReference[] serviceReferences = null;
            try {
                serviceReferences = context.getAllServiceReferences(IUiLocatorResolver.class.getName(), null);
            } catch (InvalidSyntaxException e) {
                e.printStackTrace();
            }
            // getAllServiceReferences returns null when no matching service is registered, so the
            // map then stays empty.
            if (serviceReferences !=null) {
                for (ServiceReference<?> serviceReference : serviceReferences) {
                    IUiLocatorResolver service = (IUiLocatorResolver) context.getService(serviceReference);
                    tecLogger.info("Loaded Locator Resolver: " + service.getName());
                    installedLocatorResolverMap.put(service.getName(), service);
                }
            }
        }
    }


    /**
     * Rebuilds only the locator resolver map, so getLocatorResolver does not need a full package
     * scan.
     */
    private void discoverLocatorResolvers(){
        synchronized (installedComponentSync) {


            installedLocatorResolverMap = new HashMap<String, IUiLocatorResolver>();
            tecLogger.info("Loading Locator Resolvers");
            BundleContext context = Activator.getContext();
            ServiceReference[] serviceReferences = null;
            try {
                serviceReferences = context.getAllServiceReferences(IUiLocatorResolver.class.getName(), null);
            } catch (InvalidSyntaxException e) {
                e.printStackTrace();
            }
            if (serviceReferences !=null) {
                for (ServiceReference<?> serviceReference : serviceReferences) {
                    IUiLocatorResolver service = (IUiLocatorResolver) context.getService(serviceReference);
                    tecLogger.info("Loaded Locator Resolver: " + service.getName());
                    installedLocatorResolverMap.put(service.getName(), service);
                }
            }
        }

    }

    /**
     * A class qualifies when one of its annotations has a type that itself carries PageObject, or
     * when a field it declares holds a WebElement or a subtype. Inherited fields are not examined.
     * Any Throwable, such as a linkage error while reading field types, is logged, and the class
     * is then treated as not a page object.
     */
    private boolean isPageObject(Class<?> clazz){
        if (clazz == null) {
            return false;
        }

        try{
            for(Annotation anno : clazz.getAnnotations()){
                Class<? extends Annotation> annoType = anno.annotationType();
                if(annoType.isAnnotationPresent(PageObject.class)){
                    return true;
                }
            }

            for (Field f : clazz.getDeclaredFields()){
                if (WebElement.class.isAssignableFrom(f.getType())){
                    return true;
                }
            }

            return false;

        } catch (Throwable t){
            tecLogger.warning("Exception checking is class is a Page Object.  Class: " + clazz.getName()
                    + ", cause: " + MessageSupport.getExceptionClassesAndMessages(t));
            return false;
        }
    }

    private boolean isPageControl(Class<?> clazz){
        if (clazz == null) {
            return false;
        }

        // Only a direct PageControl annotation counts; meta-annotations are not followed as they
        // are for page objects.
        if (clazz.getAnnotation(PageControl.class) != null){
            return true;
        }

        return false;
    }

    private boolean isPageWait(Class<?> clazz){
        if (clazz == null) {
            return false;
        }

        if (clazz.getAnnotation(PageWait.class) != null){
            return true;
        }

        return false;
    }

    @Override
    public IConnectionHandler getConnectionHandler(String operation, IConnectionDetails connectionDetails) {
        synchronized (this.installedComponentSync) {

            if (this.installedConnectionHandlerMap == null) {
                discoverInstalledComponents();
            }

            for (IConnectionHandler connectionHandler : this.installedConnectionHandlerMap.values()) {
                if (connectionHandler.accept(operation, connectionDetails)) {
                    return connectionHandler;
                }
            }

            return null;
        }
    }

    @Override
    public IUiLocatorResolver getLocatorResolver(IUiLocatorResolutionContext locatorResolutionContext,
                                                 IUiTargetValue target, IUiLocatorValue locator) {
        synchronized (this.installedComponentSync) {

            if (this.installedLocatorResolverMap == null) {
                discoverLocatorResolvers();
            }

            for (IUiLocatorResolver locatorResolver : this.installedLocatorResolverMap.values()) {
                if (locatorResolver.acceptLocator(locatorResolutionContext, target, locator)) {
                    return locatorResolver;
                }
            }

            return null;
        }
    }

    @Override
    public void setConnectionStateUpdater(IConnectionStateUpdater connectionStateUpdater) {
        this.connectionStateUpdater = connectionStateUpdater;
    }


    @Override
    public void setUiScreenMappingManager(IUiScreenMappingManager uiScreenMappingManager) {
        this.uiScreenMappingManager = uiScreenMappingManager;
    }


    @Override
    public void setTestArtifactManager(ITestArtifactManager testArtifactManager) {
        this.testArtifactManager = testArtifactManager;
    }

    @Override
    public IParameter getParameterDetails(String forParameterName) {

        if (currentTestApi != null && forParameterName != null){
            IParameter result = currentTestApi.getParameter(forParameterName);
            if (result != null){
                return result;
            }

            if (this.currentGeneratedParameters != null) {
                for (IParameter generateParameter : this.currentGeneratedParameters) {
                    if (forParameterName.equals(generateParameter.getName())) {
                        return generateParameter;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void setValueDisposalManager(IValueDisposalManager value){
    }


    @Override
    public ILoginResult doSsoLogin(IRuntimeConfiguration runtimeConfiguration, String ssoConnection, Map<String, String> credentials) {
        return null;
    }

    public void setSeleniumLibPath(String path) {
        this.seleniumLibPath = path;
    }

    public void setWebBrowserConfiguration(ISelectedBrowserConfiguration selectedBrowserConfiguration) {
        this.selectedBrowserConfiguration = selectedBrowserConfiguration;
    }

    public void setRunMode(RunMode value) {
        this.runMode = value;
    }

    public void setChromeExtensionPath(String value) {
        this.powPluginPath = value;
    }

    public void setChromeExtensionConnectUrl(String value) {
        this.powConnectUrl = value;
    }

    public void setRunTimeConfigurationProperties(Map<String, String> runTimeConfigurationProperties) {
        this.runTimeConfigurationProperties = runTimeConfigurationProperties;
    }

    /**
     * Polls until the page object's last hot-swap time reaches onOrAfterUtc or the timeout passes.
     * A page object missing from the maps triggers a page object refresh. All progress is logged
     * under one parent record, and a timeout adds a warning afterwards.
     */
    public void waitForPageObjectToHotSwap(ITestExecutionContext testExecutionContext, String pageObjectId, long onOrAfterUtc, long timeoutMs) {

        long logSeq = LoggingSupport.info(testExecutionContext, "Waiting for Page Object to update.  "
                + "Page Object Id: " + pageObjectId
                + ", onOrAfterUtc: " + DateSupport.formatTime(onOrAfterUtc)
                + ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true));
        testExecutionContext.openParentLogRecord(logSeq);
        LoggingSupport.info(testExecutionContext, logSeq, "Start of wait for Page Object to update.  "
                + "Page Object Id: " + pageObjectId
                + ", onOrAfterUtc: " + DateSupport.formatTime(onOrAfterUtc)
                + ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true));

        boolean timedOut = false;
        long durationMs = 0;
        try {
            long startUtc = System.currentTimeMillis();

            for (;;) {
                IPageObject pageObject = getPageObjectWithId(pageObjectId);

                if (pageObject == null) {
                    // A page object that is not yet known may be a newly compiled class, so the
                    // page object maps and loaders are reloaded before looking again.
                    this.refresh(false, false, true);
                    pageObject = getPageObjectWithId(pageObjectId);
                    if (pageObject != null) {
                        // A page object found only after a refresh is stamped as modified now.
                        pageObject.setLastModifiedUtc(System.currentTimeMillis());
                    }
                }

                long currentUtc = System.currentTimeMillis();
                durationMs = currentUtc - startUtc;

                if (pageObject != null) {
                    if (pageObject.getLastHotSwapUtc() >= onOrAfterUtc) {
                        LoggingSupport.update(testExecutionContext, logSeq, "Page Object refresh wait successful.  "
                                + "Page Object Id: " + pageObjectId
                                + ", duration(seconds): " + DateSupport.formatElapsedTime(durationMs, true));
                        break;
                    }
                }

                // The timeout is checked after the swap test, so a swap seen exactly at the
                // deadline still counts as success.
                if (durationMs >= timeoutMs) {
                    timedOut = true;
                    break;
                }

                // Sleeps at most 250 ms and never past the deadline. Example: with a 1000 ms
                // timeout and 900 ms elapsed, the last sleep is 100 ms.
                long sleepMs = Math.min(250, timeoutMs - durationMs);
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    // An interrupt restores the thread's flag and ends the wait without the
                    // timeout warning.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        finally {
            testExecutionContext.closeParentLogRecord(logSeq);
        }

        // The warning is written after the parent record is closed, so it appears at the outer
        // level rather than under the wait record.
        if (timedOut) {
            LoggingSupport.warning(testExecutionContext, null, -1L, "The Page Object update wait timed out.  "
                    + "Page Object Id: " + pageObjectId
                    + ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true)
                    + ", duration(seconds): " + DateSupport.formatElapsedTime(durationMs, true));
        }
    }

    /**
     * A linear scan that compares the string form of each id. It can start discovery through
     * getAvailablePageObjects and returns null when nothing matches.
     */
    private IPageObject getPageObjectWithId(String pageObjectId) {

        Collection<IPageObject> pageObjects = this.getAvailablePageObjects();
        for (IPageObject pageObject : pageObjects) {
            if (pageObjectId.equals(pageObject.getId().asString())) {
                return pageObject;
            }
        }

        return null;
    }

    @Override
    public void pageObjectRefreshed(ITestExecutionContext testExecutionContext, String pageObjectId, long utc) {

        testExecutionContext.getTestLogger().info("Got pageObjectRefreshed notification.  "
                + "pageObjectId: " + pageObjectId
                + ", utc: " + DateSupport.formatTime(utc));

        IPageObject pageObject = getPageObjectWithId(pageObjectId);
        if (pageObject == null) {
            this.refresh(false, false, true);

            pageObject = getPageObjectWithId(pageObjectId);
            if (pageObject == null) {

                // Don't warn about nested or generated classes (ids containing '$').
                if (!pageObjectId.contains("$")) {
                    LoggingSupport.warning(testExecutionContext, "Page Object not found for pageObjectRefreshed notification.  "
                            + "pageObjectId: " + pageObjectId);
                }
                return;
            }
        }

        // The update happens under the page object's own monitor, and notifyAll wakes any thread
        // waiting on that object.
        synchronized (pageObject) {
            pageObject.setLastHotSwapUtc(utc);
            pageObject.notifyAll();
        }
    }

    @Override
    public void pageControlRefreshed(ITestExecutionContext testExecutionContext, String pageControlId, long utc) {

        IPageControl pageControl = getPageControlWithId(pageControlId);
        if (pageControl == null) {
            // A page object refresh also clears the page controls map, so a newly compiled control
            // class can be found.
            this.refresh(false, false, true);

            pageControl = getPageControlWithId(pageControlId);
            if (pageControl == null) {

                if (!pageControlId.contains("$")) {
                    LoggingSupport.warning(testExecutionContext, "Page Control not found for pageControlRefreshed notification.  "
                            + "pageControlId: " + pageControlId);
                }
                return;
            }
        }

        synchronized (pageControl) {
            pageControl.setLastModifiedUtc(utc);
            pageControl.notifyAll();
        }
    }

    private IPageControl getPageControlWithId(String pageControlId) {

        Collection<IPageControl> pageControls = this.getAvailablePageControls();
        for (IPageControl pageControl : pageControls) {
            if (pageControlId.equals(pageControl.getId().asString())) {
                return pageControl;
            }
        }

        return null;
    }

    @Override
    public List<ITestArtifact> captureFailureArtifacts(ITestExecutionContext testExecutionContext, ITestApiReference apiReference, List<IParameter> generatedParameters)
            throws TestError {
        this.currentGeneratedParameters = generatedParameters;
        this.currentTestApi = (TestApiImpl)getTestApi(apiReference);

        final Field testExecutionContextField = this.currentTestApi.getImplTestExecutionContextField();
        final Field testLoggerField = this.currentTestApi.getImplTestLoggerField();

        final Object testApiInst = getTestApiInstance(this.currentTestApi);
        setTestApiArguments(testExecutionContext, this.currentTestApi, testApiInst);

        // The cast happens before the try block, so a Test API class that does not implement
        // ICapturesFailureArtifacts throws ClassCastException to the caller.
        ICapturesFailureArtifacts capturesFailureArtifacts = (ICapturesFailureArtifacts) testApiInst;

        try {
            if (testLoggerField != null) {
                testLoggerField.set(testApiInst, testExecutionContext.getTestLogger());
            }

            if (testExecutionContextField != null) {
                testExecutionContextField.set(testApiInst, testExecutionContext);
            }

            // Any exception during injection or capture yields null instead of a list.
            return capturesFailureArtifacts.captureFailureArtifacts();
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void setTableMappingExtensionPath(String tableMappingPluginPath) {

    }

    @Override
    public int getDebugPort() {
        return 0;
    }

    @Override
    public void testItemExecutionStarting(ITestExecutionContext testExecutionContext, IImplementsTestItemTransactions.TestItemType testItemType, IIdentifier testItemId, String testExecutionTitle) {
        for (IManagedResource managedResource : this.managedResourceMap.values())
        {
            if (managedResource instanceof com.elridor.core.connection.api.IImplementsTestItemTransactions) {
                IImplementsTestItemTransactions implementsTestItemTransactions = (IImplementsTestItemTransactions)managedResource;
                implementsTestItemTransactions.testItemExecutionStarting(testExecutionContext, testItemType, testItemId, testExecutionTitle);
            }
        }
    }

    @Override
    public void testItemExecutionEnding(ITestExecutionContext testExecutionContext, IImplementsTestItemTransactions.TestItemType testItemType, IIdentifier testItemId, String testExecutionTitle, int successfulCount, int failedCount, int skippedCount) {
        for (IManagedResource managedResource : this.managedResourceMap.values())
        {
            if (managedResource instanceof com.elridor.core.connection.api.IImplementsTestItemTransactions) {
                IImplementsTestItemTransactions implementsTestItemTransactions = (IImplementsTestItemTransactions)managedResource;
                implementsTestItemTransactions.testItemExecutionEnding(testExecutionContext, testItemType, testItemId, testExecutionTitle, successfulCount, failedCount, skippedCount);
            }
        }
    }

    @Override
    public void setWebBrowserConfigurationProvider(IWebBrowserConfigurationProvider webBrowserConfigProvider) {
        this.webBrowserConfigProvider = webBrowserConfigProvider;
    }

    @Override
    public void setBrowserToolingManager(IBrowserToolingManager browserToolingManager) {
        this.browserToolingManager = browserToolingManager;
    }
}
