/*
 * Builds a tree of execution items from the test case, test instance, plan item, setup and
 * teardown files under a project folder, then runs that tree on its own thread through a test
 * execution controller, tracking status, timing and result counts for each item. Items are added
 * by addTestFile and makeExecutionItem before start; start spawns a thread running runTestCase,
 * which launches plugin containers, registers their test APIs, expands test case steps into child
 * items, attaches a listener to the controller and walks the tree with runItem. The controller's
 * callbacks keep executionItemStack in step with the item being run, finding tree items through
 * executionIdMap by execution id. Debug and test authoring runs may pause inside those callbacks
 * in doDebugPause, waiting on debugPausedSync until pause, resume, step or jump calls from another
 * thread wake them. It also writes and reads test artifacts and relays output, progress and debug
 * events to the registered listeners.
 */
package com.elridor.testrunner.java;

import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.ISnapshotValueStore;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.api.TestCaseVisibility;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestCaseListener;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestPlugin;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.api.testplan.ITestPlanInstance;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.model.test.api.testplan.ITestPlanSetting;
import com.elridor.core.model.test.java.ApiCallImpl;
import com.elridor.core.model.test.java.TestCaseCallImpl;
import com.elridor.core.model.test.java.TestItemSupport;
import com.elridor.core.model.test.java.testplan.TestPlanInstanceImpl;
import com.elridor.core.model.test.java.testplan.TestPlanSettingType;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.ILicenseDetailsProvider;
import com.elridor.core.support.java.LicenseSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestRunExporter;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerMetadata;
import com.elridor.core.testexecution.common.api.ITestItemExecution;
import com.elridor.core.testexecution.common.api.ITestItemExecutionResult;
import com.elridor.core.testexecution.common.api.TestItemExecutionStatus;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;
import com.elridor.core.testexecution.common.java.PageObjectUpdate;
import com.elridor.core.testexecution.common.java.PortableIdentifierImpl;
import com.elridor.core.testexecution.common.java.TestApiReferenceImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.TestExecutionSupport;
import com.elridor.core.testexecution.controller.api.ITestExecutionContainerManager;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.core.testexecution.controller.api.ITestExecutionListener;
import com.elridor.core.testexecution.controller.api.TestExecutionContainerState;
import com.elridor.core.testexecution.controller.java.TestExecutionContainerManagerImpl;
import com.elridor.core.testexecution.controller.java.TestExecutionControllerImpl;
import com.elridor.core.testexecution.controller.java.TestItemExecutionImpl;
import com.elridor.testrunner.ITestRunExporter;
import com.elridor.testrunner.ant.TestEnvironments;
import com.elridor.testrunner.ant.TestProject;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;
import com.elridor.testrunner.api.ITestArtifactFile;
import com.elridor.testrunner.api.ITestArtifactListener;
import com.elridor.testrunner.api.ITestDebugListener;
import com.elridor.testrunner.api.ITestOutputListener;
import com.elridor.testrunner.api.ITestPlanFeatureProvider;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunMonitorService;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.osgi.TestRunnerActivator;
import com.elridor.core.support.java.FileSupport;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Serves as the runner, as the artifact manager handed to the controller (it passes itself when
 * building it), and as the test case listener registered in Debug and TestAuthoring runs so that
 * edits made during a run reach testCaseUpdated.
 */
public class TestRunnerImpl implements ITestRunner, ITestArtifactManager, ITestCaseListener {

	/**
	 * Points in one item's execution at which the controller listener calls doDebugPause; whether
	 * a pause happens at a point depends on the step mode, the step target and the pausing flags.
	 */
	private enum TestItemPosition {
		/** The test item is about to be executed. */
		Starting,
		/** The test item is about to have its child items executed. */
		BeforeFirstChild,
		/** The test item has just had its child items executed. */
		AfterLastChild,
		/** The test item has been executed. */
		End,
	}

	/**
	 * Extension of test plan instance files; each such file becomes an item whose single child is
	 * the item for the test case it refers to.
	 */
	private static final String TESTINSTANCE = ".testinstance";

	/**
	 * Folder that artifacts are written to and read from; it is also given to every execution item
	 * and to the controller.
	 */
	private String testArtifactsPath;

	private static final boolean TRACE_EXECUTION_STACK = false;

	/**
	 * Shared by every runner in the JVM; the constructor pre-increments it, so the first runner
	 * gets run id 1.
	 */
	private static int NextRunId = 0;

	/**
	 * Plugins whose test execution containers are started in startTestPlugins; while null, no
	 * container is started and no test API is registered.
	 */
	private List<ITestPlugin> testPlugins;

	/** The list of ITestDebugListener's that receive pause and resume events during the test execution. */
	private List<ITestDebugListener> testDebugListeners;

	/** The list of ITestRunListener's that receive test progress and other key events during the test execution. */
	private List<ITestRunListener> testRunListeners;

	/**
	 * The list of ITestOutputListener's that receive the output logged during the test execution.
	 */
	private List<ITestOutputListener> testOutputListeners;

	/**
	 * The list of ITestArtifactListener's that receive notification when a test artifact has been written.
	 */
	private List<ITestArtifactListener> testArtifactListeners;

	/**
	 * Registry of plan features offered by the ITestPlanFeatureProvider services found in the
	 * constructor; runItem tells it when plans and plan instances start and complete.
	 */
	private ProviderSupportedFeaturesImpl providerSupportedFeatures = new ProviderSupportedFeaturesImpl();

	/** The map of test API ids to test API objects. */
	private Map<IIdentifier, ITestApi> testApiMap = new HashMap<>();

	/**
	 * The map of test API ids to test execution container objects. The test execution
	 * container is the one which is managing this test API.
	 */
	private Map<IIdentifier, ITestExecutionContainer> testApiContainerMap = new HashMap<>();

	/**
	 * Supplies test cases, plan items, connections, environments and runtime configuration; when
	 * the controller is built it is also cast to the connection details and web browser
	 * configuration provider interfaces.
	 */
	private ITestProject testProject;

	/**
	 * This is the test execution container manager which is initialised when the test run starts.
	 */
	private TestExecutionContainerManagerImpl tecManager;

	/**
	 * Root of the execution tree, with id "root"; its status also stands for the whole run in
	 * isFinished and isAborting.
	 */
	private ExecutionItemImpl rootExecutionItem;
	/**
	 * Null until start; addTestFile, cancel and join use null to tell that the run hasn't begun.
	 */
	private Thread thread;

	/**
	 * Created part way through runTestCase, after the plugins start; methods that delegate to it,
	 * such as getValueManager, takeValueSnapshot and stepBackwards, need the run to have reached
	 * that point.
	 */
	private TestExecutionControllerImpl controller;

	/**
	 * Only Debug and TestAuthoring runs pause, step and listen for test case edits; TestAuthoring
	 * runs also open a test builder session at the start and end it in fireEndOfTestRun.
	 */
	private RunMode runMode;

	/**
	 * Set by cancel and checked between the setup stages of runTestCase and before each item in
	 * runItem, so a cancelled run stops at its next check rather than at once.
	 */
	private boolean stop;

	/** The id of the particular run. */
	private int runId;
	/**
	 * Sequence for default artifact names in writeTestArtifact: the first unnamed artifact of a
	 * type whose name is T is named T1, the next unnamed one T2, and so on, across all types.
	 */
	private int testArtifactSeq = 1;

	/** The execution item currently being run. */
	private IExecutionItem currentExecutionItem;
	/**
	 * Maps each execution item id, such as root:suite:login.testcase:7, to its item so that
	 * controller callbacks which carry only an execution id can find the tree item; filled by
	 * makeExecutionItem and populateTestCaseChildren.
	 */
	private Map<String, IExecutionItem> executionIdMap = new HashMap<>();

	/** The stack of execution items that are currently executing; the innermost is on top. */
	private Stack<IExecutionItem> executionItemStack = new Stack<>();

	/**
	 * Filled by setTestRunProperty and handed to the controller constructor in runTestCase.
	 */
	private Map<String, String> testRunProperties = new HashMap<>();

	/**
	 * True while the run thread is blocked in doDebugPause waiting on debugPausedSync.
	 */
	private boolean paused;
	/**
	 * Set by pause or togglePlayPause; doDebugPause then pauses at each following Starting
	 * position, and at AfterLastChild in TestAuthoring mode, until resume clears it.
	 */
	private boolean pausing;
	/**
	 * Set together with pausing when a Step Over reaches the end of its target, so the next pause
	 * is logged as after Step Over; cleared by that pause or by resume.
	 */
	private boolean pausingAfterStepOver;
	/**
	 * On by default: an API call item that ends with failures sets pausingOnError, so the run
	 * pauses at the next position that can take that pause.
	 */
	private boolean pauseOnError = true;
	/**
	 * When on, a failed test case sets stoppingTestRun, which runItem then passes to the
	 * controller for every later item it executes.
	 */
	private boolean stopTestRunOnError = false;
	private boolean stoppingTestRun = false;
	/**
	 * Set by stepForwards; while set, each Starting position pauses, and so does AfterLastChild in
	 * TestAuthoring mode, until resume or togglePlayPause clears it.
	 */
	private boolean stepping;
	/**
	 * Set when an API call ends with failures while pause-on-error is on; the next pause it causes
	 * clears it.
	 */
	private boolean pausingOnError;
	/**
	 * How to stop at the step target: StepTo pauses as it starts, StepInto before its first child
	 * and StepOut at its end, while StepOver at its end turns into a plain pause at the next item;
	 * the target and mode are cleared once reached.
	 */
	private StepMode stepMode;

	/**
	 * The id of the test item to pause on when stepping (step to, step into, step out or step over),
	 * used together with the step mode.
	 */
	private String stepTestItemId;

	/** The object which is notified when the test execution has paused. */
	private Object debugPausingSync = new Object();

	/** The object which the paused test execution waits on until it is resumed. */
	private Object debugPausedSync = new Object();

	/**
	 * Three of its values are written as global context values after an ITestPlan item's children
	 * run, just before the providers are told the plan completed.
	 */
	private Map<String, String> smtpProperties = new HashMap<>();

	/**
	 * When set, addTestFile leaves out test cases of Internal visibility unless their parent
	 * item's test item is a test case call.
	 */
	private boolean skipCallableTestCases;

	/**
	 * The connection states that are closing and haven't been closed yet.  If this is empty when the
	 * Test Builder session is closed, then the run is ended.
	 */
	private List<IConnectionState> closingConnectionStates = new ArrayList<>();

	/**
	 * Set through setIsInvokeRunnerTask; when true, each monitor class loaded in
	 * setTestRunMonitorFields also has its no-argument initialize method invoked after
	 * monitorTestRun.
	 */
	private boolean isWriteExecutionItem;

	/**
	 * The root item is built with only the setup, teardown and plan item files of the project
	 * folder; test cases and sub-folders come later through addTestFile. Plan feature providers
	 * are loaded from this class's loader and, under OSGi, from each non-UI integration bundle.
	 */
	public TestRunnerImpl(ITestProject testProject, String coreBundlePath, String testArtifactsPath, ILicenseDetailsProvider licenseDetailsProvider, RunMode runMode, StepMode stepMode, String stepTestItemId) {
		super();

		this.testProject = testProject;
		this.testArtifactsPath = testArtifactsPath;

		this.runMode = runMode;
		this.stepMode = stepMode;
		this.stepTestItemId = stepTestItemId;

		File rootFolder = new File(testProject.toAbsolutePath(testProject.getAbsoluteProjectPath()));
		this.rootExecutionItem = makeExecutionItem(testProject, rootFolder, true, false, false, null, 0);

		this.runId = ++NextRunId;

		// License validation is skipped when no provider is given.
		if (licenseDetailsProvider != null) {
			LicenseSupport.validateLicense(licenseDetailsProvider);
		}

		ClassLoader thisClassLoader = this.getClass().getClassLoader();
		loadTestPlanFeatureProviders(thisClassLoader);

		// Bundle scanning happens only when this class was loaded by an OSGi bundle class loader;
		// otherwise only this class's own loader is searched.
		if (thisClassLoader instanceof BundleReference) {
			BundleReference bundleReference = (BundleReference)thisClassLoader;
			BundleContext bundleContext = bundleReference.getBundle().adapt(BundleContext.class);

			for (Bundle b : bundleContext.getBundles()){
				// We want to include bundles that start with com.elridor.integration. (not UI bundles however)
				if (b.getSymbolicName().startsWith("com.elridor.integration.") && !b.getSymbolicName().contains(".ui")) {
					// Each matching bundle's own class loader is used so that ServiceLoader finds
					// the provider registrations packaged in that bundle.
					ClassLoader bundleClassLoader = b.adapt(BundleWiring.class).getClassLoader();
					loadTestPlanFeatureProviders(bundleClassLoader);
				}
			}
		}
	}

	/**
	 * Loads the instances of ITestPlanFeatureProvider from the specified classLoader
	 * and registers their supported features.
	 *
	 * @param classLoader The classLoader to find the instances of ITestPlanFeatureProvider.
	 */
	private void loadTestPlanFeatureProviders(ClassLoader classLoader) {
		// Each provider's features are recorded under their plan feature type and name together
		// with the provider; a provider can therefore be recorded several times, once per feature.
		ServiceLoader<ITestPlanFeatureProvider> serviceLoader = ServiceLoader.load(ITestPlanFeatureProvider.class, classLoader);
		for (ITestPlanFeatureProvider provider : serviceLoader) {
			List<ITestPlanFeature> availableFeatures = provider.getSupportedFeatures();
			for (ITestPlanFeature feature : availableFeatures) {
				getProviderSupportedFeatures().addProvidedFeature(feature.getPlanFeatureType(), feature.getName(), provider);
			}
		}
	}

	@Override
	public void setTestPlugins(List<ITestPlugin> plugins) {
		// Replaces any list set or built before; addTestPlugin appends to whatever list is
		// current.
		this.testPlugins = plugins;
	}

	@Override
	public void addTestPlugin(ITestPlugin plugin) {
		if (this.testPlugins == null) {
			this.testPlugins = new ArrayList<>();
		}

		this.testPlugins.add(plugin);
	}

	@Override
	public void addTestFile(File testFile) {
		if (thread != null) {
			throw new IllegalStateException("The runlist can't be modified once the run is started.");
		}

		addTestFile(testProject, rootExecutionItem, testFile);
	}

