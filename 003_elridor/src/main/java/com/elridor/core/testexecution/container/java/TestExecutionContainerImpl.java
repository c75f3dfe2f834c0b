/*
 * Discovers test components by scanning configured packages through per-kind class loaders, keeps
 * them in identifier-keyed maps, and runs Test APIs and Test Functions by reflection, injecting
 * arguments from the execution context's value manager into public fields. Discovery is lazy. Each
 * getAvailable accessor calls discoverInstalledComponents under installedComponentSync when its
 * map is null, one discovery pass rebuilds every map, and refresh nulls chosen maps so the next
 * access rebuilds them. completeConnection sets the container id and tecReference, which execution
 * stamps onto contexts, results and registered connection states; tecReference stays null until
 * that call. Managed resources live in a string-keyed map with sequential ids, and hot-swap
 * notifications update timestamps on the discovered page objects, controls, strategies and web
 * components.
 */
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

import java.io.ByteArrayOutputStream;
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

/**
 * Besides the container contract, the class answers connection-handler lookups, parameter-detail
 * queries for the Test API currently being run, and UI locator resolver lookups, all served from
 * the maps filled by discovery.
 */
public class TestExecutionContainerImpl
		implements ITestExecutionContainer, IConnectionHandlerProvider, ITestApiParameterDetailsProvider, IUiLocatorResolverProvider {
	/**
	 * Compile-time switches. With both false, the trace blocks that print to System.out during
	 * class discovery and page object hot-swap waits never run.
	 */
	private static final boolean TRACE_DISCOVERY = false;
	private static final boolean TRACE_PAGEOBJECT_HOTSWAPPING = false;

	//Parameters
	@Parameter
	public List<String> testRunMonitorPackages = null;

	/**
	 * Each package list names packages to scan, and a trailing ".*" also includes sub-packages
	 * (see getAllClassesInPackage). A null or empty list means nothing of that kind is discovered.
	 * Inside this class the lists are only read, never assigned.
	 */
	@Parameter
	public List<String> testApiPackages = null;

	@Parameter
	public List<String> testFunctionPackages = null;

	@Parameter
	public List<String> pageObjectPackages = null;

	@Parameter
	public List<String> pageControlPackages = null;

	@Parameter
	public List<String> pageWaitPackages = null;

	@Parameter
	public List<String> pageStrategyPackages = null;

	/**
	 * Connection handler packages are scanned with the Test API class loader, and only concrete
	 * classes implementing IConnectionHandler are instantiated.
	 */
	@Parameter
	public List<String> connectionHandlerPackages = null;

	/**
	 * Discovery fills this with class names only; these classes are never loaded here. Null means
	 * discovery has not run yet, which getAvailableTestRunMonitors checks.
	 */
	public List<String> testRunMonitorClassNames = null;

	private IIdentifier id;
	private int allocatedId;
	/**
	 * projectPlugin and seleniumPlugin come from completeConnection. They decide which class
	 * loaders are built over the test project's bin and lib folders instead of using
	 * defaultClassLoader; see the per-kind loader getters.
	 */
	private boolean projectPlugin;
	private boolean seleniumPlugin;
	/**
	 * Null until completeConnection. It is written onto execution contexts, registered connection
	 * states and function return values to mark this container as their executor or manager.
	 */
	private IReference tecReference;

	/**
	 * Holds Test API instances that asked to be re-invoked after clause execution. invokeTestApi
	 * pushes the instance at its end and pops it when called with RESUME_AFTER_CLAUSE_EXECUTION,
	 * so field state set during the first run survives into the resumed run. Because the stack is
	 * last-in-first-out, a resume pairs with the most recent push.
	 */
	private Stack<Object> resumeStack = new Stack<Object>();

	/**
	 * Set by invokeTestApi and captureFailureArtifacts and left in place after they return.
	 * getParameterDetails reads both, so its answers describe the most recently invoked Test API.
	 */
	private TestApiImpl currentTestApi;
	private List<IParameter> currentGeneratedParameters;

	/**
	 * Moves from stopped to starting in the constructor, to started at the end of
	 * completeConnection, and back to stopped in exit. Listeners hear only real changes, because
	 * setStatus ignores a repeat of the current value.
	 */
	private ITestExecutionContainer.Status status = ITestExecutionContainer.Status.stopped;
	private List<ITestExecutionContainerListener> listeners = new ArrayList<ITestExecutionContainerListener>();

	private Logger tecLogger;

	private Logger testLogger;

	private IWebBrowserConfigurationProvider webBrowserConfigProvider;

	private IConnectionDetailsProvider connectionDetailsProvider;

	private IConnectionStateUpdater connectionStateUpdater;

	private IUiScreenMappingManager uiScreenMappingManager;
	
	private ITestArtifactManager testArtifactManager;
	
	/**
	 * Captured from the constructing thread's context class loader and replaced by setClassLoader.
	 * It is the parent of every project class loader and the loader used when no plug-in flag
	 * applies.
	 */
	private ClassLoader defaultClassLoader;
	/**
	 * Each per-kind loader is created on first use by its getter, and null means the next call
	 * recreates it. refresh and setClassLoader null some of them to force new loaders.
	 */
	private ClassLoader testRunMonitorClassLoader;
	private ClassLoader testApiClassLoader;
	private ClassLoader testFunctionClassLoader;
	private ClassLoader pageObjectClassLoader;
	private ClassLoader pageControlClassLoader;
	private ClassLoader pageStrategyClassLoader;
	private ClassLoader webComponentClassLoader;

	private String testArtifactsPath;
	
	/**
	 * Root folder read by getProjectBinClassLoader; its bin and lib sub-folders form the project
	 * class path.
	 */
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
	 * Name of the public field on a converted list element that also receives the IValue itself
	 * when a named value's key is "value". The converted value still goes into its own field.
	 */
	public static final String IVALUE_FIELD = "iValue";

	public TestExecutionContainerImpl() {
		// Default console loggers, used until the client sets its own.
		tecLogger = new ConsoleTestLogger("tecLogger", null);
		testLogger = new ConsoleTestLogger("testLogger", null);

		defaultClassLoader = Thread.currentThread().getContextClassLoader();

		// The listener list is still empty here, so this first transition from stopped to starting
		// reaches no listener.
		setStatus(ITestExecutionContainer.Status.starting);
	}


	/**
	 * Sets the logger for test-level related logging.
     * <p/>
     * This is <b>NOT</b> the same as the logger used internally by the test execution
     * container.
     */
	@Override
	public void setTestLogger(Logger testLogger) {
		this.testLogger = testLogger;
	}

	/**
     * Returns the logger for test-level related logging.
     * <p/>
     * This is <b>NOT</b> the same as the logger used internally by the test execution
     * container.
     */

	public Logger getTestLogger() {
		return testLogger;

	}

	/**
	 * Sets the logger to be used by this TEC.
     */
	@Override
	public void setTecLogger(Logger tecLogger) {
		this.tecLogger = tecLogger;
	}

	/**
	 * Gets the logger used by this TEC.
     */
	protected Logger getTecLogger() {
		return tecLogger;
	}

	@Override
	public void setConnectionDetailsProvider(IConnectionDetailsProvider connectionDetailsProvider) {
		this.connectionDetailsProvider = connectionDetailsProvider;
	}

	/**
	 * Stores the plug-in flags before any discovery, because the class loader getters read them
	 * the first time they run. For example, with projectPlugin true the Test API and Test Function
	 * loaders are both built over the test project folders.
	 */
	@Override
	public ITestExecutionContainerMetadata completeConnection(int allocatedTestExecutionContainerId, boolean projectPlugin, boolean seleniumPlugin) {
		this.allocatedId = allocatedTestExecutionContainerId;
		this.projectPlugin = projectPlugin;
		this.seleniumPlugin = seleniumPlugin;
		// The identifier is the allocated number as a string, so 7 becomes "7".
		this.id = new PortableIdentifierImpl(Integer.toString(allocatedTestExecutionContainerId));
		this.tecReference = new IdBasedReference(id);
		// The first accessor finds the maps null and runs one full discovery that fills every map.
		// The accessors that follow only read what it built, and the collections gathered here
		// feed the log line only.
		Collection<ITestApi> testApis = getAvailableTestApis();
		Collection<ITestFunction> testFunctions = getAvailableTestFunctions();
		Collection<IPageControl> pageControls = getAvailablePageControls();
		Collection<IPageObject> pageObjects = getAvailablePageObjects();
		Collection<IPageWaitClass> pageWaits = getAvailablePageWaits();
		Collection<IPageStrategy> pageStrategies = getAvailablePageStrategies();
		Collection<IWebComponent> webComponents = getAvailableWebComponents();
		List<String> testRunMonitors = getAvailableTestRunMonitors();

		tecLogger.info("Plug-in container initialisation complete.  "
				+"Allocated id: " + allocatedTestExecutionContainerId 
				+", Test Api count: " + testApis.size()
				+", Test Function count: " + testFunctions.size()
				+", Page Object count: " + pageObjects.size()
				+", Page Control count: " + pageControls.size()
				+", Page Wait count: " + pageWaits.size()
				+", Page Strategy count: " + pageStrategies.size()
				+", Web Component count: " + webComponents.size()
				+", Test Run Monitor count: " + testRunMonitors.size()
				);
		// Reached only after discovery returns. An exception thrown while scanning leaves the
		// status at starting, and listeners are not told started.
		setStatus(ITestExecutionContainer.Status.started);
		return getMetadata();
	}
	
	/**
	 * Nulls the selected component maps and loaders under the lock, then getMetadata finds a null
	 * map and runs discovery again. discoverInstalledComponents rebuilds every map, so any true
	 * flag refreshes all kinds of components. With all flags false, no map is nulled and the
	 * existing maps are returned.
	 */
	@Override
	public ITestExecutionContainerMetadata refresh(boolean refreshTestApis, boolean refreshTestFunctions, boolean refreshPageObjects) {
		tecLogger.info("Start of refresh.  refreshTestApis: " + refreshTestApis
				+ ", refreshTestFunctions: " + refreshTestFunctions
				+ ", refreshPageObjects: " + refreshPageObjects);
		synchronized(installedComponentSync) {
				// testApiClassLoader is cleared on every call whatever the flags. The next
				// getTestApiClassLoader call therefore builds a new loader, which in plug-in modes
				// reads the project folders afresh.
				testApiClassLoader = null;
				if (refreshTestApis) {
					installedApiMap = null;
					testApiClassLoader = null;
				}
				if (refreshTestFunctions) {
					installedFunctionMap = null;
					testFunctionClassLoader = null;
				}
				// The current page object and web component maps are kept as the previous maps
				// before being dropped, so discovery can copy each component's lastHotSwapUtc onto
				// the new instance with the same id. A null current map leaves the older previous
				// map in place.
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
					// Only the page object and page strategy loaders are cleared here. The page
					// control and web component loaders keep their instances, so those kinds are
					// rediscovered through the loaders they already had.
					pageObjectClassLoader = null;
					pageStrategyClassLoader = null;
				}
				// Building the metadata triggers the rediscovery, which is why every map is
				// non-null again by the time the counts below are logged.
				ITestExecutionContainerMetadata metadata = getMetadata();
				tecLogger.info("End of refresh.  Test Api count: " + installedApiMap.size()
						+ ", Test Function count: " + installedFunctionMap.size()
						+ ", Page Object count: " + installedPageObjectMap.size()
						+ ", Page Control count: " + installedPageControlsMap.size()
						+ ", Page Waits count: " + installedPageWaitsMap.size()
						+ ", Page Strategy count: " + installedPageStrategiesMap.size()
						+ ", Web Component count: " + installedWebComponentsMap.size()
						+ ", Test Run Monitor count: " + getAvailableTestRunMonitors().size());
				return metadata;
		}
	}

	/**
	 * Each getAvailable accessor follows the same pattern: under installedComponentSync, a null
	 * field triggers a full discovery pass, then the result is returned. The lock makes discovery
	 * and the null checks on the maps run one thread at a time.
	 */
	@Override
	public List<String> getAvailableTestRunMonitors() {
		synchronized(installedComponentSync) {
			if (testRunMonitorClassNames == null) {
				discoverInstalledComponents();
			}
			return testRunMonitorClassNames;
		}
	}

	@Override
	public Collection<ITestApi> getAvailableTestApis() {
		synchronized(installedComponentSync) {
			if (installedApiMap == null) {
				discoverInstalledComponents();
			}
			// values() is a view backed by the map that existed at the time of the call. A later
			// discovery assigns a new map, so a view taken earlier keeps showing the old
			// components.
			return installedApiMap.values();
		}
	}

	@Override
	public Collection<ITestFunction> getAvailableTestFunctions() {
		synchronized(installedComponentSync) {
			if (installedFunctionMap == null) {
				discoverInstalledComponents();
			}
			return installedFunctionMap.values();
		}
	}

	@Override
	public Collection<IPageObject> getAvailablePageObjects() {
		synchronized(installedComponentSync) {
			if (installedPageObjectMap == null) {
				discoverInstalledComponents();
			}
			return installedPageObjectMap.values();
		}
	}

	@Override
	public Collection<IPageControl> getAvailablePageControls() {
		synchronized(installedComponentSync) {
			if (installedPageControlsMap == null) {
				discoverInstalledComponents();
			}
			return installedPageControlsMap.values();
		}
	}

	@Override
	public Collection<IPageWaitClass> getAvailablePageWaits() {
		synchronized(installedComponentSync) {
			if (installedPageWaitsMap == null) {
				discoverInstalledComponents();
			}
			return installedPageWaitsMap.values();
		}
	}

	@Override
	public Collection<IPageStrategy> getAvailablePageStrategies() {
		synchronized(installedComponentSync) {
			if (installedPageStrategiesMap == null) {
				discoverInstalledComponents();
			}
			return installedPageStrategiesMap.values();
		}
	}

	@Override
	public Collection<IWebComponent> getAvailableWebComponents() {
		synchronized (installedComponentSync) {
			if (installedWebComponentsMap == null) {
				discoverInstalledComponents();
			}
			return installedWebComponentsMap.values();
		}
	}

	/**
	 * Calls every accessor, so it starts discovery when any map is null. The id is whatever
	 * completeConnection or setId last stored.
	 */
	private ITestExecutionContainerMetadata getMetadata() {
		return new TestExecutionContainerMetadataImpl(id, this.getAvailableTestApis(), this.getAvailableTestFunctions(),
				this.getAvailablePageObjects(), this.getAvailablePageControls(), this.getAvailablePageWaits(), this.getAvailablePageStrategies(),this.getAvailableWebComponents(), this.getAvailableTestRunMonitors());
	}
	
	/**
	 * Returns the additional parameters from the first connection handler whose accept returns
	 * true for the operation and details. Handlers sit in a HashMap, so when several accept, the
	 * hash iteration order decides which one answers. Null is returned both when none accepts and
	 * when a handler throws; in the second case the exception is first printed to standard error.
	 */
	@Override
    public Collection<IParameter> getAdditionalConnectionParameters(String operation, IConnectionDetails connectionDetails) {
		synchronized(installedComponentSync) {
			if (installedConnectionHandlerMap == null) {
				discoverInstalledComponents();
			}
			try {
				for(IConnectionHandler connectionHandler: installedConnectionHandlerMap.values()) {
					if (connectionHandler.accept(operation, connectionDetails)) {
						return connectionHandler.getAdditionalParameters(operation, connectionDetails);
					}
				}
			} catch (Exception ex) {
				System.err.println("Exception in getAdditionalConnectionParameters.  Cause: " 
						+ MessageSupport.getExceptionClassesAndMessages(ex));
				ex.printStackTrace();
			}
			return null;
		}
	}
	@Override
	public List<INameAndValue> getInternalConnectionProperties(ITestExecutionContext testExecutionContext, IValue connectionValue) {
		// The connection value has to be a ConnectionStateImpl. The casts run outside the try, so
		// any other IValue type raises ClassCastException to the caller. The state's variable name
		// selects the runtime connection from the context.
		IConnectionDetails connectionDetails = ((ConnectionStateImpl)connectionValue).getConnectionDetails();
		IRuntimeConnection runtimeConnection = testExecutionContext.getRuntimeConnection(((ConnectionStateImpl)connectionValue).getVariableName(), true,false);
		synchronized(installedComponentSync) {
			if (installedConnectionHandlerMap == null) {
				discoverInstalledComponents();
			}
			try {
				for(IConnectionHandler connectionHandler: installedConnectionHandlerMap.values()) {
					// accept is called with a null operation, so the first handler that accepts on
					// the details alone answers. perform runs the "ConnectionDetail" operation,
					// and its result is cast, unchecked, to a list of name-value pairs.
					if (connectionHandler.accept(null, connectionDetails)) {
						return (List<INameAndValue>) connectionHandler.perform(testExecutionContext,"ConnectionDetail",runtimeConnection, connectionDetails, null,null);
					}
				}
			} catch (Exception ex) {
				System.err.println("Exception in getInternalConnectionProperties.  Cause: " 
						+ MessageSupport.getExceptionClassesAndMessages(ex));
				ex.printStackTrace();
			}

			return null;
		}
	}

	@Override
	public IIdentifier getId() {
		return id;
	}

	@Override
	public int getAllocatedId() {
		return this.allocatedId;
	}

	@Override
	public void setId(IIdentifier id) {
		this.id = id;
	}

	/**
	 * Cached after the first call. Test run monitors come from the project folders when either
	 * plug-in flag is set, and from defaultClassLoader otherwise.
	 */
	public ClassLoader getTestRunMonitorClassLoader() {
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
	 * Same rule as for monitors: the project folders are used when either flag is set. Test
	 * Functions, page objects, controls, strategies and web components fall back to this loader,
	 * and when they do they share its single instance.
	 */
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

	/**
	 * Only projectPlugin gives Test Functions their own project loader. For example, with
	 * projectPlugin false and seleniumPlugin true, the Test API loader is a project loader and
	 * functions reuse that same instance through getTestApiClassLoader.
	 */
	public ClassLoader getTestFunctionClassLoader() {
		if (testFunctionClassLoader == null) {
			if (projectPlugin) {
				testFunctionClassLoader = getProjectBinClassLoader();
			} else {
				testFunctionClassLoader = getTestApiClassLoader();
			}
		}
		return testFunctionClassLoader;
	}

	/**
	 * Only seleniumPlugin gives page objects their own project loader. With projectPlugin true and
	 * seleniumPlugin false, page objects share the Test API loader, which is itself built over the
	 * project folders. Controls, strategies and web components below follow the same rule.
	 */
	public ClassLoader getPageObjectClassLoader() {
		if (pageObjectClassLoader == null) {
			if (seleniumPlugin) {
				pageObjectClassLoader = getProjectBinClassLoader();
			} else {
				pageObjectClassLoader = getTestApiClassLoader();
			}
		}
		return pageObjectClassLoader;
	}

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

	public ClassLoader getWebComponentClassLoader() {
		if(webComponentClassLoader == null) {
			if(seleniumPlugin) {
				webComponentClassLoader = getProjectBinClassLoader();
			} else {
				webComponentClassLoader = getTestApiClassLoader();
			}
		}
		return webComponentClassLoader;
	}

	/**
	 * Builds a new PageObjectClassLoader with defaultClassLoader as parent. Its URLs are the
	 * project's bin folder, its lib folder and each file FileSupport.findAllFilesWithExtension
	 * returns for ".jar" under lib, in that order. Every call returns a fresh loader, which is why
	 * the getters cache it. With testProjectPath null, java.io.File treats "bin" and "lib" as
	 * paths relative to the working directory.
	 */
	private ClassLoader getProjectBinClassLoader() {
		File projectLib = new File(testProjectPath,"lib");
		File projectBin = new File(testProjectPath,"bin");
		try {
			List<URL> urlsToAdd = new ArrayList<URL>();
			urlsToAdd.add(projectBin.toURI().toURL());
			urlsToAdd.add(projectLib.toURI().toURL());
			for(File jarPath : FileSupport.findAllFilesWithExtension(projectLib, ".jar")) {
				urlsToAdd.add(jarPath.toURI().toURL());
			}
			return new PageObjectClassLoader(urlsToAdd.toArray(new URL[urlsToAdd.size()]),defaultClassLoader);
		} catch (MalformedURLException ex) {
			Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, "Error creating PageObjectClassLoader.  "
					+"projectBin path: " + projectBin.getAbsolutePath()
					+", cause: " + MessageSupport.getExceptionClassesAndMessages(ex),
					ex);
			// On a malformed URL the error is logged and the current thread's context class loader
			// is returned instead. After setClassLoader, that loader is not necessarily
			// defaultClassLoader.
			return Thread.currentThread().getContextClassLoader();
		}
	}

	/**
	 * Drops the Test API, page object, page control and Test Function loaders so they are rebuilt
	 * over the new parent. The run monitor, page strategy and web component loaders keep whatever
	 * instance they already hold. The component maps are untouched, so components discovered
	 * earlier keep the classes loaded before.
	 */
	@Override
	public void setClassLoader(ClassLoader classLoader) {
		this.defaultClassLoader = classLoader;
		this.testApiClassLoader = null; // Recreated on next use
		this.pageObjectClassLoader = null; // Recreated on next use
		this.pageControlClassLoader = null; // Recreated on next use
		this.testFunctionClassLoader = null; // Recreated on next use
	}

	/**
	 * Ids come from pre-incrementing nextManagedResourceId, so the first registered resource gets
	 * "1" and the second gets "2". Neither this map nor the counter is guarded by a lock.
	 */
	private Map<String, IManagedResource> managedResourceMap = new HashMap<String, IManagedResource>();
	private long nextManagedResourceId = 0L;

	@Override
	public String registerManagedResource(IManagedResource managedResource) {
		String id = Long.toString(++nextManagedResourceId);
		managedResourceMap.put(id, managedResource);
		// Stamping the id and tecReference onto the connection state is what lets
		// releaseManagedResource find the resource again from a variable holding that state. A
		// resource without a connection state can be found only by the id returned here.
		if (managedResource.getConnectionState() != null) {
			managedResource.getConnectionState().setManagedResourceId(id);
			managedResource.getConnectionState().setManagingTestExecutionContainerReference(tecReference);
		}
		return id;
	}

	@Override
	public void referenceManagedResource(IManagedResource managedResource) {
		managedResource.reference();
	}

	@Override
	public void releaseManagedResource(IManagedResource managedResource) {
		managedResource.release();
	}

	/**
	 * The id must belong to a registered resource. The entry stays in the map after close, unlike
	 * the release path, which removes closed connection-state resources.
	 */
	@Override
	public void closeManagedResource(ITestExecutionContext testExecutionContext, String id) {
		IManagedResource managedResource = managedResourceMap.get(id);
		managedResource.close(testExecutionContext);
	}

    @Override
	public List<String> getManagedResources() {
        // Returns a copy of the key set, so the caller can iterate it while resources are
        // registered or removed.
        return new ArrayList<String>(managedResourceMap.keySet());
    }

	@Override
	public IManagedResource getManagedResource(String managedResourceId) {
        return managedResourceMap.get(managedResourceId);
    }

	@Override
    public ITestApiExecutionResult invokeTestApi(ITestExecutionContext testExecutionContext, ITestApiReference apiReference, 
    		TestApiExecutionStatus testApiExecutionStatus, 
    		TestApiExecutionStatus subTestStepSetExecutionStatus,
    		boolean invokeSetup, boolean invokeTeardown, 
    		FailureBehaviour failureBehaviour, List<IParameter> generatedParameters) throws TestError {
		// Stored so getParameterDetails can answer while this API runs, including for generated
		// parameters that have no field of their own.
		currentGeneratedParameters = generatedParameters;
		currentTestApi = (TestApiImpl)getTestApi(apiReference);
		Field executionResultField = currentTestApi.getImplTestApiExecutionResultField();
		Field testExecutionContextField = currentTestApi.getImplTestExecutionContextField();
		Field testLoggerField = currentTestApi.getImplTestLoggerField();
		Object testApiInst;
		// A resume reuses the instance pushed by an earlier call and keeps its field values;
		// java.util.Stack.pop throws EmptyStackException when nothing was pushed. Every other
		// status gets a new instance from the no-argument constructor.
		if (testApiExecutionStatus == TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION) {
			testApiInst = resumeStack.pop();
		} else {
			testApiInst = getTestApiInstance(currentTestApi);
		}
		// The context has to be a TestExecutionContextImpl. The executing container reference and
		// the failure behaviour are set on it before anything runs.
		TestExecutionContextImpl testExecutionContextImpl = (TestExecutionContextImpl)testExecutionContext;
		testExecutionContextImpl.setExecutingTestExecutionContainerReference(tecReference);
		testExecutionContextImpl.setFailureBehaviour(failureBehaviour);
		final TestApiExecutionResultImpl executionResult = new TestApiExecutionResultImpl(
				testApiExecutionStatus,subTestStepSetExecutionStatus);
		// The first record at SEVERE or above sets FAILED and keeps that record's message. Once
		// the status is FAILED, later records change nothing, so the earliest failure message
		// wins.
		java.util.logging.Handler loggerListener = new java.util.logging.Handler() {

			@Override
			public void close() throws SecurityException {
			}

			@Override
			public void publish(LogRecord logRecord) {
				// Level.OFF has the highest integer value of all levels and would pass the first
				// test, so it is excluded explicitly.
				if (logRecord.getLevel().intValue() >= Level.SEVERE.intValue()
						&& logRecord.getLevel().intValue() != Level.OFF.intValue()) {
					if (executionResult.getTestApiExecutionStatus() != TestApiExecutionStatus.FAILED) {
						executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
						executionResult.setMessage(logRecord.getMessage());
					}
				}
			}

			@Override
			public void flush() {
			}
		};
		// The handler is attached before arguments are set, so failures logged while setting
		// arguments mark the step FAILED. It goes on the context's test logger, and the finally
		// block removes it so it never outlives this call.
		testExecutionContext.getTestLogger().addHandler(loggerListener);
		try {
			// setTestApiArguments runs outside the try-finally below. This catch is therefore the
			// only place that detaches the handler when argument setting throws a runtime
			// exception.
			setTestApiArguments(testExecutionContext, currentTestApi, testApiInst);
		} catch (RuntimeException ex) {
			testExecutionContext.getTestLogger().removeHandler(loggerListener);
			throw ex;
		}
		Method execMethod = currentTestApi.getImplExecuteMethod();
		try {
			// The fields are injected before setup, so setup, execute and teardown all see the
			// logger, the shared result object and the context. A field the API does not declare
			// is skipped.
			if (testLoggerField != null) {
				testLoggerField.set(testApiInst, testExecutionContext.getTestLogger());
			}
			if (executionResultField != null) {
				executionResultField.set(testApiInst, executionResult);
			}
			if (testExecutionContextField != null) {
				testExecutionContextField.set(testApiInst, testExecutionContextImpl);
			}
			// Setup runs only when invokeSetup is true and the API declares a setup method;
			// teardown follows the same rule with its own flag.
			if (invokeSetup && currentTestApi.getImplSetupMethod() != null) {
				currentTestApi.getImplSetupMethod().invoke(testApiInst);
			}
			execMethod.invoke(testApiInst);
			// An API without a result field cannot report its own status. A run that returns
			// normally therefore becomes SUCCEEDED, unless a SEVERE record has already marked it
			// FAILED. With a result field, the status is left to the API, starting from the status
			// passed in.
			if (executionResultField == null && executionResult.getTestApiExecutionStatus() != TestApiExecutionStatus.FAILED) {
				executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.SUCCEEDED);
			}
			// Teardown runs only after execute returns normally. An exception from setup or
			// execute jumps to the catch blocks and skips it.
			if (invokeTeardown && currentTestApi.getImplTeardownMethod() != null) {
				currentTestApi.getImplTeardownMethod().invoke(testApiInst);
			}
			
		} catch (InvocationTargetException itEx) {
			executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			if (itEx.getTargetException() instanceof TestFailure) {
				executionResult.setMessage(itEx.getTargetException().getMessage());
				testExecutionContext.getTestLogger().severe(executionResult.getMessage());
			} else {
				Throwable ex = itEx.getTargetException();
				executionResult.setMessage("Unexpected exception in TestApi.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
				executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
				testExecutionContext.getTestLogger().severe(MessageSupport.getExceptionClassesAndMessages(ex));
			}
		} catch (TestFailure ex) {
			executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			executionResult.setMessage(ex.getMessage());
			executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
			executionResult.setExceptionType(ex.getExceptionType());
		} catch (Exception ex) {
			executionResult.setTestApiExecutionStatus(TestApiExecutionStatus.FAILED);
			executionResult.setMessage("Unexpected exception in TestApi.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
			executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
			executionResult.setStackTrace(MessageSupport.getStackTrace(ex));

			String exceptionType = null;
			if (currentTestApi.getImplExceptionAnalyserMethod() != null) {
				try {
					// Pass the exception to the Test API's exception analyser
					exceptionType = (String)currentTestApi.getImplExceptionAnalyserMethod().invoke(testApiInst, ex);
				} catch (Exception ex1) {
					Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex1);
				}	
	        }
			// The type stays "other" when the analyser returns null, throws, or is not declared.
			if (exceptionType == null) {
				exceptionType = "other";
			}
			executionResult.setExceptionType(exceptionType);
			testExecutionContext.getTestLogger().severe(MessageSupport.getExceptionClassesAndMessages(ex));
		} finally {
			testExecutionContext.getTestLogger().removeHandler(loggerListener);
		}
		// The instance is kept for a later RESUME_AFTER_CLAUSE_EXECUTION call only when the result
		// asks to be re-invoked and the status is EXECUTE_FIRST_CLAUSE or EXECUTE_NEXT_CLAUSE.
		// Otherwise it is dropped after this call.
		if (executionResult.getReinvokeAfterClauseExecution() &&
				  (executionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE ||
				     executionResult.getTestApiExecutionStatus() == TestApiExecutionStatus.EXECUTE_NEXT_CLAUSE)) {
			resumeStack.push(testApiInst);
		}
		return executionResult;
    }

	/**
	 * Runs a Test Function on a new instance and wraps its return value as an immutable value
	 * owned by this container. Unlike invokeTestApi there is no status; the outcome is read from
	 * the message, exception class and exception type set on the result.
	 */
	@Override
	public ITestFunctionExecutionResult invokeTestFunction(ITestExecutionContext testExecutionContext, IIdentifier testFunctionId) throws TestError {
		TestFunctionImpl testFunctionImpl = (TestFunctionImpl)getTestFunction(testFunctionId);
		Field testExecutionContextField = testFunctionImpl.getImplTestExecutionContextField();
		Field testLoggerField = testFunctionImpl.getImplTestLoggerField();
		Object testApiInst = getTestFunctionInstance(testFunctionImpl);
		// Arguments are set before the log handler is attached and outside any try. A SEVERE
		// record logged while setting them does not reach the result message, and an exception
		// thrown here propagates to the caller.
		setTestFunctionArguments(testExecutionContext, testFunctionImpl, testApiInst);
		TestExecutionContextImpl testExecutionContextImpl = (TestExecutionContextImpl)testExecutionContext;
		testExecutionContextImpl.setExecutingTestExecutionContainerReference(tecReference);
		final TestFunctionExecutionResultImpl executionResult = new TestFunctionExecutionResultImpl();
		java.util.logging.Handler loggerListener = new java.util.logging.Handler() {
			@Override
			public void close() throws SecurityException {
			}

			@Override
			public void publish(LogRecord record) {
				// Every record at SEVERE or above overwrites the message, so the last one logged
				// wins, the reverse of the Test API handler. Level.OFF is not excluded here.
				if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
					executionResult.setMessage(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}
		};
		// The handler goes on this container's testLogger field, the same logger injected below,
		// and not on the context's test logger that invokeTestApi uses.
		testLogger.addHandler(loggerListener);
		
		Method execMethod = testFunctionImpl.getImplExecuteMethod();
		try {
			if (testLoggerField != null) {
				testLoggerField.set(testApiInst, testLogger);
			}
			if (testExecutionContextField != null) {
				testExecutionContextField.set(testApiInst, testExecutionContextImpl);
			}
			Object result = execMethod.invoke(testApiInst);
			// Both update sequence arguments receive the context's current sequence, and
			// tecReference marks the value as coming from this container.
			executionResult.setReturnValue(ValueFactory.makeValue(result,
					testExecutionContext.getCurrentUpdateSeq(),
					testExecutionContext.getCurrentUpdateSeq(),
					ValueMutability.Immutable,
					tecReference));
		} catch (InvocationTargetException itEx) {
			// The catch blocks return from inside the try, and the finally block still runs first
			// and detaches the handler.
			Throwable ex = itEx.getTargetException();
			if (ex instanceof TestFailure) {
				executionResult.setMessage(itEx.getTargetException().getMessage());
				testLogger.severe(executionResult.getMessage());
				return executionResult;
			} else {
				executionResult.setMessage("Unexpected exception in TestFunction.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				executionResult.setExceptionClassName(ex.getClass().getCanonicalName());
				executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
				testLogger.severe(MessageSupport.getExceptionClassesAndMessages(ex));
				return executionResult;
			}
		} catch (TestFailure ex1) {
			// Here the message comes from the TestFailure itself, without the severe log line that
			// the wrapped case writes.
			executionResult.setMessage(ex1.getMessage());
			executionResult.setExceptionClassName(ex1.getClass().getCanonicalName());
			executionResult.setExceptionType(ex1.getExceptionType());
			return executionResult;
		} catch (Exception ex1) {
			executionResult.setMessage("Unexpected exception in TestFunction.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex1));
			executionResult.setExceptionClassName(ex1.getClass().getCanonicalName());
			executionResult.setStackTrace(MessageSupport.getStackTrace(ex1));

			// Same classification as in invokeTestApi: the function's analyser method is asked for
			// a type, falling back to "other".
			String exceptionType = null;
			if (testFunctionImpl.getImplExceptionAnalyserMethod() != null) {
				try {
					// Pass the exception to the Test Function's exception analyser
					exceptionType = (String)testFunctionImpl.getImplExceptionAnalyserMethod().invoke(testApiInst, ex1);
				} catch (Exception ex2) {
					Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex2);
				}	
			}
			if (exceptionType == null) {
				exceptionType = "other";
			}
			executionResult.setExceptionType(exceptionType);
			testLogger.severe(MessageSupport.getExceptionClassesAndMessages(ex1));
			return executionResult;
		} finally {
			testLogger.removeHandler(loggerListener);
		}
		return executionResult;
	}


	/**
	 * Every call throws UnsupportedOperationException.
	 */
	@Override
	public List<IPrimitiveValue> getValues(List<IPortableValueReference> forReferences) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	private ITestApi getTestApi(ITestApiReference apiReference) throws TestApiInstantiationError
	{
		synchronized(installedComponentSync) {
			// The lookup does not start discovery; it relies on completeConnection or an accessor
			// having filled installedApiMap. An id that is not present raises
			// TestApiInstantiationError naming the id.
			ITestApi testApi = installedApiMap.get(apiReference.getTestApiId());
			if (testApi == null) {
				throw new TestApiInstantiationError(this, "getTestApi", "TestApiNotInstalled", "The requested API is not available under this Test Execution Container.  Test API Id: {1}.", apiReference.getTestApiId());
			}
			return testApi;
		}
	}

	private ITestFunction getTestFunction(IIdentifier testFunctionId) throws TestApiInstantiationError
	{
		synchronized(installedComponentSync) {
			ITestFunction testFunction = installedFunctionMap.get(testFunctionId);
			if (testFunction == null) {
				throw new TestApiInstantiationError(this, "getTestFunction", "TestFunctionNotInstalled", "The requested function is not available under this Test Execution Container.  Test Function Id: {1}.", testFunctionId);
			}
			return testFunction;
		}
	}

	private Object getTestApiInstance(ITestApi testApi) throws TestApiInstantiationError
	{
		TestApiImpl testApiImpl = (TestApiImpl)testApi;
		Class<?> apiClass = testApiImpl.getImplClass();
		try {
			Constructor<?> ctor = ((TestApiImpl)testApi).getImplCtor();
			// The no-argument constructor held by TestApiImpl is called. Any failure, including an
			// exception thrown by the constructor, becomes TestApiInstantiationError carrying the
			// API name, class name and message.
			return ctor.newInstance((Object[])null);
		} catch (Exception ex) {
			throw new TestApiInstantiationError(ex, this, "getTestApiInstance", "An unexpected error was thrown while creating the Test API.  Test API Name: {1}, Class Name: {2}, Message: {3}.", testApi.getName(), apiClass.getCanonicalName(), ex.getMessage());
		}
	}

	private Object getTestFunctionInstance(ITestFunction testFunction) throws TestApiInstantiationError
	{
		TestFunctionImpl testFunctionImpl = (TestFunctionImpl)testFunction;
		Class<?> apiClass = testFunctionImpl.getImplClass();
		try {
			Constructor<?> ctor = ((TestFunctionImpl)testFunction).getImplCtor();
			return ctor.newInstance((Object[])null);
		} catch (Exception ex) {
			throw new TestApiInstantiationError(ex, this, "getTestFunctionInstance", "An unexpected error was thrown while creating the Test Function.  Test Function Name: {1}, Class Name: {2}, Message: {3}.", testFunction.getName(), apiClass.getCanonicalName(), ex.getMessage());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setTestApiArguments(ITestExecutionContext testExecutionContext, ITestApi testApi, Object testApiInst) throws TestApiParameterNotFoundError, TestApiArgumentError {
		ValueManagerImpl valueManagerImpl = (ValueManagerImpl)((TestExecutionContextImpl)testExecutionContext).getValueManager();
		TestApiImpl testApiImpl = (TestApiImpl)testApi;
		// If we have a map field and it is currently null, then assign an empty map.  This will be used for any
		// dynamically generated arguments.
		Field mapField = testApiImpl.getImplGeneratedArgumentMapField();
		if (mapField != null) {
			try {
				Map mapValue = (Map)mapField.get(testApiInst);
				if (mapValue == null) {
					mapValue = new HashMap();
					mapField.set(testApiInst, mapValue);
				}
			} catch (Exception ex) {
				throw new TestError(ex, this, "setTestApiArgument", 
					"Failed to create empty generated argument map. Test API Name: {1}, Messages: {2}.", 
					testApi.getName(), MessageSupport.getExceptionClassesAndMessages(ex));
			}
		}

		// Parameters come from the context's value manager as name-to-value pairs. With none, the
		// instance keeps its field defaults apart from the map prepared above.
		Map<String,IValue> parameters = valueManagerImpl.getParameterValues();
		if (CollectionSupport.isNullOrEmpty(parameters)) {
			return;
		}
		
		// Parameters are applied one by one in the map's iteration order. Each one is matched to a
		// public field of the same name or placed in the generated map.
		for(Map.Entry<String,IValue> paramEntry : parameters.entrySet()) {
			setTestApiArgument(testExecutionContext, testApiImpl, testApiInst, paramEntry.getKey(), paramEntry.getValue());
		}
	}

	/**
	 * Unlike the Test API path, there is no generated-argument map, so a parameter without a
	 * matching field only produces a warning.
	 */
	private void setTestFunctionArguments(ITestExecutionContext testExecutionContext, ITestFunction testFunction, Object testFunctionInst) throws TestApiParameterNotFoundError, TestApiArgumentError {
		ValueManagerImpl valueManagerImpl = (ValueManagerImpl)((TestExecutionContextImpl)testExecutionContext).getValueManager();
		Map<String,IValue> parameters = valueManagerImpl.getParameterValues();
		if (CollectionSupport.isNullOrEmpty(parameters)) {
			return;
		}
		
		for(Map.Entry<String,IValue> paramEntry : parameters.entrySet()) {
			setTestFunctionArgument(testFunction, testFunctionInst, paramEntry.getKey(), paramEntry.getValue(), testExecutionContext);
		}
	}
	
	/**
	 * Converts one IValue to a plain Java value and stores it in the public field named paramName.
	 * When no such field exists but the API has a generated-argument map, the value goes into that
	 * map under paramName. With neither, the parameter is silently ignored.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setTestApiArgument(
			ITestExecutionContext testExecutionContext, 
			TestApiImpl testApiImpl,
			Object testApiInst,
			String paramName, 
			IValue value) throws TestApiParameterNotFoundError, TestApiArgumentError {

		final boolean debug = false;
		Field field;
		TestApiParameter testApiParameter;
		ConnectionType connectionTypeAnno;
		try {
			// getField finds public fields only, including inherited ones. A private or protected
			// field of that name counts as absent.
			field = testApiInst.getClass().getField(paramName);
			testApiParameter = field.getAnnotation(TestApiParameter.class);
			connectionTypeAnno = field.getAnnotation(ConnectionType.class);
		} catch (NoSuchFieldException nsfEx) {
			if (testApiImpl.getImplGeneratedArgumentMapField() == null) {
				return;
			} else {
				field = null;
				testApiParameter = null;
				connectionTypeAnno = null;
			}
		}

		if (debug) {
			System.out.println("DEBUG: Setting argument.  paramName: " + paramName
					+ ", value: " + (value == null?"null":value.getClass().getCanonicalName())
					+", field: " + field
					);
		}

		// Unwrap values
		Object argumentValue;
		// The tests run in order, and the first match decides. manuallyResolved is checked before
		// any type test, so a primitive value for such a parameter reaches the field as the IValue
		// itself. Otherwise a primitive is unwrapped to its raw value and a URL value to its URL,
		// while URI-based, URL-target, MIME and named-list values pass through unchanged.
		if (value == null) {
			argumentValue = null;
		} else if (testApiParameter != null && testApiParameter.manuallyResolved()) {
			// Manually resolved
			argumentValue = value;
		} else if (value instanceof IPrimitiveValue){ 
			argumentValue = ((IPrimitiveValue)value).getValue();
		} else if (value instanceof IUrlValue) { 
			argumentValue = ((IUrlValue)value).getUrl();
		} else if (value instanceof AbstractUriBasedValue) { 
			argumentValue = value;
		} else if (value instanceof IUrlTargetValue) { 
			argumentValue = value;
		} else if (value instanceof IValueListValue) { 
			// A list is rebuilt element by element. Primitives are unwrapped; named-list elements
			// become instances of the parameter's containedType when one other than Void is
			// declared; anything else is kept as its IValue.
			List values = new ArrayList();
			IValueListValue valueListValue = (IValueListValue)value;
			List<IValue> valueList = valueListValue.getValues();
			if (valueList != null) {
				for(IValue v : valueList) {
					if (v instanceof IPrimitiveValue) { 
						values.add(((IPrimitiveValue)v).getValue());
					} else if (v instanceof INamedValueListValue && testApiParameter!= null && Void.class.equals(testApiParameter.containedType()) == false) {
						// Convert to POJO
						Object target;
						try {
							// containedType needs a no-argument constructor. If creation fails,
							// break leaves the element loop, so this element and every later one
							// are dropped and the list holds only the earlier elements.
							Class fieldClass = testApiParameter.containedType();
							target = fieldClass.newInstance();
						} catch (Exception ex) {
							Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
							break;
						}
						List<INamedValue> namedValues = ((INamedValueListValue)v).getNamedValues();
						for(INamedValue namedValue : namedValues) {
							Field targetField;
							try {
								// Each named value is written to the public field with its name.
								// The first name without such a field ends filling for that
								// element, and the partly filled object is still added to the
								// list.
								targetField = target.getClass().getField(namedValue.getValueName());
                            } catch (NoSuchFieldException nsfEx1) {
                                break;
                            }
                            if (namedValue.getValue() instanceof IPrimitiveValue) { 
                                // The raw value is converted to the field's type by
                                // TypeSupport.castToType before being set.
                                Object av = TypeSupport.castToType(((IPrimitiveValue) namedValue.getValue()).getValue(), targetField.getType());
                                try {
                                    targetField.set(target, av);

                                    // For the key "value", the IValue itself is also stored in the
                                    // iValue field. A target without that field only gets a
                                    // warning, and the converted value already set remains.
                                    if (namedValue.getKey().equals("value")) {
                                        // Also keep the original value in the iValue field
                                        targetField = target.getClass().getField(IVALUE_FIELD);
                                        targetField.set(target, namedValue.getValue());
                                    }
									
                                } catch (NoSuchFieldException ex) {
                                    // The target has no iValue field
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.WARNING, "There is no such field present: Field = " + IVALUE_FIELD, ex);
                                    
                                } catch (Exception ex) {
                                    Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
                                    break;
                                }
                            } else if (namedValue.getValue() == null ||
                            		targetField.getType().isAssignableFrom(namedValue.getValue().getClass())){
                                // A non-primitive named value is assigned only when it is null or
                                // already an instance of the field's type. Any other value is
                                // skipped without a log line.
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
			throw new UnresolvedValueError("Unable to resolve argument value.  ParamName: " + paramName + ", value class: " + (value==null?"null":value.getClass().getCanonicalName()) + ", value: " + value + ", field: "+field);
		}

		// Set value in field or generated argument map
		if (field != null) {
			// A String argument for a field marked @ConnectionType whose type is not String is
			// treated as a connection name. It is replaced by the opened connection or by an
			// adapter obtained from it. For example, "main" for such a field looks up the runtime
			// connection opened under the name "main". Every other case is converted to the field
			// type by TypeSupport.castToType.
			if (connectionTypeAnno != null && argumentValue instanceof String && !String.class.equals(field.getType())) {
				argumentValue = castConnectionNameToType(testExecutionContext, testApiImpl, paramName, (String)argumentValue, field.getType(), connectionTypeAnno);
			} else {
				argumentValue = TypeSupport.castToType(argumentValue, field.getType());
			}
			try {
				field.set(testApiInst, argumentValue);
				if (debug) {
					System.out.println("DEBUG: Setting via field.  paramName: " + paramName
							+", argumentValue: " + argumentValue);
				}
			} catch (Exception ex) {
				// The failure is logged SEVERE on the context's test logger. During invokeTestApi,
				// the attached handler then marks the step FAILED. The remaining parameters are
				// still applied.
				testExecutionContext.getTestLogger().severe("Failed to set a Test API Parameter value.  "
						+ "Test API Name: " + testApiImpl.getName() 
						+ ", Parameter Name: " + paramName 
						+", Value: " + argumentValue 
						+ ", Messages: " + MessageSupport.getExceptionMessages(ex));
				return;
			}
		} else if (testApiImpl.getImplGeneratedArgumentMapField() != null) {
			Field mapField = testApiImpl.getImplGeneratedArgumentMapField();
			try {
				if (debug) {
					testLogger.fine("Adding to generated param map.  paramName: " + paramName
							+", argumentValue: " + argumentValue);
				}
				// setTestApiArguments made sure the map exists. Values go in under the parameter
				// name and overwrite any earlier entry with that name.
				Map mapValue = (Map)mapField.get(testApiInst);
				mapValue.put(paramName, argumentValue);
			} catch (Exception ex) {
				testLogger.severe("Failed to set a generated Test API Parameter value.  "
						+ "Test API Name: " + testApiImpl.getName() 
						+ ", Parameter Name: " + paramName 
						+", Value: " + argumentValue 
						+ ", Messages: " + MessageSupport.getExceptionClassesAndMessages(ex));
				return;
			}
		} else {
			testLogger.warning("Param could not be set.  paramName: " + paramName
					+", argumentValue: " + argumentValue);
		}
	}

	/**
	 * Resolves a connection name to an object of the field's type. When the field type is
	 * IRuntimeConnection or a subtype of it, the runtime connection itself is returned. Otherwise
	 * an adapter is used, provided the connection is IAdaptable and the adapter fits the type.
	 * Null is returned when no connection is found or no fitting adapter exists.
	 */
	private Object castConnectionNameToType(ITestExecutionContext testExecutionContext, ITestApi testApiImpl,
			String paramName, String connectionName, Class<?> type, ConnectionType connectionTypeAnno) {
		IRuntimeConnection runtimeConnection = testExecutionContext.getRuntimeConnection(connectionName, false, true);
		// When no opened connection is found, the problem is logged SEVERE on the context's test
		// logger, which marks the running Test API FAILED. The field is then set to null.
		if (runtimeConnection == null) {
			testExecutionContext.getTestLogger().severe("No previously opened connection was found.  Test API Name: " + testApiImpl.getName() 
					+", Parameter Name: " + paramName
					+", Connection Name: " + connectionName);
			return null;
		}
		if (IRuntimeConnection.class.isAssignableFrom(type)) {
			return runtimeConnection;
		}
		// The adapter is used only when it is an instance of the requested type, so getAdapter
		// returning something else falls through to the error below.
		if (runtimeConnection instanceof IAdaptable) {
			Object adapted = ((IAdaptable)runtimeConnection).getAdapter(type);
			if (adapted != null && type.isAssignableFrom(adapted.getClass())) {
				return adapted;
			}
		}
		// This failure goes to tecLogger and not to the context's test logger, so the
		// invokeTestApi handler sees it only when both are the same logger. The field is then set
		// to null.
		tecLogger.severe("Unable to cast connection to the required type.  Test API Name: " + testApiImpl.getName() 
			+", Parameter Name: " + paramName
			+", Connection Name: " + connectionName
			+", Required type: " + type.getCanonicalName()
			+", Actual type: " + runtimeConnection.getClass().getCanonicalName()
			);
		return null;
	}

	/**
	 * Test Function counterpart of setTestApiArgument, accepting fewer value kinds: null,
	 * primitive, value list and named list. There is no manual resolution and no URL handling. A
	 * value that TypeSupport.castToType rejects with IllegalArgumentException becomes
	 * UnresolvedValueError.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setTestFunctionArgument(ITestFunction testFunction, Object testApiInst, String paramName, IValue value, ITestExecutionContext testExecutionContext) throws TestApiParameterNotFoundError, TestApiArgumentError {
		Field field;
		TestApiParameter testApiParameter;
		try {
			field = testApiInst.getClass().getField(paramName);
			testApiParameter = field.getAnnotation(TestApiParameter.class);
		} catch (NoSuchFieldException nsfEx) {
			// A parameter without a public field only produces a warning on testLogger, and the
			// other parameters continue.
			testLogger.warning("Parameter not defined for test function.  Function: " + testFunction.getName() + ", parameter: " + paramName);
			return;
		}

		// Unwrap values
		Object argumentValue;
		if (value == null) {
			argumentValue = null;
		} else if (value instanceof IPrimitiveValue){ 
			argumentValue = ((IPrimitiveValue)value).getValue();
		} else if (value instanceof IValueListValue) { 
			List values = new ArrayList();
			IValueListValue valueListValue = (IValueListValue)value;
			List<IValue> valueList = valueListValue.getValues();
			if (valueList != null) {
				for(IValue v : valueList) {
					// Lists convert as in setTestApiArgument, except that non-primitive named
					// values are ignored and no iValue field is filled.
					if (v instanceof IPrimitiveValue) { 
						values.add(((IPrimitiveValue)v).getValue());
					} else if (v instanceof INamedValueListValue && testApiParameter!= null && Void.class.equals(testApiParameter.containedType()) == false) {
						// Convert to POJO
						Object target;
						try {
							Class fieldClass = testApiParameter.containedType();
							target = fieldClass.newInstance();
						} catch (Exception ex) {
							Logger.getLogger(TestExecutionContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
							break;
						}
						List<INamedValue> namedValues = ((INamedValueListValue)v).getNamedValues();
						for(INamedValue namedValue : namedValues) {
							Field targetField;
							try {
								targetField = target.getClass().getField(namedValue.getValueName());
                            } catch (NoSuchFieldException nsfEx) {
                                break;
                            }
                            if (namedValue.getValue() instanceof IPrimitiveValue) { 
                                Object av = TypeSupport.castToType(((IPrimitiveValue) namedValue.getValue()).getValue(), targetField.getType());
                                try {
                                    targetField.set(target, av);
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
		} else if (value instanceof INamedValueListValue) { 
			argumentValue = value;
		} else {
			throw new UnresolvedValueError("Could not resolve the "
					+ paramName
					+ " parameter for the "
					+ testFunction.getTitle()
					+ " Test Function - the value type is not supported.  Value Type: " 
					+ (value == null ? "<null>"
							: value.getClass().getCanonicalName()));
		}

		try {
			argumentValue = TypeSupport.castToType(argumentValue,
					field.getType(), false);
			ValueManagerImpl valueManagerImpl = (ValueManagerImpl) ((TestExecutionContextImpl) testExecutionContext)
					.getValueManager();
			// Besides their field, these two parameter names are written into the value manager as
			// string variables via toString. Any other name is set on the field only.
			if ("outputFormat".equals(paramName)) {
				// Store the output format as a variable
				valueManagerImpl.setVariable("outputFormat", ValueFactory.makeValue(argumentValue.toString()));
			}
			if ("timeZone".equals(paramName)) {
				// Store the time zone as a variable
				valueManagerImpl.setVariable("timeZone", ValueFactory.makeValue(argumentValue.toString()));
			}
		} catch (IllegalArgumentException iaEx) {
			throw new UnresolvedValueError("Could not resolve the "
					+ paramName
					+ " parameter for the "
					+ testFunction.getTitle()
					+ " Test Function - "
					+ iaEx.getMessage()
					+ ".  Value Type: " 
					+ (value == null ? "<null>"
							: value.getClass().getCanonicalName()));
		}
		
		// Set value in field
		try {
			field.set(testApiInst, argumentValue);
		} catch (Exception ex) {
			// This is logged on testLogger before the function's handler is attached, so it does
			// not become the result message.
			testLogger.severe("Failed to set a Test Function Parameter value.  "
					+ "Test Function Name: " + testFunction.getName() 
					+ ", Parameter Name: " + paramName 
					+", Value: " + argumentValue 
					+ ", Messages: " + MessageSupport.getExceptionMessages(ex));
		}
	}
	
    /**
     * Lists classes under a package across every root the loader reports, removing duplicates by
     * class name. When checkPackage is true, each class is loaded and kept only if its runtime
     * package matches. When it is false, names are returned unloaded and are filtered by a
     * substring test alone.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public List<ClassInfo> getAllClassesInPackage(String inPackage, ClassLoader classLoader, boolean checkPackage) {
    	assert classLoader != null;
		// A trailing ".*" includes sub-packages
		boolean includeSubPackages = false;
		// For example, "pkg.ui.*" sets includeSubPackages and trims the suffix to "pkg.ui", which
		// maps to the resource path "pkg/ui/". Without the suffix, only classes whose package is
		// exactly "pkg.ui" pass the package check below.
		if (inPackage.endsWith(".*")) {
			includeSubPackages = true;
			inPackage = inPackage.substring(0, inPackage.length() - 2);
		}
        // Resource paths always use '/' as the separator
        String path;
        // An empty package name scans the "/" resource path.
        if (StringUtils.isEmpty(inPackage)) {
        	path = "/";
        } else {
        	path = inPackage.replace('.', '/')+'/';
        }
        Enumeration<URL> resources;
		try {
			// getResources returns one URL for each class path root that contains the path, such
			// as a project bin folder and a jar.
			resources = classLoader.getResources(path);
		} catch (IOException ex) {
            throw new TestError(ex, TestExecutionContainerImpl.class, "classLoader.getResources", 
	        		"Failed to load resources for Test Api Package.  "
	            		+ "Package Name: {1}, Resource Path: {2}.", 
	            		path, inPackage);
		}
		// A TreeSet ordered by class name keeps the first ClassInfo added for each name. A class
		// present in two roots is therefore listed once, and the list comes out in sorted order.
		TreeSet<ClassInfo> classes = new TreeSet<ClassInfo>();
		while (resources.hasMoreElements()) {
			URL resource = resources.nextElement();
			classes.addAll(findClasses(resource, inPackage, includeSubPackages));
		}
		ArrayList<ClassInfo> classList = new ArrayList<ClassInfo>();
		for (ClassInfo classInfo : classes) {
			if (TRACE_DISCOVERY) {
				System.out.println("DEBUG: classInfo: " + classInfo.getClassName());
			}
			// This is a coarse substring filter: "pkg.ui" also lets through "pkg.uikit.A" and any
			// other name containing it. Jar scans return every class in the jar, so when
			// checkPackage is false this test is the only thing that narrows them.
			if (!classInfo.getClassName().contains(inPackage)) {
				continue;
			}
			if (checkPackage) {
				try {
					// Throwable is caught so that a class failing to load or link, for instance
					// with NoClassDefFoundError, is skipped with a warning instead of ending the
					// scan.
					classInfo.setClassInstance(classLoader.loadClass(classInfo.getClassName()));
				} catch (Throwable ex) {
					tecLogger.warning("Error loading class while searching for Test APIs.  "
							+ "Package Name: " + inPackage
							+ ", Class Name: " + classInfo.getClassName());
					ex.printStackTrace();
					continue;
				}
				// A class in the default package is kept only when the requested package is empty
				// or "/". Otherwise its package must equal inPackage or, with sub-packages
				// included, start with inPackage plus a dot, so "pkg.uikit" never matches
				// "pkg.ui".
				if (classInfo.getClassInstance().getPackage() == null) {
					if (!StringUtils.isEmpty(inPackage) && !"/".equals(inPackage)) {
						continue;
					}
				} else if (!classInfo.getClassInstance().getPackage().getName().equals(inPackage)
	                    && !(includeSubPackages && classInfo.getClassInstance().getPackage().getName().startsWith(inPackage + '.'))) {
					if (TRACE_DISCOVERY) {
						System.out.println("WARNING[not added because package does not match]: classInstance.getPackage().getName(): " 
								+ classInfo.getClassInstance().getPackage().getName()
								+ ", inPackage: " + inPackage
								+ ", className: " + classInfo.getClassName()
								+ ", class name prefix: " + inPackage + '.');
					}
					continue;
				}
			}
			classList.add(classInfo);
		}
		return classList;
    }
	
    // Retrieves all classes in a resource (a jar or a directory).
    
    private TreeSet<ClassInfo> findClasses(URL directory, String packageName, boolean includeSubPackages) {
		// Returns ClassInfo entries for one resource URL. Bundle URLs are first resolved, jar URLs
		// are read entry by entry, and the URL is then treated as a folder. Any exception,
		// including I/O errors, becomes a TestError naming the directory and package.
		TreeSet<ClassInfo> classes = null;
        try {
            classes = new TreeSet<ClassInfo>();

            if (TRACE_DISCOVERY) {
				System.out.println("DEBUG: findClasses.  packageName: " + packageName
						+", directory: "+ directory
	                    + ", protocol: " + directory.getProtocol()
	                    + ", path: " + directory.getPath()
	                    + ", file: " + directory.getFile()
	                    + ", ref: " + directory.getRef()
				);
            }
            // FileLocator.resolve turns a bundleresource URL into the file: or jar: form that the
            // checks below handle.
            if (directory.getProtocol().equals("bundleresource")) {
            	if (TRACE_DISCOVERY) {
            		System.out.println("DEBUG: resolving bundleresource directory: " + directory);
            	}
            	directory = FileLocator.resolve(directory);
                if (TRACE_DISCOVERY) {
    				System.out.println("DEBUG: findClasses.  packageName: " + packageName
    						+", directory: "+ directory
    	                    + ", protocol: " + directory.getProtocol()
    	                    + ", path: " + directory.getPath()
    	                    + ", file: " + directory.getFile()
    	                    + ", ref: " + directory.getRef()
    				);
                }
			} 
			
			// For example, the file part "file:/w/a.jar!/lib/b.jar!/pkg/ui/" splits into
			// "file:/w/a.jar", "/lib/b.jar" and "/pkg/ui/". The first piece opens the outer jar,
			// and each middle piece names a nested jar to step into. The last piece is not used,
			// so the whole innermost jar is listed.
			if (directory.getProtocol().equals("jar") && directory.getFile().contains("!") )
        	{
				// JAR processing
				String[] split = directory.getFile().split("!");
        		URL jar = new URL(split[0]);
        		ZipInputStream zip = new ZipInputStream(jar.openStream());
        		try {
            	if (TRACE_DISCOVERY) {
    				System.out.println("DEBUG: findClasses.  directory.getFile(): " + directory.getFile()
    				+ " name: " + zip
    				);
            	}
            	
				ZipEntry entry = null;
		    	//If there is a reference to a jar within a jar, open the nested zip streams in turn.
				for (int i =1; i<split.length-1; i++) 
				{
					// The leading slash is dropped before the piece is compared with zip entry
					// names.
					String embeddedJarName = split[i];
					if (embeddedJarName.charAt(0) == '/')
					{
						//If there is a slash at the start of the name strip that
						embeddedJarName= embeddedJarName.substring(1);
					}
					// The scan advances through the current stream until the named entry is found,
					// then wraps the stream positioned at that entry so reading continues inside
					// the nested jar. If no entry matches, the stream is left at its end and no
					// classes are collected.
					while((entry = zip.getNextEntry()) != null)
				    	{
				    		if (entry.getName().equals(embeddedJarName))
				    		{
				    			//If we found a zip inside a zip, create a new zip input stream from the new stream.
				    			zip = new ZipInputStream(zip);
				    			break;
				    		}
				    	}
				}
				
				//Collect all class entries within the zip file.
		    	while((entry = zip.getNextEntry()) != null)
		    	{
		    		// Every class entry in the jar is collected, from all packages, and
		    		// includeSubPackages is not applied. The name filters in
		    		// getAllClassesInPackage then pick the wanted classes.
		    		if (entry.getName().endsWith(".class"))
		    		{
			    		classes.add(new ClassInfo(entry));
		    		}
		    	}
        		} finally {
        			// Closing the innermost stream also closes the streams it wraps.
        			zip.close();
        		}
        		
        	}

			//We are treating the URL as a local folder here.
            File dir = new File(URLDecoder.decode(directory.getFile(), "UTF-8" ));
            if (TRACE_DISCOVERY) {
            	System.out.println("DEBUG: scanning dir: " + dir.getPath() + " name: " + dir.getName());
            }
    
            // URLDecoder turns %20 back into spaces and, being form decoding, also turns "+" into
            // a space. For a jar URL the same file part is tried as a folder; when no such folder
            // exists, the classes already found are returned.
            if (!dir.exists()) {
				if (TRACE_DISCOVERY) {
					System.out.println("DEBUG: scanning dir: " + dir.getPath());
				}
				return classes;
            }
            File[] files = dir.listFiles();
    
            for (File file : files) {
                if (file.isDirectory()) {
                	// Sub-folders are followed only when sub-packages were requested, with the
                	// package name extended by the folder name. For example, a folder "forms"
                	// under "pkg.ui" is scanned as "pkg.ui.forms".
                	if (includeSubPackages) {
                		assert !file.getName().contains(".");
                		URL dirUrl = file.toURI().toURL();
                		String dirPackageName = packageName + "." + file.getName();
                		classes.addAll(findClasses(dirUrl,dirPackageName, includeSubPackages));
                	}
                } else if (file.getName().endsWith(".class")) {
                	// A file ending in ".class" is named from the package passed down plus the
                	// file name; any other file is ignored.
                	classes.add(new ClassInfo(packageName, file));
                }
            }
        } catch (Exception ex) {
            throw new TestError(ex, TestExecutionContainerImpl.class, 
            		"Failed to load classes from resource.  "
            		+"Directory: {1}, Package: {2}.", 
            		directory.getFile(), packageName);
        }
        return classes;
    }

	/**
	 * Lock for discovery and for every component map field below. A null map means discovery has
	 * not run, or refresh has dropped that map. Java monitors are re-entrant, so an accessor that
	 * already holds this lock can call discovery, which takes it again.
	 */
	private Object installedComponentSync = new Object();
	private Map<IIdentifier, ITestApi> installedApiMap = null;
	private Map<IIdentifier, ITestFunction> installedFunctionMap = null;
	private Map<IIdentifier, IPageObject> installedPageObjectMap = null;
	private Map<IIdentifier, IPageObject> prevPageObjectMap = null; //to retain hotswap timestamps during refresh
    private Map<IIdentifier, IWebComponent> prevWebComponentMap = null;
	private Map<IIdentifier, IPageControl> installedPageControlsMap = null;
	private Map<IIdentifier, IPageWaitClass> installedPageWaitsMap = null;
	private Map<IIdentifier, IPageStrategy> installedPageStrategiesMap = null;
	private Map<IIdentifier, IWebComponent> installedWebComponentsMap = null;
	/**
	 * Keyed by the handler's name, so a second handler class with the same name replaces the
	 * first.
	 */
	private Map<String, IConnectionHandler> installedConnectionHandlerMap = null;
	/**
	 * Filled from the OSGi service registry, not from packages, either by a full discovery or by
	 * discoverLocatorResolvers alone.
	 */
	private Map<String, IUiLocatorResolver> installedLocatorResolverMap = null;

    /**
     * Holds a discovered class name, its last-modified time and, once loaded, its Class object.
     * Ordering and TreeSet equality use the class name only, and comparing with anything that is
     * not a ClassInfo reports equal.
     */
    public static class ClassInfo implements Comparable {

    	private Class<?> classInstance;
    	private String className;
    	private long lastModifiedUtc;

    	public ClassInfo(ZipEntry entry)
    	{
    		// For example, the entry "pkg/ui/Login$Field.class" loses everything from "$" onward,
    		// giving "pkg/ui/Login", which becomes "pkg.ui.Login". Nested classes therefore
    		// collapse onto their outer class and merge in the TreeSet. ZipEntry.getTime returns
    		// -1 when the entry has no time.
    		this.className = entry.getName().replaceAll("[$].*", "").replaceAll("[.]class", "");
    		this.className = className.replace('/', '.');
    		lastModifiedUtc = entry.getTime();
    	}
    	
    	public ClassInfo(String packageName, File file) {
    		// Drops the six characters of ".class". Unlike the jar case, "$" names stay, so
    		// "Login$Field.class" in package "pkg.ui" gives "pkg.ui.Login$Field".
    		// File.lastModified returns 0 when the time cannot be read.
    		this.className = file.getName().substring(0, file.getName().length() - 6);
    		if (!StringUtils.isEmpty(packageName)) {
    			className = packageName + '.' + className;
    		}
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
			return lastModifiedUtc;
		}

		public void setLastModifiedUtc(long lastModifiedUtc) {
			this.lastModifiedUtc = lastModifiedUtc;
		}

		@Override
		public int compareTo(Object other) {
			if (other instanceof ClassInfo) {
				return this.className.compareTo(((ClassInfo)other).getClassName());
			} else {
				return 0;
			}
		}
    	
    	
    }
    
	/**
	 * Releases the managed resource behind a variable at the given scope level, and closes it once
	 * it reports no remaining references. Each return path logs the end entry for the start record
	 * opened below.
	 */
	@Override
	public void releaseManagedResource(ITestExecutionContext testExecutionContext,
			int atScopeLevel, String name) {
		ValueManagerImpl valueManagerImpl = (ValueManagerImpl)((TestExecutionContextImpl)testExecutionContext).getValueManager();
		IManagedResource managedResource = null;

		//Dereference the variable
		IValue value = valueManagerImpl.getVariableValue(atScopeLevel, name);
		String managedResourceId = null;
		String resourceTypeTitle = "managed resource";
		{
			String messageLoggingProp = "test.def.sf.conn.success.closeManagedResource";
			long logRecordId = LoggingSupport.logBasicStart(testExecutionContext, "test.def.sf.conn.inProgress.closeManagedResource",  resourceTypeTitle, name);
			// A connection state finds its resource through the id stamped on it by
			// registerManagedResource, while an anchored value must itself contain an
			// IManagedResource. Any other variable content logs an error and returns without
			// releasing anything.
			if (value instanceof IConnectionState) {
				IConnectionState connectionState = (IConnectionState)value;
				managedResourceId = connectionState.getManagedResourceId();
				managedResource = managedResourceMap.get(managedResourceId);
				// No resource found is ok for connection states
			} else if (value instanceof AnchoredValueImpl) {
				// A variable that contains an IManagedResource implementation
				AnchoredValueImpl anchoredValueImpl = (AnchoredValueImpl)value;
				Object valueObj = anchoredValueImpl.getValue();
				if (valueObj instanceof IManagedResource) {
					managedResource = (IManagedResource)valueObj;
				} else {
					LoggingSupport.logError(testExecutionContext, 
						"test.def.sf.conn.error.managedResourceInterfaceNotImplemented", 
						null, 
						name,
						valueObj == null?"null":valueObj.getClass().getCanonicalName());
					LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, messageLoggingProp,  resourceTypeTitle, name);
					return;
				}
			} else {
				LoggingSupport.logError(testExecutionContext, 
						"test.def.sf.conn.error.managedResourceNotAnchored", 
						null, 
						name,
						value == null?"null":value.getClass().getCanonicalName());
				LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, messageLoggingProp,  resourceTypeTitle, name);
				return;
			}
			// Null is an accepted outcome for a connection state whose id is null or not
			// registered in this container.
			if (managedResource == null) {
				// No resource found it is ok for variables that have not been opened
				LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, messageLoggingProp,  resourceTypeTitle, name);
				return;
			}

			// Release the managed resource
			managedResource.release();
			// Release comes first, and only if isReferenced then reports false is the resource
			// closed. Otherwise it stays open and keeps its map entry.
			if (managedResource.isReferenced() == false) {
				try {
					LoggingSupport.logDetail(testExecutionContext, logRecordId, "test.def.sf.conn.inProgress.closingUnusedResource", managedResource.getResourceTypeTitle(), name);
					managedResource.close(testExecutionContext);
				} catch(Exception ex) {
					LoggingSupport.logError(testExecutionContext, "test.def.sf.conn.error.closeManagedResourceFailed", ex, name);
				}
				// Only resources found through a connection state have an id here, so anchored
				// resources are closed but keep their map entry. The entry is removed even if
				// close threw, after the error has been logged.
				if (managedResourceId != null) {
					managedResourceMap.remove(managedResourceId);
				}
			} else {
				LoggingSupport.logDetail(testExecutionContext, "test.def.sf.conn.success.managedResourceNotClosed", managedResource.getResourceTypeTitle(), name);
			}
			LoggingSupport.logBasicEnd(testExecutionContext, logRecordId, messageLoggingProp,  managedResource.getResourceTypeTitle(),name);
		}
	}

	/**
	 * A name without an extension is tried with ".png" first and ".gif" second, so "logo" tries
	 * "logo.png", then "logo.gif". Only ".png" and ".gif" count as extensions, so "logo.jpg" is
	 * looked up as "logo.jpg.png" and then "logo.jpg.gif".
	 */
	@Override
	public byte[] getImage(String imageName) {
		byte[] result = null;
		// Without an extension, try .png and then .gif
		if (imageName.endsWith(".png") == false && imageName.endsWith(".gif") == false) {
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

	private byte[] getImageInternal(String imageName) {
		InputStream is = null;
		try {
			is = getClass().getClassLoader().getResourceAsStream(imageName);
			// Images come from the class loader of this container class, not from any of the
			// project loaders built above.
			if (is == null) {
				tecLogger.warning("Image not found on classpath.  ");
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The stream is copied in 8192-byte chunks until read returns -1, so the whole
			// resource is returned regardless of its size.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			tecLogger.warning("Failed to read image data from classpath.  path: " + imageName
					+", Message: " + ex.getMessage());
	        return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					tecLogger.warning("Failed to close input stream for image.  path: " + imageName
							+", Message: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Listeners are kept in a plain list in the order they were added. Adding or removing one from
	 * inside statusChanged changes the list while setStatus iterates it, which ArrayList reports
	 * with ConcurrentModificationException.
	 */
	@Override
	public void addListener(ITestExecutionContainerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ITestExecutionContainerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public ITestExecutionContainer.Status getStatus() {
		return status;
	}

	/**
	 * Setting the current status again does nothing. Otherwise each listener, in registration
	 * order, receives the old and new status after the field has changed.
	 */
	private void setStatus(ITestExecutionContainer.Status newStatus) {
		if (newStatus == status) {
			return;
		}
		ITestExecutionContainer.Status oldStatus = status;
		status = newStatus;
		for(ITestExecutionContainerListener listener : listeners) {
			listener.statusChanged(this, oldStatus, newStatus);
		}
	}
	
	/**
	 * Registered resources are closed only when a runtime configuration is given; with null, they
	 * stay open. The map is not cleared either way, and the status becomes stopped in both cases.
	 */
	@Override
	public void exit(IRuntimeConfiguration runtimeConfiguration) {
		if (runtimeConfiguration != null) {
			for(IManagedResource resource : managedResourceMap.values()) {
				resource.close(runtimeConfiguration);
			}
		}
		setStatus(ITestExecutionContainer.Status.stopped);
	}


	@Override
	public void setTestArtifactsPath(String path) {
		testArtifactsPath = path;
	}

	public String getTestArtifactsPath() {
		return testArtifactsPath;
	}

	/**
	 * getProjectBinClassLoader reads this path, so it must be set before a plug-in-mode class
	 * loader is first built. A later change affects only loaders built afterwards, for example
	 * after refresh.
	 */
	@Override
	public void setTestProjectPath(String path) {
		testProjectPath = path;
	}
	
	public String getTestProjectPath() {
		return testProjectPath;
	}

	public String getCoreBundlePath() {
		return coreBundlePath;
	}

	@Override
	public void setCoreBundlePath(String coreBundlePath) {
		this.coreBundlePath = coreBundlePath;
	}

	public String getChromeExecutablePath() {
		return chromeExecutablePath;
	}

	@Override
	public void setChromeExecutablePath(String chromeExecutablePath) {
		this.chromeExecutablePath = chromeExecutablePath;
	}

	public String getTestProjectCachePath() {
		return testProjectCachePath;
	}
	
	@Override
	public void setTestProjectCachePath(String path) {		
	    testProjectCachePath = path;		
	}


	/**
	 * One pass rebuilds every component map from scratch, in this order: run monitors, Test APIs,
	 * Test Functions, page strategies, page controls, page waits, web components, page objects,
	 * connection handlers and locator resolvers. A class that fails is logged as a warning and
	 * skipped, and the rest continue.
	 */
	private void discoverInstalledComponents() {
		synchronized(installedComponentSync) {
			// Test Run Monitors
			testRunMonitorClassNames = new ArrayList<String>();
			// Each kind is optional. When its package list is null or empty, its map stays empty
			// but non-null, so the accessors do not trigger discovery again.
			if (!CollectionSupport.isNullOrEmpty(testRunMonitorPackages)) {
				for (String packageName: testRunMonitorPackages) {
					tecLogger.info("Loading Test Run Monitors from package.  Package: " + packageName);
					ClassLoader classLoader = getTestRunMonitorClassLoader();
					// Monitors are scanned with checkPackage false, so their classes are not
					// loaded and only their names reach the metadata.
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, false)) {
						try {
							testRunMonitorClassNames.add(classInfo.getClassName());
						} catch (Throwable ex) {
							String message = getErrorMessage(classInfo, ex, "Error while processing Test Run Monitor.");
							System.out.println("WARNING: " + message);
							tecLogger.warning(message);
						}
					}
				}
			}

			// Test APIs
			installedApiMap = new HashMap<IIdentifier, ITestApi>();
			if (!CollectionSupport.isNullOrEmpty(testApiPackages)) {
				for (String packageName: testApiPackages) {
					if (packageName.equals("reports")) { // legacy package name, skipped
						continue;
					}

					tecLogger.info("Loading Test APIs from package.  Package: " + packageName);
					ClassLoader classLoader = getTestApiClassLoader();
					
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
						// With checkPackage true, every returned ClassInfo holds a loaded class,
						// because classes that failed to load were dropped during the scan. Only
						// classes carrying @TestApi become Test APIs.
						if (classInfo.getClassInstance().isAnnotationPresent(TestApi.class)) {
							try {
								// TestApiImpl receives the testApiClassLoader field, which the
								// getTestApiClassLoader call above has just filled. An entry with
								// a duplicate id replaces the earlier one.
								TestApiImpl jTestApi = new TestApiImpl(testApiClassLoader, classInfo.getClassInstance());
								installedApiMap.put(jTestApi.getId(), jTestApi);
							} catch (Throwable ex) {
								// Also catches class loading errors
 								String message = getErrorMessage(classInfo, ex, "Error while processing Test API.");
								System.out.println("WARNING: " + message);
								tecLogger.warning(message);
							}
						}
					}
				}
			}

			// Test Functions
			installedFunctionMap = new HashMap<IIdentifier, ITestFunction>();
			if (!CollectionSupport.isNullOrEmpty(testFunctionPackages)) {
				for (String packageName: testFunctionPackages) {
					tecLogger.info("Loading Test Functions from package.  Package: " + packageName);
					ClassLoader classLoader = getTestFunctionClassLoader();
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
						// Only classes carrying @TestFunction become Test Functions, each keyed by
						// the id its TestFunctionImpl reports.
						if (classInfo.getClassInstance().isAnnotationPresent(TestFunction.class)) {
							try {
								TestFunctionImpl jTestFunction = new TestFunctionImpl(this.testApiClassLoader, classInfo.getClassInstance());
								installedFunctionMap.put(jTestFunction.getId(), jTestFunction);
							} catch (Throwable ex) {
                                String message = getErrorMessage(classInfo, ex, "Error while processing Test Function.");
								System.out.println("WARNING: " + message);
								tecLogger.warning(message);
                            }
						}
					}
				}
			}
			installedPageStrategiesMap = new HashMap<IIdentifier, IPageStrategy>();
			if (!CollectionSupport.isNullOrEmpty(pageStrategyPackages)) {
				for (String packageName: pageStrategyPackages) {
					tecLogger.info("Loading Page Strategies from package.  Package: " + packageName);
					ClassLoader classLoader = getPageStrategyClassLoader();
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
						try {
							// Strategy kinds are tested in a fixed order: label, dialog, tab, then
							// page section. The first annotation found decides, so a class
							// carrying two of them is registered only as the earlier kind. Classes
							// with none of them are skipped silently.
							if(isLabelLocatorStrategy(classInfo.getClassInstance())) {
								tecLogger.info("Found LabelLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName());
								LabelLocatorStrategyImpl strategy = new LabelLocatorStrategyImpl(this.testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
								installedPageStrategiesMap.put(strategy.getId(), strategy);
							} else if (isDialogLocatorStrategy(classInfo.getClassInstance())) {
								tecLogger.info("Found DialogLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName()); 
								DialogLocatorStrategyImpl strategy = new DialogLocatorStrategyImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
								installedPageStrategiesMap.put(strategy.getId(), strategy);
							} else if (isTabLocatorStrategy(classInfo.getClassInstance())) {
								tecLogger.info("Found TabLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName());
								TabLocatorStrategyImpl strategy = new TabLocatorStrategyImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
								installedPageStrategiesMap.put(strategy.getId(), strategy);
							} else if (isPageSectionLocatorStrategy(classInfo.getClassInstance())) {
								tecLogger.info("Found PageSectionLocatorStrategy: " + classInfo.getClassInstance().getCanonicalName());
								PageSectionLocatorStrategyImpl strategy = new PageSectionLocatorStrategyImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
								installedPageStrategiesMap.put(strategy.getId(), strategy);
							}
						} catch (Throwable ex) {
                            String message = getErrorMessage(classInfo, ex, "Error while processing Page Strategy.");
							System.out.println("WARNING: " + message);
                            tecLogger.warning(message);
                        }
					}
				}
			}
			installedPageControlsMap = new HashMap<IIdentifier, IPageControl>();
			if (!CollectionSupport.isNullOrEmpty(pageControlPackages)) {
				for (String packageName: pageControlPackages) {
					tecLogger.info("Loading Page Controls from package.  Package: " + packageName);
					ClassLoader classLoader = getPageControlClassLoader();
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
						// Page controls are recognised by @PageControl alone and keyed by the id
						// PageControlImpl reports, carrying the class file's last-modified time.
						if(isPageControl(classInfo.getClassInstance())) {
							try {
								tecLogger.info("Found PageControl: " + classInfo.getClassInstance().getCanonicalName());
								PageControlImpl pageControl = new PageControlImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
								installedPageControlsMap.put(pageControl.getId(), pageControl);
							} catch (Throwable ex) {
                                String message = getErrorMessage(classInfo, ex, "Error while processing Page Control.");
								System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
						}
					}
				}
			}

			// Same code copied and amended for page waits
			installedPageWaitsMap = new HashMap<IIdentifier, IPageWaitClass>();
			if (!CollectionSupport.isNullOrEmpty(pageWaitPackages)) {
				for (String packageName: pageWaitPackages) {
					tecLogger.info("Loading Page Waits from package.  Package: " + packageName);
					// Page waits are scanned through the page control class loader; there is no
					// separate page wait loader.
					ClassLoader classLoader = getPageControlClassLoader();
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
						if(isPageWait(classInfo.getClassInstance())) {
							try {
								tecLogger.info("Found PageWait: " + classInfo.getClassInstance().getCanonicalName());
								PageWaitClassImpl pageWait = new PageWaitClassImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
								installedPageWaitsMap.put(pageWait.getId(), pageWait);
							} catch (Throwable ex) {
                                String message = getErrorMessage(classInfo, ex,  "Error while processing Page Wait.");
								System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
						}
					}
				}
			}

            // Web Components are loaded from the page object packages; classes inside a Web Component
            // are not treated as Page Objects below.
            installedWebComponentsMap = new HashMap<IIdentifier, IWebComponent>();
            if (!CollectionSupport.isNullOrEmpty(pageObjectPackages)) {
                for (String packageName: pageObjectPackages) {
                    tecLogger.info("Loading Web Components from package.  Package: " + packageName);
                    ClassLoader classLoader = getWebComponentClassLoader();
                    for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
                        if(isWebComponent(classInfo.getClassInstance())) {
                            try {
                                tecLogger.info("Found WebComponent: " + classInfo.getClassInstance().getCanonicalName());
                                WebComponentImpl webComponent = new WebComponentImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
                                installedWebComponentsMap.put(webComponent.getId(), webComponent);
                                // The hot-swap time is copied from the component with the same id
                                // in the previous map. This keeps the timestamp across a refresh,
                                // and waitForPageObjectToHotSwap compares against it.
                                IWebComponent prevWebComponent = prevWebComponentMap == null ? null : prevWebComponentMap.get(webComponent.getId());
                                if (prevWebComponent != null) {
                                    webComponent.setLastHotSwapUtc(prevWebComponent.getLastHotSwapUtc());
                                }
                            } catch (Throwable ex) {
                                String message = getErrorMessage(classInfo,ex, "Error while processing Web Component.");
                                System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
                        }
                    }
                }
            }

            installedPageObjectMap = new HashMap<IIdentifier, IPageObject>();
			if (!CollectionSupport.isNullOrEmpty(pageObjectPackages)) {
				for (String packageName: pageObjectPackages) {
					tecLogger.info("Loading Page Objects from package.  Package: " + packageName);
					ClassLoader classLoader = getPageObjectClassLoader();
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
						// A class counts as a page object when it has an annotation meta-annotated
						// with @PageObject, or a declared WebElement field. Classes that are web
						// components, or nested inside one, are left to the web component map.
						if(isPageObject(classInfo.getClassInstance()) && !isWebComponentChild(classInfo.getClassInstance())) {
							try {
								tecLogger.info("Found PageObject: " + classInfo.getClassInstance().getCanonicalName());
								PageObjectImpl pageObject = new PageObjectImpl(testApiClassLoader, classInfo.getClassInstance(), classInfo.getLastModifiedUtc());
								installedPageObjectMap.put(pageObject.getId(), pageObject);
								IPageObject prevPageObject = prevPageObjectMap == null ? null : prevPageObjectMap.get(pageObject.getId());
								if (prevPageObject != null) {
									// Clone the hotswap timestamp if we are refreshing.
									pageObject.setLastHotSwapUtc(prevPageObject.getLastHotSwapUtc());
								}
							} catch (Throwable ex) {
                                String message = getErrorMessage(classInfo,ex,  "Error while processing Page Object.");
								System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
                            }
						}
					}
				}
			}
			installedConnectionHandlerMap = new HashMap<String, IConnectionHandler>();
			if (!CollectionSupport.isNullOrEmpty(connectionHandlerPackages)) {
				for(String packageName : connectionHandlerPackages) {
					tecLogger.info("Loading Connection Handlers from package.  Package: " + packageName);
					ClassLoader classLoader = getTestApiClassLoader();
					for(ClassInfo classInfo : getAllClassesInPackage(packageName, classLoader, true)) {
						Class<?> classInstance = classInfo.getClassInstance();
						// Modifier.isAbstract is also true for interfaces, so only concrete
						// implementing classes pass. Each is created through its no-argument
						// constructor, and a failure skips only that class.
						if (IConnectionHandler.class.isAssignableFrom(classInstance) &&
							Modifier.isAbstract(classInstance.getModifiers()) == false) {
							IConnectionHandler handler;
							try {
								handler = (IConnectionHandler)classInstance.newInstance();
							} catch (Throwable e) {
                                String message = getErrorMessage(classInfo,e, "Error creating Connection Handler.");
								System.out.println("WARNING: " + message);
                                tecLogger.warning(message);
								continue;
							}
							tecLogger.info("Loaded the connectionHandler: " + handler.getName());
							// The handler's own name is the key, so of two handlers reporting the
							// same name, only the one loaded last remains.
							installedConnectionHandlerMap.put(handler.getName(), handler);
						}
					}
				}
			}
			
			
			installedLocatorResolverMap = new HashMap<String, IUiLocatorResolver>();
			tecLogger.info("Loading Locator Resolvers");

			// Locator resolvers come from every service registered under the IUiLocatorResolver
			// interface name; the null filter means no filtering. A filter syntax error is only
			// printed, which leaves the map empty.
			BundleContext context = Activator.getContext();

			ServiceReference<?>[] serviceReferences = null;

			try {
				serviceReferences = context.getAllServiceReferences(IUiLocatorResolver.class.getName(), null);
			} catch (InvalidSyntaxException e) {
				e.printStackTrace();
			}


			if(serviceReferences!=null){
				for(ServiceReference<?> serviceReference : serviceReferences){
					// getService is called for each reference, and each service is keyed by its
					// name, so the last service with a given name wins.
					IUiLocatorResolver service = (IUiLocatorResolver) context.getService(serviceReference);

					tecLogger.info("Loaded Locator Resolver: " + service.getName());
					installedLocatorResolverMap.put(service.getName(),service);
				}
			}
		}
	}
	
	/**
	 * Builds the warning text from the loaded class's canonical name and the exception's classes
	 * and messages.
	 */
	private String getErrorMessage(ClassInfo classInfo, Throwable ex, String errorMessage) {
		return errorMessage + " Class: " + classInfo.getClassInstance().getCanonicalName() 
					+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
	}
	
	/**
	 * Fills only the locator resolver map, the same way the end of discoverInstalledComponents
	 * does, so getLocatorResolver can load resolvers without scanning any package.
	 */
	private void discoverLocatorResolvers() {
		
		synchronized(installedComponentSync) {
			installedLocatorResolverMap = new HashMap<String, IUiLocatorResolver>();
			tecLogger.info("Loading Locator Resolvers");

			BundleContext context = Activator.getContext();

			ServiceReference<?>[] serviceReferences = null;

			try {
				serviceReferences = context.getAllServiceReferences(IUiLocatorResolver.class.getName(), null);
			} catch (InvalidSyntaxException e) {
				e.printStackTrace();
			}


			if(serviceReferences!=null){
				for(ServiceReference<?> serviceReference : serviceReferences){
					IUiLocatorResolver service = (IUiLocatorResolver) context.getService(serviceReference);

					tecLogger.info("Loaded Locator Resolver: " + service.getName());
					installedLocatorResolverMap.put(service.getName(),service);
				}
			}
		}
		
	}


	private boolean isPageObject(Class<?> clazz) {
    	if (clazz == null) {
    		return false;
    	}
    	try {
			for(Annotation anno : clazz.getAnnotations()) {
				@SuppressWarnings("unchecked")
				Class<? extends Annotation> annoType = (Class<? extends Annotation>)anno.annotationType();
				if (annoType.isAnnotationPresent(PageObject.class)) {
					return true;
				}
			}
			for(Field field : clazz.getDeclaredFields()) {
				if (WebElement.class.isAssignableFrom(field.getType())) {
					return true;
				}
			}
    	} catch (Throwable t) {
    		tecLogger.warning("Exception checking is class is a Page Object.  "
    				+"Class: " + clazz.getName()
    				+", cause: " + MessageSupport.getExceptionClassesAndMessages(t));
    	}
    	return false;
    }

	private boolean isWebComponent(Class<?> clazz) {
		if (clazz == null) {
			return false;
		}
		if (clazz.getAnnotation(WebComponent.class)!=null) {
			return true;
		}
		return false;
	}

	private boolean isWebComponentChild(Class<?> clazz) {
    	if (clazz == null) {
    		return false;
    	}
    	if (isWebComponent(clazz)) {
    		return true;
    	}
    	if (clazz.getEnclosingClass() != null) {
    		return isWebComponentChild(clazz.getEnclosingClass());
    	}
    	return false;
    }

    private boolean isPageControl(Class<?> clazz) {
    	if (clazz == null) {
    		return false;
    	}
    	if (clazz.getAnnotation(PageControl.class)!=null) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isPageWait(Class<?> clazz) {
    	if (clazz == null) {
    		return false;
    	}
    	if (clazz.getAnnotation(PageWait.class)!=null) {
    		return true;
    	}
    	return false;
    }

    private boolean isLabelLocatorStrategy(Class<?> clazz){
    	if (clazz != null){
			if (clazz.getAnnotation(LabelLocatorStrategy.class)!=null) {
	        	return true;
	    	}
		}
		return false;
    }

    private boolean isDialogLocatorStrategy(Class<?> clazz){
    	if (clazz != null){
			if (clazz.getAnnotation(DialogLocatorStrategy.class)!=null) {
	        	return true;
	    	}
		}
		return false;
    }

    private boolean isTabLocatorStrategy(Class<?> clazz){
		if (clazz != null){
	        if (clazz.getAnnotation(TabLocatorStrategy.class)!=null) {
	        	return true;
	    	}
		}
		return false;
    }

    private boolean isPageSectionLocatorStrategy(Class<?> clazz){
		if (clazz != null){
			if (clazz.getAnnotation(PageSectionLocatorStrategy.class)!=null) {
	        	return true;
	    	}
		}
		return false;
    }

	/**
	 * Returns the first handler whose accept returns true, running discovery first if handlers
	 * were never loaded. HashMap order decides among several that accept, and null means none
	 * accepted.
	 */
	@Override
	public IConnectionHandler getConnectionHandler(String operation, IConnectionDetails connectionDetails) {
		synchronized(installedComponentSync) {
			if (installedConnectionHandlerMap == null) {
				discoverInstalledComponents();
			}
			
			for(IConnectionHandler connectionHandler: installedConnectionHandlerMap.values()) {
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

        synchronized (installedComponentSync) {
           // Only the resolver map is loaded here, so a first locator lookup does not scan the
           // component packages.
           if (installedLocatorResolverMap == null) {
                discoverLocatorResolvers();
           }

           // The first resolver whose acceptLocator returns true is used, in the map's unspecified
           // iteration order. Null is returned when none accepts.
           for (IUiLocatorResolver locatorResolver : installedLocatorResolverMap.values()) {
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

	/**
	 * Answers from the Test API last set by invokeTestApi or captureFailureArtifacts, checking its
	 * declared parameters first and then the generated parameters passed with that call, matched
	 * by exact name. Null is returned before any API has been invoked or when nothing matches.
	 */
	@Override
	public IParameter getParameterDetails(String forParameterName) {
		if (currentTestApi == null || forParameterName == null) { 
			return null;
		}
		IParameter result = currentTestApi.getParameter(forParameterName);
		if (result != null) {
			return result;
		}
		if (currentGeneratedParameters == null) {
			return null;
		}
		for(IParameter generatedParameter : currentGeneratedParameters) {
			if (forParameterName.equals(generatedParameter.getName())) {
				return generatedParameter;
			}
		}
		return null;
	}

	/**
	 * The manager is accepted and discarded; this container keeps no disposal manager.
	 */
	@Override
	public void setValueDisposalManager(IValueDisposalManager value) {
		// No action
	}

	/**
	 * Returns null for every request.
	 */
	@Override
	public ILoginResult doSsoLogin(IRuntimeConfiguration runtimeConfiguration, String ssoConnection,
			Map<String, String> credentials) {
		// Not implemented
		return null;
	}

	@Override
	public void setSeleniumLibPath(String path) {
		this.seleniumLibPath = path;
	}

	@Override
	public void setWebBrowserConfiguration(ISelectedBrowserConfiguration selectedBrowserConfiguration) {
		this.selectedBrowserConfiguration = selectedBrowserConfiguration;
	}
	
	@Override
	public void setRunMode(RunMode value) {
		this.runMode = value;
	}

	@Override
	public void setChromeExtensionPath(String value) {
		this.powPluginPath = value;
	}
	
	@Override
	public void setChromeExtensionConnectUrl(String value) {
		this.powConnectUrl = value;
	}
	
	@Override
	public void setRunTimeConfigurationProperties(Map<String, String> runTimeConfigurationProperties) {
		this.runTimeConfigurationProperties = runTimeConfigurationProperties;
	}

	/**
	 * Polls until the page object or web component with this id reports a hot-swap time at or
	 * after onOrAfterUtc, or until timeoutMs has passed. When the id is not found it refreshes the
	 * page object maps, and it sleeps up to 250 ms between checks. Progress is logged under a
	 * parent log record.
	 */
	@Override
	public void waitForPageObjectToHotSwap(ITestExecutionContext testExecutionContext, 
			String pageObjectId, 
			long onOrAfterUtc,
			long timeoutMs) {
		// The threshold is rounded by DateSupport.getRoundedOffTime before use, and the hot-swap
		// times are compared with that rounded value.
		onOrAfterUtc = DateSupport.getRoundedOffTime(onOrAfterUtc);
		long logSeq = LoggingSupport.info(testExecutionContext, 
				"Waiting for Page Object to update.  "
					+ "Page Object Id: " + pageObjectId
				+ ", onOrAfterUtc: " + DateSupport.formatTime(onOrAfterUtc) 
				+ ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true));
		// The parent record opened here is closed in the finally block, whichever way the loop
		// ends.
		testExecutionContext.openParentLogRecord(logSeq);
		LoggingSupport.info(testExecutionContext, logSeq,
			"Start of wait for Page Object to update.  "
				+ "Page Object Id: " + pageObjectId
			+ ", onOrAfterUtc: " + DateSupport.formatTime(onOrAfterUtc) 
			+ ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true));

		boolean timedOut = false;
		long durationMs = 0L;
		try {
			long startUtc = System.currentTimeMillis();

			while (true) {
				IPageObject pageObject = getPageObjectWithId(pageObjectId);
                IWebComponent webComponentPO = getWebComponentWithId(pageObjectId);
				if (pageObject == null && webComponentPO == null) {
					// Tell the plug-in to refresh Page Objects
					refresh(false, false, true);
					// After the refresh, a component found for the first time gets its
					// lastModifiedUtc set to now. This does not change lastHotSwapUtc, so success
					// still needs a pageObjectRefreshed call unless a hot-swap time was copied
					// from the previous map.
					pageObject = getPageObjectWithId(pageObjectId);
					webComponentPO = getWebComponentWithId(pageObjectId);
					if (pageObject != null) {
						if (TRACE_PAGEOBJECT_HOTSWAPPING) {
							System.out.println("DEBUG: pageObject is not null - manually swapping");
						}
						pageObject.setLastModifiedUtc(System.currentTimeMillis());
					}
                    if(webComponentPO != null) {
                        if (TRACE_PAGEOBJECT_HOTSWAPPING) {
                            System.out.println("DEBUG: pageObject is not Web Component null - manually swapping");
                        }
                        webComponentPO.setLastModifiedUtc(System.currentTimeMillis());
                    }
				}
                        
				long currentUtc = System.currentTimeMillis();
				durationMs = currentUtc - startUtc;
                if(pageObject != null || webComponentPO!=null){
                    // Success needs a hot-swap time at or after the threshold on either the page
                    // object or the web component. A component that exists but has an older time
                    // keeps the loop going.
                    if ((pageObject != null && pageObject.getLastHotSwapUtc() >= onOrAfterUtc ) || (webComponentPO != null && webComponentPO.getLastHotSwapUtc() >= onOrAfterUtc)) {
                        // Page Object has updated
                        LoggingSupport.update(testExecutionContext, logSeq, "Page Object refresh wait successful.  Page Object Id: " + pageObjectId
                        + ", duration(seconds): " + DateSupport.formatElapsedTime(durationMs, true));
                        break;
                    }
                }
				// The timeout is checked after the success test, so a timeoutMs of 0 still checks
				// once before giving up.
				if (durationMs >= timeoutMs) {
					timedOut = true;
					break;
				}
				// The last sleep is cut to the time left. For example, with timeoutMs 1000 and
				// durationMs 900, the loop sleeps min(250, 100) = 100 ms.
				long sleepMs = Math.min(250, timeoutMs-durationMs);
				if (TRACE_PAGEOBJECT_HOTSWAPPING) {
					System.out.println("DEBUG: sleepMs: " + sleepMs
					+ ", timeoutMs: " + timeoutMs
					+ ", durationMs: " + durationMs);
				}

				// An interrupt ends the wait and the thread's interrupt flag is restored.
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException ex) {
					// After an interrupt, the loop ends without setting timedOut, so no timeout
					// warning is logged.
					Thread.currentThread().interrupt();
					break;
				}
			}
		} finally {
			testExecutionContext.closeParentLogRecord(logSeq);
		}
		if (timedOut) {
			LoggingSupport.warning(testExecutionContext, null, -1, "The Page Object update wait timed out.  Page Object Id: " + pageObjectId
					+ ", timeout(seconds): " + DateSupport.formatElapsedTime(timeoutMs, true)
					+ ", duration(seconds): " + DateSupport.formatElapsedTime(durationMs, true));
		}
	}

	/**
	 * A linear search comparing each page object's id as a string. Going through
	 * getAvailablePageObjects runs discovery first when the map is null.
	 */
	private IPageObject getPageObjectWithId(String pageObjectId) {
		Collection<IPageObject> pageObjects = getAvailablePageObjects();
		for(IPageObject pageObject : pageObjects) {
			if (pageObjectId.equals(pageObject.getId().asString())) {
				return pageObject;
			}
		}
		return null;
	}

	/**
	 * Records a hot-swap time reported for a page object or web component id, refreshing the page
	 * object maps once when the id is unknown. The update is made while holding the component's
	 * monitor and is followed by notifyAll, which wakes threads waiting on that object.
	 */
	public void pageObjectRefreshed(ITestExecutionContext testExecutionContext, String pageObjectId, long utc) {
		testExecutionContext.getTestLogger().info("Got pageObjectRefreshed notification.  pageObjectId: " + pageObjectId
				+", utc: " + DateSupport.formatTime(utc));
		IPageObject pageObject = getPageObjectWithId(pageObjectId);
        IWebComponent webComponentPO = getWebComponentWithId(pageObjectId);
		if (pageObject == null && webComponentPO == null) {
			// Tell the plug-in to refresh Page Objects and try again
			refresh(false, false, true);
			pageObject = getPageObjectWithId(pageObjectId);
			webComponentPO = getWebComponentWithId(pageObjectId);
			if (pageObject == null && webComponentPO == null) {
				if (pageObjectId.contains("$") == false) {
					// No warning for inner classes
					LoggingSupport.warning(testExecutionContext, "Page Object not found for pageObjectRefreshed notification.  pageObjectId: " + pageObjectId);
				}
				return;
			}
		}
        // When a page object and a web component share the id, only the page object is updated.
        if(pageObject != null){
            synchronized (pageObject) {
                pageObject.setLastHotSwapUtc(utc);
                pageObject.notifyAll();
            }
        }else if(webComponentPO != null){
            synchronized (webComponentPO) {
                webComponentPO.setLastHotSwapUtc(utc);
                webComponentPO.notifyAll();
    
            }
        }
	}

	/**
	 * Same lookup-and-refresh pattern for page controls, but the time goes into lastModifiedUtc.
	 * refresh(false, false, true) clears the page control map along with the page object maps, so
	 * the retry sees controls from the new discovery.
	 */
	public void pageControlRefreshed(ITestExecutionContext testExecutionContext, String pageControlId, long utc) {
		IPageControl pageControl = getPageControlWithId(pageControlId);
		if (pageControl == null) {
			// Tell the plug-in to refresh Page Controls and try again
			refresh(false, false, true);
			pageControl = getPageControlWithId(pageControlId);
			if (pageControl == null) {
				if (pageControlId.contains("$") == false) {
					LoggingSupport.warning(testExecutionContext, "Page Control not found for pageControlRefreshed notification.  pageControlId: " + pageControlId);
				}
				return;
			}
		}
		synchronized(pageControl) {
			pageControl.setLastModifiedUtc(utc);
			pageControl.notifyAll();
		}
	}

	private IPageControl getPageControlWithId(String pageControlId) {
		Collection<IPageControl> pageControls = getAvailablePageControls();
		for(IPageControl pageControl : pageControls) {
			if (pageControlId.equals(pageControl.getId().asString())) {
				return pageControl;
			}
		}
		return null;
	}

	/**
	 * Same pattern for locator strategies. The page object flag of refresh also drops the page
	 * strategy map and its loader.
	 */
	public void pageStrategyRefreshed(ITestExecutionContext testExecutionContext, String strategyId, long utc) {
		IPageStrategy strategy = getPageStrategyWithId(strategyId);
		if (strategy == null) {
			// Tell the plug-in to refresh Locator Strategies and try again
			refresh(false, false, true);
			strategy = getPageStrategyWithId(strategyId);
			if (strategy == null) {
				if (strategyId.contains("$") == false) {
					LoggingSupport.warning(testExecutionContext, "Locator Strategy not found for pageStrategyRefreshed notification.  strategyId: " + strategyId);
				}
				return;
			}
		}
		synchronized(strategy) {
			strategy.setLastModifiedUtc(utc);
			strategy.notifyAll();
		}
	}

	private IPageStrategy getPageStrategyWithId(String strategyId) {
		Collection<IPageStrategy> pageStrategies = getAvailablePageStrategies();
		for(IPageStrategy strategy : pageStrategies) {
			if (strategyId.equals(strategy.getId().asString())) {
				return strategy;
			}
		}
		return null;
	}

	/**
	 * For a web component id, this method sets lastModifiedUtc, whereas pageObjectRefreshed sets
	 * lastHotSwapUtc on a web component. Only lastHotSwapUtc is compared in
	 * waitForPageObjectToHotSwap.
	 */
	public void webComponentRefreshed(ITestExecutionContext testExecutionContext, String webComponentId, long utc) {
		IWebComponent webComponent = getWebComponentWithId(webComponentId);
		if (webComponent == null) {
			// Tell the plug-in to refresh Page Objects
			refresh( false,false,true);
			webComponent = getWebComponentWithId(webComponentId);
			if (webComponent == null) {
				if (webComponentId.contains("$") == false) {
					// No warning for inner classes
					LoggingSupport.warning(testExecutionContext, "Web Component not found for webComponentRefreshed notification.  webComponentId: " + webComponentId);
				}
				return;
			}
		}
		synchronized(webComponent) {
			webComponent.setLastModifiedUtc(utc);
			webComponent.notifyAll();
		}
	}

	/**
	 * Same linear id search as for page objects, but over the web component map.
	 */
	private IWebComponent getWebComponentWithId(String webComponentId) {
		Collection<IWebComponent> webComponents = getAvailableWebComponents();
		for(IWebComponent webComponent: CollectionSupport.safeIterable(webComponents)) {
			if (webComponentId.equals(webComponent.getId().asString())) {
				return webComponent;
			}
		}
		return null;
	}

	/**
	 * Creates a fresh Test API instance, fills its parameters, logger and context, and asks it to
	 * capture failure artifacts. It also replaces currentTestApi and currentGeneratedParameters,
	 * so getParameterDetails afterwards describes this API.
	 */
	@Override
	public List<ITestArtifact> captureFailureArtifacts(ITestExecutionContext testExecutionContext,
			ITestApiReference apiReference, List<IParameter> generatedParameters) throws TestError {
		this.currentGeneratedParameters = generatedParameters;
		this.currentTestApi = (TestApiImpl)getTestApi(apiReference);
		Field testExecutionContextField = currentTestApi.getImplTestExecutionContextField();
		Field testLoggerField = currentTestApi.getImplTestLoggerField();
		Object testApiInst = getTestApiInstance(currentTestApi);
		setTestApiArguments(testExecutionContext, currentTestApi, testApiInst);
		// The cast runs outside the try, so an API class that does not implement
		// ICapturesFailureArtifacts raises ClassCastException to the caller instead of returning
		// null.
		ICapturesFailureArtifacts capturesFailureArtifacts = (ICapturesFailureArtifacts)testApiInst;
		try {
			if (testLoggerField != null) {
				testLoggerField.set(testApiInst, testExecutionContext.getTestLogger());
			}
			if (testExecutionContextField != null) {
				testExecutionContextField.set(testApiInst, testExecutionContext);
			}
			// No result field is injected and no log handler is attached, so SEVERE records logged
			// during capture change no step status.
			return capturesFailureArtifacts.captureFailureArtifacts();
        } catch (Exception ex) {
        	// No artifacts when capturing fails
        	return null;
		}
	}
	
	@Override
	public void setTableMappingExtensionPath(String value) {
		//No action in base TEC
	}

	@Override
	public int getDebugPort() {
		// Reports 0 as the debug port.
		return 0;
	}
	
	/**
	 * Forwards the start notification to every registered managed resource that implements
	 * IImplementsTestItemTransactions, in the map's iteration order; other resources are skipped.
	 */
	@Override
	public void testItemExecutionStarting(ITestExecutionContext testExecutionContext, IImplementsTestItemTransactions.TestItemType testItemType, IIdentifier testItemId, String testExecutionTitle) {
		for(IManagedResource managedResource: managedResourceMap.values()) {
			if (managedResource instanceof IImplementsTestItemTransactions){
				IImplementsTestItemTransactions implementsTestItemTransactions = (IImplementsTestItemTransactions)managedResource;
				implementsTestItemTransactions.testItemExecutionStarting(testExecutionContext, testItemType, testItemId, testExecutionTitle);
			}
		}
	}
	
	/**
	 * The end notification goes to the same resources, with the successful, failed and skipped
	 * counts passed through unchanged.
	 */
	@Override
	public void testItemExecutionEnding(ITestExecutionContext testExecutionContext, IImplementsTestItemTransactions.TestItemType testItemType, IIdentifier testItemId, String testExecutionTitle, int successfulCount, int failedCount, int skippedCount) {
		for(IManagedResource managedResource: managedResourceMap.values()) {
			if (managedResource instanceof IImplementsTestItemTransactions){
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
