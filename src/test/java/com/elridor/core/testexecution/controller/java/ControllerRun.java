/*
 * Test harness shared by the step tests. A one-time, synchronized static set-up creates a
 * temporary project directory, a manifest-only jar carrying the test class path, a stub runtime
 * configuration and a GreenMail server, then has a TestExecutionContainerManagerImpl start the
 * container. Each instance wraps a new TestExecutionControllerImpl on that container with its own
 * run id. The builder methods turn step names and argument pairs into an ITestCase, and run()
 * executes it as the root item. A Recorder listener fills results, skipped and log as the
 * controller fires events, so status() and logged() can be queried afterwards. The static state is
 * never reset, so all tests in the JVM share the project directory, the container and the mail
 * server.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.ConnectionDetailsImpl;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.java.TestClauseImpl;
import com.elridor.core.model.test.java.TestModelFactory;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestItemExecution;
import com.elridor.core.testexecution.common.api.ITestItemExecutionResult;
import com.elridor.core.testexecution.common.api.TestItemExecutionStatus;
import com.elridor.core.testexecution.common.java.TestExecutionContainerDescriptorImpl;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.core.testexecution.controller.api.ITestExecutionListener;
import com.elridor.testrunner.support.PortableSupport;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Assert;

/**
 * Runs test cases through a TestExecutionControllerImpl and the bundled plug-in's container JVM,
 * started once from provar-plugin.xml on the class path as the runner starts it, and records the
 * events the controller fires.
 */
class ControllerRun {
	/**
	 * Prefix added to short step names such as "string.Match" or "AssertValues".
	 */
	static final String APIS = "com.elridor.plugins.bundled.apis.";

	/**
	 * Assigned only once the container has been created. startContainer treats a non-null value as
	 * set-up done.
	 */
	private static TestExecutionContainerManagerImpl tecManager;
	private static IUiRuntimeConfiguration runtimeConfiguration;
	private static File projectDir;
	/**
	 * Starts at 1 and is bumped by each constructor, so every controller gets its own run id.
	 */
	private static int nextRunId = 1;
	private static GreenMail greenMail;

	/**
	 * Keyed by execution id and kept in the order the end events arrive, which is the order
	 * status() searches.
	 */
	final Map<String, ITestItemExecutionResult> results = new LinkedHashMap<String, ITestItemExecutionResult>();
	final List<String> skipped = new ArrayList<String>();
	/**
	 * Each entry reads "LEVEL: message". assertPasses uses the whole list as its failure message.
	 */
	final List<String> log = new ArrayList<String>();
	final TestExecutionControllerImpl controller;
	/**
	 * Resolves function names through the container manager. It is given both to the controller
	 * and to the expression parser in value().
	 */
	final ITestFunctionManager functionManager = new ITestFunctionManager() {
		@Override
		public ITestFunction getTestFunction(String name) {
			return tecManager.getTestFunction(BaseModelFactory.makeIdentifier(name));
		}
	};

	/**
	 * The container must exist before the controller is built, because the controller takes
	 * tecManager and projectDir.
	 */
	ControllerRun(IConnectionDetailsProvider connectionDetailsProvider) throws Exception {
		startContainer();
		// Artifacts go under the shared project directory.
		controller = new TestExecutionControllerImpl(nextRunId++, tecManager, projectDir.getAbsolutePath(),
				new File(projectDir, "artifacts").getAbsolutePath(), connectionDetailsProvider, null, functionManager,
				null, new HashMap<String, String>(), RunMode.Run, runtimeConfiguration, null, null);
		// Registered before any run, so that every event of a run is recorded.
		controller.addTestExecutionListener(new Recorder());
	}

	static File projectDir() {
		return projectDir;
	}