	/**
	 * Adds the specified run file.  If it is a directory, then, recursively adds the
	 * test cases and folders that under it.
	 *
	 * @param file The file or folder of all or some of the test cases.
	 */
	private void addTestFile(ITestProject testProject, ExecutionItemImpl rootExecItem, File file) {
		fireTestOutputLogged(Level.INFO, null, -1, -1,
			new StringBuilder()
				.append("Adding Test File.  File/Folder: ").append(file.getAbsolutePath())
				.toString(), null, null, null);

		if (thread != null) {
			throw new IllegalStateException("The runlist can't be modified once the run is started.");
		}

		// A missing path is sent as a severe container message, which also adds one execution
		// error to the current or root item, and nothing is added to the tree.
		if (!file.exists()) {
			fireTecOutputLogged(Level.SEVERE,
				new StringBuilder()
					.append("The Test Case or Folder doesn't exist.  File/Folder: ").append(file.getAbsolutePath())
					.toString(), null);
			return;
		}

		// Adding the project root itself appends its test case files, test instance files and
		// every sub-folder, built recursively with setup and teardown files, to the root item's
		// children.
		if (file.equals(rootExecItem.getFile())) {
			File[] containedFiles = rootExecItem.getFile().listFiles();

			// The starting index counts the setup items and the children already present, e.g. 2
			// setup items and 3 children give 5.
			int index = rootExecItem.getSetupItems().size() + rootExecItem.getChildItems().size();
			index = addFilesWithExtension(containedFiles, ".testcase", rootExecItem.getChildItems(), index, rootExecItem);
			index = addFilesWithExtension(containedFiles, ".testinstance", rootExecItem.getChildItems(), index, rootExecItem);
			index = addSubFolders(containedFiles, rootExecItem.getChildItems(), index, rootExecItem, true, true);
			return;
		}

		// Collects the file and its ancestors, innermost first, stopping below the root folder or
		// at a parent whose path ends in /plans; for root/a/b/x.testcase the list is x.testcase,
		// b, a.
		List<File> parentFiles = new ArrayList<>();
		for (File parentFile = file; parentFile != null; ) {
			parentFiles.add(parentFile);

			parentFile = parentFile.getParentFile();
			if (parentFile == null || parentFile.equals(rootExecItem.getFile())) {
				break;
			}

			if(parentFile.getPath().endsWith("/plans")){
				break;
			}
		}

		// Walks the chain outermost first, reusing a child item with the same absolute path when
		// there is one, so adding two files from the same folder shares one folder item.
		IExecutionItem parent = rootExecItem;
		for (int i = parentFiles.size() - 1; i >= 0; i--) {
			File execFile = parentFiles.get(i);

			// See if the execution item for the file already exists.
			IExecutionItem execItem = null;
			for (IExecutionItem exec : parent.getChildItems()) {
				if (exec.getFile().getAbsolutePath().equals(execFile.getAbsolutePath())) {
					execItem = exec;
					break;
				}
			}

			// If the execution item for the file didn't previously exist, then add it.
			if (execItem == null) {
				int indexWithinParent = parent.getChildItems().size();
				if (parent.getSetupItems() != null) {
					indexWithinParent += parent.getSetupItems().size();
				}
				// Only the requested file itself, at position 0 of the chain, has its contained
				// test cases and sub-folders loaded; intermediate folders get only their setup,
				// teardown and plan item files.
				execItem = makeExecutionItem(testProject, execFile, true, true, (i == 0), parent, indexWithinParent);
				// Leaving out a callable test case ends the whole call, so nothing later in the
				// chain is added.
				if (skipCallableTestCases && (execItem.getTestItem() instanceof ITestCase)) {
					ITestCase testCase = (ITestCase) execItem.getTestItem();
					if (!(parent.getTestItem() instanceof ITestCaseCall) && testCase.getTestCaseVisibility() == TestCaseVisibility.Internal) {
						fireTestOutputLogged(Level.INFO, null, -1, -1,
							new StringBuilder()
								.append("Skipping callable Test Case.  ").append(execItem.getName())
								.toString(), null, null, null);
						return;
					}
				}
				fireTestOutputLogged(Level.INFO, null, -1, -1,
					new StringBuilder()
						.append("Added Execution Item.  ").append(execItem.getName())
						.toString(), null, null, null);

				parent.addChildItem(execItem);

				// Adding a setup or teardown file explicitly clears the parent's automatically
				// collected setup and teardown lists, leaving the added file as a plain child.
				if (execFile.isFile() && (execFile.getName().endsWith(".setup") ||
										  execFile.getName().endsWith(".teardown"))) {
					parent.getSetupItems().clear();
					parent.getTeardownItems().clear();
				}
			}

			parent = execItem;
		}
	}

	/**
	 * Shorthand for file-based items: no test item, no iteration index (-1) and no title.
	 */
	private ExecutionItemImpl makeExecutionItem(ITestProject testProject, File execFile, boolean includeSetupAndTearDown,
												boolean includeTestCases, boolean includeSubFolders, IExecutionItem parent, int indexWithinParent) {
		return makeExecutionItem(testProject, execFile, null,
			includeSetupAndTearDown, includeSubFolders, includeSubFolders, parent, indexWithinParent, -1, true, null);
	}

	/**
	 * Makes the execution item for the specified folder or file.
	 * <p>
	 *   The parent of the created execution item is set to the specified parent but the parent
	 *   isn't modified to include the newly created execution item.
	 * </p>
	 *
	 * @param execFile The folder or file being represented by the execution item.
	 * @param includeSetupAndTearDown True to include any contained setup and
	 * 	                              teardown files in the setup and teardown child
	 * 	                              lists of the execution item.
	 * @param includeTestCases True to include contained test case and test instance files.
	 * @param includeSubFolders True to include contained sub-folders in the
	 * 	                            child list of the execution item.
	 * @param parent The parent of the newly created execution item.
	 * @param indexWithinParent The index of this execution item within the parent.
	 * @return The newly created execution item.
	 */
	private ExecutionItemImpl makeExecutionItem(ITestProject testProject, File execFile, ITestItem testItem, boolean includeSetupAndTearDown,
												boolean includeTestCases, boolean includeSubFolders, IExecutionItem parent, int indexWithinParent, int iterationIndex, boolean hideSubsteps, String title) {
		// Picks the last id segment: the file name, else the file name part of the test case's
		// absolute path, else the numeric test item id; e.g. parent root:suite and file
		// login.testcase give root:suite:login.testcase.
		String testItemId;
		if (execFile != null) {
			testItemId = execFile.getName();
		} else if ((testItem instanceof ITestCase) && !StringUtils.isEmpty(((ITestCase) testItem).getAbsoluteFilePath())) {
			String filePath = ((ITestCase) testItem).getAbsoluteFilePath();
			int sepPos = filePath.lastIndexOf(File.separatorChar);
			if (sepPos >= 0) {
				testItemId = filePath.substring(sepPos+1);
			} else {
				testItemId = filePath;
			}
		} else {
			testItemId = Integer.toString(testItem.getTestItemId());
		}
		String id = (parent == null) ?
			"root" : (parent.getId() + ':' + testItemId);
		// An iteration gets a suffix, so iteration 2 of root:suite:login.testcase has id
		// root:suite:login.testcase.2 and each iteration has its own entry in executionIdMap.
		if (iterationIndex >= 0) {
			id += "." + iterationIndex;
		}
		ExecutionItemImpl executionItem = new ExecutionItemImpl(execFile, testItem, parent, id, testArtifactsPath);
		executionItem.setIterationIndex(iterationIndex);
		executionItem.setTitle(title);

		// Registered at once; a later item with an equal id replaces this entry.
		executionIdMap.put(id, executionItem);

		executionItem.setHidden(TestItemSupport.isTestItemHiddenDuringTestExecution(testItem));

		// An item made for an in-memory test item has no file, so it is returned without any file
		// loading or child collection.
		if (execFile == null && testItem != null) {
			return executionItem;
		}

		// A file item loads its test case (null, with the error logged, when loading fails) or,
		// for a test instance, gets a child item for its test case; other files are left without a
		// test item.
		if (execFile.isFile()) {
			// The execution item represents a single file.  If it is a test case file or setup or teardown file,
			// then load and include it.
			if (execFile.getName().endsWith(".testcase") ||
					execFile.getName().endsWith(".setup") ||
					execFile.getName().endsWith(".teardown")) {
				ITestCase testCase = loadTestCase(testProject, execFile);
				executionItem.setTestItem(testCase);
			} else if (execFile.getName().endsWith(TESTINSTANCE)) {
				loadTestInstance(executionItem, testProject, execFile);
			}
			return executionItem;
		}

		// The execution item represents a folder.  Load and include the contained files and folders that
		// are relevant, based on the flags, and add them to the setup, child and teardown lists.
		File[] containedFiles = execFile.listFiles();
		// listFiles returns null when the folder can't be listed, which leaves a folder item with
		// no children.
		if (containedFiles == null) {
			return executionItem;
		}

		// Plan item files are handled first so their settings and class attach to this folder
		// item; then come setup files, test case and test instance files, sub-folders and teardown
		// files, in that order.
		int index = 0;
		index = addFilesWithExtension(containedFiles, ".planitem", executionItem.getSetupItems(), index, executionItem);

		if (includeSetupAndTearDown) {
			index = addFilesWithExtension(containedFiles, ".setup", executionItem.getSetupItems(), index, executionItem);
		}

		if (includeTestCases) {
			index = addFilesWithExtension(containedFiles, ".testcase", executionItem.getChildItems(), index, executionItem);
			index = addFilesWithExtension(containedFiles, ".testinstance", executionItem.getChildItems(), index, executionItem);
		}

		if (includeSubFolders) {
			index = addSubFolders(containedFiles, executionItem.getChildItems(), index, executionItem, includeSetupAndTearDown, includeTestCases);
		}

		if (includeSetupAndTearDown) {
			index = addFilesWithExtension(containedFiles, ".teardown", executionItem.getTeardownItems(), index, executionItem);
		}

		return executionItem;
	}

	/**
	 * One pass over the listing: a .planitem file loads plan settings onto the parent, and each
	 * directory not already listed becomes a recursively built folder item with the next index.
	 */
	private int addSubFolders(File[] containedFiles, List<IExecutionItem> toList, int index, ExecutionItemImpl parentExecutionItem,
							  boolean includeSetupAndTearDown, boolean includeTestCases) {
		// Add sub-folders.
		for (File containedFile : containedFiles) {
			if(containedFile.getName().endsWith(".planitem")) {
				loadPlanItemSettings(testProject, containedFile, parentExecutionItem);
			} else if (containedFile.isDirectory()) {
				boolean duplicate = false;
				for (IExecutionItem existingItem : toList) {
					if (existingItem.getFile() != null && existingItem.getFile().equals(containedFile)) {
						duplicate = true;
						break;
					}
				}

				if (!duplicate) {
					// Sub-folders are built with their own sub-folders, so the whole subtree under
					// the folder is created here.
					ExecutionItemImpl folderExec = makeExecutionItem(testProject, containedFile, includeSetupAndTearDown, includeTestCases, true, parentExecutionItem, index++);
					parentExecutionItem.addChildItem(folderExec);
				}
			}
		}
		return index;
	}

	/**
	 * Adds each file with the given extension to toList unless already there; test instance files
	 * are first screened by the test case path they refer to.
	 */
	private int addFilesWithExtension(File[] containedFiles, String extension, List<IExecutionItem> toList, int index, ExecutionItemImpl parentExecutionItem) {
		for (File containedFile : containedFiles) {
			// A test instance whose test case path ends with the requested .setup or .teardown is
			// added here; one that refers to neither that nor a .testcase is skipped, so setup and
			// teardown instances only land in the setup or teardown lists.
			if (containedFile.getName().endsWith(".testinstance")) {

				if (isSetupOrTeardownTestInstance(containedFile, extension)) {
					addExecutionItemToList(containedFiles, containedFile, toList, index, parentExecutionItem);
				} else {
					ITestPlanInstance testPlanItem = (ITestPlanInstance) testProject.getTestPlanItem(containedFile);

					//If testInstance is not associated with testCase then continue
					if (!testPlanItem.getTestCasePath().endsWith(".testcase")) {
						continue;
					}
				}
			}
			if (containedFile.isFile() && containedFile.getName().endsWith(extension)) {
				if (containedFile.getName().endsWith(".planitem")) {
					loadPlanItemSettings(testProject, containedFile, parentExecutionItem);
				} else {
					addExecutionItemToList(containedFiles, containedFile, toList, index, parentExecutionItem);
				}
			}
		}
		return index;
	}

	/**
	 * A file already in toList is left alone, so adding the same folder twice doesn't duplicate
	 * its items.
	 */
	private void addExecutionItemToList(File[] containedFiles, File containedFile, List<IExecutionItem> toList, int index, ExecutionItemImpl parentExecutionItem) {
		boolean duplicate = false;
		for (IExecutionItem existingItem : toList) {
			if (existingItem.getFile() != null && existingItem.getFile().equals(containedFile)) {
				duplicate = true;
				break;
			}
		}

		if (duplicate) {
			return;
		}
		IExecutionItem testCaseExec = makeExecutionItem(testProject, containedFile, false, false, true, parentExecutionItem, index++);
		toList.add(testCaseExec);
	}

	/**
	 * Expands every test case item in the tree into step items; the visitor returns false at a
	 * test case, leaving the steps below it to the two-argument overload.
	 */
	private void populateTestCaseChildren() {
		rootExecutionItem.accept(new IExecutionItemVisitor() {
			@Override
			public boolean visit(IExecutionItem executionItem) {
				if (executionItem.getTestItem() instanceof ITestCase) {
					populateTestCaseChildren(executionItem, false);
					return false;
				}

				return true;
			}
		});
	}

	/** This recursively adds the child test items of the execution item's test item as child execution items. */
	private void populateTestCaseChildren(IExecutionItem executionItem, boolean hideSubsteps) {
		ITestItem testItem = executionItem.getTestItem();
		if (testItem == null) {
			// This execution item isn't for a test item, its child items will have been populated
			// when added.
			return;
		}

		// A test case that isn't an iteration but has populated parameter value sources isn't
		// expanded here; its items appear during execution when the controller reports ids unknown
		// to executionIdMap.
		if(testItem instanceof ITestCase && executionItem.getIterationIndex() < 0 && TestItemSupport.hasPopulatedParameterValueSources((ITestCase)testItem)){
			return;
		}

		// Include a child execution item for the child test items.
		List<? extends ITestItem> childItems = null;
		ITestApi testApi = null;
		// An API call's children are its test clauses, checked against the registered API; calls
		// to an iterative API are expanded at run time instead.
		if (testItem instanceof IApiCall) {
			IApiCall apiCall = (IApiCall)testItem;
			testApi = getTestApi(apiCall);
			if (testApi != null && testApi.isIterative()) {
				// This will be populated iteratively during execution.
				return;
			}
			childItems = ((IApiCall)testItem).getTestClauses();
		} else {
			childItems = testItem.getChildTestItems();
		}

		if (CollectionSupport.isNullOrEmpty(childItems)) {
			return;
		}

		for (ITestItem childTestItem : childItems) {
			// A child id appends the numeric test item id, e.g. step 7 of
			// root:suite:login.testcase becomes root:suite:login.testcase:7.
			String childId = executionItem.getId() + ":" + childTestItem.getTestItemId();
			ExecutionItemImpl childExecutionItem = new ExecutionItemImpl(null, childTestItem, executionItem, childId, testArtifactsPath);
			if (childTestItem instanceof ITestClause) {

				ITestClause testClause = (ITestClause) childTestItem;
				// A clause is hidden when its API clause says so or its API clause is named
				// "hidden".
				ITestApiClause testApiClause = testApi != null ? testApi.getTestApiClause(testClause.getName()) : null;
				if (testApiClause != null && (testApiClause.getHideClause() ||
						"hidden".equals(testApiClause.getName()))) {
					childExecutionItem.setHidden(true);
				}
			}

			// These items are built directly rather than through makeExecutionItem, so only the
			// clause rule above sets their hidden flag.
			executionIdMap.put(childId, childExecutionItem);

			executionItem.addChildItem(childExecutionItem);

			populateTestCaseChildren(childExecutionItem, hideSubsteps);
		}
	}

	/**
	 * Returns null instead of throwing when the project can't load the file; the error and its
	 * cause go to the output listeners.
	 */
	public ITestCase loadTestCase(ITestProject testProject, File fromFile) {
		fireTestOutputLogged(Level.INFO, null, -1, -1,
			new StringBuilder()
				.append("Loading test case.  File: ").append(fromFile)
				.toString(), null, null, null);

		try {
			return testProject.loadTestCase(fromFile);
		} catch (Exception e) {
			fireTestOutputLogged(Level.SEVERE, null, -1, -1,
				new StringBuilder()
					.append("Error loading test case.  File: ").append(fromFile)
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString(), e, null, null);
			return null;
		}
	}

	/**
	 * Gives the item the instance's plan settings and one child item for the referenced test case;
	 * a failure is logged and can leave the item with only some of these set.
	 */
	public void loadTestInstance(IExecutionItem executionItem, ITestProject testProject, File fromFile) {
		fireTestOutputLogged(Level.INFO, null, -1, -1,
			new StringBuilder()
				.append("Loading test instance.  File: ").append(fromFile)
				.toString(), null, null, null);

		try {
			ITestPlanInstance testPlanInstance = (ITestPlanInstance)testProject.getTestPlanItem(fromFile);
			List<ITestPlanSetting> testPlanSettings = testPlanInstance.getPlanSettings();
			executionItem.setTestPlanSettings(testPlanSettings);
			// The test case path is resolved against the project path by joining the two with a
			// forward slash.
			File testCaseFile = new File(testProject.getAbsoluteProjectPath() + "/" + testPlanInstance.getTestCasePath());
			ExecutionItemImpl testCase = makeExecutionItem(testProject, testCaseFile, false, false, false, executionItem, 0);
			executionItem.addChildItem(testCase);
			executionItem.setTitle(fromFile.getName());
			executionItem.setTestItemClass("ITestPlanInstance");
		} catch (Exception e) {
			fireTestOutputLogged(Level.SEVERE, null, -1, -1,
				new StringBuilder()
					.append("Error loading test instance.  File: ").append(fromFile)
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString(), e, null, null);
		}
	}

