package com.elridor.core.testexecution.controller.java;

import com.elridor.core.connection.csv.CsvUrl;
import com.elridor.core.connection.excel.ExcelUrl;
import com.elridor.core.connection.json.JsonUrl;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IHasUriString;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.ISnapshotValueStore;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.java.IdBasedReference;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.ProvarLogRecord;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.java.TestCaseCallImpl;
import com.elridor.core.model.test.java.TestItemSupport;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.ITestFunctionExecutionResult;
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testexecution.common.api.ITestApiReference;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestFunctionInvoker;
import com.elridor.core.testexecution.common.api.ITestItemExecution;
import com.elridor.core.testexecution.common.api.TestItemExecutionStatus;
import com.elridor.core.testexecution.common.java.TestApiReferenceImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.TestExecutionSupport;
import com.elridor.core.testexecution.common.java.ValueManagerImpl;
import com.elridor.core.testexecution.common.java.ValueResolutionContextImpl;
import com.elridor.core.testexecution.controller.api.IParameterValueSourceImplementation;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.core.testexecution.controller.api.ITestExecutionListener;
import com.elridor.core.testexecution.controller.api.TestExecutionContainerState;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The step engine of a test run. It owns the controller-side execution context and value manager,
 * walks a test item's children, resolves each API call's arguments into the parameter scope,
 * invokes the API in the container that holds it, runs the clauses the API asks for (resuming the
 * API after each clause when it asks to be reinvoked), applies the failure behaviour, and reports
 * every item to the listeners under an execution id formed as the test runner forms them:
 * parent id + ':' + the item's id (a test case's file name), + '.' + iteration when iterating.
 */
public class TestExecutionControllerImpl implements ITestExecutionController, ITestFunctionInvoker {

	/** Id of the bundled API that runs its steps even after an earlier step failed. */
	private static final String FINALLY_API_ID = "com.elridor.plugins.bundled.apis.control.Finally";

	private final TestExecutionContainerManagerImpl tecManager;
	private final String projectPath;
	private final ITestFunctionManager testFunctionManager;
	private final ValueManagerImpl valueManager;
	private final TestExecutionContextImpl testExecutionContext;
	private final ValueResolutionContextImpl valueResolutionContext;
	private final Logger testLogger;
	private final IReference runReference;
	private final List<ITestExecutionListener> listeners = new CopyOnWriteArrayList<ITestExecutionListener>();
	/** Execution ids of the items currently running, innermost first. */
	private final Deque<String> executionStack = new ArrayDeque<String>();
	/**
	 * The debugger's requests ("pop", "restart" or "push" and an execution id), in request order.
	 * The paused run applies them when it goes on: popped items run no more of their children,
	 * a restarted item runs its children again, and the pushed items, outermost first, are where
	 * the run goes on; the last one is the item jumped to.
	 */
	private final List<String> pushStack = new ArrayList<String>();
	/** The first execution that the current repositioning left. */
	private ITestItemExecution leftExecution;
	/** Reloaded test cases by absolute file path, used from their next execution on. */
	private final Map<String, ITestCase> hotSwappedTestCases = new HashMap<String, ITestCase>();
	private volatile boolean stopRequested;
	/** Arguments of a test case call, set in the called test case's scope level when it starts. */
	private Map<String, IValue> calledTestCaseArguments;

	public TestExecutionControllerImpl(int runId, TestExecutionContainerManagerImpl tecManager, String projectPath,
			String artifactsPath, IConnectionDetailsProvider connectionDetailsProvider,
			IUiScreenMappingManager uiScreenMappingManager, ITestFunctionManager testFunctionManager,
			ITestArtifactManager testArtifactManager, Map<String, String> runProperties, RunMode runMode,
			IUiRuntimeConfiguration rc, IWebBrowserConfigurationProvider webBrowserConfigurationProvider,
			IBrowserToolingManager browserToolingManager) {
		this.tecManager = tecManager;
		this.projectPath = projectPath;
		this.testFunctionManager = testFunctionManager;

		// Test output of the run, from this side and from every container, goes to the listeners.
		this.testLogger = new Logger("testLogger", null) {
			@Override
			public void log(LogRecord record) {
				fireTestOutputLogged(record);
			}
		};
		this.testLogger.setLevel(Level.ALL);

		this.valueManager = new ValueManagerImpl(null, 0, runId, null);
		this.testExecutionContext = new TestExecutionContextImpl(runId, valueManager, getClass().getClassLoader(),
				rc.getCoreBundlePath(), projectPath, rc.getTestProjectCachePath(), artifactsPath, testLogger,
				connectionDetailsProvider, null, null, null, uiScreenMappingManager, testFunctionManager,
				testArtifactManager, null, rc.getChromeExecutablePath(), rc.getSeleniumLibPath(), rc.getSelectedBrowserConfiguration(), runMode,
				rc.getChromeExtensionPath(), rc.getChromeExtensionConnectUrl(), rc.getPageLoadTimeoutMs(),
				rc.getScriptTimeoutMs(), rc.getDefaultWaitTimeoutMs(), runProperties, null,
				rc.getTableMappingExtensionPath(), webBrowserConfigurationProvider, browserToolingManager,
				rc.getSelectedTestEnvironmentName());
		this.valueResolutionContext = new ValueResolutionContextImpl(testLogger, valueManager, testFunctionManager,
				this, projectPath, false, null);

		// The run's Global scope level is the bottom of the stack on both sides.
		this.runReference = new IdBasedReference(BaseModelFactory.makeIdentifier("run:" + runId));
		nextUpdateSeq();
		valueManager.openScopeLevel(runReference, ValueScope.Global);

		// Container callbacks are answered through this run: connection details come from the
		// context, so the provider the runner sets on it for each item is the one used.
		for (ITestExecutionContainer tec : tecManager.getTestExecutionContainers()) {
			tec.setConnectionDetailsProvider(testExecutionContext);
			tec.setUiScreenMappingManager(uiScreenMappingManager);
			tec.setTestArtifactManager(testArtifactManager);
			tec.setTestLogger(testLogger);
			tec.setWebBrowserConfigurationProvider(webBrowserConfigurationProvider);
			tec.setBrowserToolingManager(browserToolingManager);
		}
	}