	/**
	 * Binds port 0 on the loopback address and closes the socket at once, returning the port the
	 * system chose.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	static GreenMail greenMail() {
		return greenMail;
	}

	/**
	 * Answers the container's connection requests from the given connections, by name.
	 */
	static IConnectionDetailsProvider connections(final Map<String, IConnectionDetails> byName) {
		// All four lookups ignore any extra argument and look up by name only; the identifier form
		// uses its string. An unknown name yields null. The refresh listener methods do nothing.
		return new IConnectionDetailsProvider() {
			@Override
			public IConnectionDetails getConnectionDetails(IIdentifier identifier, boolean searchInheritedProjects) {
				return byName.get(identifier.asString());
			}

			@Override
			public IConnectionDetails getConnectionDetails(String name) {
				return byName.get(name);
			}

			@Override
			public IConnectionDetails getConnectionDetails(String name, boolean externalOnly) {
				return byName.get(name);
			}

			@Override
			public IConnectionDetails getConnectionDetails(String name, String testEnvironmentName) {
				return byName.get(name);
			}

			@Override
			public void addConnectionRefreshPropertyChangeListener(PropertyChangeListener listener) {
			}

			@Override
			public void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener listener) {
			}
		};
	}

	/**
	 * Starts the secure properties as an empty map so that callers can add entries, as the mail
	 * test does with its password.
	 */
	static IConnectionDetails connection(String name, String url) {
		ConnectionDetailsImpl details = new ConnectionDetailsImpl();
		details.setName(name);
		details.setUrlString(url);
		details.setSecureProperties(new HashMap<String, String>());
		return details;
	}

	/**
	 * Being synchronized and returning early once tecManager is set makes this set-up run at most
	 * once per JVM.
	 */
	private static synchronized void startContainer() throws Exception {
		if (tecManager != null) {
			return;
		}
		projectDir = Files.createTempDirectory("hexec-project").toFile();
		// Prefers the class path that Surefire reports and falls back to java.class.path when that
		// property is absent.
		final String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The container bundle is a jar whose manifest puts this class path on the child JVM.
		final File containerJar = new File(projectDir, "container-local.jar");
		StringBuilder manifestClassPath = new StringBuilder();
		for (String entry : classPath.split(File.pathSeparator)) {
			// A manifest Class-Path holds space-separated URLs. File.toURI() ends the URL of an
			// existing directory with "/", so class directories stay directories in the child JVM.
			manifestClassPath.append(new File(entry).toURI().toURL().toExternalForm()).append(' ');
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, manifestClassPath.toString().trim());
		// The jar holds only the manifest, which is written when the stream closes.
		new JarOutputStream(new FileOutputStream(containerJar), manifest).close();
		// The three path getters return the project directory. Every other method returns a
		// default matching its return type: 0L for long, false for boolean, 0 for int, otherwise
		// null. The defaults matter because a proxy returning null for a primitive return type
		// throws a NullPointerException.
		runtimeConfiguration = (IUiRuntimeConfiguration) Proxy.newProxyInstance(ControllerRun.class.getClassLoader(),
				new Class<?>[] { IUiRuntimeConfiguration.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getCoreBundlePath":
					case "getTestProjectPath":
					case "getTestProjectCachePath":
						return projectDir.getAbsolutePath();
					default:
						return method.getReturnType() == long.class ? 0L
								: method.getReturnType() == boolean.class ? false
										: method.getReturnType() == int.class ? 0 : null;
					}
				});
		// The container plug-in resolves to the manifest jar. Any other plug-in resolves to the
		// first class-path entry whose file name starts with its name plus "-", with
		// com.google.gson looked up as "gson". It returns null when nothing matches.
		IPluginPathProvider pluginPathProvider = new IPluginPathProvider() {
			@Override
			public String getPluginPath(String pluginName) {
				if ("com.elridor.core.testexecution.container.local".equals(pluginName)) {
					return containerJar.getAbsolutePath();
				}
				for (String entry : classPath.split(File.pathSeparator)) {
					if (new File(entry).getName().startsWith(pluginName.replace("com.google.gson", "gson") + "-")) {
						return entry;
					}
				}
				return null;
			}

			@Override
			public String getPluginVersion(String pluginName) {
				// Every plug-in is reported with the same fixed version.
				return "1.0.0";
			}
		};
		TestExecutionContainerDescriptorImpl descriptor;
		try (InputStream in = ControllerRun.class.getClassLoader().getResourceAsStream("provar-plugin.xml")) {
			descriptor = PortableSupport.loadPortable(in, TestExecutionContainerDescriptorImpl.class,
					TestExecutionContainerDescriptorImpl.PORTABLE_TAG);
		}
		// The mail steps reach GreenMail over SMTPS/IMAPS; the container JVM trusts its certificate.
		// GreenMail starts after the container: its TLS set-up would otherwise fix this JVM's TLS
		// settings before the container link adjusts them.
		int smtpsPort = freePort();
		int imapsPort = freePort();
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpsPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
				new ServerSetup(imapsPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS) });
		// Publishes the chosen hosts and ports as system properties of this JVM, under keys named
		// for the mail connection type.
		System.setProperty("com.elridor.google.smtpHost", "127.0.0.1");
		System.setProperty("com.elridor.google.smtpPort", String.valueOf(smtpsPort));
		System.setProperty("com.elridor.google.imapHost", "127.0.0.1");
		System.setProperty("com.elridor.google.imapPort", String.valueOf(imapsPort));
		// GreenMail's bundled PKCS12 keystore is loaded only to take its certificate from it.
		KeyStore greenMailKeys = KeyStore.getInstance("PKCS12");
		try (InputStream in = GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12")) {
			greenMailKeys.load(in, "changeit".toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty keystore. A keystore must be loaded before
		// setCertificateEntry can be called.
		trust.load(null, null);
		trust.setCertificateEntry("greenmail", greenMailKeys.getCertificate("greenmail"));
		File trustFile = new File(projectDir, "trust.p12");
		try (FileOutputStream out = new FileOutputStream(trustFile)) {
			trust.store(out, "changeit".toCharArray());
		}
		// These vmArg parameters make the written trust file the container JVM's default trust
		// store. They must be on the descriptor before the container is created below.
		descriptor.addTestExecutionContainerFactoryParameter("vmArg", "-Djavax.net.ssl.trustStore=" + trustFile.getAbsolutePath());
		descriptor.addTestExecutionContainerFactoryParameter("vmArg", "-Djavax.net.ssl.trustStorePassword=changeit");
		descriptor.addTestExecutionContainerFactoryParameter("vmArg", "-Djavax.net.ssl.trustStoreType=PKCS12");

		Logger tecLogger = Logger.getLogger("hexec.tec");
		TestExecutionContainerManagerImpl manager = new TestExecutionContainerManagerImpl();
		manager.createTestExecutionContainer(descriptor, tecLogger, projectDir.getAbsolutePath(), pluginPathProvider,
				new File(projectDir, "artifacts").getAbsolutePath(), RunMode.Run, runtimeConfiguration);
		// If anything above throws, this stays null, and the next constructor runs the whole
		// set-up again.
		tecManager = manager;
		greenMail.start();
		// Nothing else tears down the container or the mail server, so at JVM exit this hook exits
		// each container and stops GreenMail.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (ITestExecutionContainer tec : manager.getTestExecutionContainers()) {
				tec.exit(null);
			}
			greenMail.stop();
		}));
	}

	// -------------------------------------------------------------------------
	// Test case building

	static ITestCase testCase(String fileName, ITestItem... steps) {
		// The name and the path under "tests/" are what TestCaseName() and TestCasePath() report
		// during the run, for example "tests/Functions.testcase". The file itself is never
		// written. The steps run in the order given.
		ITestCase testCase = TestModelFactory.makeTestCase();
		testCase.setName(fileName);
		testCase.setAbsoluteFilePath(new File(projectDir, "tests/" + fileName).getAbsolutePath());
		testCase.setTestItems(Arrays.asList(steps));
		testCase.checkTestItemIds();
		return testCase;
	}

	/**
	 * An API call; args alternate parameter name and value, where a value is either an IValue or
	 * text in the test language ("{x}" is a variable, "{Not(true)}" a function call).
	 */
	IApiCall step(String api, Object... args) throws Exception {
		// Names starting with "com." are taken as already complete. Any other name gets the APIS
		// prefix.
		IApiCall apiCall = TestModelFactory.makeApiCall(api.startsWith("com.") ? api : APIS + api);
		for (int i = 0; i < args.length; i += 2) {
			// Names sit at even indexes and must be Strings, with each value right after its name.
			// An odd-length args array would index past the end.
			apiCall.addArgument(TestModelFactory.makeArgument(value(args[i + 1]), (String) args[i]));
		}
		return apiCall;
	}

	IValue value(Object value) throws Exception {
		// An IValue is used as it is. Anything else must be a String and is parsed as
		// test-language text.
		return value instanceof IValue ? (IValue) value : ExpressionSupport.parse(functionManager, (String) value, false);
	}

	/** A Set Values argument; pairs of value path and value (test-language text). */
	IValue values(String... pathsAndValues) throws Exception {
		// Each entry becomes a named list of valuePath, the parsed value, and valueScope "Test".
		List<IValue> items = new ArrayList<IValue>();
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			List<INamedValue> fields = Arrays.asList(
					ValueFactory.makeNamedValue("valuePath", ValueFactory.makeValue(pathsAndValues[i])),
					ValueFactory.makeNamedValue("value", value(pathsAndValues[i + 1])),
					ValueFactory.makeNamedValue("valueScope", ValueFactory.makeValue("Test")));
			items.add(ValueFactory.makeNamedValueListValue(fields, -1, -1));
		}
		return ValueFactory.makeValueListValue(items);
	}

	IApiCall assertEq(String expected, String actual) throws Exception {
		// Both sides are parsed as test-language text, so a "{...}" reference works in either of
		// them.
		return step("AssertValues", "expectedValue", expected, "actualValue", actual, "comparisonType", "EqualTo");
	}

	/**
	 * Adds a named clause holding the given steps to the call and returns the same call, so it can
	 * be nested inline in testCase().
	 */
	static IApiCall withClause(IApiCall apiCall, String clauseName, ITestItem... steps) {
		ITestClause clause = new TestClauseImpl(clauseName);
		clause.setTestItems(Arrays.asList(steps));
		apiCall.addTestClause(clause);
		return apiCall;
	}

	// -------------------------------------------------------------------------
	// Running

	TestItemExecutionStatus run(ITestCase testCase) {
		// This id must equal the execution id the controller reports when the root item ends,
		// because the result is looked up by it. If no result was recorded, get() returns null and
		// reading its status throws.
		String id = "root:" + new File(testCase.getAbsoluteFilePath()).getName();
		// The results map is read as soon as this call returns.
		controller.executeTestItem(new TestItemExecutionImpl(null, id, "root", 0, -1, null), testCase, "root", 0, -1,
				FailureBehaviour.Skip, false);
		return results.get(id).getTestItemExecutionStatus();
	}

	void assertPasses(ITestCase testCase) {
		Assert.assertEquals(log.toString(), TestItemExecutionStatus.SUCCEEDED, run(testCase));
	}

	/** Status of the item with the given execution id suffix (e.g. ":3" or ":3:4.1"). */
	TestItemExecutionStatus status(String idSuffix) {
		// Returns the first ended item whose id ends with the suffix, or null if none does.
		for (Map.Entry<String, ITestItemExecutionResult> entry : results.entrySet()) {
			if (entry.getKey().endsWith(idSuffix)) {
				return entry.getValue().getTestItemExecutionStatus();
			}
		}
		return null;
	}

	/**
	 * Matches a substring anywhere in a logged "LEVEL: message" line.
	 */
	boolean logged(String text) {
		for (String line : log) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the skipped, ended and output-logged events record anything; all the other callbacks
	 * are left empty.
	 */
	private class Recorder implements ITestExecutionListener {
		@Override
		public void testItemExecutionNotExecuted(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution, String reason) {
		}

		@Override
		public void testItemExecutionSkipped(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution, String reason) {
			skipped.add(testItemExecution.getExecutionId());
		}

		@Override
		public void testItemExecutionStarting(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution) {
		}

		@Override
		public void testItemExecutionStarted(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution) {
		}

		@Override
		public void testItemExecutionRestarted(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution) {
		}

		@Override
		public void testItemExecutionBeforeChildren(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution) {
		}

		@Override
		public void testItemExecutionAfterChildren(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution) {
		}

		@Override
		public void testItemExecutionEnded(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution, ITestItemExecutionResult result) {
			// A repeated execution id replaces the earlier result but keeps its original place in
			// the map.
			results.put(testItemExecution.getExecutionId(), result);
		}

		@Override
		public void testOutputLogged(Level level, String logRecordType, long seq, long parentSeq, String message,
				Throwable cause, TestExecutionLoggingLevel testExecutionLoggingLevel,
				TestExecutionState testExecutionState) {
			// The log list is written only while holding its own lock.
			synchronized (log) {
				log.add(level + ": " + message);
			}
		}

		@Override
		public void testExecutionRepositioned(ITestExecutionController controller, ITestItem testItem,
				ITestItemExecution testItemExecution, ITestItemExecution newTestItemExecution) {
		}

		@Override
		public void closingConnectionState(ITestExecutionController testExecutionController, int runId,
				int scopeLevel, String name, IConnectionState connectionState) {
		}

		@Override
		public void closedConnectionState(ITestExecutionController testExecutionController, int runId,
				int scopeLevel, String name, IConnectionState connectionState) {
		}
	}
}
