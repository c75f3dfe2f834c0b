/*
 * Sets up and runs one command-line test or metadata-download operation: resolving the install
 * home and core library folder, preparing the results and artifacts folders, loading the test
 * project, plugins and secrets, then driving a test runner and writing a JUnit XML report. The
 * constructor resolves paths and the command strategy's doOperation calls the other methods on
 * this object. Those methods share mutable state held in fields: the loaded testProject, the
 * plugin list, the results directories, the stack of running execution items and the JUnit case
 * states. Later steps need earlier ones: artifacts need the results folder, project plugins need
 * the loaded project, and the JUnit report needs a finished run.
 */
package com.elridor.provardx;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.base.api.SecretsEncryptionContext;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.api.exceptions.InvalidSecretsPasswordException;
import com.elridor.core.model.base.java.NameAndValue;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.IBrowserProvider;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.java.ConnectionUrlImpl;
import com.elridor.core.model.test.java.TestEnvironmentImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.PlatformSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.java.TestExecutionContainerDescriptorImpl;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.provardx.metadatacache.DXConnectionDetails;
import com.elridor.provardx.runtest.DxTestRunner;
import com.elridor.testrunner.TestRunnerFactory;
import com.elridor.testrunner.ant.PlanFeature;
import com.elridor.testrunner.ant.TestEnvironments;
import com.elridor.testrunner.ant.TestPlugin;
import com.elridor.testrunner.ant.TestProject;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;
import com.elridor.testrunner.api.ITestOutputListener;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.java.TestRunnerSupport;
import com.elridor.testrunner.loggers.TestCaseDetailHtmlLogger;
import com.elridor.testrunner.loggers.TestRunOverviewHtmlLogger;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class DxCommandContext {

	/**
	 * Shared by every instance; the constructor reconfigures it through loggingService each time
	 * an instance is built.
	 */
	private static Logger logger = Logger.getLogger(DxCommandContext.class.getName());
	/**
	 * Static, so every context shares one logging service and its logger configuration.
	 */
	public static DxLoggingService loggingService = new DxLoggingService();
	public DxCommand dxCommandStrategy;
	public DxProperties dxProperties;
	public TestProject testProject;
	public IExecutionItem rootExecutionItem;

	/**
	 * Filled by the run listener as items are skipped or end, then handed to the JUnit XML writer
	 * in triggerJunitReports.
	 */
	private List<TestRunnerSupport.JUnitTestCaseState> jUnitTestCaseStateList = new ArrayList<TestRunnerSupport.JUnitTestCaseState>();
	/**
	 * Dash line used as heading underline; logHeading trims it to the message length.
	 */
	public static String UNDERLINE = "-------------------------------------------------------------------------------------";
	private static final String SPACES = "                                         ";
	/**
	 * Kept as a field, so each call to createPropertiesStringForJunitXml overwrites the same keys
	 * rather than starting a new map.
	 */
	private Map<String, String> junitPropertyMap = new HashMap<>();

	/**
	 * Threshold for this class's own log calls and for which runner output reaches the console;
	 * the constructor may replace it from the test output level.
	 */
	public Level logLevel = Level.WARNING;
	public boolean ignoreSSLCertificateErrors = false;
	public String userHome;
	public String provarLibPath;
	public String coreBundlePath;
	public String projectCachePath;
	public String webBrowserProviderName = null;
	public String webBrowserConfiguration = null;
	public String webBrowserDeviceName = null;
	public File resultsDirectory;
	public File artifactsDirectory;
	public File testProjectFile;
	private List<File> testCases = new ArrayList<File>();
	private List<TestPlugin> testPlugins = new ArrayList<TestPlugin>();
	private List<PluginProperties> pluginPropertiesList = new ArrayList<DxCommandContext.PluginProperties>();
	/**
	 * Mirrors the nesting of running execution items: pushed when an item starts and popped when
	 * one ends, so the top is the innermost running item that log() attaches output to.
	 */
	private Stack<IExecutionItem> executionItemStack = new Stack<IExecutionItem>();
	/**
	 * Holds the last progress text with its trailing " ... N%" removed, used to suppress repeated
	 * progress lines for the same action.
	 */
	private String lastProgressLine;
	/**
	 * One of Fail, Replace or Increment, compared without case; used when the properties give no
	 * disposition.
	 */
	private String resultsPathDisposition = "Increment";
	/**
	 * Secure storage node ids created for environment connection overrides, kept so
	 * removeSecurePropertiesForDxOverride can delete exactly those nodes later.
	 */
	private Set<String> secretStorageIds = new HashSet<String>();
	private DxUsers dxUsers;
	/**
	 * Compared as a prefix of the java.version property, so any 1.8.x runtime passes the check.
	 */
	private static final String JAVA_MAJOR_VERSION = "1.8";

	/**
	 * The logger is configured before resolveProvarHome runs, so it sees the home exactly as
	 * supplied in the properties, which may still be empty. Any failure in the version check or
	 * path resolution is rethrown as a plain Exception carrying only the original message, not the
	 * cause.
	 */
	public DxCommandContext(DxCommand dxStrategy, DxProperties dxProperties, DxUsers dxUsers) throws Exception {
		this.dxCommandStrategy = dxStrategy;
		this.dxProperties = dxProperties;
		this.dxUsers = dxUsers;

		// Only a non-empty output level name replaces the WARNING default; the name is mapped to a
		// java.util.logging level.
		if (!StringUtils.isEmpty(this.dxProperties.getTestOutputLevel())) {
			logLevel = LoggingSupport.TestOutLoggingLevel
					.getTestOutLoggingLevelForGivenLevel(this.dxProperties.getTestOutputLevel()).getLoggingLevel();
		}
		loggingService.configureLogger(logger, this.dxProperties.getProvarHome());
		// Order matters: the library paths are resolved under the home folder, so the home must be
		// resolved first.
		try {
			compareJavaVersion();
			resolveProvarHome();
			resolveProvarJarPaths();

		} catch (Exception e) {
			throw new Exception("Failed to create command context: " + e.getMessage());
		}
	}

	/**
	 * Each created object is kept in pluginPropertiesList and read only by loadTestPlugins, so
	 * callers must create and fill these before plugins are loaded for them to take effect.
	 */
	public PluginProperties createPluginProperties() {
		PluginProperties result = new PluginProperties();
		pluginPropertiesList.add(result);
		return result;
	}

	/**
	 * Hands this whole context to the strategy, which drives the other public steps in its own
	 * order.
	 */
	public void executeDxCommandStrategy() throws Exception {
		dxCommandStrategy.doOperation(this);
	}

	public DxProperties getDxProperties() {
		return dxProperties;
	}

	public void setDxProperties(DxProperties dxProperties) {
		this.dxProperties = dxProperties;
	}

	public String getProvarLibPath() {
		return this.provarLibPath;
	}

	public void setProvarLibPath(String provarLibPath) {
		this.provarLibPath = provarLibPath;
	}

	public String getCoreBundlePath() {
		return this.coreBundlePath;
	}

	public void setCoreBundlePath(String coreBundlePath) {
		this.coreBundlePath = coreBundlePath;
	}

	public Level getLogLevel() {
		return this.logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public String getUserHome() {
		return userHome;
	}

	public void setUserHome(String userHome) {
		this.userHome = userHome;
	}

	public void setIgnoreSSLCertificateErrors(boolean ignoreSSLCertificateErrors) {
		this.ignoreSSLCertificateErrors = ignoreSSLCertificateErrors;
	}

	public String getProjectCachePath() {
		return this.projectCachePath;
	}

	public void setTestCases(List<File> testCases) {
		this.testCases = testCases;
	}

	/**
	 * Lists the plugins folder entries whose names begin with libName and returns the last one in
	 * listing order.
	 */
	public File findPluginFolder(File provarPluginsFolder, final String libName) {

		File[] runnerLibDirs = provarPluginsFolder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				boolean isMatch = name.startsWith(libName);
				return isMatch;
			}
		});

		return CollectionSupport.last(runnerLibDirs);
	}

	public DxLoggingService getLoggingService() {
		return loggingService;
	}

	/**
	 * Falls back to the JVM user.home property when no home was set, then requires the folder to
	 * exist, throwing otherwise.
	 */
	public void resolveUserHome() throws Exception {

		if (StringUtils.isEmpty(userHome)) {
			userHome = System.getProperty("user.home");
		}
		if (!new File(userHome).exists()) {
			throw new Exception("The User Home folder does not exist.  userHome: " + userHome);
		}
		logger.log(logLevel, "Resolved User Home location. " + userHome);
	}

	/**
	 * Chooses the results folder from resultsPath and the disposition, then ensures it exists.
	 * Example with Increment and an existing "out": attempt 1 tries "out(1)", and if that also
	 * exists attempt 2 tries "out(2)", until a free name is found, which is then created. Every
	 * failure, including the disposition checks, is rewrapped with the results path and the
	 * original exception as cause.
	 */
	public void createResultsDirectory() throws Exception {
		// A disposition in the properties replaces the field's value, so the chosen value persists
		// on this object.
		resultsPathDisposition = StringUtils.isEmpty(dxProperties.getResultsPathDisposition()) ? resultsPathDisposition : dxProperties.getResultsPathDisposition();
		logger.log(getLogLevel(), "Results Folder Handling. " + resultsPathDisposition);
		try {
			int attempt = 0;
			resultsDirectory = new File(dxProperties.getResultsPath());
			// Fail and Replace always leave the loop on their first pass; only Increment loops,
			// each time with a new suffixed name.
			while (resultsDirectory.exists()) {
				attempt++;

				// Fail accepts an existing folder only when it is empty; a non-empty one aborts
				// the command.
				if (resultsPathDisposition.equalsIgnoreCase("Fail") ) {
					if (CollectionSupport.isNullOrEmpty(resultsDirectory.list())) {
						break;
					} else {
						throw new Exception(
								"Failed to create results directory - please check the path is valid or make sure supplied directory is empty. "
										+ "selected resultsPathDisposition criteria: " + resultsPathDisposition
										+ "  resultsPath: " + dxProperties.getResultsPath());
					}
				} else if (resultsPathDisposition.equalsIgnoreCase("Replace") ) {
					// Replace empties a non-empty folder in place, so the checks after the loop
					// find it existing and empty and reuse it.
					if (!CollectionSupport.isNullOrEmpty(resultsDirectory.list())) {
						logger.log(getLogLevel(), "Cleaning and using results directory. "+ resultsDirectory.getCanonicalPath());
						FileUtils.cleanDirectory(resultsDirectory);
					}
					break;
				} else if (resultsPathDisposition.equalsIgnoreCase("Increment")) {
                     // The suffix is appended to the original path each time, so names go out(1),
                     // out(2) rather than out(1)(2).
                     resultsDirectory = new File(dxProperties.getResultsPath() + '(' + attempt + ')');
				} else {
					throw new Exception(
							"Failed to create results directory - please check the path is valid.  resultsPath: "
									+ dxProperties.getResultsPath() + " resultsPathDisposition criteria: "
									+ resultsPathDisposition);
				}

			}
			// An existing empty folder is reused; otherwise mkdirs must create it, including
			// missing parents, or the method throws.
			boolean exists = resultsDirectory.exists();
			boolean directories = exists && CollectionSupport.isNullOrEmpty(resultsDirectory.list());
			if (directories)
				logger.log(getLogLevel(), "Using results directory.", resultsDirectory.getAbsolutePath());
			else {
				if (resultsDirectory.mkdirs()) {
					logger.log(getLogLevel(), "Created results directory.", resultsDirectory.getCanonicalPath());
				} else {
					throw new Exception(
							"Failed to create results directory - please check the path is valid.  resultsPath: "
									+ dxProperties.getResultsPath() + " resultsPathDisposition criteria: "
									+ resultsPathDisposition);
				}
			}
		} catch (Exception ex) {
			throw new Exception("Error creating results directory.  resultsPath: " + dxProperties.getResultsPath()
					+ ", Message: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Needs createResultsDirectory to have set resultsDirectory. mkdirs returns false when the
	 * folder already exists, so a leftover Artifacts folder causes a failure rather than reuse.
	 */
	public void createArtifactsDirectory() throws Exception {
		
		try {
			// The name Artifacts matches the relative prefix the per-test-case HTML logger is
			// given in installTestRunLoggers.
			artifactsDirectory = new File(resultsDirectory, "Artifacts");
			if (!artifactsDirectory.mkdirs()) {
				throw new Exception("Failed to create artifacts directory.  artifactsDirectory: "
						+ artifactsDirectory.getCanonicalPath());
			} else {
				logger.log(getLogLevel(),
						"Created artifacts directory." + artifactsDirectory.getCanonicalPath());
			}
		} catch (Exception ex) {
			throw new Exception(
					"Error creating artifacts directory.  artifactsDirectory: " + artifactsDirectory.getAbsolutePath()
							+ ", Message: " + MessageSupport.getExceptionClassesAndMessages(ex),
					ex);
		}
	}

	/**
	 * Builds a runner over the loaded project with artifacts written under artifactsDirectory,
	 * configures it from the properties, attaches console and JUnit listeners and every collected
	 * test file, then blocks until the run ends. Needs loadTestProject and
	 * createArtifactsDirectory first; loaded plugins are added if any.
	 */
	public void runTests() {
		
		ITestRunner testRunner = TestRunnerFactory.create(testProject, coreBundlePath,
				artifactsDirectory.getAbsolutePath(), null, RunMode.Run, null, null);
		
		// Skips callable test cases when the properties ask to exclude them.
		testRunner.setSkipCallableTestCases(dxProperties.isExculdeCallable());
		
		for (TestPlugin testPlugin : testPlugins) {
			testRunner.addTestPlugin(testPlugin);
		}
		// The runner flag is a toggle, so it is flipped exactly once and only when stop-on-error
		// is requested.
		if(getDxProperties().isStopOnError()) {
			testRunner.toggleStopTestRunOnError();
		}

		// Mail settings are passed only when an SMTP path is given, together with the user and
		// install homes it may be resolved against.
		if (!StringUtils.isEmpty(dxProperties.getSmtpPath())) {
			Map<String, String> smtpPaths = new HashMap<String, String>();
			smtpPaths.put("userHome", userHome);
			smtpPaths.put("provarHome", dxProperties.getProvarHome());
			smtpPaths.put("smtpPath", dxProperties.getSmtpPath());
			testRunner.setSmtpProperties(smtpPaths);

		}

		// Each plan feature's type string must name a TestPlanFeatureType constant, because
		// valueOf throws for any other name.
		if (testRunner.getProviderSupportedFeatures() != null) {
			for (PlanFeature feature : dxProperties.getTestplanFeatures()) {
				testRunner.getProviderSupportedFeatures()
						.setAvailability(TestPlanFeatureType.valueOf(feature.getType()),
								feature.getName(), Boolean.parseBoolean(feature.getEnabled()));
			}
		}

		// Keeps rootExecutionItem, executionItemStack and the JUnit state list in step with the
		// run; these are the state triggerJunitReports and log() read later.
		testRunner.addTestRunListener(new ITestRunListener() {
			public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
				System.out.println("Test Run Started");
				// Stored so that JUnit entries and the later report can use the root item's file
				// and results.
				DxCommandContext.this.rootExecutionItem = rootExecutionItem;
			}

			public void testRunEnded(IRuntimeConfiguration runtimeConfiguration,
					IExecutionItem rootExecutionItem) {
				System.out.println("Test Run Ended");
			}

			public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem,
					boolean stopTestRunOnError) {
			}

			public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason) {
				System.out.println(
						"Execution Item Not Executed.  Title: " + executionItem.getTitle() + ", reason: " + reason);
			}

			public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem,
					String skippedReason) {   
				// A disabled top-level test case that is not an iteration (index below zero) is
				// only logged; other skipped items are printed and recorded as skipped JUnit
				// cases.
				if (TestRunnerSupport.isTopLevelTestCase(executionItem) && 
						executionItem.getTestItem().isDisabled() && executionItem.getIterationIndex() < 0) {
					logger.log(getLogLevel(),
							"Skipping Test Case - disabled." + getTestsRelativePath(executionItem.getFile()));
				} else {
					System.out.println(
	                        "Execution Item Skipped.  Title: " + executionItem.getTitle() + ", reason: " + skippedReason);
					TestRunnerSupport.addJunitTestStateForExecutionItemSkipped(jUnitTestCaseStateList, executionItem,
							getTestsRelativePath(rootExecutionItem.getFile()));
				}

			}

			// Push happens before any output for this item, so log() attaches that output to it.
			public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
				executionItemStack.push(executionItem);

				 if (TestRunnerSupport.isTopLevelTestCase(executionItem) && executionItem.getIterationIndex() < 0) {
					logger.log(getLogLevel(),
							"Running Test Case. " + getTestsRelativePath(executionItem.getFile()));
				} else {
					System.out.println("Execution Item Starting.  Title: " + executionItem.getTitle());
				}
			}

			public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
				System.out.println("Execution Item Started.  Title: " + executionItem.getTitle());
			}

			public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {

				// The empty check keeps an unmatched end event from throwing EmptyStackException.
				if (!executionItemStack.isEmpty())
					executionItemStack.pop();

				System.out.println("Execution Item Ended.  Title: " + executionItem.getTitle() + ", failureCount: "
						+ executionItem.getFailureCount());
				// Every ended item, at any depth, is passed to the JUnit support, which decides
				// what becomes a test case entry.
				TestRunnerSupport.addJunitTestStateForExecutionItemEnded(jUnitTestCaseStateList, executionItem,
						getTestsRelativePath(rootExecutionItem.getFile()));
			}
		});
		// Console printing and attaching output to execution items are filtered separately:
		// printing depends on the log level, attaching only on the message text.
		testRunner.addTestOutputListener(new ITestOutputListener() {
			@Override
			public void testOutputLogged(ITestProject testProject, ITestExecutionController controller,
					IExecutionItem currentExecutionItem, Level level, String logRecordType, long logSequenceNumber,
					long parentLogSequenceNumber, String message, Throwable cause,
					TestExecutionLoggingLevel testExecutionLoggingLevel, TestExecutionState testExecutionState) {
				
					
				    // Prints only when the record is at or above logLevel and the runner's own
				    // test-execution level also passes the same threshold.
				    if(level.intValue() >= getLogLevel().intValue() && TestRunnerSupport.includeBasedOnLoggingLevel(testExecutionLoggingLevel, getLogLevel())) {
				    
					if(IExecutionItemLogEntry.MessageType.Progress.name().equals(logRecordType)) {					
						
						// Do not log duplicate progress lines.
						if(lastProgressLine != null && message.startsWith(lastProgressLine)) {
							// This return leaves the whole callback, so a repeated progress line
							// is neither printed nor attached to the current execution item.
							return;
						}					
						// The full message is stored first, then trimmed below. Example: "Loading
						// ... 10%" leaves "Loading", and a following "Loading ... 20%" starts with
						// it and is dropped.
						lastProgressLine = message;
						
						// Progress line has the format:  <action> ... <percent-complete>%
						// We strip off the " ... <percent-complete>%"
						
						int dotsPos = lastProgressLine.lastIndexOf(" ... ");
						// Text without the " ... " marker or a trailing percent sign is printed
						// whole and kept whole as the comparison prefix.
						if(dotsPos >= 0 && lastProgressLine.endsWith("%")) {
							lastProgressLine = lastProgressLine.substring(0, dotsPos);
						}
						
						System.out.println("Progress: " + lastProgressLine);				
					} else {
				       System.out.println("Test Output " + level + ": " + message);
					}
					if(cause != null)
						cause.printStackTrace();
				}
								
				// Runs whatever the console level filter decided; only messages starting with
				// these housekeeping prefixes are kept off the execution item.
				if (!(message.startsWith("+++") || message.startsWith("Memory usage")
						|| message.startsWith("Got message") || message.startsWith("Removing phantom")))
					// Add log record to the current execution item.
					log(level, logRecordType, logSequenceNumber, parentLogSequenceNumber, message,
							cause, testExecutionLoggingLevel, testExecutionState);
			}					

			// Plugin output is printed at or above logLevel, but only severe records or debugger
			// agent lines containing dt_socket are attached to the current item.
			public void tecOutputLogged(ITestProject testProject, ITestExecutionController controller,
					IExecutionItem currentExecutionItem, Level level, String logRecordType, long logSequenceNumber,
					long parentLogSequenceNumber, String message, Throwable cause) {
				if(level.intValue() >= getLogLevel().intValue()) {
				System.out.println("Plugin Output " + level + ": " + message);
				if(cause != null)
					cause.printStackTrace();
				}
				
				if (level.intValue() >= Level.SEVERE.intValue() || (message != null && message.contains("dt_socket")))
					log(level, logRecordType, logSequenceNumber, parentLogSequenceNumber, message, cause, null,
							null);
			}
		});
		// Each file is announced with its path relative to the tests folder and then queued on the
		// runner.
		for (File testCaseFile : testCases)
									
			{
				 String testCasePath = getTestsRelativePath(testCaseFile);
				 System.out.println("Found test case. " + (testCasePath));
			testRunner.addTestFile(testCaseFile);

		}
		
		// The HTML overview and per-case loggers are installed only when the strategy is the test
		// run command, not for other commands that reuse this method.
		if(dxCommandStrategy instanceof DxTestRunner)
		{
		    installTestRunLoggers(testRunner);
		   }
		
		// join blocks the calling thread until the run finishes, so the listener state is complete
		// when this method returns.
		testRunner.start();
		testRunner.join();
	}

	/**
	 * Runs the same runner machinery for a metadata download, writing artifacts under the install
	 * home's provardx folder instead of the results folder. No run listener is attached, so
	 * executionItemStack and the JUnit states stay untouched and log() is never reached. Console
	 * output comes only from the message-text checks below.
	 */
	public void startMetadataDownload() {
		String artifactsDirectoryPath = dxProperties.getProvarHome() + "/provardx";
		
		ITestRunner metadataDownloader = TestRunnerFactory.create(testProject, coreBundlePath, artifactsDirectoryPath,
				null, RunMode.Run, null, null);
		
		metadataDownloader.setSkipCallableTestCases(dxProperties.isExculdeCallable());
		
		for (TestPlugin testPlugin : testPlugins) {
			metadataDownloader.addTestPlugin(testPlugin);
		}
		if(getDxProperties().isStopOnError()) {
			metadataDownloader.toggleStopTestRunOnError();
		}
		metadataDownloader.addTestOutputListener(new ITestOutputListener() {

			public void testOutputLogged(ITestProject testProject, ITestExecutionController controller,
					IExecutionItem currentExecutionItem, Level level, String logRecordType, long logSequenceNumber,
					long parentLogSequenceNumber, String message, Throwable cause,
					TestExecutionLoggingLevel testExecutionLoggingLevel, TestExecutionState testExecutionState) {
				
				// Only progress lines of the form "<action> ... N%" are logged; other progress
				// records are dropped.
				if(IExecutionItemLogEntry.MessageType.Progress.name().equals(logRecordType)) {								
					if(message.lastIndexOf(" ... ") >= 0 && message.endsWith("%")) {
						logger.info("Progress: " + message);				
					}
				} else if(message.contains("Starting metadata download for")) {
					logHeading(message);
				} else if(message.contains("ApexConnection.getApexConnection - exit loaded")) {
					message = "Download completed successfully.";
					logHeading(message);
				} else if (message.contains("LoginFault")){
					logger.severe("Download Failed. Reason: " + message);
				}
				
				if(cause != null)
					cause.printStackTrace();
				
			}

			public void tecOutputLogged(ITestProject testProject, ITestExecutionController controller,
					IExecutionItem currentExecutionItem, Level level, String logRecordType, long logSequenceNumber,
					long parentLogSequenceNumber, String message, Throwable cause) {
				
			}
		});
		for(File testCaseFile : testCases){
		       metadataDownloader.addTestFile(testCaseFile);
		}
		metadataDownloader .start();
		metadataDownloader.join();
	}

	private void logHeading(String message) {				
		// The underline is as long as the message but never longer than UNDERLINE. Example: "Done"
		// gets "----" above and below it.
		String underline = UNDERLINE.substring(0, Math.min(UNDERLINE.length(), message.length()));		
		logger.info(underline);
		logger.info(message);				
		logger.info(underline);		
	}

	/**
	 * Finds every provar-plugin.xml visible to this class's loader, each inside a plugin jar, and
	 * turns each into a TestPlugin added to testPlugins. Per plugin it adds project packages and
	 * jars when the descriptor is a project plugin, then applies memory, debug and certificate
	 * overrides as container parameters. An unreadable descriptor stream is logged and skipped;
	 * any other failure aborts loading with the current resource named.
	 */
	public void loadTestPlugins() throws Exception {
		URL resource = null;
		try {
			Enumeration<URL> provarPluginUrls = this.getClass().getClassLoader().getResources("provar-plugin.xml");
            
			while (provarPluginUrls.hasMoreElements()) {
				resource = provarPluginUrls.nextElement();
		
				InputStream descrStream;
				try {
					descrStream = resource.openStream();
				} catch (IOException e) {
					logger.log(logLevel, "IOException reading provar-plugin.xml for provar plugin jar.  Plugin resource: "
							 + resource + ", Messages: " + MessageSupport.getExceptionClassesAndMessages(e));

					continue;
				}
				TestExecutionContainerDescriptorImpl tecd = null;
				if (descrStream != null) {
					tecd = PortableSupport.loadPortable(descrStream, 
							TestExecutionContainerDescriptorImpl.class, "testExecutionContainerDescriptor");
					if (tecd == null)
						throw new Exception("TestPlugin configuration file failed to load.  URL: "
								+ resource);
				}

				// The jar path becomes the plugin's classpath root and, on the first plugin when
				// no core path was resolved yet, its parent folder becomes coreBundlePath.
				String jarPath = getJarForResource(resource);
				if(coreBundlePath == null) {
				   File jarFile = new File(jarPath);					
				   coreBundlePath = jarFile.getParentFile().getAbsolutePath();
				}

				TestPlugin testPlugin = new TestPlugin();
				testPlugin.setName(tecd.getName());
			    testPlugin.setTestExecutionContainerDescriptor(tecd);
				testPlugin.setRelativeClasspathRoot(jarPath);				

				// Project plugins load classes from the project itself, so the root is moved to
				// the project folder; this needs testProject to be loaded already.
				if(tecd.isProjectPlugin()) {
				   testPlugin.setRelativeClasspathRoot(testProject.getRelativePathRoot());
				   File binDirectory = new File(dxProperties.getProjectPath(), "bin");
				   List<String> packagePaths = new ArrayList<String>();
				   findPackagePaths(binDirectory, packagePaths);
				   String binDirectoryPath = binDirectory.getAbsolutePath();
				   // Each folder under bin holding class files becomes a package parameter.
				   // Example: bin/com/acme with Foo.class gives "com.acme"; class files directly
				   // in bin give "/".
				   for(String packagePath : packagePaths) {
					   String packageName;
					   if(packagePath.length() > binDirectoryPath.length() + 1) {
						  packageName = packagePath.substring(binDirectoryPath.length() + 1);
						  packageName = packageName.replace(File.separatorChar, '.');
					   } else {
						  packageName = "/";
					   }
				       tecd.addTestExecutionContainerParameter("testApiPackage", packageName);
				   }
				   // Selenium-style plugins also scan the project's conventional wildcard packages
				   // for APIs, page objects, controls and waits.
				   if(tecd.isSeleniumPlugin()) {
					   tecd.addTestExecutionContainerParameter("testApiPackage", "customapis.*");
					   tecd.addTestExecutionContainerParameter("pageObjectPackage", "pageobjects.*");	
					   tecd.addTestExecutionContainerParameter("pageControlPackage", "pagecontrols.*");
					   tecd.addTestExecutionContainerParameter("pageWaitPackage", "pagewaits.*");
				   }
				   // Add JAR files in the <project>/lib directory onto the classpath.
				   File libDirectory = new File(dxProperties.getProjectPath(), "lib");
				   // Every jar found at any depth under the project's lib folder is added as its
				   // own classpath entry for the container.
				   List<String> libJars= new ArrayList<String>();
				   findJarPaths(libDirectory, libJars);
				   for(String libJar : libJars) {
					   tecd.addTestExecutionContainerFactoryParameter("classPathEntry", libJar);
				   }
				}

				// Entries with no plugin name apply to every plugin; named entries apply only to
				// the plugin with that exact name. Later entries win, since each removes the
				// arguments the previous one added.
				for (PluginProperties pluginProperties : pluginPropertiesList) {
					if(pluginProperties.getPlugin() != null && !pluginProperties.getPlugin().equals(testPlugin.getName()))
						continue;
					
					if (pluginProperties.getMaxMemory() != null) {
						// Existing -Xmx arguments are removed first so the container gets exactly
						// one heap limit. Example: maxMemory 1024 gives "-Xmx1024m".
						removeFactoryParameters(tecd, "vmArg", "-Xmx.*");
						tecd.addTestExecutionContainerFactoryParameter("vmArg", "-Xmx" + pluginProperties.getMaxMemory() + 'm');
						logger.log(logLevel, "Set maximum memory.  Name: " + testPlugin.getName(), pluginProperties.getMaxMemory() + "m");
					}

					// Setting either debug field adds the agent. Example: port 8000 and no suspend
					// value gives "-Xrunjdwp:transport=dt_socket,server=y,address=8000,suspend=n";
					// a null or zero port omits the address part.
					if (pluginProperties.getDebugPort() != null || pluginProperties.getDebugSuspend() != null) {
						removeFactoryParameters(tecd, "vmArg", "-Xdebug", "-Xrunjdwp:.*");
						tecd.addTestExecutionContainerFactoryParameter("vmArg", "-Xdebug");
						tecd.addTestExecutionContainerFactoryParameter("vmArg", "-Xrunjdwp:transport=dt_socket,server=y" 
								+ ((pluginProperties.getDebugPort() == null || pluginProperties.getDebugPort() == 0) ? "" : ",address=" + pluginProperties.getDebugPort())
								+ ",suspend=" + ((pluginProperties.getDebugSuspend() != null && pluginProperties.getDebugSuspend()) ? 'y' : 'n'));
						if (pluginProperties.getDebugSuspend() != null)
							logger.log(logLevel, "Set debug suspend.   Name: " + testPlugin.getName(), pluginProperties.getDebugSuspend().toString());
						if (pluginProperties.getDebugPort() != null) 
							logger.log(logLevel, "Set debug port.      Name: " + testPlugin.getName(), pluginProperties.getDebugPort().toString());
					}
				}
				// Applies to every loaded plugin, so ignoreSSLCertificateErrors must be set before
				// this method runs.
				if (ignoreSSLCertificateErrors) {
					tecd.addTestExecutionContainerFactoryParameter("option", "-Dcom.provar.ssl.trustall=true");
					logger.log(logLevel, "Set ignore certifications.  Name: " + testPlugin.getName(), "-Dcom.provar.ssl.trustall=true");
				}
				testPlugins.add(testPlugin);
				logger.log(logLevel, "Loaded Test Plugin.  Name: " + tecd.getName() + ".", jarPath);
			}
		}catch(
		Exception e)
		{
			throw new Exception("Failed to load test plugins.  Plugin resource: " + resource + ", Messages: "
					+ MessageSupport.getExceptionClassesAndMessages(e), e);
		}}

	/**
	 * Resolves the .testproject file from projectPath, loads it, and applies the run's settings to
	 * it: path root, core path, cache path, selected environment, environment secrets, browser
	 * type, browser configuration, provider and device. Must run after the core path is resolved
	 * and before loadSecureProperties, which reads the selections made here.
	 */
	public void loadTestProject() throws Exception {

		if (StringUtils.isEmpty(dxProperties.getProjectPath())) {
			throw new Exception(
					"The Test Project is required.  Please supply the location of the folder containing the .testproject file in the projectPath attribute.");
		}
		String projectFilePath = dxProperties.getProjectPath();
		// A folder path gets the file name appended. Example: "C:\proj" becomes
		// "C:\proj/.testproject" and "/proj/" becomes "/proj/.testproject".
		if (!projectFilePath.endsWith(".testproject")) {
			if (!projectFilePath.endsWith("\\") && !projectFilePath.endsWith("/")) {
				projectFilePath = projectFilePath + '/';
			}
			projectFilePath = projectFilePath + ".testproject";
		}
		File projectFile = new File(projectFilePath);
		if (!projectFile.exists()) {
			throw new Exception(
					"Failed to locate .testproject file.  Expected location: " + projectFile.getAbsolutePath());
		}
		// The file is assigned to testProjectFile even when loading returns null, just before the
		// null check throws.
		testProject = PortableSupport.loadPortable(projectFile, TestProject.class, "testProject");
		testProjectFile = projectFile;

		if (testProject == null) {
			throw new Exception("Failed to load test project.  Location: " + projectFile.getAbsolutePath());
		}
		try {
			logger.log(logLevel, "Loaded test project configuration.", projectFile.getCanonicalPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Project-relative paths are resolved against the canonical parent folder, falling back to
        // the absolute path when canonicalisation fails.
        try {
		testProject.setRelativePathRoot(projectFile.getParentFile().getCanonicalPath());
        }catch (IOException e) {
        logger.log(logLevel, "Setting absolute path rather than canocical path : " ,projectFile.getParentFile().getAbsolutePath()); 
        testProject.setRelativePathRoot(projectFile.getParentFile().getAbsolutePath());
        }
		testProject.setCoreBundlePath(coreBundlePath);
		
		// A cachePath in the metadata settings replaces projectCachePath; with neither present the
		// cache path is left unset on the project.
		projectCachePath = StringUtils.isEmpty(dxProperties.getMetadata().get("cachePath")) ? projectCachePath : dxProperties.getMetadata().get("cachePath");
		
		if (projectCachePath != null) {
			try {
				testProject.setTestProjectCachePath(projectCachePath);
			} catch (IOException e) {
				throw new Exception("Failed to set the projectCachePath.  projectCachePath: " + projectCachePath
						+ ", cause: " + e.getMessage());
			}
		}
         testProject.setSelectedTestEnvironmentName(dxProperties.getEnvironment().get("testEnvironment"));
         
         if(!dxProperties.getEnvironmentsSecrets().isEmpty()) {
         testProject.setTestPlanEnvironments(dxProperties.getEnvironmentsSecrets());
         }
		
		// The webBrowser value must be the exact name of a WebBrowserType constant; valueOf throws
		// for any other name or for a missing value.
		WebBrowserType webBrowserType = WebBrowserType.valueOf(dxProperties.getEnvironment().get("webBrowser"));		
		testProject.setSelectedWebBrowserType(webBrowserType);
		if(dxProperties.getEnvironment().get("webBrowserConfig") != null) {
		testProject.setSelectedBrowserConfigurationName(dxProperties.getEnvironment().get("webBrowserConfig"));
		}
		// An explicitly set provider name wins; otherwise the project's first provider with the
		// local type is used, and having none aborts loading.
		if (webBrowserProviderName != null) {
			testProject.setSelectedBrowserProviderName(webBrowserProviderName);
		} else {
			String selLocalBPName = getSeleniumLocalBrowserProviderName();
			if (StringUtils.isEmpty(selLocalBPName))
				throw new Exception("Failed to set Browser Provider Name from ANT File");
			testProject.setSelectedBrowserProviderName(getSeleniumLocalBrowserProviderName());
		}
		// Without an explicit device name, the browser configuration name is used as the device;
		// with neither, loading fails.
		if (webBrowserDeviceName != null) {		
			testProject.setSelectedBrowserProviderDeviceName(webBrowserDeviceName);
		} else {
			if(StringUtils.isEmpty(dxProperties.getEnvironment().get("webBrowserConfig"))) {
				throw new Exception("Failed to set Browser Provider Device Name from ANT File");
			} else {
			testProject.setSelectedBrowserProviderDeviceName(dxProperties.getEnvironment().get("webBrowserConfig"));
			}
		}
		
		logger.log(logLevel, "Test Environment.", StringSupport.firstNotNullOrEmpty(testProject.getSelectedTestEnvironmentName(), "<default>"));
		logger.log(logLevel, "Web Browser Configuration.",
				testProject.getSelectedBrowserConfigurationName() == null ? "<default>"
						: testProject.getSelectedBrowserConfigurationName());
		logger.log(logLevel, "Web Browser.",
				testProject.getSelectedWebBrowserType() == null ? "\"\"" : testProject.getSelectedWebBrowserType().name());
		logger.log(logLevel, "Browser Provider.", testProject.getSelectedBrowserProviderName() == null ? "\"\"" : testProject.getSelectedBrowserProviderName());
		logger.log(logLevel, "Browser Provider Device.",  testProject.getSelectedBrowserProviderDeviceName() == null ? "\"\"" : testProject.getSelectedBrowserProviderDeviceName());
	}

	 /**
	 * Loads secure properties for the test project and the selected test environment.
	 * 
	 * @throws Exception
	 */
	 public void loadSecureProperties() throws Exception 
	 {
		// Does nothing until loadTestProject has run.
		TestProject project = this.testProject;
		if(project == null)
			return;
		
		// With no secure storage file the else branch just marks the project as unencrypted, and
		// no environment secrets are loaded either.
		File file = project.getSecureStorageFile();
		if(file != null && file.exists())
		{
			IHasSecretsEncryption encryptedItem = null;
			
			// Only JASYPT-encrypted projects are decrypted; other encryption settings skip
			// straight to the environment step.
			if(SecretsEncryption.JASYPT.equals(project.getSecretsEncryption()))
				encryptedItem = project;
	
			if(encryptedItem != null) 
			{
				// A project secrets password from the properties replaces whatever password the
				// project already holds; an empty one leaves it alone.
				if(!StringUtils.isEmpty(dxProperties.getTestprojectSecrets())) {
					project.setSecretsPassword(dxProperties.getTestprojectSecrets());
			    }

				IRuntimeConfiguration runtimeConfiguration = project.getRuntimeConfiguration();
				
				try 
				{
					SecureStorageSupport.loadSecureProperties(runtimeConfiguration, encryptedItem, SecretsEncryptionContext.DEFAULT);
					// notifyAll wakes any threads waiting on the connection load mutex, so waiting
					// connection loading can continue once secrets are available.
					synchronized(testProject.getConnectionLoadMutex()) 
					{
						testProject.getConnectionLoadMutex().notifyAll();
					}
				}
				catch(InvalidSecretsPasswordException ex) 
				{
					throw new Exception("Failed to  decrypt secrets., cause: " + ex.getMessage());
				}
			}
			
			// Reset so the environment step below decides afresh whether there is anything to
			// decrypt.
			encryptedItem = null;
			
			// Load secure properties for selected environment.
			String environmentName = project.getSelectedTestEnvironmentName();
			TestEnvironmentImpl environment = null;
			// The selected environment is matched by exact name among the project's environments;
			// no selection or no match skips the environment secrets.
			if(!StringUtils.isEmpty(environmentName)) 
			{
				for(ITestEnvironment env : CollectionSupport.safeIterable(project.getTestEnvironments())) 
				{
					if(StringSupport.equals(environmentName, env.getName())) 
					{
						environment = (TestEnvironmentImpl)env;
						break;
					}
				}
			}
			
			if(environment != null && SecretsEncryption.JASYPT.equals(environment.getSecretsEncryption())) 
			{
				// When no entry in the environment secrets list has this environment's name, an
				// empty password is set and decryption is still tried.
				String testEnvironmentSecretsPassword = StringUtils.EMPTY;
				for (TestEnvironments env : dxProperties.getEnvironmentsSecrets()) {
					if(environment.getName().equals(env.getName())) {
						testEnvironmentSecretsPassword = env.getSecretsPassword();
						break;
					}
				}
				project.setTestEnvironmentSecretsPassword(testEnvironmentSecretsPassword);
				encryptedItem = environment;
			}
			
			if(encryptedItem != null) 
			{
				// The runtime configuration comes from the environment's own project, and a wrong
				// password ends the command with an exception.
				IRuntimeConfiguration runtimeConfiguration = environment.getTestProject().getRuntimeConfiguration();
				
				try 
				{
					SecureStorageSupport.loadSecureProperties(runtimeConfiguration, encryptedItem, SecretsEncryptionContext.DEFAULT);
					synchronized(environment.getConnectionLoadMutex()) 
					{
						environment.getConnectionLoadMutex().notifyAll();
					}
				}
				catch(InvalidSecretsPasswordException ex) 
				{
					throw new Exception("Failed to  decrypt environment secrets., cause: " + ex.getMessage());
				}
			}
		}
		else 
		{
			project.setSecretsEncryption(SecretsEncryption.NULL);
		}
	}

	/**
	 * Extracts the local jar path from a resource URL inside a jar. The URL must contain '!',
	 * which separates the jar from the entry. Example: "jar:file:/C:/lib/x.jar!/provar-plugin.xml"
	 * becomes "C:/lib/x.jar", while "jar:file:/opt/x.jar!/..." becomes "/opt/x.jar".
	 */
	public String getJarForResource(URL resourceUrl) {
		String jarPath = resourceUrl.toExternalForm();
		jarPath = jarPath.substring(0, jarPath.indexOf('!'));
		if (jarPath.startsWith("jar:file:/")) {
			// A colon at index 11 marks a drive letter after "jar:file:/", so the leading slash is
			// removed too; otherwise the slash is kept as the root.
			if ((jarPath.length() > 11) && (jarPath.charAt(11) == ':')) {
				jarPath = jarPath.substring("jar:file:/".length());
			} else {
				jarPath = jarPath.substring("jar:file:".length());
			}
		}
		// Percent escapes are decoded, turning for example %20 back into a space in the path.
		return URLDecoder.decode(jarPath);
	}

	/**
	 * Walks inDirectory depth first and adds the absolute path of each folder that directly holds
	 * at least one .class file. A missing folder or a plain file adds nothing.
	 */
	public void findPackagePaths(File inDirectory, List<String> packagePaths) {
		if(!inDirectory.exists() || inDirectory.isFile())
			return;

		// Ensures each folder is added once however many class files it holds.
		boolean added = false;
		for(File file : inDirectory.listFiles()) {
			if(file.isFile()) {
				if(!added && file.getName().endsWith(".class")) {
			   	  packagePaths.add(inDirectory.getAbsolutePath());
				  added = true;
				}
			} else {
			  findPackagePaths(file, packagePaths);
			}
		}
	}
    
	/**
	 * Adds the absolute path of every .jar file at any depth below inDirectory; a missing folder
	 * or a plain file adds nothing.
	 */
	public void findJarPaths(File inDirectory, List<String> jarPaths) {
		if(!inDirectory.exists() || inDirectory.isFile())
			return;

		for(File file : inDirectory.listFiles()) {
			if(file.isFile()) {
				if(file.getName().endsWith(".jar")) {
			   	  jarPaths.add(file.getAbsolutePath());
				}
			} else {
				findJarPaths(file, jarPaths);
			}
		}
	}
	
	/**
	 * Per-plugin launch overrides read by loadTestPlugins; a null field means that setting is not
	 * changed, and a null plugin name applies the entry to every plugin.
	 */
	public class PluginProperties {
		private String plugin;
		private Integer maxMemory;
		private Integer debugPort;
		private Boolean debugSuspend;
		
		public String getPlugin() {
			return plugin;
		}
		public void setPlugin(String plugin) {
			this.plugin = plugin;
		}
		public Integer getMaxMemory() {
			return maxMemory;
		}
		public void setMaxMemory(Integer maxMemory) {
			this.maxMemory = maxMemory;
		}
		public Integer getDebugPort() {
			return debugPort;
		}
		public void setDebugPort(Integer debugPort) {
			this.debugPort = debugPort;
		}
		public Boolean getDebugSuspend() {
			return debugSuspend;
		}
		public void setDebugSuspend(Boolean debugSuspend) {
			this.debugSuspend = debugSuspend;
		}
	}
	
	/**
	 * For each connection in the connection class named "sf", every user whose connection name
	 * matches it rewrites that connection's URL for the selected environment. When several users
	 * name one connection, each applies in turn and the last one's values remain.
	 */
	public void updateSfConnectionsForReqEnv() throws Exception {
		for(IConnectionClass connectionClass : CollectionSupport.safeIterable(testProject.getConnectionClasses())) {
			if(!StringSupport.equals("sf", connectionClass.getName()))
				continue;
			for(IConnection connection : CollectionSupport.safeIterable(connectionClass.getConnections())) {
				for(DxUserDisplayResults dxUserInfo : dxUsers.getDxUsers()) {		
					if (StringSupport.equals(dxUserInfo.getResult().getConnection(), connection.getName()))  {
						updateSfConnEnvOverrideWithDxCreds(connection , dxUserInfo.getResult());			
					}
				}	
			}
		}
	}
	
	/**
	 * Deletes, from every test environment, the secure storage nodes that environment overrides
	 * created during this context, undoing their stored credentials.
	 */
	public void removeSecurePropertiesForDxOverride() {
		for (String nodeId: secretStorageIds) {
			for(ITestEnvironment env :CollectionSupport.safeIterable(testProject.getTestEnvironments())) {
				SecureStorageSupport.removeSecurePropertyForNode(env, nodeId);
			}
		}
		
	}
	
	/**
	 * Uses an existing environment with the requested name when there is one, re-adding it to the
	 * project; otherwise creates an empty environment with that name and adds it.
	 */
	public void findOrCreateTestEnvironment() {
		String dxTestEnvironment = dxProperties.getEnvironment().get("testEnvironment");
		for (final ITestEnvironment environment : CollectionSupport.safeIterable(testProject.getTestEnvironments())) {
		   if(environment.getName().equals(dxTestEnvironment)) {
			   logger.log(logLevel, "Found an existing environment with name: " + dxTestEnvironment);
			   testProject.addTestEnvironment(environment);
			   return;
		   } 
		}
		
		logger.log(logLevel, "Creating a new environment for dx command: " + dxTestEnvironment);
		ITestEnvironment newEnvironment = new TestEnvironmentImpl();
		newEnvironment.setName(dxTestEnvironment);
		testProject.addTestEnvironment(newEnvironment);
	}
	
	/**
	 * Builds one details object per connection to refresh. When connection names are given as a
	 * comma list, for example "a,b", each name the loaded project knows, or every name when no
	 * project is loaded, gets an entry with only refresh settings. Names are used as split,
	 * without trimming. Otherwise each user entry yields full credentials, URLs and settings under
	 * environment OTHER.
	 */
	public List<DXConnectionDetails> getDxConnectionDetails() {
		DXConnectionDetails dxConnectionDetail = null;
		List<DXConnectionDetails> dxConnectionDetails = new ArrayList<DXConnectionDetails>();		
		String [] connections = StringUtils.isEmpty(dxProperties.getConnectionName()) ? null : dxProperties.getConnectionName().split(",");
		
		if(connections!= null) {
			for(String connection : connections) {
				if(testProject == null || (testProject.getConnection(connection) != null)) {
			    dxConnectionDetail = new DXConnectionDetails();				
			    dxConnectionDetail.setConnectionName(connection);       
			    dxConnectionDetail.setOrgRefreshType(getDxProperties().getMetadata().get("metadataLevel"));
			    dxConnectionDetail.setConnectionRefreshType(getDxProperties().getConnectionRefreshType());
			    dxConnectionDetail.setTestProjectEnvironment(dxProperties.getEnvironment().get("testEnvironment"));			    
			    dxConnectionDetails.add(dxConnectionDetail);
			    }
			}
			
			// An explicit connection list always returns here, so user entries are not consulted
			// even when no name matched.
			return dxConnectionDetails;
		}
		
		for(DxUserDisplayResults results : dxUsers.getDxUsers()) {					
			DxUser dxUserInfo = results.getResult();
			dxConnectionDetail = new DXConnectionDetails();	
			dxConnectionDetail.setUserName(dxUserInfo.getUsername());
			// E.g. "a&b" is stored as "a&amp;b".
			dxConnectionDetail.setPassword(dxUserInfo.getPassword().replace("&", "&amp;"));			
			dxConnectionDetail.setApiLoginUrl(dxUserInfo.getInstanceUrl());
			dxConnectionDetail.setUserLoginUrl(dxUserInfo.getLoginUrl());	
			dxConnectionDetail.setOrgRefreshType(getDxProperties().getMetadata().get("metadataLevel"));
			dxConnectionDetail.setEnvironment("OTHER");
			dxConnectionDetail.setLightningMode(Boolean.toString(getDxProperties().isLightningMode()));
			dxConnectionDetail.setConnectionRefreshType(getDxProperties().getConnectionRefreshType());
			dxConnectionDetail.setConnectionName(dxUserInfo.getConnection());
			dxConnectionDetail.setTestProjectEnvironment(dxProperties.getEnvironment().get("testEnvironment"));
            dxConnectionDetails.add(dxConnectionDetail);
		}	
		
		return dxConnectionDetails;
	}
	
	/**
	 * Sets coreBundlePath from the install layout: a plugins folder means a full install,
	 * otherwise the lib folder is expected. A library path that is given is resolved against the
	 * home when relative and must exist either way.
	 */
	private String resolveProvarJarPaths() throws Exception
	{
		String provarHome = dxProperties.getProvarHome();
		if (StringUtils.isEmpty(provarLibPath)) {		
			File provarPluginsFolder = new File(provarHome, "plugins");
			if(provarPluginsFolder.exists()) {
				coreBundlePath = getProvarJarPathFromFullInstall(provarPluginsFolder, provarHome);
				logger.log(logLevel, "Resolved Provar Core Library location. "+ coreBundlePath);
			} else {
				File coreLibDir = new File(provarHome,"lib");
				coreBundlePath = getProvarJarPathFromAntInstall(coreLibDir, provarHome);
				logger.log(logLevel, "Resolved Provar Core Library location." + coreBundlePath);
			}
		return provarLibPath;	
		} 
		
		File provarLibFile = new File(provarLibPath);
		if(!provarLibFile.isAbsolute())
		{
			provarLibFile = new File(provarHome, provarLibFile.getPath());
			if(!provarLibFile.exists())
				throw new Exception("The Provar Library Path doesn't exist under the Provar Install location.  Expected location: " + provarLibFile.getAbsolutePath());
			
			// Only the relative form sets coreBundlePath here.
			coreBundlePath = provarLibFile.getAbsolutePath();
		} 
			else {
				if(!provarLibFile.exists()) {
				throw new Exception("The Provar Library Path doesn't exist.  Expected location: " + provarLibFile.getAbsolutePath());
				}
		}
		
		logger.log(logLevel, "Resolved Provar Core Library location. " + coreBundlePath);
		return coreBundlePath;
	}
	
	/**
	 * Returns the parent of the test runner plugin folder, that is the plugins folder itself, and
	 * fails when no such plugin folder exists.
	 */
	private String getProvarJarPathFromFullInstall(File provarPluginsFolder, String provarHome) throws Exception {
		File testRunnerDir = findPluginFolder(provarPluginsFolder, "com.elridor.testrunner_");			
		if (testRunnerDir == null) 
			throw new Exception("The Provar Install location is a full Provar installation, but the plugins/com.elridor.testrunner_* sub-folder was not found.  Expected location: "
					+  provarHome);

		return testRunnerDir.getParentFile().getAbsolutePath();		
	}
	
	/**
	 * Returns the lib folder's absolute path, failing when that folder is absent.
	 */
	private String getProvarJarPathFromAntInstall(File coreLibDir, String provarHome) throws Exception {	
		if (!coreLibDir.exists()) 
			throw new Exception("The Provar Install location is an ANT installation, but the Library sub-folder was not found.  Expected location: " + coreLibDir.getAbsolutePath());
		
		return coreLibDir.getAbsolutePath();	
	}
	
 /**
  * Only logs at logLevel on a mismatch and never stops the command. Example: "1.8.0_292" passes,
  * "11.0.2" is reported.
  */
 public void compareJavaVersion() {	  
	     String javaVersion = System.getProperty("java.version", "Unknown");     
	     if(!(javaVersion.startsWith(JAVA_MAJOR_VERSION))) {
	     logger.log(logLevel, "Java Version Mismatch, Please use java version 1.8, current java version: "+javaVersion);     
	     }
	 }
	  
	 /**
	  * Needs coreBundlePath resolved; the support call compares this runner's jars with the core
	  * libraries and returns the release version that is logged between underlines.
	  */
	 public void compareProvarDxJarVersion() throws Exception {		
		   String actualReleaseVersion = TestRunnerSupport.compareAntDxRunnerWithProvarLibraries(coreBundlePath,
				getClass().getClassLoader(),
				"Provardx jars version mismatches with libraries, please copy latest provardx jar in provardx.");
		   logger.log(logLevel,UNDERLINE);
		   logger.log(logLevel,"ProvarDx execution started with Provar Version " + actualReleaseVersion);
		   logger.log(logLevel,UNDERLINE);  }
   
	 private void resolveProvarHome() throws Exception {
		 logger.log(logLevel, "Resolving provar home.");
			// Sources in order: the com.elridor.home system property, the PROVAR_HOME variable, the
			// property again, then the platform install folder. The chosen folder must exist.
			if (StringUtils.isEmpty(dxProperties.getProvarHome())) {
				dxProperties.setProvarHome(System.getProperty("com.elridor.home"));
			}
			if (StringUtils.isEmpty(dxProperties.getProvarHome())) {
				dxProperties.setProvarHome(System.getenv("PROVAR_HOME"));
			}
			if (StringUtils.isEmpty(dxProperties.getProvarHome())) {
				dxProperties.setProvarHome(System.getProperty("com.elridor.home"));
			}
			// The fixed platform default is used only when every earlier source was empty.
			if (StringUtils.isEmpty(dxProperties.getProvarHome())) {
				dxProperties.setProvarHome(
						PlatformSupport.isWindows() ? "C:\\Program Files\\Provar" : "/Applications/Provar");
			}

			// The home must exist on disk whichever source supplied it.
			if (!(new File(dxProperties.getProvarHome())).exists()) {
				throw new Exception("Provar home folder does not exists. Provar Home: " + dxProperties.getProvarHome()
						);
			}

			logger.log(logLevel, "Successfully resolved provar home. " + dxProperties.getProvarHome());
		}

	/**
	 * Returns the name of the first browser provider whose type name is SeleniumLocal, or null
	 * when there is none or no project is loaded.
	 */
	private String getSeleniumLocalBrowserProviderName() {
		if (testProject != null) {
			for (IBrowserProvider browserProvider : testProject.getBrowserProviders()) {
				if ("SeleniumLocal".equals(browserProvider.getBrowserProviderTypeName())) {
					return browserProvider.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Removes the factory parameters named property whose value fully matches any of the regexes.
	 * A parameter with an empty value, or a call with no regexes, matches every parameter of that
	 * name.
	 */
	private void removeFactoryParameters(
			TestExecutionContainerDescriptorImpl tecd, String property, String... valueRegex) {
		if (tecd.getTestExecutionContainerFactoryParameters() == null)
			return;
		
		// Walks backwards so removing an element never shifts an unvisited one into the current
		// index.
		for(int i = tecd.getTestExecutionContainerFactoryParameters().size()-1; i >= 0; --i) {
			IPropertyValue<String> pv = tecd.getTestExecutionContainerFactoryParameters().get(i);
			if(property.equals(pv.getPropertyName())) {
				boolean matched;
				if(StringUtils.isEmpty(pv.getValue())) {
					matched = true;
				} else if(valueRegex == null || valueRegex.length == 0) {
					matched = true;
				} else {
					matched = false;
					for(String regex : valueRegex) {
						// String.matches needs the whole value to match. Example: "-Xmx.*" matches
						// "-Xmx1024m", and "-Xdebug" matches only that exact text.
						if(pv.getValue().matches(regex)) {
							matched = true;
							break;
						}
					}
				}
				if(matched) {
					tecd.getTestExecutionContainerFactoryParameters().remove(pv);
				}
			}
		}		
	}
	
	/**
	 * Creates the HTML overview and per-test-case loggers for the runner, writing into
	 * resultsDirectory. A failure in either is printed and ignored, so the run goes ahead without
	 * that report.
	 */
	private void installTestRunLoggers(ITestRunner testRunner) 
	{
		try 
		{
			new TestRunOverviewHtmlLogger(testRunner, this.testProject, this.resultsDirectory);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			new TestCaseDetailHtmlLogger(testRunner, this.testProject, this.resultsDirectory, "Artifacts/", this.getLogLevel());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the case path relative to the project's tests folder. Example: tests "/p/tests" and
	 * case "/p/tests/a/b.testcase" give "a/b.testcase". A path outside the folder is returned
	 * canonical and unchanged; any exception falls back to the absolute path.
	 */
	private String getTestsRelativePath(File testCaseFile) 
	{
		try 
		{
			String testsPath = testProject.getTestsDirectory().getCanonicalPath();
			String testCasePath = testCaseFile.getCanonicalPath();
			if(testCasePath.startsWith(testsPath))
				testCasePath = testCasePath.substring(testsPath.length() + 1);
		
			return testCasePath;
			
		} catch(Exception ex) {
			logger.log(getLogLevel(), "Failed to get tests relative path.");
		}
		
		return testCaseFile.getAbsolutePath();
	}

	/**
	 * Points a connection at a user's credentials for the selected environment. The environment's
	 * URL entry is reused or created from the default URL with a new secure storage node seeded
	 * with the default secure properties. The URL is then rewritten with user, placeholder
	 * password, login URLs and lightning mode, and the real password is stored in the secure node.
	 */
	private void updateSfConnEnvOverrideWithDxCreds(IConnection connection, DxUser dxUserCompleteInfo) throws Exception {				
		
		IConnectionDetails defaultConnectionDetails = testProject.getConnectionDetails(connection.getName(), null);
		IConnectionUrl envOverrideSfConnUrl = null;
		
		for(IConnectionUrl connectionUrl :connection.getConnectionUrls()) {
			if(StringSupport.equals(connectionUrl.getTestEnvironmentName(), dxProperties.getEnvironment().get("testEnvironment"))) {
			   envOverrideSfConnUrl = connectionUrl;				   
			   logger.log(getLogLevel(),"Matching environment found for connection : "+connection.getName());	
			   break;
			   }
            }
			
		// A new entry starts from the default URL and default secrets so parameters this method
		// does not set keep their default values.
		if(envOverrideSfConnUrl == null) {			
			logger.log(getLogLevel(),"New environment created for connection : "+connection.getName());
		    envOverrideSfConnUrl =  new ConnectionUrlImpl();
		    envOverrideSfConnUrl.setUrl(defaultConnectionDetails.getUrlString());
		    envOverrideSfConnUrl.setTestEnvironmentName(dxProperties.getEnvironment().get("testEnvironment"));
		    // Recording the new node id lets removeSecurePropertiesForDxOverride delete it later.
		    String storageId = UUID.randomUUID().toString();
		    envOverrideSfConnUrl.setSecureStorageNodeId(storageId);
		    secretStorageIds.add(storageId);
		    Map<String,String> secureProperties =  new HashMap<String, String>();
		    if(CollectionSupport.isNullOrEmpty(defaultConnectionDetails.getSecureProperties()) == false) {
		      secureProperties.putAll(defaultConnectionDetails.getSecureProperties());
		       }
		    SecureStorageSupport.setSecureProperties(testProject, "ConnectionUrls", envOverrideSfConnUrl.getSecureStorageNodeId(), secureProperties);
		    connection.addConnectionUrl(envOverrideSfConnUrl);
		}
		 
		   logger.log(getLogLevel(),"Found Alias and updating the connection Url for connection: "+ connection.getName());
		   // A user without a password cannot be used; the command stops with an exception.
		   if(StringUtils.isEmpty(dxUserCompleteInfo.getPassword())) {
		    	throw new Exception("Please generate a password for the user: "+ dxUserCompleteInfo.getUsername());
		    }		 
		   Map<String, String> updatedSecureProperties = new HashMap<String, String>();
		    List<NameAndValue> updatedEnvOverrideUrl = parseSfUrl(envOverrideSfConnUrl.getUrl());		    
		    setUrlParameter(updatedEnvOverrideUrl, "environment" ,"OTHER");
		    setUrlParameter(updatedEnvOverrideUrl, "user" ,dxUserCompleteInfo.getUsername());
		    // The URL keeps only a placeholder; the real password goes into the secure properties
		    // saved at the end.
		    setUrlParameter(updatedEnvOverrideUrl, "password" ,"{password}");
		    updatedSecureProperties.put("password", dxUserCompleteInfo.getPassword());
		    setUrlParameter(updatedEnvOverrideUrl, "apiLoginUrl" ,dxUserCompleteInfo.getInstanceUrl());
		    setUrlParameter(updatedEnvOverrideUrl, "userLoginUrl" ,dxUserCompleteInfo.getLoginUrl());
		    // A null value makes formatSfUrl leave securityToken out of the URL, while the secure
		    // properties store it as empty.
		    setUrlParameter(updatedEnvOverrideUrl, "securityToken" ,null); 		    
		    setUrlParameter(updatedEnvOverrideUrl, "lightningMode" ,getDxProperties().getEnvironment().get("lightningMode"));
		    updatedSecureProperties.put("securityToken", "");	
			
		    String updatedEnvOverrideUrlString = formatSfUrl(updatedEnvOverrideUrl);		    
		    envOverrideSfConnUrl.setUrl(updatedEnvOverrideUrlString);
		    logger.log(getLogLevel(),"UpdatedUrlForConnection for connection: " + updatedEnvOverrideUrlString);
		    SecureStorageSupport.setSecureProperties(testProject, "ConnectionUrls", envOverrideSfConnUrl.getSecureStorageNodeId(), updatedSecureProperties);
	}
	
	/**
	 * Joins parameters as "sf:name=value;name=value", skipping null values. Example: [user=a,
	 * securityToken=null, environment=OTHER] gives "sf:user=a;environment=OTHER". A null or empty
	 * list gives null.
	 */
	private String formatSfUrl(List<NameAndValue> salesforceUrl) {
		if(CollectionSupport.isNullOrEmpty(salesforceUrl))
			return null;
		String url = "sf:";
		for(NameAndValue parameter : salesforceUrl) {
			if(parameter.getValue() == null)
				continue;
			// Longer than the three-character prefix means a parameter was already written, so a
			// separator is needed.
			if(url.length() > 3) {
				url = url + ';';
			}
			url = url + parameter.getName() + '=' + parameter.getValue();
		}
		return url;
	}
    
	/**
	 * Replaces the value of the first parameter with this name in place, keeping its position; an
	 * unknown name is appended at the end.
	 */
	private void setUrlParameter(List<NameAndValue> salesforceUrl, String valueName, String value) {
		for(NameAndValue parameter : salesforceUrl) { 
			if(StringSupport.equals(parameter.getName(), valueName))
			   {
				parameter.setValue(value);
				return;
			   }
		    }
		NameAndValue parameter = new NameAndValue(valueName, value);
		salesforceUrl.add(parameter);
	}
   
	/**
	 * Returns the value of the first parameter with this name, or null when absent.
	 */
	private String getUrlParameter(List<NameAndValue> salesforceUrl, String valueName) {
		for(NameAndValue parameter : salesforceUrl) { 
		     if(StringSupport.equals(parameter.getName(), valueName))
		      {
			  return parameter.getValue();
		      }
	    }
		return null;
	}

	/**
	 * Splits an "sf:" URL into ordered name/value pairs. Example: "sf:user=a;password={password}"
	 * gives [user=a, password={password}]. Every segment must contain '=', otherwise indexing the
	 * missing value throws.
	 */
	private List<NameAndValue> parseSfUrl(String urlString) {	
		List<NameAndValue> results = new ArrayList<NameAndValue>();
		if(StringUtils.isEmpty(urlString))
			return results;		
		String [] urlValues = urlString.replace("sf:", "").split(";");
		for(String urlValue : urlValues) {
			// A limit of 2 splits on the first '=' only, so values may themselves contain '='.
			String [] urlProperties = urlValue.split("=", 2);
			NameAndValue result = new NameAndValue(urlProperties[0], urlProperties[1]);
			results.add(result);
		}
			
		return results;
	}
	
    /**
     * junitPropertyMap is a field, so repeated calls overwrite the same keys. Its HashMap order
     * makes the property order unspecified. Only values are XML-escaped, since the keys are fixed
     * literals.
     */
    private String createPropertiesStringForJunitXml()
	{ StringBuilder propertyContent = new StringBuilder();
	  Map<String, String> metadataMap = dxProperties.getMetadata();
	  Map<String, String> environmentMap = dxProperties.getEnvironment();
	  
	  // generate property map for the JUnit properties element except connection properties
	  junitPropertyMap.put("projectPath", StringSupport.emptyIfNull(dxProperties.getProjectPath()));
	  junitPropertyMap.put("resultsPath", StringSupport.emptyIfNull(dxProperties.getResultsPath()));
	  junitPropertyMap.put("resultsPathDisposition", StringSupport.emptyIfNull(dxProperties.getResultsPathDisposition()));
	  // Both cache keys carry the same metadata cachePath value; missing maps or values become
	  // empty strings.
	  junitPropertyMap.put("projectCachePath", CollectionSupport.isNullOrEmpty(metadataMap) ? "" : StringSupport.emptyIfNull(metadataMap.get("cachePath")));
	  junitPropertyMap.put("salesforceMetadataCache", CollectionSupport.isNullOrEmpty(metadataMap)? "" : StringSupport.emptyIfNull(metadataMap.get("cachePath")));
	  junitPropertyMap.put("testEnvironment", CollectionSupport.isNullOrEmpty(environmentMap) ? "" : StringSupport.emptyIfNull(environmentMap.get("testEnvironment")));
	  junitPropertyMap.put("webBrowserConfiguration", CollectionSupport.isNullOrEmpty(environmentMap) ? "" : StringSupport.emptyIfNull(environmentMap.get("webBrowserConfig")));
	  junitPropertyMap.put("webBrowserType", CollectionSupport.isNullOrEmpty(environmentMap) ? "" : StringSupport.emptyIfNull(environmentMap.get("webBrowser")));
	  junitPropertyMap.put("testOutputLevel", StringSupport.emptyIfNull(dxProperties.getTestOutputLevel()));
	  junitPropertyMap.put("pluginOutputLevel", StringSupport.emptyIfNull(dxProperties.getPluginOutputlevel()));	
	 
      //generate properties element for the JUnit XML report
	  propertyContent.append("\t<properties>\n");
	  for(Map.Entry<String, String> entry : junitPropertyMap.entrySet())
	  {
		// Each entry is written as one line such as <property name="testEnvironment" value="QA"/>
		// inside the properties element.
		propertyContent.append("\t\t<property name=\"").append(entry.getKey()).append("\" value=\"").append(StringEscapeUtils.escapeXml10(entry.getValue())).append("\"/>\n");
	  }	
	  propertyContent.append("\t</properties>\n");
	
	  return propertyContent.toString();
	}

    // triggering junit reports.
	public void triggerJunitReports() {
		// Needs a finished runTests, since it reads rootExecutionItem and the JUnit state list
		// filled by the run listener; the success message names JUnit.xml inside resultsDirectory.
		boolean xmlSuccessful = TestRunnerSupport.createJunitXMLReport(testProject, rootExecutionItem, resultsDirectory, jUnitTestCaseStateList, createPropertiesStringForJunitXml());

		if (xmlSuccessful) {
			File file = new File(resultsDirectory + File.separator + "JUnit.xml");
			System.out.println("JUnit XML report written successfully." + file.getAbsolutePath());
		}else {
			System.out.println("Failed to create JUnit XML report.");
		}
		}

	/**
	 * Called from both output listeners; during a metadata download the stack stays empty, so
	 * nothing is attached.
	 */
	private void log(Level level, final String logRecordType, long logSequenceNumber, final long parentLogSequenceNumber, String message, final Throwable cause, final TestExecutionLoggingLevel testExecutionLoggingLevel, final TestExecutionState testExecutionState) {
		
		// Attach the entry to the innermost running execution item; entries arriving while none is running are dropped.
		if(!executionItemStack.isEmpty()) {
			TestRunnerSupport.logTestOutputToExecutionItem(executionItemStack.peek(), level, logRecordType, message, cause, testExecutionLoggingLevel, testExecutionState);
		}
	}
}