	public TestExecutionContextImpl getTestExecutionContext() {
		return testExecutionContext;
	}

	public void addTestExecutionListener(ITestExecutionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void stop() {
		stopRequested = true;
	}

	/**
	 * Ends the run: nothing more is executed, and the run's scope levels are closed.
	 */
	public void shutdown() {
		stopRequested = true;
		valueManager.cleanup(runReference, ValueScope.Global, null);
	}

	// -------------------------------------------------------------------------
	// Execution

	/**
	 * Runs a test item, usually a test case, and reports it and everything under it. When the run
	 * is stopping the item is reported skipped instead.
	 */
	public void executeTestItem(ITestItemExecution testItemExecution, ITestItem testItem, String parentId,
			int indexWithinParent, int iterationIndex, FailureBehaviour failureBehaviour, boolean stopping) {
		if (stopping || stopRequested) {
			fireTestItemExecutionSkipped(testItem, testItemExecution, TestExecutionSupport.STOP_TESTRUN_MSG);
			return;
		}
		executeItem(testItem, testItemExecution, failureBehaviour);
	}

	public ITestItemExecution makeTestItemExecution(ITestItem testItem, String parentId, int indexWithinParent,
			int iterationIndex, String title) {
		return new TestItemExecutionImpl(null, makeExecutionId(parentId, testItem, iterationIndex), parentId,
				indexWithinParent, iterationIndex, title);
	}

	/**
	 * The last id segment is the test case's file name, or else the test item id, as the test
	 * runner names its execution items.
	 */
	private String makeExecutionId(String parentId, ITestItem testItem, int iterationIndex) {
		String segment = Integer.toString(testItem.getTestItemId());
		if (testItem instanceof ITestCase && ((ITestCase) testItem).getAbsoluteFilePath() != null
				&& !((ITestCase) testItem).getAbsoluteFilePath().isEmpty()) {
			segment = new File(((ITestCase) testItem).getAbsoluteFilePath()).getName();
		}
		String id = parentId == null ? segment : parentId + ':' + segment;
		return iterationIndex >= 0 ? id + '.' + iterationIndex : id;
	}

	/**
	 * Runs one item between its starting and ended events. Returns the API execution status that
	 * the enclosing steps act on: FAILED, BREAK and BREAK_AND_FAILED are passed up, SKIPPED when
	 * nothing ran, BUMPED when the debugger repositioned the run away from the item.
	 */
	private TestApiExecutionStatus executeItem(ITestItem testItem, ITestItemExecution execution,
			FailureBehaviour failureBehaviour) {
		if (testItem.isDisabled()) {
			fireTestItemExecutionSkipped(testItem, execution, "The test item is disabled.");
			return TestApiExecutionStatus.SKIPPED;
		}
		while (true) {
			takePush(testItem, execution);
			int[] childCounts = new int[3];
			fireStarting(testItem, execution);
			if (takeRequest("pop", execution)) {
				// Popped while it paused at its start: it never ran.
				fireLeft(testItem, execution, false);
				return TestApiExecutionStatus.BUMPED;
			}
			TestApiExecutionStatus status;
			try {
				if (testItem instanceof ITestCase) {
					status = executeTestCase((ITestCase) testItem, execution, failureBehaviour, childCounts);
				} else if (testItem instanceof IApiCall) {
					status = executeApiCall((IApiCall) testItem, execution, failureBehaviour, childCounts);
				} else if (testItem instanceof TestCaseCallImpl) {
					status = executeTestCaseCall((TestCaseCallImpl) testItem, execution, failureBehaviour, childCounts);
				} else if (testItem instanceof ITestClause) {
					status = executeClauseSteps((ITestClause) testItem, execution, failureBehaviour, childCounts);
				} else {
					testLogger.warning("Test item type is not executable.  Type: " + testItem.getClass().getName()
							+ ", execution id: " + execution.getExecutionId());
					status = TestApiExecutionStatus.SKIPPED;
				}
			} catch (RuntimeException ex) {
				testLogger.log(Level.SEVERE, "Test item execution failed.  Execution id: " + execution.getExecutionId()
						+ ", cause: " + ex, ex);
				status = TestApiExecutionStatus.FAILED;
			}
			if (takeRequest("pop", execution)) {
				// Popped while it or an item under it paused: it runs no more of its children.
				fireLeft(testItem, execution, true);
				return TestApiExecutionStatus.BUMPED;
			}
			boolean restart = takeRequest("restart", execution);
			if (restart || status == TestApiExecutionStatus.BUMPED) {
				// Restarted after its last child, or the run left its children and nothing is pushed
				// under it, as when it is the item jumped to: it runs again from its start.
				fireLeft(testItem, execution, true);
				if (!restart && !hasPushUnder(execution)) {
					fireRepositioned(testItem, execution);
				}
				continue;
			}
			fireEnded(testItem, execution, new TestItemExecutionResultImpl(toItemStatus(status), childCounts[0],
					childCounts[1], childCounts[2]));
			// Paused at its end, the item has already left the runner's stack.
			if (takeRequest("pop", execution)) {
				return TestApiExecutionStatus.BUMPED;
			}
			if (!takeRequest("restart", execution)) {
				return status;
			}
		}
	}

	private TestApiExecutionStatus executeTestCase(ITestCase testCase, ITestItemExecution execution,
			FailureBehaviour failureBehaviour, int[] childCounts) {
		if (execution.getIterationIndex() < 0 && TestItemSupport.hasPopulatedParameterValueSources(testCase)) {
			return executeIterations(testCase, execution, failureBehaviour, childCounts);
		}
		String path = testCase.getAbsoluteFilePath();
		synchronized (hotSwappedTestCases) {
			if (path != null && hotSwappedTestCases.containsKey(path)) {
				testCase = hotSwappedTestCases.remove(path);
			}
		}
		IReference testCaseReference = new IdBasedReference(
				BaseModelFactory.makeIdentifier(path != null ? path : execution.getExecutionId()));
		nextUpdateSeq();
		valueManager.openScopeLevel(testCaseReference, ValueScope.Test);
		try {
			// Read by the TestCaseName / TestCasePath functions and by the test run error lists.
			testExecutionContext.setValue("__currentTestCase.name", testCase.getName(), ValueScope.Test);
			testExecutionContext.setValue("__currentTestCase.absolutePath", path, ValueScope.Test);
			testExecutionContext.setValue("__currentTestCase.relativePath", relativePath(path), ValueScope.Test);
			testExecutionContext.setTestCaseSuccessful(true);
			if (calledTestCaseArguments != null) {
				for (Map.Entry<String, IValue> argument : calledTestCaseArguments.entrySet()) {
					valueManager.setVariable(argument.getKey(), argument.getValue(), ValueScope.Test);
				}
				calledTestCaseArguments = null;
			}

			FailureBehaviour testCaseFailureBehaviour = testCase.getFailureBehaviour() == null
					|| testCase.getFailureBehaviour() == FailureBehaviour.Inherit ? failureBehaviour
							: testCase.getFailureBehaviour();
			if (fireBeforeChildren(testCase, execution)) {
				return TestApiExecutionStatus.BUMPED;
			}
			TestApiExecutionStatus stepsStatus;
			while ((stepsStatus = executeSteps(testCase.getTestSteps(), execution.getExecutionId(),
					testCaseFailureBehaviour, childCounts)) != TestApiExecutionStatus.BUMPED) {
				fireAfterChildren(testCase, execution);
				if (!takeRequest("restart", execution)) {
					break;
				}
				// Restarted after its last step: its steps run again in the same scope, from the
				// pushed step or else from the first.
				fireLeft(testCase, execution, true);
				fireStarting(testCase, execution);
				fireBeforeChildren(testCase, execution);
			}
			return stepsStatus == TestApiExecutionStatus.BUMPED ? stepsStatus
					: isFailure(stepsStatus) ? TestApiExecutionStatus.FAILED : TestApiExecutionStatus.SUCCEEDED;
		} finally {
			nextUpdateSeq();
			valueManager.closeScopeLevel(testCaseReference, ValueScope.Test, null);
		}
	}

	/**
	 * A data-driven test case runs once for each value set of its first populated parameter value
	 * source, with the set under the source's variable name; each run is an iteration item under
	 * the test case's item.
	 */
	private TestApiExecutionStatus executeIterations(ITestCase testCase, ITestItemExecution execution,
			FailureBehaviour failureBehaviour, int[] childCounts) {
		IParameterValueSource source = null;
		for (IParameterValueSource candidate : testCase.getParameterValueSources()) {
			if (source == null && (candidate.getSourceValue() != null
					|| (candidate.getSourceUrlString() != null && !candidate.getSourceUrlString().isEmpty()))) {
				source = candidate;
			}
		}
		Map<String, IValue> callArguments = calledTestCaseArguments;
		calledTestCaseArguments = null;
		if (fireBeforeChildren(testCase, execution)) {
			return TestApiExecutionStatus.BUMPED;
		}
		boolean failed = false;
		int iterationIndex = 0;
		for (IValue valueSet : makeParameterValueSource(source).getValues()) {
			Map<String, IValue> arguments = new HashMap<String, IValue>();
			if (callArguments != null) {
				arguments.putAll(callArguments);
			}
			arguments.put(source.getVariableName(), valueSet);
			calledTestCaseArguments = arguments;
			TestApiExecutionStatus status = executeItem(testCase,
					makeTestItemExecution(testCase, execution.getExecutionId(), 0, iterationIndex++, null), failureBehaviour);
			if (status == TestApiExecutionStatus.BUMPED) {
				return status;
			}
			failed |= status == TestApiExecutionStatus.FAILED;
			countChild(childCounts, status);
		}
		fireAfterChildren(testCase, execution);
		return failed ? TestApiExecutionStatus.FAILED : TestApiExecutionStatus.SUCCEEDED;
	}

	/**
	 * The source's URL scheme picks the implementation: csv:, excel: and json: files, or else an
	 * SQL query.
	 */
	private IParameterValueSourceImplementation makeParameterValueSource(IParameterValueSource source) {
		String url = source.getSourceUrlString() != null && !source.getSourceUrlString().isEmpty() ? source.getSourceUrlString()
				: source.getSourceValue() instanceof IHasUriString ? ((IHasUriString) source.getSourceValue()).getUriString()
						: "";
		if (url.startsWith(CsvUrl.CsvSchemeWithColon)) {
			return new CsvParameterValueSourceImplementation(testFunctionManager, testExecutionContext,
					valueResolutionContext, source);
		} else if (url.startsWith(ExcelUrl.ExcelSchemeWithColon)) {
			return new ExcelParameterValueSourceImplementation(testFunctionManager, testExecutionContext,
					valueResolutionContext, source);
		} else if (url.startsWith(JsonUrl.JsonSchemeWithColon)) {
			return new FileParameterValueSourceImplementation(testFunctionManager, testExecutionContext,
					valueResolutionContext, source);
		}
		return new SqlQueryParameterValueSourceImplementation(testExecutionContext, testExecutionContext,
				valueResolutionContext, source, false);
	}

	/**
	 * Runs the called test case under the call, with the call's arguments as its values under the
	 * parameter names.
	 */
	private TestApiExecutionStatus executeTestCaseCall(TestCaseCallImpl testCaseCall, ITestItemExecution execution,
			FailureBehaviour failureBehaviour, int[] childCounts) {
		ITestCase calledTestCase = testCaseCall.getCalledTestCase();
		if (calledTestCase == null) {
			testLogger.severe("The called test case is not loaded.  Path: " + testCaseCall.getTestCasePath());
			markFailed("The called test case is not loaded.  Path: " + testCaseCall.getTestCasePath());
			return TestApiExecutionStatus.FAILED;
		}
		IReference callReference = new IdBasedReference(BaseModelFactory.makeIdentifier(execution.getExecutionId()));
		testExecutionContext.startTestCaseCall(callReference, nextUpdateSeq());
		try {
			Map<String, IValue> arguments = new HashMap<String, IValue>();
			if (testCaseCall.getArguments() != null) {
				for (IArgument argument : testCaseCall.getArguments()) {
					arguments.put(argument.getParameterId().asString(), TestExecutionSupport.resolveValue(
							testExecutionContext, valueResolutionContext, argument.getValue(), null, null));
				}
			}
			calledTestCaseArguments = arguments;
			if (fireBeforeChildren(testCaseCall, execution)) {
				return TestApiExecutionStatus.BUMPED;
			}
			TestApiExecutionStatus status = executeItem(calledTestCase,
					makeTestItemExecution(calledTestCase, execution.getExecutionId(), 0, -1, calledTestCase.getTitle()),
					failureBehaviour);
			if (status == TestApiExecutionStatus.BUMPED) {
				return status;
			}
			fireAfterChildren(testCaseCall, execution);
			countChild(childCounts, status);
			return status;
		} catch (ValueResolutionFailure | InterruptedException ex) {
			testLogger.severe("Failed to resolve the arguments of the test case call.  Execution id: "
					+ execution.getExecutionId() + ", cause: " + ex.getMessage());
			markFailed(ex.getMessage());
			stopIfInterrupted(ex);
			return TestApiExecutionStatus.FAILED;
		} finally {
			calledTestCaseArguments = null;
			nextUpdateSeq();
			testExecutionContext.endTestCaseCall(callReference, null);
		}
	}

	private String relativePath(String path) {
		if (path == null || projectPath == null) {
			return path;
		}
		String root = new File(projectPath).getAbsolutePath() + File.separator;
		return path.startsWith(root) ? path.substring(root.length()) : path;
	}

	/**
	 * Runs steps in order, from the step pushed under the parent if there is one. After a failure
	 * the remaining steps are skipped when the failure behaviour is Skip, except Finally steps. A
	 * Break ends the steps at once. When the debugger repositions the run away from a step, the
	 * steps go on at the step pushed under the parent, or else end as BUMPED.
	 */
	private TestApiExecutionStatus executeSteps(List<? extends ITestItem> steps, String parentExecutionId,
			FailureBehaviour failureBehaviour, int[] counts) {
		boolean failed = false;
		if (steps == null) {
			return TestApiExecutionStatus.SUCCEEDED;
		}
		for (int index = pushedIndex(steps, parentExecutionId, 0); index < steps.size(); index++) {
			ITestItem step = steps.get(index);
			ITestItemExecution execution = makeTestItemExecution(step, parentExecutionId, index, -1, null);
			if (stopRequested) {
				fireTestItemExecutionSkipped(step, execution, TestExecutionSupport.STOP_TESTRUN_MSG);
				counts[2]++;
				continue;
			}
			if (failed && failureBehaviour == FailureBehaviour.Skip && !isFinally(step)) {
				fireTestItemExecutionSkipped(step, execution, "Skipped because an earlier step failed.");
				counts[2]++;
				continue;
			}
			TestApiExecutionStatus status = executeItem(step, execution, failureBehaviour);
			if (status == TestApiExecutionStatus.BUMPED) {
				index = pushedIndex(steps, parentExecutionId, -1);
				if (index < 0) {
					return status;
				}
				index--;
				failed = false;
				continue;
			}
			failed |= isFailure(status);
			countChild(counts, status);
			if (status == TestApiExecutionStatus.BREAK || status == TestApiExecutionStatus.BREAK_AND_FAILED) {
				return failed ? TestApiExecutionStatus.BREAK_AND_FAILED : TestApiExecutionStatus.BREAK;
			}
		}
		if (failed) {
			return TestApiExecutionStatus.FAILED;
		}
		return counts[0] == 0 && counts[2] > 0 ? TestApiExecutionStatus.SKIPPED : TestApiExecutionStatus.SUCCEEDED;
	}

	private boolean isFinally(ITestItem step) {
		if (!(step instanceof IApiCall) || ((IApiCall) step).getApiRegistryId() == null) {
			return false;
		}
		ITestApi testApi = tecManager.getTestApi(((IApiCall) step).getApiRegistryId());
		return testApi != null && FINALLY_API_ID.equals(testApi.getId().asString());
	}

	/**
	 * Invokes the API with its arguments in a new Local scope level, then runs the clauses it asks
	 * for until it reaches a final status.
	 */
	private TestApiExecutionStatus executeApiCall(IApiCall apiCall, ITestItemExecution execution,
			FailureBehaviour failureBehaviour, int[] childCounts) {
		ITestApi testApi = apiCall.getApiRegistryId() == null ? null : tecManager.getTestApi(apiCall.getApiRegistryId());
		ITestExecutionContainer tec = testApi == null ? null : findTestExecutionContainer(testApi);
		if (tec == null) {
			testLogger.severe("No Test API is registered for the API call.  API id: " + apiCall.getApiRegistryId()
					+ ", execution id: " + execution.getExecutionId());
			markFailed("No Test API is registered for the API call.  API id: " + apiCall.getApiRegistryId());
			return TestApiExecutionStatus.FAILED;
		}
		ITestApiReference apiReference = new TestApiReferenceImpl(tec.getId(), testApi.getId());

		// Child parameters the enclosing API set (e.g. a Switch for its Cases) become parameters
		// of this call.
		Map<String, IValue> inheritedParameters = valueManager.getChildParameterValues();
		testExecutionContext.startApiCall(apiReference, nextUpdateSeq());
		try {
			if (inheritedParameters != null) {
				for (Map.Entry<String, IValue> entry : inheritedParameters.entrySet()) {
					valueManager.setParameterValue(entry.getKey(), entry.getValue());
				}
			}
			resolveArguments(apiCall);
		} catch (ValueResolutionFailure | InterruptedException | RuntimeException ex) {
			testLogger.severe("Failed to resolve the arguments of the API call.  Execution id: "
					+ execution.getExecutionId() + ", cause: " + ex.getMessage());
			markFailed(ex.getMessage());
			stopIfInterrupted(ex);
			testExecutionContext.endApiCall(apiReference, null);
			return TestApiExecutionStatus.FAILED;
		}

		boolean bumped = false;
		try {
			if (fireBeforeChildren(apiCall, execution)) {
				bumped = true;
				return TestApiExecutionStatus.BUMPED;
			}
			List<ITestClause> clauses = apiCall.getTestClauses() == null ? Collections.<ITestClause>emptyList()
					: apiCall.getTestClauses();
			TestApiExecutionStatus status = TestApiExecutionStatus.PENDING;
			TestApiExecutionStatus clauseStatus = TestApiExecutionStatus.NOT_APPLICABLE;
			int clauseIndex = -1;
			int passes = 0;
			while (true) {
				ITestApiExecutionResult result = tec.invokeTestApi(testExecutionContext, apiReference, status,
						clauseStatus, apiCall.isInvokeSetup(), apiCall.isInvokeTeardown(), failureBehaviour,
						apiCall.getGeneratedParameters());
				if (result == null) {
					markFailed("The Test API returned no result.");
					return TestApiExecutionStatus.FAILED;
				}
				TestApiExecutionStatus resultStatus = result.getTestApiExecutionStatus();
				if (resultStatus != TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE
						&& resultStatus != TestApiExecutionStatus.EXECUTE_NEXT_CLAUSE) {
					if (resultStatus == TestApiExecutionStatus.FAILED) {
						markFailed(result.getMessage());
						if (testApi.capturesFailureArtifacts()) {
							tec.captureFailureArtifacts(testExecutionContext, apiReference, apiCall.getGeneratedParameters());
						}
					}
					return resultStatus;
				}

				// A named clause, or else the first / next clause in order.
				ITestClause clause = null;
				if (result.getClauseName() != null) {
					for (int i = 0; i < clauses.size() && clause == null; i++) {
						if (result.getClauseName().equals(clauses.get(i).getName())) {
							clause = clauses.get(i);
							clauseIndex = i;
						}
					}
				} else {
					int next = resultStatus == TestApiExecutionStatus.EXECUTE_FIRST_CLAUSE ? 0 : clauseIndex + 1;
					if (next < clauses.size()) {
						clause = clauses.get(next);
						clauseIndex = next;
					}
				}

				if (clause == null) {
					if (!result.getReinvokeAfterClauseExecution()) {
						return TestApiExecutionStatus.SUCCEEDED;
					}
					// Past the last clause the API is told to stop, as by a Break, so that it ends
					// and its kept instance is released; a missing clause counts as not run.
					clauseStatus = resultStatus == TestApiExecutionStatus.EXECUTE_NEXT_CLAUSE
							? TestApiExecutionStatus.BREAK : TestApiExecutionStatus.NOT_APPLICABLE;
				} else {
					FailureBehaviour clauseFailureBehaviour = result.getFailureBehaviour() == null
							|| result.getFailureBehaviour() == FailureBehaviour.Inherit ? failureBehaviour
									: result.getFailureBehaviour();
					int iterationIndex = testApi.isIterative()
							? (result.getIterationIndex() >= 0 ? result.getIterationIndex() : passes) : -1;
					passes++;
					clauseStatus = executeClause(clause, execution.getExecutionId(), clauseIndex, iterationIndex,
							clauseFailureBehaviour, childCounts);
					if (clauseStatus == TestApiExecutionStatus.BUMPED) {
						// The debugger repositioned the run away from the clause: the API is told
						// to stop, as by a Break, and the call is left too.
						bumped = true;
						if (result.getReinvokeAfterClauseExecution()) {
							tec.invokeTestApi(testExecutionContext, apiReference,
									TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION, TestApiExecutionStatus.BREAK,
									apiCall.isInvokeSetup(), apiCall.isInvokeTeardown(), failureBehaviour,
									apiCall.getGeneratedParameters());
						}
						return clauseStatus;
					}
					if (!result.getReinvokeAfterClauseExecution()) {
						return clauseStatus == TestApiExecutionStatus.FAILED
								|| clauseStatus == TestApiExecutionStatus.BREAK
								|| clauseStatus == TestApiExecutionStatus.BREAK_AND_FAILED ? clauseStatus
										: TestApiExecutionStatus.SUCCEEDED;
					}
				}
				if (stopRequested) {
					clauseStatus = TestApiExecutionStatus.BREAK;
				}
				// Arguments are resolved again for each pass, so a loop's condition sees the values
				// its clause changed.
				try {
					nextUpdateSeq();
					resolveArguments(apiCall);
				} catch (ValueResolutionFailure | InterruptedException | RuntimeException ex) {
					testLogger.severe("Failed to resolve the arguments of the API call.  Execution id: "
							+ execution.getExecutionId() + ", cause: " + ex.getMessage());
					clauseStatus = TestApiExecutionStatus.BREAK_AND_FAILED;
					stopIfInterrupted(ex);
				}
				status = TestApiExecutionStatus.RESUME_AFTER_CLAUSE_EXECUTION;
			}
		} finally {
			if (!bumped) {
				fireAfterChildren(apiCall, execution);
			}
			nextUpdateSeq();
			testExecutionContext.endApiCall(apiReference, null);
		}
	}

	private void resolveArguments(IApiCall apiCall) throws ValueResolutionFailure, InterruptedException {
		if (apiCall.getArguments() != null) {
			for (IArgument argument : apiCall.getArguments()) {
				IValue value = TestExecutionSupport.resolveValue(testExecutionContext, valueResolutionContext,
						argument.getValue(), null, null);
				valueManager.setParameterValue(argument.getParameterId().asString(), value);
			}
		}
	}

	private TestApiExecutionStatus executeClause(ITestClause clause, String parentExecutionId, int indexWithinParent,
			int iterationIndex, FailureBehaviour failureBehaviour, int[] parentCounts) {
		ITestItemExecution execution = makeTestItemExecution(clause, parentExecutionId, indexWithinParent,
				iterationIndex, iterationIndex >= 0 ? clause.getName() + " " + (iterationIndex + 1) : null);
		TestApiExecutionStatus status = executeItem(clause, execution, failureBehaviour);
		countChild(parentCounts, status);
		return status;
	}

	private TestApiExecutionStatus executeClauseSteps(ITestClause clause, ITestItemExecution execution,
			FailureBehaviour failureBehaviour, int[] counts) {
		if (fireBeforeChildren(clause, execution)) {
			return TestApiExecutionStatus.BUMPED;
		}
		TestApiExecutionStatus status = executeSteps(clause.getTestSteps(), execution.getExecutionId(), failureBehaviour,
				counts);
		if (status != TestApiExecutionStatus.BUMPED) {
			fireAfterChildren(clause, execution);
		}
		return status;
	}

	private ITestExecutionContainer findTestExecutionContainer(ITestApi testApi) {
		for (TestExecutionContainerState state : tecManager.getTestExecutionContainerStates()) {
			if (state.getTestApis() != null && state.getTestApis().contains(testApi)) {
				return state.getTestExecutionContainer();
			}
		}
		return null;
	}

	/** An interrupted resolve keeps the thread's interrupt and stops the run. */
	private void stopIfInterrupted(Exception ex) {
		if (ex instanceof InterruptedException) {
			Thread.currentThread().interrupt();
			stop();
		}
	}

	private void markFailed(String message) {
		testExecutionContext.setTestCaseSuccessful(false);
		if (message != null) {
			testExecutionContext.addTestRunErrors(Collections.singletonList(message));
		}
	}

	private int nextUpdateSeq() {
		int seq = testExecutionContext.getCurrentUpdateSeq() + 1;
		testExecutionContext.setCurrentUpdateSeq(seq);
		valueManager.setCurrentUpdateSeq(seq);
		return seq;
	}

	private static boolean isFailure(TestApiExecutionStatus status) {
		return status == TestApiExecutionStatus.FAILED || status == TestApiExecutionStatus.BREAK_AND_FAILED;
	}

	private static TestItemExecutionStatus toItemStatus(TestApiExecutionStatus status) {
		if (isFailure(status)) {
			return TestItemExecutionStatus.FAILED;
		}
		return status == TestApiExecutionStatus.SKIPPED ? TestItemExecutionStatus.SKIPPED
				: TestItemExecutionStatus.SUCCEEDED;
	}

	/**
	 * Counts a child's status into counts: [0] succeeded, [1] failed, [2] skipped.
	 */
	private static void countChild(int[] counts, TestApiExecutionStatus status) {
		counts[isFailure(status) ? 1 : status == TestApiExecutionStatus.SKIPPED ? 2 : 0]++;
	}

	// -------------------------------------------------------------------------
	// Test functions used in step values

	@Override
	public IValue invokeTestFunction(ITestExecutionContext context, IIdentifier testFunctionId, List<IArgument> arguments)
			throws InterruptedException, ValueResolutionFailure {
		return invokeFunctionCall(testFunctionId, arguments);
	}

	/**
	 * Puts the arguments into a new call scope and runs the function in the container that holds
	 * it.
	 */
	@Override
	public IValue invokeFunctionCall(IIdentifier functionId, List<IArgument> arguments)
			throws InterruptedException, ValueResolutionFailure {
		ITestFunction testFunction = tecManager.getTestFunction(functionId);
		TestExecutionContainerState tecState = testFunction == null ? null
				: tecManager.getTestFunctionContainerState(testFunction.getId());
		if (tecState == null) {
			throw new ValueResolutionFailure(null, "No Test Function is registered.  Id: " + functionId.asString());
		}
		IReference reference = new IdBasedReference(testFunction.getId());
		testExecutionContext.startApiCall(reference, nextUpdateSeq());
		try {
			TestExecutionSupport.setFunctionCallParameters(testExecutionContext, testFunctionManager, valueManager,
					testFunction, valueResolutionContext, arguments);
			ITestFunctionExecutionResult result = tecState.getTestExecutionContainer()
					.invokeTestFunction(testExecutionContext, testFunction.getId());
			if (result.getMessage() != null) {
				throw new ValueResolutionFailure(null, result.getMessage());
			}
			return result.getReturnValue();
		} finally {
			nextUpdateSeq();
			testExecutionContext.endApiCall(reference, null);
		}
	}

	// -------------------------------------------------------------------------
	// Values and debugging

	public IValueSnapshot takeValueSnapshot(boolean includeSubstitutions, ISnapshotValueStore snapshotValueStore) {
		return valueManager.takeValueSnapshot(includeSubstitutions, snapshotValueStore);
	}

	/**
	 * The test case is used from its next execution on.
	 */
	public void hotSwapTestCase(ITestCase testCase) {
		synchronized (hotSwappedTestCases) {
			hotSwappedTestCases.put(testCase.getAbsoluteFilePath(), testCase);
		}
	}

	/**
	 * No execution history is kept, so there is nothing to step back to.
	 */
	public boolean canStepBackwards() {
		return false;
	}

	public void stepBackwards() {
	}

	/**
	 * Repositioning requests are recorded here and applied when the paused run goes on.
	 */
	public void restartTestExecutionItem(String executionId) {
		recordRepositionRequest("restart", executionId);
	}

	public void pushTestExecutionItem(String executionId) {
		recordRepositionRequest("push", executionId);
	}

	public void popTestExecutionItem(String executionId) {
		recordRepositionRequest("pop", executionId);
	}

	private void recordRepositionRequest(String kind, String executionId) {
		synchronized (pushStack) {
			pushStack.add(kind + " " + executionId);
		}
		testLogger.fine("Repositioning request.  Request: " + kind + ", execution id: " + executionId);
	}

	private boolean takeRequest(String kind, ITestItemExecution execution) {
		synchronized (pushStack) {
			return pushStack.remove(kind + " " + execution.getExecutionId());
		}
	}

	private boolean hasPushUnder(ITestItemExecution execution) {
		synchronized (pushStack) {
			return pushStack.stream().anyMatch(request -> request.startsWith("push " + execution.getExecutionId() + ':'));
		}
	}

	/**
	 * Index of the step that a push names under the parent, or else the given index.
	 */
	private int pushedIndex(List<? extends ITestItem> steps, String parentExecutionId, int otherwise) {
		synchronized (pushStack) {
			for (int index = 0; index < steps.size(); index++) {
				if (pushStack.contains("push " + makeExecutionId(parentExecutionId, steps.get(index), -1))) {
					return index;
				}
			}
		}
		return otherwise;
	}

	/**
	 * Takes the push of the execution. The last push is the item jumped to: it is reported as the
	 * new position, so the runner resets the items after it and steps to it.
	 */
	private void takePush(ITestItem testItem, ITestItemExecution execution) {
		synchronized (pushStack) {
			if (!takeRequest("push", execution) || pushStack.stream().anyMatch(request -> request.startsWith("push "))) {
				return;
			}
		}
		fireRepositioned(testItem, execution);
	}

	/**
	 * Forgets the recorded requests for the execution's children.
	 */
	public void clearUnexecutedChildren(String executionId) {
		synchronized (pushStack) {
			pushStack.removeIf(request -> request.substring(request.indexOf(' ') + 1).startsWith(executionId + ':'));
		}
	}

	public void dumpExecutionStateStack(String message) {
		synchronized (executionStack) {
			testLogger.fine(message + "  Execution stack: " + executionStack);
		}
	}

	public void dumpPushStack(String message) {
		synchronized (pushStack) {
			testLogger.fine(message + "  Push stack: " + pushStack);
		}
	}

	// -------------------------------------------------------------------------
	// Events

	public void fireTestItemExecutionSkipped(ITestItem testItem, ITestItemExecution testItemExecution, String reason) {
		for (ITestExecutionListener listener : listeners) {
			listener.testItemExecutionSkipped(this, testItem, testItemExecution, reason);
		}
	}

	private void fireStarting(ITestItem testItem, ITestItemExecution execution) {
		synchronized (executionStack) {
			executionStack.push(execution.getExecutionId());
		}
		for (ITestExecutionListener listener : listeners) {
			listener.testItemExecutionStarting(this, testItem, execution);
		}
		for (ITestExecutionListener listener : listeners) {
			listener.testItemExecutionStarted(this, testItem, execution);
		}
	}

	/**
	 * Returns whether the debugger popped the item while it paused before its children.
	 */
	private boolean fireBeforeChildren(ITestItem testItem, ITestItemExecution execution) {
		for (ITestExecutionListener listener : listeners) {
			listener.testItemExecutionBeforeChildren(this, testItem, execution);
		}
		synchronized (pushStack) {
			return pushStack.contains("pop " + execution.getExecutionId());
		}
	}

	/**
	 * An item that a repositioning leaves leaves the runner's stack: not executed when it had not
	 * begun, else restarted, which keeps its counts until it starts again.
	 */
	private void fireLeft(ITestItem testItem, ITestItemExecution execution, boolean begun) {
		if (leftExecution == null) {
			leftExecution = execution;
		}
		for (ITestExecutionListener listener : listeners) {
			if (begun) {
				listener.testItemExecutionRestarted(this, testItem, execution);
			} else {
				listener.testItemExecutionNotExecuted(this, testItem, execution, "The test run was repositioned.");
			}
		}
		synchronized (executionStack) {
			executionStack.remove(execution.getExecutionId());
		}
	}

	private void fireRepositioned(ITestItem testItem, ITestItemExecution execution) {
		for (ITestExecutionListener listener : listeners) {
			listener.testExecutionRepositioned(this, testItem, execution, leftExecution);
		}
		leftExecution = null;
	}

	private void fireAfterChildren(ITestItem testItem, ITestItemExecution execution) {
		for (ITestExecutionListener listener : listeners) {
			listener.testItemExecutionAfterChildren(this, testItem, execution);
		}
	}

	private void fireEnded(ITestItem testItem, ITestItemExecution execution, TestItemExecutionResultImpl result) {
		for (ITestExecutionListener listener : listeners) {
			listener.testItemExecutionEnded(this, testItem, execution, result);
		}
		synchronized (executionStack) {
			executionStack.remove(execution.getExecutionId());
		}
	}

	/**
	 * The listener's arguments are level, record type, sequence number, parent sequence number,
	 * message, cause, logging level and execution state, as the test runner reads them.
	 */
	private void fireTestOutputLogged(LogRecord record) {
		String logRecordType = null;
		long parentSequenceNumber = -1;
		com.elridor.core.model.base.logging.TestExecutionLoggingLevel loggingLevel = null;
		com.elridor.core.model.base.logging.TestExecutionState executionState = null;
		if (record instanceof ProvarLogRecord) {
			ProvarLogRecord provarLogRecord = (ProvarLogRecord) record;
			logRecordType = provarLogRecord.getLogRecordType();
			parentSequenceNumber = provarLogRecord.getParentLogRecordSequenceNumber();
			loggingLevel = provarLogRecord.getTestExecutionLoggingLevel();
			executionState = provarLogRecord.getTestExecutionState();
		}
		for (ITestExecutionListener listener : listeners) {
			listener.testOutputLogged(record.getLevel(), logRecordType, record.getSequenceNumber(), parentSequenceNumber,
					record.getMessage(), record.getThrown(), loggingLevel, executionState);
		}
	}
}