	public void loadPlanItemSettings(ITestProject testProject, File fromFile, IExecutionItem executionItem) {
		fireTestOutputLogged(Level.INFO, null, -1, -1,
			new StringBuilder()
				.append("Loading plan item.  File: ").append(fromFile)
				.toString(), null, null, null);

		try {
			ITestPlanItem testPlanItem = testProject.getTestPlanItem(fromFile);
			executionItem.setTestPlanSettings(testPlanItem.getPlanSettings());
			executionItem.setTestPlanFeatures(testPlanItem.getPlanFeatures());

			// Items directly under the root or the plans folder are plans, the rest are plan folders.
			if (!executionItem.getParent().getId().equals("root") && !executionItem.getParent().getId().equals("root:plans")) {
				// A folder whose parent is root or root:plans is a plan, deeper ones are plan
				// folders; e.g. root:plans:smoke is ITestPlan and root:plans:smoke:ui is
				// ITestPlanFolder.
				executionItem.setTestItemClass("ITestPlanFolder");
			} else {
				executionItem.setTestItemClass("ITestPlan");
			}
		} catch (Exception e) {
			fireTestOutputLogged(Level.SEVERE, null, -1, -1,
				new StringBuilder()
					.append("Error loading plan item.  File: ").append(fromFile)
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString(), e, null, null);
		}
	}

	/**
	 * Answers only for the .setup and .teardown extensions: true when the instance's test case
	 * path ends with the same extension.
	 */
	public boolean isSetupOrTeardownTestInstance(File testInstance, String extension) {
		if (!extension.equals(".setup") && !extension.equals(".teardown")) {
			return false;
		}
		ITestPlanInstance testPlanItem = (ITestPlanInstance) testProject.getTestPlanItem(testInstance);
		if (testPlanItem.getTestCasePath().endsWith(extension)) {
			return true;
		}
		return false;
	}

	@Override
	public ExecutionItemImpl getRootExecutionItem() {
		return rootExecutionItem;
	}

	@Override
	public String getTestArtifactsPath() {
		return testArtifactsPath;
	}

	/**
	 * Starts running the test on another thread.
	 */
	@Override
	public void start()
	{
		// Anything else thrown out of the run thread is reported as a severe message and marks the
		// root Aborted, after runTestCase's finally block has already cleaned up.
		Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread th, Throwable ex) {
				fireTecOutputLogged(Level.SEVERE, "Could not start/run the Test, Please close the session manually if required, Cause: ", ex);
				rootExecutionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Aborted);
			}
		};

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runTest();
			}
		});

		// Named after the run id, e.g. TestRunner 3.
		thread.setName("TestRunner " + runId);
		thread.setUncaughtExceptionHandler(exceptionHandler);
		thread.start();
	}

	/**
	 * Builds a logger that routes every record, at any level, to fireTecOutputLogged, and runs the
	 * test with it on this thread.
	 */
	protected void runTest() {
		// Create the logger that is used by the test execution controller.
		Logger tecLogger = new Logger("tecLogger", null) {
			@Override
			public void log(LogRecord record) {
				// The raw message of the record is used, without parameter formatting, and no
				// handlers are involved.
				fireTecOutputLogged(record.getLevel(), record.getMessage(), record.getThrown());
			}
		};

		tecLogger.setLevel(Level.ALL);

		runTestCase(tecLogger);
	}

	/**
	 * Any early return or InterruptedException still reaches the finally block, so cleanup and the
	 * end-of-run events happen even for a run cancelled during setup.
	 */
	protected void runTestCase(Logger tecLogger) {

		try {
			// Listening for edits lets testCaseUpdated hot-swap test cases; doCleanUpAfterTestRun
			// removes the listener again for the same modes.
			if (runMode == RunMode.Debug || runMode == RunMode.TestAuthoring) {
				testProject.addTestCaseListener(this);
			}

			if (runMode == RunMode.TestAuthoring) {
				testProject.startTestBuilder(runId);
			}

			tecManager = new TestExecutionContainerManagerImpl();
			if (stop) return;

			startTestPlugins(tecManager, tecLogger);

			if (stop) return;
			// Expansion needs the APIs registered by startTestPlugins, because iterative API calls
			// and hidden clauses are decided from them.
			populateTestCaseChildren();

			if (stop) return;

			IUiRuntimeConfiguration uiRuntimeConfiguration = (IUiRuntimeConfiguration) testProject.getRuntimeConfiguration();
			// The runner passes itself as artifact manager, along with the run properties and the
			// UI runtime configuration.
			controller = new TestExecutionControllerImpl(runId, tecManager, testProject.getAbsoluteProjectPath(), testArtifactsPath,
				(IConnectionDetailsProvider)testProject, testProject, testProject, this,
				testRunProperties, runMode, uiRuntimeConfiguration,
				(IWebBrowserConfigurationProvider)testProject, testProject.getBrowserToolingManager()) ;

			ITestExecutionContext testExecutionContext = controller.getTestExecutionContext();
			// Monitors registered as services are told about the run first; monitor classes named
			// by the project are loaded next in setTestRunMonitorFields.
			List<ITestRunMonitorService> testRunMonitorServices = TestRunnerActivator.getTestRunMonitors();

			if(testRunMonitorServices != null) {
				for (ITestRunMonitorService testRunMonitorService : testRunMonitorServices) {
					testRunMonitorService.monitorTestRun(uiRuntimeConfiguration, this);
				}
			}

			setTestRunMonitorFields(tecLogger, uiRuntimeConfiguration, testExecutionContext);

			// Translates controller callbacks into item state: Starting pushes the item on
			// executionItemStack, while Ended, NotExecuted and Restarted pop it.
			controller.addTestExecutionListener(new ITestExecutionListener() {
				@Override
				public void testItemExecutionNotExecuted(ITestExecutionController sender, ITestItem testItem, ITestItemExecution testItemExecution, String reason) {
					logTestExecutionEvent("testItemExecutionNotExecuted", testItem, testItemExecution);

					// Unknown execution ids are ignored.
					IExecutionItem executionItem = executionIdMap.get(testItemExecution.getExecutionId());
					if (executionItem == null) {
						return;
					}

					// A mismatch between the reported item and the top of the stack is only
					// logged; the top is popped anyway.
					IExecutionItem stackExecutionItem = executionItemStack.peek();
					if (stackExecutionItem != executionItem) {
						tecLogger.severe(new StringBuilder()
							.append("Execution stack out of sync.  Reported: ").append(executionItem.getId())
							.append(", stack: ").append(stackExecutionItem.getId())
							.toString());
					}

					// A not-executed item gets a null status, and it and each unstarted ancestor
					// get the current time as start.
					executionItem.setExecutionStatus(null);
					// Stamps the start time up the tree until reaching an ancestor that already
					// has one; e.g. the first step of a new test case stamps the step, the test
					// case and any unstarted folders.
					for (IExecutionItem parent = executionItem; parent != null && parent.getStartedUtc() == 0L; parent = parent.getParent()) {
						parent.setStartedUtc(System.currentTimeMillis());
					}

					fireExecutionItemNotExecuted(executionItem, reason);

					executionItemStack.pop();
					logTestExecutionEvent("testItemExecutionNotExecuted - pop", testItem, testItemExecution);
				}

				@Override
				public void testItemExecutionSkipped(ITestExecutionController sender, ITestItem testItem, ITestItemExecution testItemExecution, String reason) {
					logTestExecutionEvent("testItemExecutionSkipped", testItem, testItemExecution);

					IExecutionItem executionItem = executionIdMap.get(testItemExecution.getExecutionId());
					if (executionItem == null) {
						return;
					}

					// A skipped item counts as Executed; only test case items get an end time
					// here.
					executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executed);
					if (executionItem.getTestItem() instanceof ITestCase) {
						executionItem.setEndedUtc(System.currentTimeMillis());
					}
					for (IExecutionItem parent = executionItem; parent != null && parent.getStartedUtc() == 0L; parent = parent.getParent()) {
						parent.setStartedUtc(System.currentTimeMillis());
					}

					// Adds one skip to the item and its file-based ancestors, or a failure instead
					// when the item still has execution errors.
					incrementItemCounts(executionItem, false, false, true, true);

					fireExecutionItemSkipped(executionItem, reason);
				}

				@Override
				public void testItemExecutionStarting(ITestExecutionController sender, ITestItem testItem, ITestItemExecution testItemExecution) {
					logTestExecutionEvent("testItemExecutionStarting", testItem, testItemExecution);

					IExecutionItem executionItem = executionIdMap.get(testItemExecution.getExecutionId());
					// An unknown id means the controller created this execution at run time, such
					// as an iteration or an iterative API's clause, so an item is made under its
					// parent and expanded.
					if (executionItem == null) {
						IExecutionItem parentItem = executionIdMap.get(testItemExecution.getParentExecutionId());
						if (parentItem == null) {
							return;
						}

						// The index counts the parent's non-iteration children before the first
						// child holding this test item; e.g. for a new iteration of C with
						// children A, B, C.0 the index is 2.
						int indexWithinParent = 0;
						for (IExecutionItem child : parentItem.getChildItems()) {
							if (child.getTestItem() == testItem) {
								break;
							}
							if (child.getIterationIndex() < 0) {
								indexWithinParent++;
							}
						}
						executionItem = makeExecutionItem(testProject, null, testItem,
							false /* includeSetupAndTearDown */,
							false /* includeTestCases */, false /* includeSubFolders */,
							parentItem, indexWithinParent,
							testItemExecution.getIterationIndex(),
							false /* hideSubsteps */,
							testItemExecution.getTitle());

						// Printed to standard output rather than through the listeners.
						System.out.println(new StringBuilder()
						.append("Adding new execution item.  id: ").append(executionItem.getId())
						.append(", parent id: ").append(parentItem.getId()).toString());
						parentItem.addChildItem(executionItem);

						populateTestCaseChildren(executionItem, false);
					}

					// Make children for a special execution item for a called test case or test plan instance.
					if ((executionItem.getTestItem() instanceof TestCaseCallImpl || executionItem.getTestItem() instanceof TestPlanInstanceImpl)
							&& CollectionSupport.isNullOrEmpty(executionItem.getChildItems())) {
						TestCaseCallImpl testCaseCallImpl = (TestCaseCallImpl)executionItem.getTestItem();

						// A test case call or plan instance item with no children yet gets one
						// child for the called test case that cloneAndSetTestApiReferences stored
						// on the call.
						if (testCaseCallImpl.getCalledTestCase() != null) {
							IExecutionItem childExecutionItem = makeExecutionItem(testProject, null, testCaseCallImpl.getCalledTestCase(),
								false /* includeSetupAndTearDown */,
								false /* includeTestCases */, false /* includeSubFolders */,
								executionItem, 0, -1, false /* hideSubsteps */, testCaseCallImpl.getCalledTestCase().getTitle());

							executionItem.addChildItem(childExecutionItem);

							populateTestCaseChildren(childExecutionItem, false);
						}
					}

					// Don't count execution items twice if they are executed again.
					if (executionItem.getExecutionStatus() == IExecutionItem.ExecutionStatus.Executed) {
						// A re-executed item, e.g. after a jump or restart, has its own counts
						// zeroed before it is counted again; ancestors keep what was added to
						// them.
						rollbackItemCounts(executionItem);
					}

					executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executing);
					for (IExecutionItem parent = executionItem; parent != null && parent.getStartedUtc() == 0L; parent = parent.getParent()) {
						parent.setStartedUtc(System.currentTimeMillis());
					}

					// Pushed before the listeners and the debug pause, so while paused the top of
					// the stack is the paused item, which writeTestArtifact and
					// getCurrentExecutionItem use.
					executionItemStack.push(executionItem);
					logTestExecutionEvent("testItemExecutionStarting - push", testItem, testItemExecution);

					fireStartingExecutionItem(executionItem);

					// May block the thread making this callback until the run is resumed or
					// stepped.
					doDebugPause(executionItem, TestItemPosition.Starting);
				}

				@Override
				public void testItemExecutionStarted(ITestExecutionController sender, ITestItem testItem, ITestItemExecution testItemExecution) {
					logTestExecutionEvent("testItemExecutionStarted", testItem, testItemExecution);

					IExecutionItem executionItem = executionIdMap.get(testItemExecution.getExecutionId());
					if (executionItem == null) {
						return;
					}
					// The reported test item replaces the stored one; steps other than clauses and
					// test cases also take its tree title.
					executionItem.setTestItem(testItem);
					if (!(testItem instanceof ITestClause) && !(testItem instanceof ITestCase) && testItem.getTreeTitle() != null) {
						executionItem.setTitle(testItem.getTreeTitle());
					}
					// Checked only when assertions are enabled.
					assert(executionItem == executionItemStack.peek());

					fireStartOfExecutionItem(executionItem);
				}

				@Override
				public void testItemExecutionBeforeChildren(ITestExecutionController sender, ITestItem testItem, ITestItemExecution testItemExecution) {
					logTestExecutionEvent("testItemExecutionBeforeChildren", testItem, testItemExecution);

					IExecutionItem executionItem = executionIdMap.get(testItemExecution.getExecutionId());
					assert(executionItem == executionItemStack.peek());

					doDebugPause(executionItem, TestItemPosition.BeforeFirstChild);
				}

				@Override
				public void testItemExecutionAfterChildren(ITestExecutionController sender, ITestItem testItem,
						ITestItemExecution testItemExecution) {
					logTestExecutionEvent("testItemExecutionAfterChildren", testItem, testItemExecution);

					IExecutionItem executionItem = executionIdMap.get(testItemExecution.getExecutionId());
					assert(executionItem == executionItemStack.peek());

					// TestAuthoring sessions pause here after a test item's last child has run.
					doDebugPause(executionItem, TestItemPosition.AfterLastChild);
				}

				@Override
				public void testItemExecutionEnded(ITestExecutionController sender, ITestItem testItem, ITestItemExecution iTestItemExecution, ITestItemExecutionResult executionResult) {
					logTestExecutionEvent("testItemExecutionEnded", testItem, iTestItemExecution);

					IExecutionItem executionItem = executionIdMap.get(iTestItemExecution.getExecutionId());
					if (executionItem == null) {
						return;
					}

					IExecutionItem stackExecutionItem = executionItemStack.peek();
					if (stackExecutionItem != executionItem) {
						tecLogger.severe(new StringBuilder()
							.append("Execution stack out of sync.  Reported: ").append(executionItem.getId())
							.append(", stack: ").append(stackExecutionItem.getId())
							.toString());
					}

					executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executed);
					executionItem.setEndedUtc(System.currentTimeMillis());

					// Update the ended timestamp of the parent items for which this item is the last child item.
					for (IExecutionItem item = executionItem, parent; item != null && item.getIterationIndex() < 0; item = parent) {
						parent = item.getParent();
						if (parent == null || CollectionSupport.last(parent.getChildItems()) != item) {
							// The item isn't the last child of its parent.
							break;
						}

						parent.setEndedUtc(System.currentTimeMillis());
					}

					// Anything other than a failure clears the item's execution errors, so errors
					// logged while it ran don't turn its success or skip into a failure.
					if (executionResult.getTestItemExecutionStatus() != TestItemExecutionStatus.FAILED) {
						executionItem.incrementExecutionErrorCount(executionItem.getExecutionErrorCount() * -1);
					}

					// At most one of the three flags is true; a status outside the three adds a
					// count only when execution errors remain.
					incrementItemCounts(executionItem,
						(executionResult.getTestItemExecutionStatus() == TestItemExecutionStatus.SUCCEEDED),
						(executionResult.getTestItemExecutionStatus() == TestItemExecutionStatus.FAILED),
						(executionResult.getTestItemExecutionStatus() == TestItemExecutionStatus.SKIPPED), true);

					fireEndOfExecutionItem(executionItem);

					doDebugPause(executionItem, TestItemPosition.End);

					// Only a failed test case, not a failed step, starts stopping the run, and
					// only while stop-on-error is on.
					if (executionItem != null && executionItem.getTestItem() instanceof ITestCase && TestItemExecutionStatus.FAILED.equals(executionResult.getTestItemExecutionStatus()) && stopTestRunOnError) {
						stoppingTestRun = true;
					}

					executionItemStack.pop();
					logTestExecutionEvent("testItemExecutionEnded - pop", testItem, iTestItemExecution);
				}

				@Override
				public void testItemExecutionRestarted(ITestExecutionController sender, ITestItem testItem, ITestItemExecution iTestItemExecution) {
					logTestExecutionEvent("testItemExecutionRestarted", testItem, iTestItemExecution);

					IExecutionItem executionItem = executionIdMap.get(iTestItemExecution.getExecutionId());
					if (executionItem == null) {
						return;
					}

					IExecutionItem stackExecutionItem = executionItemStack.peek();
					if (stackExecutionItem != executionItem) {
						tecLogger.severe(new StringBuilder()
							.append("Execution stack out of sync.  Reported: ").append(executionItem.getId())
							.append(", stack: ").append(stackExecutionItem.getId())
							.toString());
					}

					// Popped without changing status or counts; when the item starts again,
					// testItemExecutionStarting zeroes its earlier counts if it was Executed.
					executionItemStack.pop();
					logTestExecutionEvent("testItemExecutionRestarted - pop", testItem, iTestItemExecution);
				}

				@Override
				public void testOutputLogged(Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message, Throwable cause, TestExecutionLoggingLevel testExecutionLoggingLevel, TestExecutionState testExecutionState) {
					fireTestOutputLogged(level, logRecordType, logSequenceNumber, parentLogSequenceNumber, message, cause, testExecutionLoggingLevel, testExecutionState);
				}

				@Override
				public void testExecutionRepositioned(ITestExecutionController sender, ITestItem newTestItem, ITestItemExecution newTestItemExecution, ITestItemExecution oldTestItemExecution) {
					logTestExecutionEvent("testExecutionRepositioned", newTestItem, newTestItemExecution);

					// Resets every item after the new position in tree order that has a status
					// other than Queued, so it shows as not yet run.
					IExecutionItem newExecutionItem = executionIdMap.get(newTestItemExecution.getExecutionId());

					rootExecutionItem.accept(new IExecutionItemVisitor() {
						boolean passedNewExecutionItem = false;

						@Override
						public boolean visit(IExecutionItem executionItem) {
							// Items before and including the new one are left as they are; the
							// walk continues into them.
							if (executionItem.getId().equals(newExecutionItem.getId())) {
								passedNewExecutionItem = true;
								return true;
							}

							// Once the new execution item has been passed, then clear
							// all the following executed execution items.
							if (!passedNewExecutionItem) {
								return true;
							}

							// Only visit the child items of execution items that had been executed.
							if (executionItem.getExecutionStatus() != null
									&& executionItem.getExecutionStatus() != IExecutionItem.ExecutionStatus.Queued) {
								executionItem.reset(null, null, true, true);

								// Remove the child items under the iterative API call so they can be repopulated
								// on every iteration.
								if (executionItem.getTestItem() instanceof ITestClause && executionItem.getTestItem().getParentTestItem() instanceof IApiCall) {
									// Clauses of an iterative API call are removed with the ids of
									// their whole subtree, since each iteration creates them again
									// in testItemExecutionStarting.
									IApiCall apiCall = (IApiCall) executionItem.getTestItem().getParentTestItem();
									ITestApi testApi = apiCall.getTestProject().getTestApi(apiCall.getApiRegistryId());
									if (testApi != null && testApi.isIterative()) {
										executionItem.getParent().removeChildItem(executionItem);

										executionItem.accept(new IExecutionItemVisitor() {
											@Override
											public boolean visit(IExecutionItem executionItem) {
												executionIdMap.remove(executionItem.getId());
												return true;
											}
										});
									}
								}
								return true;
							}

							// An item without a run status, or Queued, stops the walk from
							// entering its children.
							return false;
						}
					});

					// Step to the repositioned test item.
					synchronized (debugPausedSync) {
						// Sets a StepTo target on the repositioned item and wakes a paused run
						// thread, so it pauses again when that item starts.
						stepTestItemId = Integer.toString(newTestItem.getTestItemId());
						stepMode = StepMode.StepTo;

						tecLogger.info(new StringBuilder()
							.append("Set step Test Item Id.  stepTestItemId: ").append(stepTestItemId)
							.append(", stepMode: ").append(stepMode)
							.toString());

						// Wake up the test running thread to continue the execution.
						debugPausedSync.notifyAll();
					}
				}

				@Override
				public void closingConnectionState(ITestExecutionController testExecutionControllerImpl, int runId, int scopeLevel,
												   String name, IConnectionState value) {
					// Tracked so testAuthoringConnectionClosed ends the run only once no
					// connection state is still closing.
					closingConnectionStates.add(value);
				}

				@Override
				public void closedConnectionState(ITestExecutionController testExecutionControllerImpl, int runId, int scopeLevel,
												  String name, IConnectionState value) {
					closingConnectionStates.remove(value);
				}
			});

			if (stop) return;

			rootExecutionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executing);

			fireStartOfTestRun();
			// The walk runs on this thread; the listener callbacks above fire during it.
			runItem(rootExecutionItem, "root", 0);
			rootExecutionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executed);
		} catch (InterruptedException exception) {
			// Interruption, e.g. from cancel calling thread.interrupt, marks the run Aborted.
			rootExecutionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Aborted);
			tecLogger.severe("Execution aborted.");
		} finally {
			doCleanUpAfterTestRun();
		}
	}

	/**
	 * Called from runTestCase's finally block: removes the edit listener, stamps the root end
	 * time, shuts the controller down, exits each container, fires end of run and wakes any thread
	 * waiting for a pause.
	 */
	private void doCleanUpAfterTestRun() {
		if (runMode == RunMode.Debug || runMode == RunMode.TestAuthoring) {
			testProject.removeTestCaseListener(this);
		}

		rootExecutionItem.setEndedUtc(System.currentTimeMillis());

		if (controller != null) {
			controller.shutdown();
		}

		if (tecManager != null) {
			Collection<ITestExecutionContainer> tecCollection = tecManager.getTestExecutionContainers();
			for(ITestExecutionContainer tec: tecCollection){
				tec.exit(null);
			}
		}

		fireEndOfTestRun();

		// Any thread waiting on debugPausingSync for a pause is also released when the run ends.
		synchronized (debugPausingSync) {
			debugPausingSync.notifyAll();
		}
	}

	/**
	 * Loads each class named in the project's test run monitor list from the project's bin path,
	 * fills its annotated fields, then calls monitorTestRun and, when isWriteExecutionItem is set,
	 * initialize.
	 */
	private void setTestRunMonitorFields(Logger tecLogger, IUiRuntimeConfiguration uiRuntimeConfiguration,
			ITestExecutionContext testExecutionContext) {
		List<String> testRunMonitors = testProject.getTestRunMonitors();

		if (testRunMonitors != null) {
			for (String testRunMonitor : testRunMonitors) {
				ClassLoader parentCl = this.getClass().getClassLoader();

				try {
					URL url = testProject.getBinPath();
					// The trailing slash makes URLClassLoader treat the bin path as a directory of
					// class files rather than a jar.
					url = new URL(url + "/");
					URL[] urls = { url };

					// A new loader is made for each monitor name, with this class's loader as
					// parent.
					final ClassLoader cl = new URLClassLoader(urls, parentCl);

					// Initialise the Test Run Monitor
					try {
						Class<?> testRunMonClass = Class.forName(testRunMonitor, true, cl);

						// Classes that don't implement ITestRunMonitorService are passed over
						// without a message.
						if (ITestRunMonitorService.class.isAssignableFrom(testRunMonClass)) {
							Object runMonitorInstance = testRunMonClass.newInstance();

							// Every declared field is made accessible; a
							// TestExecutionContext-annotated field must be declared as
							// ITestExecutionContext and gets the controller's context, and a
							// TestRunExporter-annotated field gets the exporter provided for its
							// mimetype.
							for (Field field : testRunMonClass.getDeclaredFields()) {
								field.setAccessible(true);

								if (field.isAnnotationPresent(TestExecutionContext.class)) {
									if (!field.getType().equals(ITestExecutionContext.class)) {
										 throw new TestApiSetupError(this, "analyseImpl",
												"The Test Run Monitor's TestExecutionContext field must be of type ITestExecutionContext.  Test API Name: {1}, Actual Type: {2}.",
												 testRunMonClass.getName(), field.getType().getCanonicalName());
									}

									field.set(runMonitorInstance, testExecutionContext);
								}

								TestRunExporter testRunExpo = field.getAnnotation(TestRunExporter.class);

								if (testRunExpo != null) {
									ITestRunExporter testRunExport = TestRunnerActivator.getTestRunExporterProviderService().provide(testRunExpo.mimetype());
									field.set(runMonitorInstance, testRunExport);
								}
							}

							// Looked up with an IRuntimeConfiguration parameter, while the
							// argument passed is the UI runtime configuration.
							Method meth = testRunMonClass.getMethod("monitorTestRun", IRuntimeConfiguration.class, ITestRunner.class);
							meth.setAccessible(true);
							meth.invoke(runMonitorInstance, uiRuntimeConfiguration, this);

							if(isWriteExecutionItem) {
								Method initMeth = testRunMonClass.getMethod("initialize");
								initMeth.setAccessible(true);
								initMeth.invoke(runMonitorInstance);
							}
						}

					} catch (Exception e) {
						// A failure while loading or calling one monitor is printed to standard
						// error and the next monitor is tried.
						e.printStackTrace();
					}
				} catch (MalformedURLException ex) {
					fireTecOutputLogged(Level.WARNING, "Error resolving URL., cause: " + MessageSupport.getExceptionClassesAndMessages(ex), ex);
				}
			}
		}
	}

	@Override
	public void setIsInvokeRunnerTask(boolean isWriteExecutionItem) {
		this.isWriteExecutionItem = isWriteExecutionItem;
	}

	/**
	 * Empty hook called by each controller callback with a label; subclasses can override it for
	 * tracing.
	 */
	protected void logTestExecutionEvent(String context, ITestItem newTestItem, ITestItemExecution newTestItemExecution) {
	}

	/**
	 * Starts one container per plugin and completes its connection, then registers its test APIs
	 * and their aliases in testApiMap and testApiContainerMap, and its page objects in the
	 * project.
	 */
	private void startTestPlugins(TestExecutionContainerManagerImpl tecManager, Logger tecLogger) {
		if (testPlugins == null) {
			return;
		}

		for (ITestPlugin testPlugin : testPlugins) {
			if (stop) return;

			ITestExecutionContainerDescriptor tecDescriptor = testPlugin.getTestExecutionContainerDescriptor();
			IUiRuntimeConfiguration uiRuntimeConfiguration = (IUiRuntimeConfiguration) testProject.getRuntimeConfiguration();
			TestExecutionContainerState tecState = tecManager.createTestExecutionContainer(tecDescriptor,
				tecLogger,
				testPlugin.getRelativeClasspathRoot(),
				testProject.getPluginPathProvider(),
				testArtifactsPath,
				runMode,
				uiRuntimeConfiguration);

			ITestExecutionContainer tec = tecState.getTestExecutionContainer();
			testPlugin.setTestExecutionContainerId(tec.getId());

			// The container id is a portable identifier whose id string is parsed as an integer,
			// so a non-numeric id throws NumberFormatException here.
			ITestExecutionContainerMetadata tecMetadata = tec.completeConnection(Integer.parseInt(((PortableIdentifierImpl)tec.getId()).getId()), tecDescriptor.isProjectPlugin(), tecDescriptor.isSeleniumPlugin());
			// A plugin with no test APIs is warned about unless named project, and continue skips
			// the page object registration below for it.
			if (CollectionSupport.isNullOrEmpty(tecMetadata.getTestApis())) {
				String name = testPlugin.getName() == null
					? testPlugin.getTestExecutionContainerDescriptor().getName() : testPlugin.getName();

				if (!"project".equals(name)) {
					fireTecOutputLogged(Level.WARNING,
						new StringBuilder()
							.append("No test APIs found for Plugin.  Name: ").append(name)
							.append(", relativeClasspathRoot: ").append(testPlugin.getRelativeClasspathRoot())
							.toString(), null);
				}
				continue;
			} else {
				// Register each of the APIs of the TEC, including their aliases.
				for (ITestApi testApi : tecMetadata.getTestApis()) {
					testApiMap.put(testApi.getId(), testApi);
					testApiContainerMap.put(testApi.getId(), tec);
					fireTecOutputLogged(Level.FINE,
						new StringBuilder()
							.append("Registering API.  id: ").append(testApi.getId())
							.append(", tecId: ").append(tec.getId())
							.toString(), null);
					if (testApi.getAliases() != null) {
						// Each alias maps to the same API and container, so an API call can name
						// the API by alias.
						for (String alias : testApi.getAliases()) {
							IIdentifier aliasId = BaseModelFactory.makeIdentifier(alias);
							testApiMap.put(aliasId, testApi);
							testApiContainerMap.put(aliasId, tec);
							fireTecOutputLogged(Level.FINE,
								new StringBuilder()
									.append("Registering API alias.  id: ").append(aliasId)
									.append(", tecId: ").append(tec.getId())
									.toString(), null);
						}
					}
				}
			}

			Collection<IPageObject> pageObjects = tecMetadata.getPageObjects();
			if (pageObjects != null) {
				for (IPageObject pageObject: pageObjects) {
					testProject.registerPageObject(pageObject);
				}
			}
		}
	}

	/**
	 * Runs on the thread making the controller callback; decides whether to pause at this position
	 * and, if so, blocks on debugPausedSync until resume, a step, a jump, a reposition or cancel
	 * wakes it.
	 */
	protected void doDebugPause(IExecutionItem executionItem, TestItemPosition position) {
		if (runMode != RunMode.Debug && runMode != RunMode.TestAuthoring) {
			// Pause/step is only used in Debug and Test Authoring modes.
			return;
		}

		// If we are stepping to a specific test item, then see if this is that test item.
		boolean isStepTestItemId = (stepTestItemId != null && executionItem.getTestItem() != null
			&& stepTestItemId.equals(Integer.toString(executionItem.getTestItem().getTestItemId())));

		// Don't pause on hidden test items unless stepping to them or after the last child in Test Authoring mode.
		if (!isStepTestItemId && executionItem.isHidden() && !(position == TestItemPosition.AfterLastChild && runMode == RunMode.TestAuthoring)) {
			return;
		}

		// If the test item being stepped to is within this test item, then step out of this test item.
		if (!isStepTestItemId && stepTestItemId != null && executionItem.getTestItem() != null
				&& position == TestItemPosition.End) {
			// When an ending item contains the step target, the item becomes the target: the mode
			// switches to StepOut and the controller drops its unexecuted children, so the run
			// pauses at this item's end.
			ITestCase testCase = TestItemSupport.getContainingTestCase(executionItem.getTestItem());
			if (testCase != null) {
				ITestItem stepTestItem = testCase.getChildTestItemWithTestItemId(Integer.parseInt(stepTestItemId));
				while (stepTestItem != null && stepTestItem != testCase) {
					if (stepTestItem == executionItem.getTestItem()) {
						isStepTestItemId = true;
						stepMode = StepMode.StepOut;
						controller.clearUnexecutedChildren(executionItem.getId());
						break;
					}

					stepTestItem = (ITestItem) stepTestItem.getParentTestItem();
				}
			}
		}

		// Pause-on-error is triggered only by an API call item that ends with failures.
		boolean isPauseOnError = (pauseOnError && position == TestItemPosition.End && executionItem.hasFailures() && (executionItem.getTestItem() instanceof IApiCall));

		// While a step target is set, only the target can pause here; other pause reasons are
		// ignored unless pause-on-error has just fired.
		if (stepTestItemId != null) {
			if (isStepTestItemId) {
				String pauseMessage = null;
				IExecutionItem.PauseType pauseType = null;
				if (position == TestItemPosition.Starting && stepMode == StepMode.StepTo) {
					pauseMessage = "Pausing for Step To";
					pauseType = IExecutionItem.PauseType.StepTo;
				} else if (position == TestItemPosition.BeforeFirstChild && stepMode == StepMode.StepInto) {
					pauseMessage = "Pausing for Step Into";
					pauseType = IExecutionItem.PauseType.StepInto;
				} else if (position == TestItemPosition.End && stepMode == StepMode.StepOut) {
					pauseMessage = "Pausing for Step Out";
					pauseType = IExecutionItem.PauseType.StepOut;
				} else if (position == TestItemPosition.End && stepMode == StepMode.StepOver) {
					pausing = true;
					pausingAfterStepOver = true;

					stepTestItemId = null;
					stepMode = null;
				}

				if (pauseType != null) {
					fireTestOutputLogged(Level.INFO, null, -1, -1,
						new StringBuilder()
							.append("{DEBUG_PAUSE}")
							.append(pauseMessage)
							.toString(), null, null, null);

					// The target is cleared before waiting, so after resuming the run continues
					// without a step target.
					synchronized (debugPausedSync) {
						paused = true;

						stepTestItemId = null;
						stepMode = null;

						// Kept so the status can be restored after resuming; a Starting pause
						// restores Executing instead.
						IExecutionItem.ExecutionStatus prevExecutionStatus = executionItem.getExecutionStatus();

						executionItem.setPauseType(pauseType);
						fireTestDebugPaused(executionItem, pauseType);

						// Wake up any threads waiting for the test run to pause.
						synchronized (debugPausingSync) {
							debugPausingSync.notifyAll();
						}

						try {
							// Blocks until resume, stepForwards, togglePlayPause, a jump, a
							// reposition or cancel notifies this lock.
							debugPausedSync.wait();
						} catch (InterruptedException e) {
							// Ignore this if it interrupts the pause before it resumes.  This can happen if
							// the test run has been stopped or terminated.
						}

						paused = false;

						executionItem.setPauseType(null);
						fireTestDebugResumed(executionItem);

						// Restore the execution status after resuming.
						if (position == TestItemPosition.Starting) {
							executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executing);
						} else {
							executionItem.setExecutionStatus(prevExecutionStatus);
						}
					}
				}
			}

			if (!isPauseOnError) {
				return;
			}
		}

		if (isPauseOnError) {
			pausingOnError = true;
		}

		IExecutionItem.PauseType pauseType = null;

		// AfterLastChild pauses only in TestAuthoring mode, or in Debug mode with a pending
		// pause-on-error; in TestAuthoring mode it also pauses when TestRunnerSupport reports the
		// last step of a test case, even with no request.
		if (position == TestItemPosition.AfterLastChild && (runMode == RunMode.TestAuthoring || runMode == RunMode.Debug && pausingOnError)) {
			if (pausingOnError) {
				fireTestOutputLogged(Level.INFO, null, -1, -1,
					"{DEBUG_PAUSE}Pausing for Pause On Error (after executing last child)", null, null, null);

				pauseType = IExecutionItem.PauseType.StepOut;

				pausingOnError = false;
			} else if (stepping) {
				fireTestOutputLogged(Level.INFO, null, -1, -1,
					"{DEBUG_PAUSE}Pausing for Step (after executing last child)", null, null, null);

				pauseType = IExecutionItem.PauseType.StepOut;
			} else if (pausing) {
				fireTestOutputLogged(Level.INFO, null, -1, -1,
					"{DEBUG_PAUSE}Pausing for Pause (after executing last child)", null, null, null);

				pauseType = IExecutionItem.PauseType.StepOut;
			} else if (TestRunnerSupport.isLastStepInTestCase(executionItem)) {
				fireTestOutputLogged(Level.INFO, null, -1, -1,
					"{DEBUG_PAUSE}Pausing at end of Test Case", null, null, null);

				pauseType = IExecutionItem.PauseType.StepOut;
			}

		} else if (position == TestItemPosition.Starting && pausingOnError) {

			fireTestOutputLogged(Level.INFO, null, -1, -1,
				"{DEBUG_PAUSE}Pausing for Pause On Error", null, null, null);

			pauseType = IExecutionItem.PauseType.Pause;
			pausingOnError = false;
			pausingAfterStepOver = false;

		} else if (position == TestItemPosition.Starting && stepping) {
			fireTestOutputLogged(Level.INFO, null, -1, -1,
				"{DEBUG_PAUSE}Pausing for Step", null, null, null);

			pauseType = IExecutionItem.PauseType.Pause;

		} else if (position == TestItemPosition.Starting && pausing) {

			if (pausingAfterStepOver) {
				fireTestOutputLogged(Level.INFO, null, -1, -1,
					"{DEBUG_PAUSE}Pausing after Step Over", null, null, null);
				pausingAfterStepOver = false;
			} else {
				fireTestOutputLogged(Level.INFO, null, -1, -1,
					"{DEBUG_PAUSE}Pausing for Pause", null, null, null);
			}

			pauseType = IExecutionItem.PauseType.Pause;

		} else if (position == TestItemPosition.Starting && executionItem.getTestItem() != null
			&& testProject.hasBreakpoint(executionItem.getTestItem())) {

			// Breakpoints are checked last, so with a pending step or pause the run still stops
			// here but logs that reason instead.
			fireTestOutputLogged(Level.INFO, null, -1, -1,
				"{DEBUG_PAUSE}Pausing for Breakpoint", null, null, null);

			pauseType = IExecutionItem.PauseType.Pause;
		}

		// No reason to pause.
		if (pauseType == null) {
			return;
		}

		// A hidden item also sets its parent's pause type, cleared again after resuming.
		synchronized (debugPausedSync) {
			paused = true;

			executionItem.setPauseType(pauseType);
			if (executionItem.isHidden() && executionItem.getParent() != null) {
				executionItem.getParent().setPauseType(pauseType);
			}
			fireTestDebugPaused(executionItem, pauseType);

			// Wake up any threads waiting for the test run to pause.
			synchronized (debugPausingSync) {
				debugPausingSync.notifyAll();
			}

			try {
				debugPausedSync.wait();
			} catch (InterruptedException e) {
				// Ignore this if it interrupts the pause before it resumes.  This can happen if
				// the test run has been stopped or terminated.
			}

			paused = false;

			executionItem.setPauseType(null);
			if (executionItem.isHidden() && executionItem.getParent() != null) {
				executionItem.getParent().setPauseType(null);
			}
			fireTestDebugResumed(executionItem);
		}
	}

	/*
	 * Increments the failure, skipped or success count of the execution item and, unless it is a setup or
	 * teardown test case, of its file based parent items.
	 */
	protected void incrementItemCounts(IExecutionItem executionItem, boolean succeeded, boolean failed, boolean skipped, boolean includeExecutionErrors) {
		// A failure wins over a skip and a skip over a success; execution errors count as a
		// failure only at this level, since the recursive call passes false for
		// includeExecutionErrors.
		if (failed || (includeExecutionErrors && (executionItem.getExecutionErrorCount() > 0))) {
			executionItem.incrementFailureCount(1);
		} else if (skipped) {
			executionItem.incrementSkippedCount(1);
		} else if (succeeded) {
			executionItem.incrementSuccessfulCount(1);
		}

		// Increment the counts for the parent execution items, but not for setup and teardown test cases.
		if (executionItem.getFile() != null && executionItem.getParent() != null) {
			boolean isSetupOrTeardown = false;
			if (executionItem.getTestItem() instanceof ITestCase) {
				ITestCase testCase = (ITestCase)executionItem.getTestItem();
				isSetupOrTeardown = testCase.isSetupTestCase() || testCase.isTeardownTestCase();
			}

			if (!isSetupOrTeardown) {
				executionItem.getParent().incrementExecutionErrorCount(executionItem.getExecutionErrorCount());
				executionItem.getParent().incrementExecutionWarningCount(executionItem.getExecutionWarningCount());

				incrementItemCounts(executionItem.getParent(), succeeded, failed, skipped, false);
			}
		}
	}

	/**
	 * Set the success, skipped and failure counts to zero for the specified execution item.
	 * @param executionItem
	 */
	protected void rollbackItemCounts(IExecutionItem executionItem) {
		// Zeroes each counter by adding its negation, e.g. a success count of 3 is incremented by
		// -3.
		executionItem.incrementSuccessfulCount(executionItem.getSuccessfulCount() * -1);
		executionItem.incrementFailureCount(executionItem.getFailureCount() * -1);
		executionItem.incrementSkippedCount(executionItem.getSkippedCount() * -1);
		executionItem.incrementExecutionErrorCount(executionItem.getExecutionErrorCount() * -1);
		executionItem.incrementExecutionWarningCount(executionItem.getExecutionWarningCount() * -1);
	}

	private void fireStartOfTestRun() {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}
		// Iterated under the list's own monitor, which addTestRunListener and
		// removeTestRunListener also take.
		synchronized (testRunListeners) {
			for (ITestRunListener l : testRunListeners) {
				l.testRunStarted(testProject.getRuntimeConfiguration(), rootExecutionItem);
			}
		}
	}

	private void fireEndOfTestRun() {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}

		// Call the listeners in the reverse order that they were added.
		for (int i = testRunListeners.size()-1; i >= 0; --i) {
			// Listeners are told in reverse order of registration, so the first one added hears
			// last.
			ITestRunListener l = testRunListeners.get(i);
			l.testRunEnded(testProject.getRuntimeConfiguration(), rootExecutionItem);
		}

		// In TestAuthoring mode the builder session begun in runTestCase is ended after the
		// listeners.
		if (runMode == RunMode.TestAuthoring) {
			testProject.endTestBuilderSession(runId);
		}
	}

	private void fireTestDebugPaused(IExecutionItem executionItem, IExecutionItem.PauseType pauseType) {
		if (CollectionSupport.isNullOrEmpty(testDebugListeners)) {
			return;
		}

		for (ITestDebugListener l : testDebugListeners) {
			l.testExecutionPaused(testProject, controller, executionItem, pauseType);
		}
	}

	private void fireTestDebugPausing(IExecutionItem executionItem) {
		if (CollectionSupport.isNullOrEmpty(testDebugListeners)) {
			return;
		}

		for (ITestDebugListener l : testDebugListeners) {
			l.testExecutionPausing(testProject, controller, executionItem);
		}
	}

	private void fireTestPauseOnErrorToggled(IExecutionItem executionItem, boolean pauseOnError) {
		if (CollectionSupport.isNullOrEmpty(testDebugListeners)) {
			return;
		}

		for (ITestDebugListener l : testDebugListeners) {
			l.pauseOnErrorToggled(testProject, controller, executionItem, pauseOnError);
		}
	}

	private void fireStopTestRunOnErrorToggled(IExecutionItem executionItem, boolean stopTestRunOnError) {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}

		for (ITestRunListener l : testRunListeners) {
			l.stopTestRunOnErrorToggled(testProject.getRuntimeConfiguration(), executionItem, stopTestRunOnError);
		}
	}

	private void fireTestDebugResumed(IExecutionItem executionItem) {
		if (CollectionSupport.isNullOrEmpty(testDebugListeners)) {
			return;
		}

		for (ITestDebugListener l : testDebugListeners) {
			l.testExecutionResumed(testProject, controller, executionItem);
		}
	}

	private void fireStartingExecutionItem(IExecutionItem executionItem) {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}
		synchronized (testRunListeners) {
			for (ITestRunListener l : testRunListeners) {
				l.executionItemStarting(testProject.getRuntimeConfiguration(), executionItem);
			}
		}
	}

	private void fireStartOfExecutionItem(IExecutionItem executionItem) {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}
		synchronized (testRunListeners) {
			for (ITestRunListener l : testRunListeners) {
				l.executionItemStarted(testProject.getRuntimeConfiguration(), executionItem);
			}
		}
	}

	private void fireExecutionItemNotExecuted(IExecutionItem executionItem, String reason) {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}
		synchronized (testRunListeners) {
			for (ITestRunListener l : testRunListeners) {
				l.executionItemNotExecuted(testProject.getRuntimeConfiguration(), executionItem, reason);
			}
		}
	}

	private void fireExecutionItemSkipped(IExecutionItem executionItem, String skippedReason) {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}
		synchronized (testRunListeners) {
			for (ITestRunListener l : testRunListeners) {
				l.executionItemSkipped(testProject.getRuntimeConfiguration(), executionItem, skippedReason);
			}
		}
	}

	private void fireEndOfExecutionItem(IExecutionItem executionItem) {
		if (CollectionSupport.isNullOrEmpty(testRunListeners)) {
			return;
		}
		synchronized (testRunListeners) {
			for (ITestRunListener l : testRunListeners) {
				l.executionItemEnded(testProject.getRuntimeConfiguration(), executionItem);
			}

			// Add the failures to the test run errors of the test execution context.
			if ((controller != null)) {
				List<IExecutionItemLogEntry> errorLogs = TestRunnerSupport.findAllFailuresWithoutChildItems(executionItem);
				StringBuilder generalErrors = new StringBuilder();
				int generalErrorInSeqCount = 0;
				if (!CollectionSupport.isNullOrEmpty(errorLogs)) {
					TestExecutionContextImpl testExecutionContextImpl = controller.getTestExecutionContext();
					Set<String> errors = new LinkedHashSet<>();
					for (IExecutionItemLogEntry error : errorLogs) {
						if (error.getMessageType() == IExecutionItemLogEntry.MessageType.General) {
							if(generalErrorInSeqCount > 0){
								generalErrors.append(System.getProperty("line.separator"));
							}
							generalErrors = generalErrors.append(error.getMessage());
							generalErrorInSeqCount++;
						} else {
							if (!StringUtils.isEmpty(generalErrors.toString())) {
								generalErrorInSeqCount = 0;
								errors.add(generalErrors.toString());
								generalErrors.setLength(0);
							}
							errors.add(error.getMessage());
						}
					}
					if (!StringUtils.isEmpty(generalErrors.toString())) {
						generalErrorInSeqCount = 0;
						errors.add(generalErrors.toString());
					}
					testExecutionContextImpl.addTestRunErrors(errors);
				}
			}
		}
	}

	/**
	 * Sends output with the item that runItem is running, which can differ from the top of
	 * executionItemStack.
	 */
	private void fireTestOutputLogged(Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message, Throwable cause, TestExecutionLoggingLevel testExecutionLoggingLevel, TestExecutionState testExecutionState) {
		if (CollectionSupport.isNullOrEmpty(testOutputListeners)) {
			return;
		}

		for (ITestOutputListener l : testOutputListeners) {
			l.testOutputLogged(testProject, controller, currentExecutionItem, level, logRecordType, logSequenceNumber, parentLogSequenceNumber, message, cause, testExecutionLoggingLevel, testExecutionState);
		}
	}

	private void fireTestArtifactWritten(IExecutionItem executionItem, ITestArtifactFile testArtifact) {
		if (CollectionSupport.isNullOrEmpty(testArtifactListeners)) {
			return;
		}

		for (ITestArtifactListener l: testArtifactListeners) {
			l.testArtifactWritten(testProject, controller, executionItem, testArtifact);
		}
	}

	/**
	 * A severe message adds an execution error, and a warning an execution warning, to the item
	 * being run or to the root when none is; this happens even with no listeners.
	 */
	private void fireTecOutputLogged(Level level, String message, Throwable cause) {
		if (level.intValue() >= Level.SEVERE.intValue()) {
			if (currentExecutionItem != null) {
				currentExecutionItem.incrementExecutionErrorCount(1);
			} else {
				rootExecutionItem.incrementExecutionErrorCount(1);
			}
		} else if (level.intValue() >= Level.WARNING.intValue()) {
			if (currentExecutionItem != null) {
				currentExecutionItem.incrementExecutionWarningCount(1);
			} else {
				rootExecutionItem.incrementExecutionWarningCount(1);
			}
		}

		if (CollectionSupport.isNullOrEmpty(testOutputListeners)) {
			return;
		}

		for (ITestOutputListener l : testOutputListeners) {
			l.tecOutputLogged(testProject, controller, currentExecutionItem, level, null, -1, -1, message, cause);
		}
	}

	/**
	 * Recursively runs the execution item: its setup items, then its test item or child items,
	 * then its teardown items.
	 */
	protected void runItem(IExecutionItem executionItem, String parentId, int indexWithinParent) throws InterruptedException {
		if (stop) {
			return;
		}

		// currentExecutionItem is set for this call and restored in finally, so it follows
		// runItem's nesting, not the step-level stack.
		IExecutionItem prevExecutionItem = currentExecutionItem;
		currentExecutionItem = executionItem;

		try {
			// If this is a group (folder) then inform the listeners when it starts and ends, otherwise these listeners
			// are informed about the start and end of its test item.
			if (executionItem.getTestItem() == null) {
				fireStartOfExecutionItem(executionItem);
			}

			// Plan, plan folder and plan instance items are marked running here; an empty one is
			// reported skipped and ended, and the method returns before any setup or teardown
			// items run.
			if (executionItem.getTestItemClass().startsWith("ITestPlan")){
				executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executing);
				for (IExecutionItem parent = executionItem; parent !=null && parent.getStartedUtc() == 0L; parent = parent.getParent()) {
					parent.setStartedUtc(System.currentTimeMillis());
				}

				fireStartingExecutionItem(executionItem);
				String skippedReason="The item contains no child items.";
				if (executionItem.getChildItems().isEmpty()){
					fireExecutionItemSkipped(executionItem, skippedReason);
					executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executed);
					executionItem.setEndedUtc(System.currentTimeMillis());
					fireEndOfExecutionItem(executionItem);
					return;
				}

				// Only a plan, not a plan folder, tells the feature providers that a plan run
				// starts.
				if (executionItem.getTestItemClass().contentEquals("ITestPlan")) {
					providerSupportedFeatures.testPlanRunStarting(controller.getTestExecutionContext(), executionItem);
				}
			}

			// One index runs across setup, child and teardown items; two setups, three children
			// and one teardown get 0 to 5.
			int childIndex = 0;
			if (executionItem.getSetupItems() != null && !executionItem.getSetupItems().isEmpty()) {
				for (IExecutionItem setupItem : executionItem.getSetupItems()) {
					if (stop) {
						return;
					}
					runItem(setupItem, executionItem.getId(), childIndex++);
				}
			}

			if (stop) {
				return;
			}

			if (executionItem.getTestItem() != null) {
				String testEnvironment = null;

				// Each setting is looked up on this item and then its ancestors; the nearest
				// non-empty value wins.
				String browserProvider = findPlanSetting(executionItem, "browserProvider", TestPlanSettingType.STANDARD);
				String webBrowser = findPlanSetting(executionItem, "webBrowser", TestPlanSettingType.STANDARD);
				testEnvironment = findPlanSetting(executionItem, "testEnvironment", TestPlanSettingType.STANDARD);
				if (browserProvider != null) {
					// The browser provider value is split on colons and its first two parts are
					// used, so it must contain one; the web browser value must name a
					// WebBrowserType constant.
					String[] browserProviderDetails = browserProvider.split(":");
					ISelectedBrowserConfiguration selectedBrowserConfiguration = controller.getTestExecutionContext().getWebBrowserConfiguration(browserProviderDetails[0], browserProviderDetails[1], webBrowser);
					if (webBrowser != null) {
						selectedBrowserConfiguration.setWebBrowserType(WebBrowserType.valueOf(webBrowser));
					}
					controller.getTestExecutionContext().setSelectedBrowserConfiguration(selectedBrowserConfiguration);
				}

				// Skip the test case of a test instance whose test environment secrets can't be decrypted.
				boolean skipTestInstanceTestCase = isSkippableTestInstanceTestItem(executionItem.getParent(), testEnvironment);

				// The controller reports the skip, which reaches testItemExecutionSkipped; the
				// early return also skips this item's teardown items.
				if (skipTestInstanceTestCase) {

					ITestItemExecution testItemExecution = controller.makeTestItemExecution(executionItem.getTestItem(), parentId, indexWithinParent, executionItem.getIterationIndex(), null);
					controller.fireTestItemExecutionSkipped(executionItem.getTestItem(), testItemExecution, "Selected/Applicable Test Environment can not be decrypted");
					return;

				}
				// Without a plan setting, the project's selected environment picks the connection
				// URLs.
				if (testEnvironment == null) {
					testEnvironment = testProject.getSelectedTestEnvironmentName();
				}

				final String environment = testEnvironment;
				// Connection lookups during this item resolve URLs for the chosen environment; the
				// environment-named overload and the refresh listener methods throw
				// UnsupportedOperationException.
				IConnectionDetailsProvider connectionDetailsProvider = new IConnectionDetailsProvider() {
					@Override
					public IConnectionDetails getConnectionDetails(IIdentifier forConnectionId, boolean withTransientProperties) {
						IConnection connection = testProject.getConnection(forConnectionId);
						return getConnectionDetails(connection);
					}

					@Override
					public IConnectionDetails getConnectionDetails(String forConnectionName, boolean withTransientProperties) {
						IConnection connection = testProject.getConnection(forConnectionName);
						return getConnectionDetails(connection);
					}

					@Override
					public IConnectionDetails getConnectionDetails(String forConnectionName, String testEnvName) {
						throw new UnsupportedOperationException();
					}

					/**
					 * @see com.elridor.core.testapi.IConnectionDetailsProvider#getConnectionDetails(java.lang.String)
					 */
					@Override
					public IConnectionDetails getConnectionDetails(String forConnectionName) {
						return getConnectionDetails(forConnectionName,false);

					}

					@Override
					public void addConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
						throw new UnsupportedOperationException();
					}

					@Override
					public void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
						throw new UnsupportedOperationException();
					}

					private IConnectionDetails getConnectionDetails(IConnection connection) {
						if (connection == null) {
							return null;
						}

						IConnectionUrl connectionUrlForEnv = null;

						// Find the connection URL for the selected environment or the default if none exists for environment.
						IConnectionUrl defaultConnectionUrl = null;

						// Prefers the URL for the named environment and falls back to the one with
						// no environment; with no environment chosen, the first environment-less
						// URL wins. URLs for no environment and QA give QA for QA and the former
						// for UAT.
						if (!CollectionSupport.isNullOrEmpty(connection.getConnectionUrls())) {
							for (IConnectionUrl connectionUrl: connection.getConnectionUrls()) {
								if (connectionUrl.getTestEnvironmentName() == null) {
									if (environment == null) {
										connectionUrlForEnv = connectionUrl;
										break;
									} else {
										// Remember the default if no connection URL for the environment exists.
										defaultConnectionUrl = connectionUrl;
									}
								} else if (connectionUrl.getTestEnvironmentName().equals(environment)) {
									connectionUrlForEnv = connectionUrl;
									break;
								}
							}
						}

						// Fall back to the default connection URL if no environment specific one exists.
						if (connectionUrlForEnv == null) {
							connectionUrlForEnv = defaultConnectionUrl;
						}

						if (connectionUrlForEnv == null) {
							return null;
						}

						return testProject.getConnectionDetails(connection, connectionUrlForEnv);
					}
				};
				controller.getTestExecutionContext().setConnectionDetailProvider(connectionDetailsProvider);

				// Before each execution, called test cases are reloaded and cloned and API calls
				// resolved and bound to their container, with a fresh map each time.
				cloneAndSetTestApiReferences(executionItem.getTestItem(), new HashMap<>());
				if (executionItem.getTestItemClass().equals("ITestPlanInstance")) {
					providerSupportedFeatures.testPlanInstanceRunStarting(controller.getTestExecutionContext(), executionItem);
				}
				// The execution carries this item's own id, so the controller's callbacks map back
				// to it; the Skip behaviour and the current stopping flag are passed each time.
				controller.executeTestItem(makeTestItemExecution(executionItem), executionItem.getTestItem(), parentId, indexWithinParent, executionItem.getIterationIndex(), FailureBehaviour.Skip, stoppingTestRun);
				if (executionItem.getTestItemClass().equals("ITestPlanInstance")) {
					providerSupportedFeatures.testPlanInstanceRunCompleted(controller.getTestExecutionContext(), executionItem);
				}
			} else if (!executionItem.getChildItems().isEmpty()) {
				if (executionItem.getTestItemClass().equals("ITestPlanInstance")) {
					providerSupportedFeatures.testPlanInstanceRunStarting(controller.getTestExecutionContext(), executionItem);
				}

				// Children run in order, and cancelling stops before the next child.
				for (IExecutionItem childItem : executionItem.getChildItems()) {
					if (stop) {
						return;
					}
					runItem(childItem, executionItem.getId(), childIndex++);
				}

				if (executionItem.getTestItemClass().equals("ITestPlanInstance")) {
					providerSupportedFeatures.testPlanInstanceRunCompleted(controller.getTestExecutionContext(), executionItem);
				}
				// Plan items end here, after their children; a plan also gets the mail-related
				// context values before the providers hear it completed.
				if (executionItem.getTestItemClass().startsWith("ITestPlan")) {
					executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Executed);
					executionItem.setEndedUtc(System.currentTimeMillis());
					if (executionItem.getTestItemClass().equals("ITestPlan")) {
						ITestExecutionContext context = controller.getTestExecutionContext();
						updateExecutionContextForTestPlanFeatureProvider(context);
						providerSupportedFeatures.testPlanRunCompleted(controller.getTestExecutionContext(), executionItem);
					}
				}

			} else {
				// Nothing to do.
				executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Aborted);
				executionItem.setEndedUtc(System.currentTimeMillis());
			}

			if (executionItem.getTeardownItems() != null) {
				for (IExecutionItem teardownItem : executionItem.getTeardownItems()) {
					if (stop) {
						return;
					}
					runItem(teardownItem, executionItem.getId(), childIndex++);
				}
			}

			if (stop) {
				return;
			}

			// If this is a group (folder) then inform the listeners when it starts and ends, otherwise these listeners
			// are informed about the start and end of its test item.
			if (executionItem.getTestItem() == null) {
				fireEndOfExecutionItem(executionItem);
			}
		} finally {
			// Restored on early return and on exceptions too.
			currentExecutionItem = prevExecutionItem;
		}
	}

	/**
	 * True only for the test case of a test instance item with an environment setting whose
	 * secrets can't be used: with plan secret environments, a missing or rejected password;
	 * otherwise a JASYPT environment with no cached password.
	 */
	private boolean isSkippableTestInstanceTestItem(IExecutionItem parent, String testEnvironment) {
		if (parent !=null && parent.getFile()!=null && parent.getFile().getName().endsWith(".testinstance") && testEnvironment !=null) {
			if (testProject.isTestPlanSecretTestEnvironmentsNeeded()) {
				// The project is cast to the ant TestProject to reach its plan environments; an
				// environment not listed there gives false.
				for (TestEnvironments testEnv : ((TestProject) testProject).getTestPlanEnvironments()) {
					if (testEnv.getName().equals(testEnvironment)) {
						String secretsPassword = testEnv.getSecretsPassword();
						return !checkValidSecretsPasswordForTestEnv(secretsPassword, testEnvironment);
					}
				}

			} else {
				for (ITestEnvironment env: testProject.getTestEnvironments()) {
					if (env.getName().equals(testEnvironment)) {
						if (SecretsEncryption.JASYPT.equals(env.getSecretsEncryption()) && StringUtils.isEmpty(env.getCachedSecretsPassword())){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * An environment that isn't found or isn't JASYPT counts as valid; only a JASYPT one is
	 * checked against the password.
	 */
	private boolean checkValidSecretsPasswordForTestEnv(String secretsPassword, String testEnvironment) {
		if(StringUtils.isEmpty(secretsPassword) || StringUtils.isEmpty(testEnvironment)) {
			return false;
		}
		for (ITestEnvironment env : testProject.getTestEnvironments()) {
			if (env.getName().equals(testEnvironment) && SecretsEncryption.JASYPT.equals(env.getSecretsEncryption())) {
				return SecureStorageSupport.isValidSecretsEncryptionPassword(env, secretsPassword);
			}
		}
		return true;
	}

	private void updateExecutionContextForTestPlanFeatureProvider(ITestExecutionContext context) {

		context.setValue("userHome", smtpProperties.get("userHome"),ValueScope.Global);
		context.setValue("provarHome", smtpProperties.get("provarHome"),ValueScope.Global);
		context.setValue("smtpPath", smtpProperties.get("smtpPath"),ValueScope.Global);

	}

	/**
	 * Cancels the run.  However, it doesn't necessarily stop running, especially if executing a test
	 * step.
	 *
	 * @param waitMs The maximum amount of time to wait for the run to complete.
	 * 		After this time, the thread is interrupted.
	 * @return True if still alive.
	 */
	@Override
	public boolean cancel(long waitMs) {
		if (thread == null) {
			throw new IllegalStateException("The run hasn't been started.");
		}

		// The stack is copied before marking, since the run thread can push or pop meanwhile.
		rootExecutionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Aborting);
		for (IExecutionItem executionItem : new ArrayList<>(executionItemStack)) {
			executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Aborting);
		}

		stop = true;
		if (controller != null) {
			controller.stop();
		}

		// Wakes a paused run thread so it can return.
		synchronized (debugPausedSync) {
			debugPausedSync.notifyAll();
		}

		if (waitMs > 0) {
			try {
				thread.join(waitMs);
			} catch (InterruptedException e) {
			}
		}

		// The thread is interrupted whether or not it ended within waitMs.
		thread.interrupt();

		// Marked Aborted whether or not the thread has stopped; the return value tells the caller
		// which.
		rootExecutionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Aborted);
		for (IExecutionItem executionItem : new ArrayList<>(executionItemStack)) {
			executionItem.setExecutionStatus(IExecutionItem.ExecutionStatus.Aborted);
		}

		return thread.isAlive();
	}

	/**
	 * Walks a test item tree: test case calls get a reloaded clone of the called case, which is
	 * walked in turn, and API calls get resolved values and a reference to their container and
	 * API; disabled steps are skipped.
	 */
	private void cloneAndSetTestApiReferences(ITestItem testItem, Map<ITestCase, ITestCase> alreadyClonedList) {
		if (testItem instanceof TestCaseCallImpl) {
			// Get the called test case.
			TestCaseCallImpl caseCall = (TestCaseCallImpl)testItem;
			ITestCase testCase = testProject.getTestCase(caseCall.getTestCaseRegistryId());
			if(testCase != null){
				File testFile = testProject.getFileForTestCase(testCase);
				// The called test case is reloaded from its file rather than taken from the
				// project's registry.
				testCase = loadTestCase(testProject, testFile);
			}

			if (testCase == null) {
				fireTecOutputLogged(Level.WARNING,
					new StringBuilder()
						.append("Called Test Case not found for Test Case Call.  TestCaseCall: ").append(caseCall.getTreeTitle())
						.append(", TestCaseRegistryId: ").append(caseCall.getTestCaseRegistryId())
						.toString(), null);
			} else {
				// Clone the called test case and resolve possible circular reference.
				ITestCase clone = alreadyClonedList.get(testCase);
				if (clone == null) {
					clone = TestExecutionSupport.clone(testCase, "testCase");
					clone.setName(testCase.getName());
					clone.setTestProject(testCase.getTestProject());
					clone.setAbsoluteFilePath(testCase.getAbsoluteFilePath());
					alreadyClonedList.put(testCase, clone);
					caseCall.setCalledTestCase(clone);

					cloneAndSetTestApiReferences(clone, alreadyClonedList);
				} else {
					caseCall.setCalledTestCase(clone);
				}
			}
			// A call's own children are not walked; the called clone is walked instead.
			return;
		} else if((testItem instanceof ApiCallImpl)) {
			ApiCallImpl apiCall = (ApiCallImpl)testItem;
			// Resolution problems are only warned about, and the call still gets its API reference
			// below.
			try {
				// Resolve the values in the API call parameters.
				TestExecutionSupport.setResolvedValuesToApiCall(getTestExecutionContext(),
																null,
																getValueManager(),
																apiCall, null, null);
			} catch (ValueResolutionFailure e) {
				fireTecOutputLogged(Level.WARNING, "Invalid resolvable value. TestApi Id: " +
					apiCall.getApiRegistryId() + "  cause: " + MessageSupport.getExceptionClassesAndMessages(e), null);
			} catch (InterruptedException e) {
				fireTecOutputLogged(Level.WARNING, "Invalid resolvable value. TestApi Id: " +
					apiCall.getApiRegistryId() + "  cause: " + MessageSupport.getExceptionClassesAndMessages(e), null);
			}
			ITestExecutionContainer tec = testApiContainerMap.get(apiCall.getApiRegistryId());
			if (tec == null) {
				fireTecOutputLogged(Level.WARNING,
					new StringBuilder()
						.append("TestExecutionContainer not registered for API Call.  TestApi Id: ").append(apiCall.getApiRegistryId())
						.toString(), null);
			}

			ITestApi testApi = getTestApi(apiCall);
			if (testApi == null) {
				fireTecOutputLogged(Level.WARNING,
					new StringBuilder()
						.append("Test API not registered for API Call.  TestApi Id: ").append(apiCall.getApiRegistryId())
						.toString(), null);
			} else {
				fireTecOutputLogged(Level.FINE,
					new StringBuilder()
						.append("Got apiCall.  Id: ").append(apiCall.getId())
						.append(", registryId: ").append(apiCall.getApiRegistryId())
						.append(", tecId: ").append(tec.getId())
						.toString(), null);
				apiCall.setApiReference(new TestApiReferenceImpl(tec.getId(), testApi.getId()));
			}
		}

		// Steps of containers are walked in order, skipping disabled ones.
		if (testItem instanceof ITestItemContainer) {
			ITestItemContainer container = (ITestItemContainer)testItem;
			if (container.getTestItems() != null) {
				for (ITestItem testStep : container.getTestItems()) {
					if (testStep.isDisabled()) {
						continue;
					}
					cloneAndSetTestApiReferences(testStep, alreadyClonedList);
				}
			}
		}
	}

	/**
	 * Warns when no container is registered for the id, but still returns whatever testApiMap
	 * holds for it, possibly null.
	 */
	private ITestApi getTestApi(IApiCall apiCall) {
		ITestExecutionContainer tec = testApiContainerMap.get(apiCall.getApiRegistryId());
		if (tec == null) {
			fireTecOutputLogged(Level.WARNING,
				new StringBuilder()
					.append("TestExecutionContainer not registered for API Call.  TestApi Id: ").append(apiCall.getApiRegistryId())
					.toString(), null);
		}

		return testApiMap.get(apiCall.getApiRegistryId());
	}

	/**
	 * Adds the specified ITestOutputListener.
	 */
	@Override
	public void addTestOutputListener(ITestOutputListener l) {
		// Lists are created on first add; adding the same listener twice notifies it twice.
		if (testOutputListeners == null) testOutputListeners = new ArrayList<>();
		testOutputListeners.add(l);
	}

	/**
	 * Removes the specified ITestOutputListener.
	 */
	@Override
	public void removeTestOutputListener(ITestOutputListener l) {
		if (testOutputListeners == null) return;
		testOutputListeners.remove(l);
	}

	@Override
	public void addTestArtifactListener(ITestArtifactListener l) {
		if (testArtifactListeners == null) testArtifactListeners = new ArrayList<>();
		testArtifactListeners.add(l);
	}

	@Override
	public void removeTestArtifactListener(ITestArtifactListener l) {
		if (testArtifactListeners == null) return;
		testArtifactListeners.remove(l);
	}

	/**
	 * Adds the specified ITestDebugListener.
	 */
	@Override
	public void addTestDebugListener(ITestDebugListener l) {
		if (testDebugListeners == null) testDebugListeners = new ArrayList<>();
		testDebugListeners.add(l);
	}

	/**
	 * Removes the specified ITestDebugListener.
	 */
	@Override
	public void removeTestDebugListener(ITestDebugListener l) {
		if (testDebugListeners == null) return;
		testDebugListeners.remove(l);
	}

	/**
	 * Adds the specified ITestRunListener.
	 */
	@Override
	public void addTestRunListener(ITestRunListener l) {
		if (testRunListeners == null) testRunListeners = new ArrayList<>();
		// Only the run listener list is guarded by its own monitor.
		synchronized (testRunListeners) {
			testRunListeners.add(l);
		}
	}

	/**
	 * Removes the specified ITestRunListener.
	 */
	@Override
	public void removeTestRunListener(ITestRunListener l) {
		if (testRunListeners == null) return;
		synchronized (testRunListeners) {
			testRunListeners.remove(l);
		}
	}

	/**
	 * Waits until the test run finishes or the current thread is interrupted.
	 *
	 * @return True if interrupted.
	 */
	@Override
	public boolean join() {
		if (thread == null) {
			throw new IllegalStateException("The run hasn't been started.");
		}

		try {
			thread.join();
		} catch (InterruptedException e) {
			return true;
		}
		return false;
	}

	/**
	 * Waits until the test run finishes, the specified amount of time elapses or the
	 * current thread is interrupted.
	 *
	 * @param timeoutMs The maximum number of milliseconds to wait.
	 * @return True if interrupted.
	 */
	@Override
	public boolean join(long timeoutMs) {
		if (thread == null) {
			throw new IllegalStateException("The run hasn't been started.");
		}

		try {
			thread.join(timeoutMs);
		} catch (InterruptedException e) {
			return true;
		}
		return false;
	}

	/**
	 * @return True if the run hasn't completed.
	 */
	@Override
	public boolean isAlive() {
		if (thread != null && thread.isAlive()) {
			return true;
		}

		return false;
	}

	/**
	 * Writes the bytes into the artifacts folder, attaches the artifact to the top item of the
	 * execution stack and tells the artifact listeners; a write failure is only warned about and
	 * the name is still returned.
	 */
	@Override
	public String writeTestArtifact(TestArtifactType type, String mimeContentType, String name, String title, long timestamp, byte[] data) {
		// An empty name becomes the type name plus the next sequence number.
		if (StringUtils.isEmpty(name)) {
			name = type.name() + testArtifactSeq++;
		}
		File artifactsFile = new File(testArtifactsPath, name);
		try {
			FileSupport.writeFileBytes(artifactsFile, data);
			fireTecOutputLogged(Level.INFO,
				new StringBuilder()
					.append("Wrote test artifact.  Type: ").append(type)
					.append(", name: ").append(name)
					.append(", title: ").append(title)
					.append(", path: ").append(artifactsFile.getAbsolutePath())
					.toString(), null);
		} catch (IOException e) {
			fireTecOutputLogged(Level.WARNING,
				new StringBuilder()
					.append("Failed to write test artifact.  Type: ").append(type)
					.append(", name: ").append(name)
					.append(", title: ").append(title)
					.append(", path: ").append(artifactsFile.getAbsolutePath())
					.toString(),
				e);
		}

		ITestArtifactFile testArtifact = new TestArtifactFileImpl(name, title, name, type, mimeContentType, timestamp);

		if ((executionItemStack != null) && !executionItemStack.isEmpty()) {
			IExecutionItem executionItem = executionItemStack.peek();
			executionItem.addTestArtifact(testArtifact);

			fireTestArtifactWritten(executionItem, testArtifact);
		}

		return name;
	}

	@Override
	public byte[] readTestArtifact(String artifactFileName) {
		// Returns null for a missing file, and after a warning for a read failure.
		File artifactsFile = new File(getTestArtifactsPath(), artifactFileName);
		byte[] artifact = null;
		if (artifactsFile.exists()) {
			try {
				artifact = FileSupport.readFileBytes(artifactsFile);
			} catch (IOException e) {
				fireTecOutputLogged(Level.WARNING, "Failed to read test artifact.", e);
			}
		}
		return artifact;
	}

	@Override
	public File[] getAvailableArtifacts() {
		File artifactsFolder = new File(getTestArtifactsPath());
		// listFiles returns null when the folder doesn't exist.
		return artifactsFolder.listFiles();
	}

	/**
	 * Sets the value of the named test run property.
	 *
	 * @param name The name of the property.
	 * @param value The value of the property.
	 */
	@Override
	public void setTestRunProperty(String name, String value) {
		testRunProperties.put(name, value);
	}

	/**
	 * Steps forwards.  If paused, then the execution resumes and pauses at the next step.
	 */
	@Override
	public void stepForwards() {
		// Sets stepping so each following Starting position pauses, then wakes the paused run
		// thread.
		synchronized (debugPausedSync) {
			stepping = true;

			debugPausedSync.notifyAll();
		}
	}

	/**
	 * Steps backwards if it is possible to step backwards.
	 */
	@Override
	public void stepBackwards() {
		if (!canStepBackwards()) {
			return;
		}

		synchronized (debugPausedSync) {
			controller.stepBackwards();
		}
	}

	@Override
	public void stepGoto(String executionItemId) {
		synchronized (debugPausedSync) {

		}
	}

	/**
	 * Pauses the test run.  If the test run is already paused, then this
	 * has no affect.
	 */
	@Override
	public void pause() {
		// Only records the request; the run pauses when doDebugPause next reaches a position that
		// takes a plain pause.
		synchronized (debugPausedSync) {
			pausing = true;

			fireTestDebugPausing(currentExecutionItem);

			// Doesn't wait for the pause to take effect.
		}
	}

	/**
	 * Resumes the test run execution if paused.  If the test run isn't paused,
	 * then this has no affect.
	 */
	@Override
	public void resume() {
		// Clears step and pause requests before waking the run thread; a step target still set, a
		// breakpoint or a pause on error can still stop it.
		synchronized (debugPausedSync) {
			stepping = false;
			pausing = false;
			pausingAfterStepOver = false;

			debugPausedSync.notifyAll();
		}
	}

	/**
	 * Toggles the test run play/pause status
	 */
	@Override
	public void togglePlayPause(ITestRunner testRunner) {
		// The given runner's paused state picks between pausing and resuming.
		synchronized (debugPausedSync) {
			if (!testRunner.isPaused()) {
				pausing = true;
				fireTestDebugPausing(currentExecutionItem);

			} else {
				stepping = false;
				pausing = false;
				pausingAfterStepOver = false;

				debugPausedSync.notifyAll();
			}
		}
	}

	/**
	 * @return True if paused and the run isn't finished or aborting.
	 */
	@Override
	public boolean canStepForwards() {
		if (paused && !isFinished() && !isAborting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return True if paused and the controller can step backwards.
	 */
	@Override
	public boolean canStepBackwards() {
		if (paused && !isFinished() && !isAborting()) {
			return controller.canStepBackwards();
		} else {
			return false;
		}
	}

	/**
	 * @return False if the run is finished or aborting.
	 */
	@Override
	public boolean canStop() {
		if (isFinished() || isAborting()) {
			return false;
		}
		return true;
	}

	/**
	 * @return True if it is running and not paused (or pausing).
	 */
	@Override
	public boolean canPause() {
		if (!paused && !pausing && !isFinished() && !isAborting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return True if an execution item is paused.
	 */
	@Override
	public boolean canResume() {
		if (paused && !isFinished() && !isAborting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return True if an execution item is 'paused' a.k.a 'waiting' (not running).
	 */
	@Override
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @return True if an execution item is 'pausing' a.k.a 'attempting to pause'.
	 */
	@Override
	public boolean isPausing() {
		return pausing;
	}

	/**
	 * @return True if stepping.
	 */
	@Override
	public boolean isStepping() {
		return stepping;
	}

	/**
	 * @return The id of this test execution.
	 */
	@Override
	public int getRunId() {
		return runId;
	}

	/**
	 * @return The name of this test execution, either the test run or the session name.
	 */
	@Override
	public String getRunName() {
		// Run 3 is named "Session (3)" in TestAuthoring mode and "Test Run (3)" otherwise.
		return (runMode == RunMode.TestAuthoring ? "Session" : "Test Run") + " (" + runId + ")";
	}

	@Override
	public RunMode getRunMode() {
		return runMode;
	}

	/*
	 * Gets the containing test case execution item of the current execution item.
	 */
	@Override
	public IExecutionItem getCurrentTestCaseExecutionItem() {
		// Starts from the top of the stack, or the runItem item when the stack is empty, and
		// returns the nearest enclosing test case that isn't a called one; failing that, the first
		// such test case at or after it in tree order.
		IExecutionItem currExecutionItem = executionItemStack.isEmpty() ? currentExecutionItem
			: executionItemStack.peek();

		if (currExecutionItem != null) {
			for (IExecutionItem executionItem = currExecutionItem; executionItem != null; executionItem = executionItem.getParent()) {
				// Return the nearest test case that isn't a called test case.
				if (executionItem.getTestItem() instanceof ITestCase
					&& !TestRunnerSupport.isCalledTestCase(executionItem)) {
					return executionItem;
				}
			}
		}

		// Otherwise, look for the first test case from the current execution item onwards.
		final IExecutionItem[] firstTestCase = new IExecutionItem[1];
		rootExecutionItem.accept(new IExecutionItemVisitor() {
			// With no current item the search covers the whole tree from the root.
			boolean pastCurrent = currExecutionItem == null;

			@Override
			public boolean visit(IExecutionItem executionItem) {
				// Once a result is found, returning false stops the walk from entering any later
				// subtree.
				if (firstTestCase[0] != null) {
					return false;
				}

				if (executionItem == currExecutionItem) {
					pastCurrent = true;
				}

				if (!pastCurrent) {
					return true;
				}

				if (executionItem.getTestItem() instanceof ITestCase
					&& !TestRunnerSupport.isCalledTestCase(executionItem)) {
					firstTestCase[0] = executionItem;
					return false;
				}

				return true;
			}
		});

		return firstTestCase[0];
	}

	/**
	 * @return The top-most execution item in the stack.
	 */
	@Override
	public IExecutionItem getCurrentExecutionItem() {
		return executionItemStack.isEmpty() ? currentExecutionItem : executionItemStack.peek();
	}

	public ITestItem getCurrentTestItem() {
		// Returns the test item of that item or, when it has none (such as a folder), the first
		// test item at or after it in tree order, e.g. a folder yields its first test case.
		IExecutionItem currExecutionItem = executionItemStack.isEmpty() ? currentExecutionItem
			: executionItemStack.peek();

		if (currExecutionItem != null && currExecutionItem.getTestItem()!=null) {
			return currExecutionItem.getTestItem();
		}

		// Otherwise, if no current test item for the top-most of the stack, then look for the first test item.
		final ITestItem[] firstTestItem = new ITestItem[1];
		rootExecutionItem.accept(new IExecutionItemVisitor() {
			boolean pastCurrent = currExecutionItem == null;

			@Override
			public boolean visit(IExecutionItem executionItem) {
				if (firstTestItem[0] != null) {
					return false;
				}

				if (executionItem == currExecutionItem) {
					pastCurrent = true;
				}

				if (!pastCurrent) {
					return true;
				}

				if (executionItem.getTestItem() !=null) {
					firstTestItem[0]=executionItem.getTestItem();
					return false;
				}

				return true;
			}
		});

		return firstTestItem[0];
	}

	@Override
	public IValueManager getValueManager() {
		TestExecutionContextImpl testExecutionContextImpl = controller.getTestExecutionContext();
		return testExecutionContextImpl.getValueManager();
	}

	@Override
	public void testCaseAdded(ITestProject testProject, ITestCase testCase) {
	}

	/**
	 * Only acts once the controller exists: each test case item at the edited file's path gets a
	 * reloaded, re-bound copy, the controller swaps it in and updateExecutionItems reconciles the
	 * item's subtree.
	 */
	@Override
	public void testCaseUpdated(ITestProject testProject, final ITestCase testCase) {
		if (controller == null) {
			return;
		}

		rootExecutionItem.accept(new IExecutionItemVisitor() {
			@Override
			public boolean visit(IExecutionItem executionItem) {
				if (!(executionItem.getTestItem() instanceof ITestCase)) {
					return true;
				}

				ITestCase visitTestCase = (ITestCase)executionItem.getTestItem();
				if (testCase.getAbsoluteFilePath().equals(visitTestCase.getAbsoluteFilePath())) {
					// Reload the test case before updating the execution items to use it.
					ITestCase testCaseClone = loadTestCase(TestRunnerImpl.this.testProject, new File(testCase.getAbsoluteFilePath()));
					if (testCaseClone == null) {
						return true;
					}
					// Each matching item gets its own reload and clone, bound to the current
					// containers.
					cloneAndSetTestApiReferences(testCaseClone, new HashMap<>());

					controller.hotSwapTestCase(testCaseClone);

					// Update the execution items to use the reloaded test case.
					updateExecutionItems(testCaseClone, executionItem);
				}

				return true;
			}
		});
	}

	/** Updates the test items of the execution items.  Makes new execution items and removes removed execution items. */
	protected void updateExecutionItems(ITestItem testItem, IExecutionItem executionItem) {
		executionItem.setTestItem(testItem);
		// The title is refreshed when missing, or when a step other than a clause or test case has
		// a new tree title.
		if (executionItem.getTitle() == null
				|| (!(testItem instanceof ITestClause) && !(testItem instanceof ITestCase)
						&& !StringSupport.equals(executionItem.getTitle(), testItem.getTreeTitle()))) {
			executionItem.setTitle(testItem.getTreeTitle());
		}

		// A call has one child item for the called case, reconciled against the call's current
		// called test case.
		if (testItem instanceof ITestCaseCall) {
			TestCaseCallImpl testCaseCall = (TestCaseCallImpl)testItem;
			IExecutionItem testCaseEi = CollectionSupport.first(executionItem.getChildItems());
			if (testCaseEi == null) {
				return;
			}

			updateExecutionItems(testCaseCall.getCalledTestCase(), testCaseEi);
		} else {
			// A leaf test item whose item has no children stays a leaf.
			if (!testItem.hasChildTestItems() && CollectionSupport.size(executionItem.getChildItems()) == 0) {
				executionItem.clearChildItems();
				return;
			}

			int newIndex = 0;
			// Matches children by test item id, inserting new items or moving existing ones so the
			// order follows the test items; steps 1, 2, 3 edited to 3, 1 move 3 to the front, and
			// the loop below removes 2.
			for (ITestItem childTestItem : testItem.getChildTestItems()) {
				// Find an existing execution for the same test item.
				int existingIndex = -1;
				IExecutionItem childExecutionItem = null;
				if (executionItem.getChildItems() != null) {
					int index = 0;
					for (IExecutionItem childEI : executionItem.getChildItems()) {
						if (childEI.getTestItem() != null && childEI.getTestItem().getTestItemId() == childTestItem.getTestItemId()) {
							existingIndex = index;

							// Reset the flag; it is set again below if a change is detected.
							childExecutionItem = childEI;
							// The flag is cleared on a match and set again if this child or any
							// descendant changes, marking the changed branches.
							childExecutionItem.setChildNodesUpdated(false);
							break;
						}
						index++;
					}
				}

				if (existingIndex < 0) {
					childExecutionItem = makeExecutionItem(testProject, null, childTestItem, false, false, false, executionItem, newIndex, -1, false, null);
					childExecutionItem.setChildNodesUpdated(true);
					executionItem.addChildItem(newIndex, childExecutionItem);
				}
				else if (existingIndex != newIndex) {
					executionItem.moveChildItem(existingIndex, newIndex);
					executionItem.setChildNodesUpdated(true);

				}

				updateExecutionItems(childTestItem, childExecutionItem);

				// Propagate changes in descendant execution items.
				if (childExecutionItem.isChildNodesUpdated()) {
					executionItem.setChildNodesUpdated(true);
				}

				newIndex++;
			}

			// Remove the execution items whose test items have been deleted.
			for (int i = executionItem.getChildItems().size() - 1; i >= 0; i--) {
				// Walks from the end so removals don't shift the indexes still to visit; each
				// child whose test item id no longer appears is removed.
				IExecutionItem childExecutionItem = executionItem.getChildItems().get(i);
				ITestItem childTestItem = null;
				for (ITestItem childTI : testItem.getChildTestItems()) {
					if (childExecutionItem.getTestItem() != null && childExecutionItem.getTestItem().getTestItemId() == childTI.getTestItemId()) {
						childTestItem = childTI;
						break;
					}
				}
				if (childTestItem == null) {
					executionItem.removeChildItem(childExecutionItem);
					executionItem.setChildNodesUpdated(true);
				}
			}
		}
	}

	@Override
	public void testCaseDeleted(ITestProject testProject, ITestCase testCase) {
	}

	/**
	 * The run counts as finished when the root is Executed or Aborted.
	 */
	private boolean isFinished() {
		IExecutionItem stackExecutionItem = rootExecutionItem;
		if ((stackExecutionItem.getExecutionStatus() != IExecutionItem.ExecutionStatus.Executed)
				&& (stackExecutionItem.getExecutionStatus() != IExecutionItem.ExecutionStatus.Aborted)) {
			return false;
		}

		return true;
	}

	private boolean isAborting() {
		IExecutionItem stackExecutionItem = rootExecutionItem;
		if (stackExecutionItem.getExecutionStatus() == IExecutionItem.ExecutionStatus.Aborting) {
			return true;
		}

		return false;
	}

	/**
	 * Waits for requested page object updates in the Selenium container, finds the first item with
	 * the same test item id inside a test case at the same file path, jumps there and, when
	 * executing, sets a step target to continue to.
	 */
	@Override
	public IExecutionItem jumpTo(ITestItem testItem, boolean execute, boolean assumeExecuted, ITestItem continueToTestItem,
			Collection<PageObjectUpdate> waitForPageObjectUpdates) {
		if (!CollectionSupport.isNullOrEmpty(waitForPageObjectUpdates)) {
			for (PageObjectUpdate pageObjectUpdate: waitForPageObjectUpdates) {
				waitForPageObjectToUpdate(pageObjectUpdate.getPageObjectId(), pageObjectUpdate.getModifiedOnOrAfterUtc());
			}
		}

		ITestCase testCase = TestItemSupport.getContainingTestCase(testItem);
		IExecutionItem[] foundExecutionItem = new IExecutionItem[1];
		rootExecutionItem.accept(new IExecutionItemVisitor() {
			@Override
			public boolean visit(IExecutionItem executionItem) {
				// Both the numeric id and the containing test case's path are compared, since ids
				// repeat across test cases.
				if (executionItem.getTestItem() != null && executionItem.getTestItem().getTestItemId() == testItem.getTestItemId()) {
					ITestCase eiTestCase = TestItemSupport.getContainingTestCase(executionItem.getTestItem());
					if (eiTestCase != null && eiTestCase.getAbsoluteFilePath() != null && eiTestCase.getAbsoluteFilePath().equals(testCase.getAbsoluteFilePath())) {
						foundExecutionItem[0] = executionItem;
					}
				}

				if (foundExecutionItem[0] == null) {
					return true;
				} else {
					return false;
				}
			}
		});

		IExecutionItem jumpToResult = jumpTo(foundExecutionItem[0], execute, assumeExecuted);
		// Replaces the step target that jumpTo just set with the continue-to item, keeping the
		// mode it chose.
		if (continueToTestItem != null && execute) {
			stepTestItemId = Integer.toString(continueToTestItem.getTestItemId());
		}

		return jumpToResult;
	}

	private void waitForPageObjectToUpdate(String waitForUpdatePageObjectId, long waitForUpdatePageObjectUtc) {
		ITestExecutionContainer seleniumTec = tecManager.getSeleniumTestExecutionContainer();
		if (seleniumTec == null) {
			return;
		}

		// Waits at most 15000 ms, i.e. 15 seconds.
		seleniumTec.waitForPageObjectToHotSwap(null, waitForUpdatePageObjectId, waitForUpdatePageObjectUtc, 15000);
	}

	@Override
	public IExecutionItem jumpTo(String executionItemId, boolean execute, boolean assumeExecuted) {
		IExecutionItem requestedExecutionItem = executionIdMap.get(executionItemId);

		return jumpTo(requestedExecutionItem, execute, assumeExecuted);
	}

	/**
	 * Moves the controller's position to the requested item: pops stack entries until one is an
	 * ancestor, pushes the path from there down, then sets a step target and wakes the run thread;
	 * an unknown item gives null.
	 */
	public IExecutionItem jumpTo(IExecutionItem requestedExecutionItem, boolean execute, boolean assumeExecuted) {
		if (requestedExecutionItem == null) {
			return null;
		}

		controller.dumpExecutionStateStack("Before jumpTo.  requestedExecutionItem: " + requestedExecutionItem.getId());

		// Jumping to the item already on top only restarts it if it is paused at its end and, when
		// executing, steps over it.
		IExecutionItem currentExecutionItem = CollectionSupport.last(executionItemStack);
		if (currentExecutionItem != null && currentExecutionItem.getId().equals(requestedExecutionItem.getId())) {
			if (currentExecutionItem.getPauseType() == IExecutionItem.PauseType.StepOut) {
				controller.restartTestExecutionItem(currentExecutionItem.getId());
			}

			if (execute) {
				synchronized (debugPausedSync) {
					stepTestItemId = Integer.toString(requestedExecutionItem.getTestItem().getTestItemId());
					stepMode = StepMode.StepOver;

					// notify wakes a single waiter; doDebugPause is the only code here that waits
					// on this lock.
					debugPausedSync.notify();
				}
			}

			return requestedExecutionItem;
		}

		// Find the common ancestor so that the either the child or parent items can be removed from the stack.
		IExecutionItem sharedAncestor = null;

		// Store the requested execution item and its parents below the shared ancestor to push on the execution stack.
		Stack<IExecutionItem> requestedExecutionItemsToSharedAncestor = new Stack<>();

		// Remove all the items on the stack until we hit the first common ancestor of the current item.
		for (int i = executionItemStack.size() - 1; i >= 0; i--) {
			// For each stack entry from the top, collects the target and its ancestors until one
			// matches the entry. With stack root, suite, caseA, step3 and target
			// root:suite:caseB:step1, step3 and caseA are popped, suite is shared, then caseB and
			// step1 are pushed.
			IExecutionItem stackExecutionItem = executionItemStack.get(i);

			IExecutionItem requestedExecutionItemParent = requestedExecutionItem;
			requestedExecutionItemsToSharedAncestor.clear();

			while (requestedExecutionItemParent != null) {
				if (StringSupport.equals(requestedExecutionItemParent.getId(), stackExecutionItem.getId())) {
					// We had a shared ancestor.
					sharedAncestor = requestedExecutionItemParent;
					break;
				}

				// Push all of the parents on a stack and pop off from the shared ancestor in reverse order until we get back to the requested item.
				requestedExecutionItemsToSharedAncestor.add(requestedExecutionItemParent);
				requestedExecutionItemParent = requestedExecutionItemParent.getParent();
			}

			// If we found a shared ancestor then we're done.  Otherwise, remove items from the execution stack.
			if (sharedAncestor != null) {
				break;
			}

			controller.popTestExecutionItem(stackExecutionItem.getId());
		}

		// A shared ancestor paused at its end is restarted so that its children can run again.
		if (sharedAncestor != null && sharedAncestor.getPauseType() == IExecutionItem.PauseType.StepOut) {
			controller.restartTestExecutionItem(sharedAncestor.getId());
		}

		// Push the execution items from below the shared ancestor down to the requested execution item.
		while (!requestedExecutionItemsToSharedAncestor.isEmpty()) {
			IExecutionItem parentExecutionItem = requestedExecutionItemsToSharedAncestor.pop();
			controller.pushTestExecutionItem(parentExecutionItem.getId());
		}

		synchronized (debugPausedSync) {
			stepTestItemId = Integer.toString(requestedExecutionItem.getTestItem().getTestItemId());
			// An executing jump steps over the target, running it and pausing afterwards;
			// otherwise the run pauses as the target starts.
			stepMode = execute ? StepMode.StepOver : StepMode.StepTo;

			debugPausedSync.notify();
		}

		controller.dumpExecutionStateStack("After jumpTo.  requestedExecutionItem: " + requestedExecutionItem.getId());
		controller.dumpPushStack("After jumpTo.  requestedExecutionItem: " + requestedExecutionItem.getId());
		return requestedExecutionItem;
	}

	@Override
	public void testAuthoringConnectionClosed() {
		// End the run unless connections are still being closed.
		if (closingConnectionStates.isEmpty()) {
			fireTestOutputLogged(Level.INFO, null, -1, -1,
				"Ending the test run because the Test Builder session has been closed.", null, null, null);
			// Cancels without waiting for the run thread.
			cancel(0);
		}
	}

	/**
	 * Toggles the state of the pause-on-error flag.
	 */
	@Override
	public void togglePauseOnError() {
		// Read by the run thread when the next API call item ends.
		pauseOnError = !pauseOnError;
		fireTestPauseOnErrorToggled(currentExecutionItem, pauseOnError);
	}

	/**
	 * @return True if pausing on errors.
	 */
	@Override
	public boolean isPauseOnError() {
		return pauseOnError;
	}

	/**
	 * @return True if stopTestRunOnError flag is true.
	 */
	@Override
	public boolean isStopTestRunOnError() {
		return stopTestRunOnError;
	}

	/**
	 * Sets the SMTP related properties.
	 */
	@Override
	public void setSmtpProperties(Map<String,String> smtpProperties) {
		this.smtpProperties = smtpProperties;
	}

	/**
	 * @return True if Skip Callable Test case option is selected
	 */
	@Override
	public boolean isSkipCallableTestCases() {
		return skipCallableTestCases;
	}

	/**
	 * Sets the Skip Callable Test case option
	 */
	@Override
	public void setSkipCallableTestCases(boolean skipCallableTestCases) {
		this.skipCallableTestCases = skipCallableTestCases;
	}

	@Override
	public int getProjectPluginDebugPort() {
		// Reads the debug port of the Selenium container, or -1 when there is none.
		ITestExecutionContainer projectTec = tecManager.getSeleniumTestExecutionContainer();
		if (projectTec == null) {
			return -1;
		}

		return projectTec.getDebugPort();
	}

	@Override
	public IValueSnapshot takeValueSnapshot(boolean includeSubstitutions, ISnapshotValueStore snapshotValueStore) {
		return controller.takeValueSnapshot(includeSubstitutions, snapshotValueStore);
	}

	@Override
	public List<ITestRunListener> getTestRunListener() {
		return testRunListeners;
	}

	/**
	 * Toggles the state of the stopTestRunOnError flag.
	 */
	@Override
	public void toggleStopTestRunOnError() {
		stopTestRunOnError = !stopTestRunOnError;
		fireStopTestRunOnErrorToggled(currentExecutionItem, stopTestRunOnError);
	}

	/**
	 * Carries only this item's id and its parent's id for the controller to report back; the other
	 * fields are fixed at null, 0 and -1.
	 */
	private ITestItemExecution makeTestItemExecution(IExecutionItem executionItem) {
		String parentExecutionId = null;
		if (executionItem.getParent() != null) {
			parentExecutionId = executionItem.getParent().getId();
		}

		return new TestItemExecutionImpl(null, executionItem.getId(), parentExecutionId, 0, -1, null);
	}

	/**
	 * Searches this item, then its ancestors, for a setting of this name and type with a non-empty
	 * string value, returning null past the root; a web browser set on a plan but not on the
	 * instance below it is found on the plan.
	 */
	public String findPlanSetting(IExecutionItem executionItem, String settingName, TestPlanSettingType type) {
		if (executionItem == null) {
			return null;
		}
		List<ITestPlanSetting> planSettings = executionItem.getTestPlanSettings();
		if (planSettings != null) {
			for (ITestPlanSetting planSetting : planSettings) {

				if (planSetting.getName().equals(settingName) &&
					planSetting.getPlanSettingType().equals(type)){

					IPrimitiveValue planSettingValue = planSetting.getPlanSettingValue();

					if (planSettingValue != null) {

						String setting = BaseModelSupport.getStringValue(planSettingValue);
						if (setting != null && !setting.isEmpty()){
							return setting;
						}
					}
				}
			}
		}
		return findPlanSetting(executionItem.getParent(), settingName, type);
	}

	@Override
	public  ProviderSupportedFeaturesImpl getProviderSupportedFeatures(){
		return providerSupportedFeatures;
	}

	@Override
	public ITestExecutionContainerManager getTestExecutionContainerManager() {
		return tecManager;
	}

	@Override
	public ITestExecutionContext getTestExecutionContext() {
		return controller.getTestExecutionContext();
	}
}
