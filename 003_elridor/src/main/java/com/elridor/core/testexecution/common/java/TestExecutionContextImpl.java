package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IHasUriString;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.INetworkSettingsProvider;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IProvarValueAdapter;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.ISecretsPasswordProvider;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.api.IVariableValuePathFilter;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IRelationalExpression;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.java.ConnectionDetailsImpl;
import com.elridor.core.model.base.java.ConnectionStateImpl;
import com.elridor.core.model.base.java.IdBasedReference;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.base.java.VariableValueCondition;
import com.elridor.core.model.base.java.VariableValueIndex;
import com.elridor.core.model.base.java.VariableValueProperty;
import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.base.lockmanager.api.LockFactory;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.ui.api.IUiLocatorResolution;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;
import com.elridor.core.model.ui.api.IUiLocatorResolver;
import com.elridor.core.model.ui.api.IUiLocatorResolverProvider;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.support.api.IMessageSupport;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.DateSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.IConnectionHandlerProvider;
import com.elridor.core.testapi.IConnectionStateUpdater;
import com.elridor.core.testapi.IManagedResourceManager;
import com.elridor.core.testapi.ITestApiParameterDetailsProvider;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.api.ITestFunctionInvoker;
import com.elridor.core.testexecution.common.api.IValueDisposalManager;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Java context for a test execution session.
 */
public class TestExecutionContextImpl implements ITestExecutionContext {
	// Run-id - identifies this test run
	private int runId = -1;

	// API Update Sequence
	private int currentUpdateSeq = -1;

	/** Value Manager for variables etc. */
	private ValueManagerImpl valueManager;

	/** Classloader to use for loading classes. */
	private ClassLoader classLoader;

	/** Path to the test Artifacts. */
	private String artifactsPath;

	/** Project path. */
	private String testProjectPath;

	/** Core Bundle path. */
	private String coreBundlePath;

	/** Project cache path. */
	private String testProjectCachePath;

	/** Test logger. */
	private Logger testLogger;

	// Browser Configuration
	private ISelectedBrowserConfiguration selectedBrowserConfiguration;

	/** Test environment name */
	private String selectedTestEnvironmentName;

	/** Connection details provider. */
	private IConnectionDetailsProvider connectionDetailsProvider;

	/** Web Browser URL and Configuration provider. */
	private IWebBrowserConfigurationProvider webBrowserConfigProvider;

	/** Parameter details provider. */
	private ITestApiParameterDetailsProvider parameterDetailsProvider;

	/** Connection handler provider. */
	private IConnectionHandlerProvider connectionHandlerProvider;

	/** UI locator resolver provider. */
	private IUiLocatorResolverProvider locatorResolverProvider;

	/** Connection state updater. */
	private IConnectionStateUpdater connectionStateUpdater;

	/** Managed Resource Manager. */
	private IManagedResourceManager managedResourceManager;

	/** Screen mapping manager. */
	private IUiScreenMappingManager uiScreenMappingManager;

	/** Test Function manager. */
	private ITestFunctionManager testFunctionManager;

	/** Test Artifact manager. */
	private ITestArtifactManager testArtifactManager;

	/** Failure behaviour for the current test step. */
	private FailureBehaviour failureBehaviour;

	/** Path to the ChromeDriver executable. */
	private String chromeExecutablePath;

	/** Flag to indicate support for the Expression API is available. */
	private Boolean expressionSupportAvailable = null;

	/** Flag to indicate if any errors are encountered during test run. */
	private boolean errorsEncountered = false;

	/** The mode the test is being executed in. */
	private RunMode runMode = RunMode.Run;

	/** For chrome, the path of the session's extension. */
	private String chromeExtensionPath;

	/**
	 * For chrome using the chrome extension - the URL to connect the extension to.
	 */
	private String chromeExtensionConnectUrl;

	/** Stack of parent LogRecord sequence numbers. */
	private Stack<Long> parentLogRecordStack;

	/** Map of LogRecord sequence numbers to their state. */
	private Map<Long, TestExecutionState> provarLogRecordWithStateMap;

	/** Flag to indicate if test case is executed successfully */
	private boolean testCaseSuccessful;

	/** The Page Load Timeout. */
	private long pageLoadTimeoutMs = 0;
	/** The Script Timeout. */
	private long scriptTimeoutMs = 0;
	/** The Default Wait Timeout. */
	private long defaultWaitTimeoutMs = 0;

	/**
	 * The run time configuration properties
	 */
	private Map<String, String> runTimeConfigurationProperties;

	/**
	 * Object representing a mutex for synchronized blocks of code in API functions
	 */
	private Object testExecutionMutex = new Object();

	/**
	 * Set of available Chrome browser profiles
	 */
	private Set<String> availableChromeProfiles = new HashSet<String>();

	// Browser Tooling
	private IBrowserToolingManager browserToolingManager;

	// Synchronization
	private ILockManager lockManager;

	/** A map to store test run errors */
	private Map<String, List<String>> testRunErrors;

	// -------------------------------------------------------------------------
	/**
	 * Standard constructor.
	 * 
	 * @param runId                       ID of the current test run
	 * @param variableManager             Manager for variable values.
	 * @param classLoader
	 * @param testProjectPath
	 * @param testProjectCachePath
	 * @param artifactsPath                   Path where test artifacts
	 *                                        are to be stored.
	 * @param testLogger
	 * @param connectionDetailsProvider
	 * @param connectionHandlerProvider
	 * @param locatorResolutionProvider
	 * @param connectionStateUpdater
	 * @param managedResourceManager           Manager for the test session Managed
	 *                                        Resources.
	 * @param uiScreenMappingManager           Manages UI Screen Mappings
	 * @param testFunctionManager              Manages Test Function implementations
	 * @param parameterDetailsProvider         Provides parameter details given a
	 *                                        parameter name
	 * @param testArtifactManager
	 * @param chromeExecutablePath             Path to the ChromeDriver executable.
	 * @param chromeExtensionPath              Path to the test session's Chrome
	 *                                        extension.
	 * @param chromeExtensionConnectUrl        URL to connect a Chrome extension to.
	 * @param selectedBrowserConfiguration     User Browser Configuration
	 * @param pageLoadTimeoutMs
	 * @param scriptTimeoutMs
	 * @param defaultWaitTimeoutMs
	 * @param runTimeConfigurationProperties
	 * @param browserToolingManager            Browser tooling manager
	 * @param selectedTestEnvironmentName
	 */
	public TestExecutionContextImpl(int runId, ValueManagerImpl variableManager, ClassLoader classLoader,
			String coreBundlePath, String testProjectPath, String testProjectCachePath, String artifactsPath,
			Logger testLogger, IConnectionDetailsProvider connectionDetailsProvider,
			IConnectionHandlerProvider connectionHandlerProvider, IConnectionStateUpdater connectionStateUpdater,
			IManagedResourceManager managedResourceManager, IUiScreenMappingManager uiScreenMappingManager,
			ITestFunctionManager testFunctionManager, ITestArtifactManager testArtifactManager,
			ITestApiParameterDetailsProvider parameterDetailsProvider, String chromeExecutablePath,
			String seleniumLibPath, ISelectedBrowserConfiguration selectedBrowserConfiguration, RunMode runMode,
			String chromeExtensionPath, String chromeExtensionConnectUrl, final long pageLoadTimeoutMs,
			final long scriptTimeoutMs, final long defaultWaitTimeoutMs,
			Map<String, String> runTimeConfigurationProperties, IUiLocatorResolverProvider locatorResolutionProvider,
			String tableMappingExtensionPath, IWebBrowserConfigurationProvider webBrowserConfigProvider,
			IBrowserToolingManager browserToolingManager, String selectedTestEnvironmentName) {
		this.runId = runId;
		this.valueManager = variableManager;
		this.classLoader = classLoader;
		this.coreBundlePath = coreBundlePath;
		this.testProjectPath = testProjectPath;
		this.testProjectCachePath = testProjectCachePath;
		this.artifactsPath = artifactsPath;
		this.testLogger = testLogger;
		this.connectionDetailsProvider = connectionDetailsProvider;
		this.parameterDetailsProvider = parameterDetailsProvider;
		this.connectionHandlerProvider = connectionHandlerProvider;
		this.connectionStateUpdater = connectionStateUpdater;
		this.managedResourceManager = managedResourceManager;
		this.uiScreenMappingManager = uiScreenMappingManager;
		this.testFunctionManager = testFunctionManager;
		this.testArtifactManager = testArtifactManager;
		this.chromeExecutablePath = chromeExecutablePath;
		this.tableMappingExtensionPath = tableMappingExtensionPath;
		this.seleniumLibPath = seleniumLibPath;
		this.selectedBrowserConfiguration = selectedBrowserConfiguration;
		this.runMode = runMode;
		this.chromeExtensionPath = chromeExtensionPath;
		this.chromeExtensionConnectUrl = chromeExtensionConnectUrl;
		this.pageLoadTimeoutMs = pageLoadTimeoutMs;
		this.scriptTimeoutMs = scriptTimeoutMs;
		this.defaultWaitTimeoutMs = defaultWaitTimeoutMs;
		this.locatorResolverProvider = locatorResolutionProvider;
		this.runTimeConfigurationProperties = runTimeConfigurationProperties;
		this.webBrowserConfigProvider = webBrowserConfigProvider;
		this.browserToolingManager = browserToolingManager;
		this.selectedTestEnvironmentName = selectedTestEnvironmentName;
	}

	/**
	 * Returns the ID of the current test run.
	 * 
	 * @return ID of the current test run.
	 */
	@Override
	public int getRunId() {
		return runId;
	}

	/**
	 * Gets the test artifact manager.
	 * 
	 * @return Test Artifact Manager
	 */
	@Override
	public ITestArtifactManager getTestArtifactManager() {
		return testArtifactManager;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the current update sequence number(s).
	 * 
	 * <p>
	 * The update sequence is used to manage references to values, connections etc.
	 * A value/connection is created/updated at the current sequence, and accessing
	 * it in outer scopes must not have a higher sequence.
	 * 
	 * @return
	 */
	@Override
	public int getCurrentUpdateSeq() {
		return currentUpdateSeq;
	}

	/**
	 * Sets the current update sequence number(s).
	 * 
	 * @param seq
	 */
	public void setCurrentUpdateSeq(int seq) {
		// Keeps the value manager's update sequence in step with this context's.
		currentUpdateSeq = seq;
		valueManager.setCurrentUpdateSeq(currentUpdateSeq);
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the Value Manager for storing and accessing test variable values.
	 * 
	 * @return Variable state for the test session.
	 */
	public IValueManager getValueManager() {
		return valueManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elridor.core.testapi.ITestExecutionContext#getMessageSupport()
	 */
	@Override
	public IMessageSupport getMessageSupport() {
		// Always throws; this context provides no message support.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	// -------------------------------------------------------------------------
	/**
	 * Sets the reference of the test execution container currently being executed.
	 * 
	 * @param executingTestExecutionContainerReference Reference to the test
	 *                                                 execution container
	 *                                                 currently being executed, or
	 *                                                 null if no container is
	 *                                                 currently being executed.
	 */
	public void setExecutingTestExecutionContainerReference(IReference executingTestExecutionContainerReference) {
		// Tolerates a context built without a value manager.
		if (valueManager != null) {
			valueManager.setExecutingTestExecutionContainerReference(executingTestExecutionContainerReference);
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Called when an API call begins.
	 * 
	 * @param apiReference     Reference to the API being called.
	 * @param currentUpdateSeq The current update sequence number of the test
	 *                         execution.
	 */
	public void startApiCall(IReference apiReference, int currentUpdateSeq) {
		// The update sequence is set on both this context and the value manager before the scope
		// opens, so the two agree at the start of the call.
		this.currentUpdateSeq = currentUpdateSeq;
		this.valueManager.setCurrentUpdateSeq(this.currentUpdateSeq);
		this.valueManager.openScopeLevel(apiReference, ValueScope.Local);
	}

	/**
	 * Called when an API call ends.
	 * 
	 * @param apiReference         Reference to the API call returning.
	 * @param valueDisposalManager
	 */
	public void endApiCall(IReference apiReference, IValueDisposalManager valueDisposalManager) {
		// Closes the local scope opened by startApiCall for the same reference. The two calls must
		// be paired.
		this.valueManager.closeScopeLevel(apiReference, ValueScope.Local, valueDisposalManager);
	}

	// -------------------------------------------------------------------------
	/**
	 * Called when an Test Case call begins.
	 * 
	 * @param apiReference     Reference to the Test Case being called.
	 * @param currentUpdateSeq The current update sequence number of the test
	 *                         execution.
	 */
	public void startTestCaseCall(IReference apiReference, int currentUpdateSeq) {
		// This follows the same steps as startApiCall and also opens a Local scope level.
		this.currentUpdateSeq = currentUpdateSeq;
		this.valueManager.setCurrentUpdateSeq(this.currentUpdateSeq);
		this.valueManager.openScopeLevel(apiReference, ValueScope.Local);
	}

	/**
	 * Called when an Test Case call ends.
	 * 
	 * @param apiReference         Reference to the Test Case call returning.
	 * @param valueDisposalManager
	 */
	public void endTestCaseCall(IReference apiReference, IValueDisposalManager valueDisposalManager) {
		// Closes the local scope opened by startTestCaseCall for the same reference.
		this.valueManager.closeScopeLevel(apiReference, ValueScope.Local, valueDisposalManager);
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets a named value.
	 * 
	 * @param name         Name to look up in the current variable scope.
	 * @param defaultValue Default value to return if the variable is not found, or
	 *                     is null.
	 * @return Value of the named variable, or defaultValue if not found or null.
	 */
	@Override
	public Object getValue(String name, Object defaultValue) {
		return getValue(name, defaultValue, false);
	}

	/**
	 * Gets a named value.
	 * 
	 * @param name               Name to look up in the current variable scope.
	 * @param defaultValue       Default value to return if the variable is not
	 *                           found, or is null.
	 * @param searchParentScopes True to also search parent scopes for the
	 *                           variable.
	 * @return Value of the named variable, or defaultValue if not found or null.
	 */
	public Object getValue(String name, Object defaultValue, boolean searchParentScopes) {
		// An empty or null name returns null, not defaultValue.
		if (StringUtils.isEmpty(name)) {
			return null;
		}

		// Optimisation - avoid the overhead of an expression evaluation if the
		// name includes no child paths.
		String[] paths = name.split("\\.");
		// A name with no dot is looked up directly as a variable name. This includes names with
		// brackets, so "list[0]" is looked up literally here, unlike in setValue.
		if (paths.length == 1) {
			return valueManager.getVariable(paths[0], defaultValue, searchParentScopes);
		}

		IValue parsedValue;
		try {
			parsedValue = ExpressionSupport.parse(testFunctionManager, ExpressionSupport.encloseExpression(name),
					false);
		} catch (ExpressionSupport.ExpressionError e) {
			// A parse error or an unsupported expression returns null, not defaultValue.
			testLogger.severe(
					new StringBuilder("Error parsing expression.  Expression: ").append(name).append(", cause: ")
							.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			return null;
		}

		if (!(parsedValue instanceof IVariableValue)) {
			testLogger.severe(new StringBuilder(
					"Unsupported expression type - only VariableValues are currently supported.  Expression: ")
							.append(name).append(", type: ").append(parsedValue == null ? "null"
									: parsedValue.getClass().getCanonicalName())
							.toString());
			return null;
		}

		IVariableValue variableValue = (IVariableValue) parsedValue;
		// This context has no logger, function invoker or tracing. It is only used to read
		// variables, fields and filters.
		IValueResolutionContext vrc = new ValueResolutionContextImpl(null, valueManager, testFunctionManager, null,
				testProjectPath, false, null);

		Object root = null;
		for (IVariableValuePath path : variableValue.getPaths()) {
			Object childValue;
			// The first path element is a variable name, and every later element is a field of the
			// value reached so far. root is never null after the first pass, because a null child
			// returns early.
			if (root == null) {
				childValue = vrc.getVariable(path.getElementName());
			} else {
				try {
					childValue = vrc.getField(variableValue, root, path.getElementName());
				} catch (ValueResolutionFailure e) {
					testLogger.severe(
							new StringBuilder("Error resolving value expression.  Expression: ").append(name).append(", cause: ")
									.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					// Resolution failures and interrupts are logged and yield defaultValue.
					return defaultValue;
				} catch (InterruptedException e) {
					testLogger.severe(
							new StringBuilder("Error resolving value expression.  Expression: ").append(name).append(", cause: ")
									.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					return defaultValue;
				}
			}
			// Any missing link in the chain yields defaultValue, so "a.b.c" with no "b" returns
			// defaultValue rather than null.
			if (childValue == null) {
				return defaultValue;
			}

			if (path.getFilter() != null) {
				try {
					childValue = vrc.applyFilter(variableValue, childValue, path.getFilter(), false, false);
				} catch (ValueResolutionFailure e) {
					testLogger.severe(
							new StringBuilder("Error resolving value expression filter.  Expression: ").append(name)
									.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					return defaultValue;
				} catch (InterruptedException e) {
					testLogger.severe(
							new StringBuilder("Error resolving value expression filter.  Expression: ").append(name)
									.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					return defaultValue;
				}
			}
			if (childValue == null) {
				return defaultValue;
			}

			root = childValue;
		}

		// Model values are unwrapped to their Java form through the value manager. Other objects
		// are returned as found.
		if (root instanceof IValue) {
			return valueManager.extractValue(((IValue) root).getValueId(), null, null);
		}

		return root;
	}

	/**
	 * Stores a value in the current scope.
	 * 
	 * @param name  Name of the value to store.
	 * @param value Value to store. A Java object, or an IValue.
	 * @param scope Value scope to use when creating the variable
	 */
	@Override
	public void setValue(String name, Object value, ValueScope scope) {
		if (StringUtils.isEmpty(name)) {
			LoggingSupport.logError(this, "test.def.sf.conn.error.errorStoreValue", null, name, value);
			return;
		}

		IValueResolutionContext vrc = new ValueResolutionContextImpl(null, valueManager, null, null, testProjectPath,
				false, null);

		// Optimisation - avoid the overhead of an expression evaluation if the
		// name includes no child paths.
		String[] paths = name.split("\\.");
		// Plain names with no dots or brackets skip expression parsing. A name already bound in
		// another scope keeps that scope, with a warning, so the existing variable is updated
		// rather than a second one being created in the requested scope.
		if (paths.length == 1 && name.indexOf('[') < 0) {
			ValueScope existingScope = valueManager.getValueScope(name);
			if (existingScope != null && existingScope != scope) {
				LoggingSupport.logWarning(this, "test.def.sf.conn.warning.valueAlreadyExists", null, name, scope,
						existingScope);
				scope = existingScope;
			}
			valueManager.setVariable(name, value, scope);
			return;
		}

		IValue parsedValue;
		try {
			parsedValue = ExpressionSupport.parse(null, ExpressionSupport.encloseExpression(name), false);
		} catch (ExpressionSupport.ExpressionError e) {
			LoggingSupport.logError(this, "test.def.sf.conn.error.parsingExpression", e, name);
			return;
		}

		// Only plain variable paths can be assigned to. Any other expression type is logged and
		// ignored.
		if (!(parsedValue instanceof IVariableValue)) {
			LoggingSupport.logError(this, "test.def.sf.conn.error.unsupportedExpression", null, name,
					parsedValue == null ? "null" : parsedValue.getClass().getCanonicalName());
			return;
		}

		IVariableValue variableValue = (IVariableValue) parsedValue;

		String topLevelPath = null;
		Object topLevelValue = null;
		ValueScope topLevelScope = null;

		Object parentValue = null;
		for (IVariableValuePath path : variableValue.getPaths()) {
			// This is an identity check against the last path object, and it decides where the
			// value itself is placed.
			final boolean lastPath = path == CollectionSupport.last(variableValue.getPaths());

			Object childValue;
			if (parentValue == null) {
				childValue = vrc.getVariable(path.getElementName());
				if (childValue != null) {
					topLevelScope = valueManager.getValueScope(path.getElementName());
				}
			} else {
				try {
					childValue = vrc.getField(variableValue, parentValue, path.getElementName());
				} catch (ValueResolutionFailure e) {
					LoggingSupport.logError(this, "test.def.sf.conn.error.resolveValueExpression", e, name);
					return;
				} catch (InterruptedException e) {
					LoggingSupport.logError(this, "test.def.sf.conn.error.resolveValueExpression", e, name);
					return;
				}
			}

			// Captures the first element reached, before any filter replaces childValue. When it
			// is null here, it is set further down once a new container has been made for it.
			if (topLevelValue == null) {
				topLevelValue = childValue;
				topLevelPath = path.getElementName();
			}

			if (path.getFilter() != null) {
				// Only the last element's filter is a write target: an index writes into a value
				// list and a string key writes into a named value list. Filters on earlier
				// elements are applied as reads further down.
				if (lastPath) {
					// A relational condition can select any number of rows, so it names no single
					// slot to write to. A name ending in one is logged and nothing is stored.
					if (isWhereFilter(path.getFilter())) {
						LoggingSupport.logError(this, "test.def.sf.conn.error.resolveValueExpressionFilter", null,
								name);
						return;
					}

					Object filterValue = getFilterValue(vrc, variableValue, childValue, path.getFilter());
					// A numeric key on an existing list, or on a missing element. A missing
					// element gets a new list, which is stored in the value manager and attached
					// to the parent before the write.
					if ((filterValue instanceof BigDecimal) && ((childValue instanceof IValueListValue)
							|| (childValue == null))) {
						// Store value in an IValueListValue.
						final int index = ((BigDecimal) filterValue).intValue();
						IValueListValue valueListValue;
						if (childValue instanceof IValueListValue) {
							valueListValue = (IValueListValue) childValue;
						} else {
							valueListValue = ValueFactory.makeValueListValue();
							valueManager.storeValue(valueListValue);
							addToParent(parentValue, path.getElementName(), valueListValue, scope);
						}
						// An index inside the list overwrites that slot. Any index at or past the
						// end appends once, so writing [5] to a two-item list puts the value at
						// position 2, not position 5.
						if (index < CollectionSupport.size(valueListValue.getValues())) {
							valueListValue.set(index, value);
						} else {
							valueListValue.add(value);
						}
						return;
					} else if ((filterValue instanceof String) && ((childValue instanceof INamedValueListValue)
							|| (childValue == null))) {
						// Store value in an INamedValueListValue
						INamedValueListValue namedValueListValue;
						// A string key on an existing or missing named list; the value is written
						// under that key with put.
						if (childValue instanceof INamedValueListValue) {
							namedValueListValue = (INamedValueListValue) childValue;
						} else {
							namedValueListValue = ValueFactory.makeNamedValueListValue();
							valueManager.storeValue(namedValueListValue);
							addToParent(parentValue, path.getElementName(), namedValueListValue, scope);
						}
						namedValueListValue.put((String) filterValue, value);
						return;
					} else {
						// Any other combination, such as an index on a named list, a key on a
						// plain value, or a filter that gave no primitive key, is logged and
						// nothing is stored.
						LoggingSupport.logError(this, "test.def.sf.conn.error.resolveValueExpressionType", null, name,
								path.getElementName());
						return;
					}
				}

				// Filters on intermediate elements narrow the current element before the walk
				// descends, as in getValue.
				try {
					childValue = vrc.applyFilter(variableValue, childValue, path.getFilter(), false, false);
				} catch (ValueResolutionFailure e) {
					LoggingSupport.logError(this, "test.def.sf.conn.error.resolveValueFilterExpression", e, name);
					return;
				} catch (InterruptedException e) {
					LoggingSupport.logError(this, "test.def.sf.conn.error.resolveValueFilterExpression", e, name);
					return;
				}
			}

			// The && binds tighter than ||, so this block runs in two cases: always on the last
			// path, or on an intermediate element that is missing and has no filter. A missing
			// intermediate element becomes a new named value list so that later elements have
			// somewhere to go. For "a.b.c" where "a" exists but has no "b", "b" is created under
			// "a", and "c" is then stored inside it.
			if ((childValue == null) && (path.getFilter() == null) || lastPath) {
				if (lastPath) {
					childValue = value;
				} else {
					final INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();
					valueManager.storeValue(nvlv);
					childValue = nvlv;
				}

				// Map parents take the raw value. Named value list parents take a named value
				// wrapping it. A parent of any other type is left unchanged.
				if (parentValue instanceof Map) {
					Map parentMap = (Map) parentValue;
					parentMap.put(path.getElementName(), childValue);
				} else if (parentValue instanceof INamedValueListValue) {
					INamedValueListValue rootNvlv = (INamedValueListValue) parentValue;
					INamedValue nv = ValueFactory.makeNamedValue(path.getElementName(),
							valueManager.makeValue(childValue));
					valueManager.storeValue(nv);
					rootNvlv.addNamedValue(nv);
				}
			}

			// Move on to next element of path
			parentValue = childValue;

			// Reached when the top-level variable did not exist. The container created above
			// becomes the value stored under the first path name, so "x.y" with no "x" creates "x"
			// as a new named value list.
			if (topLevelValue == null) {
				topLevelValue = childValue;
				topLevelPath = path.getElementName();
			}
		}

		if (topLevelValue instanceof Map) {
			; // No need to change the value.
		} else {
			final boolean isList = topLevelValue instanceof List;
		}
		// The whole tree is written back through its top-level name. An existing top-level
		// variable keeps the scope it already had, and a new one takes the requested scope.
		valueManager.setVariable(topLevelPath, topLevelValue, topLevelScope == null ? scope : topLevelScope);
	}

	private void addToParent(Object parentValue, String childName, IValue childValue, ValueScope scope) {
		// Attaches a newly created container. With no parent it becomes a top-level variable in
		// the given scope; under a named value list it is put by name. Any other parent type
		// leaves the container unattached.
		if (parentValue == null) {
			// Top-level variable.
			valueManager.setVariable(childName, childValue, scope);
		} else if (parentValue instanceof INamedValueListValue) {
			INamedValueListValue nvlv = (INamedValueListValue) parentValue;
			nvlv.put(childName, childValue);
		}
	}

	private Object getFilterValue(IValueResolutionContext vrc, IVariableValue variableValue, Object parentValue,
			IVariableValuePathFilter filter) {
		IValue value = null;

		// Turns a path filter into the key it stands for: the index value, the property name, or
		// the resolved condition. Only primitive results count. Anything else, or a condition that
		// failed to resolve, gives null, which setValue reports as an unsupported type.
		if (filter instanceof VariableValueIndex) {
			VariableValueIndex vvi = (VariableValueIndex) filter;
			value = vvi.getIndexValue();
		} else if (filter instanceof VariableValueProperty) {
			VariableValueProperty vvp = (VariableValueProperty) filter;
			value = vvp.getPropertyName();
		} else if (filter instanceof VariableValueCondition) {
			VariableValueCondition vvc = (VariableValueCondition) filter;
			try {
				value = vrc.resolveValue(vvc.getCondition());
			} catch (Exception e) {
				// Resolution errors are logged and leave the result null rather than being thrown.
				testLogger.severe(new StringBuilder("Error resolving value expression filter.  cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			}
		}

		if (value instanceof IPrimitiveValue) {
			IPrimitiveValue pv = (IPrimitiveValue) value;
			return pv.getValue();
		}

		return null;
	}

	private boolean isWhereFilter(IVariableValuePathFilter filter) {
		if (!(filter instanceof VariableValueCondition)) {
			return false;
		}
		VariableValueCondition vvc = (VariableValueCondition) filter;
		// Only conditions built from a relational expression count; index and property filters
		// never do.
		return (vvc.getCondition() instanceof IRelationalExpression);
	}

	// -------------------------------------------------------------------------
	/**
	 * Sets the child scope value of a parameter. The Name of the parameter must
	 * match the parameter name in the API.
	 * 
	 * @param name  Name of the parameter to configure. Must match the parameter
	 *              name in the API.
	 * @param value Value of the parameter. A javabean class, or an IValue.
	 */
	@Override
	public void setChildParameter(String name, Object value) {
		valueManager.setChildParameter(name, value);
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the classloader to use to load implementation classes for Java-based
	 * API's.
	 * 
	 * @return Classloader to use when loading classes.
	 */
	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	// -------------------------------------------------------------------------
	/**
	 * Writes a line to a test artifact.
	 * 
	 * <p>
	 * Any missing parent folders of the artifact path are created as required.
	 * 
	 * <p>
	 * NB: Each invocation opens the file, and closes it again.
	 * 
	 * @param relativePath Path of the artifact, relative to the artifacts path.
	 * @param data         Line of data to write to the artifact.
	 * @param append       True to append to an existing artifact.
	 * @return Absolute path of the artifact file.
	 */
	@Override
	public String writeTestArtifactLine(String relativePath, String data, boolean append) {
		File artifactFile = new File(artifactsPath, relativePath);

		// Missing folders are created first, since FileWriter cannot create a file in a folder
		// that does not exist.
		artifactFile.getParentFile().mkdirs();

		try (FileWriter artifactWriter = new FileWriter(artifactFile, append)) {
			artifactWriter.write(data);
			// Each call writes exactly one line ending in '\n', whatever the platform line
			// separator is.
			artifactWriter.write('\n');

			return artifactFile.getAbsolutePath();
		} catch (Exception ex) {
			// Any failure, not only an IOException, is wrapped in a TestError.
			throw new TestError(ex, this, "writeTestArtifact",
					"IOException writing test artifact.  Path: {1}, messages: {2}.", artifactFile.getAbsolutePath(),
					MessageSupport.getExceptionClassesAndMessages(ex));
		}
	}

	@Override
	public List<String> readTestArtifactLines(String relativePath) {
		File artifactFile = new File(artifactsPath, relativePath);

		// A missing artifact returns null, while an existing empty file returns an empty list.
		if (!artifactFile.exists()) {
			return null;
		}

		List<String> result = new ArrayList<>();

		// FileReader decodes with the platform default charset.
		try (BufferedReader artifactReader = new BufferedReader(new FileReader(artifactFile))) {
			String line = artifactReader.readLine();
			while (line != null) {
				result.add(line);
				line = artifactReader.readLine();
			}
		} catch (Exception ex) {
			throw new TestError(ex, this, "readTestArtifact",
					"IOException writing test artifact.  Path: {1}, messages: {2}.", artifactFile.getAbsolutePath(),
					MessageSupport.getExceptionClassesAndMessages(ex));
		}

		return result;
	}

	/**
	 * Sets the Test logger to be used
	 */
	public void setTestLogger(Logger testLogger) {
		this.testLogger = testLogger;
	}

	/**
	 * Gets the test logger.
	 * 
	 * @return Test logger.
	 */
	@Override
	public Logger getTestLogger() {
		return testLogger;
	}

	// -------------------------------------------------------------------------
	/**
	 * Fetches URL/file contents.
	 * 
	 * @param urlString
	 *                      <ul>
	 *                      <li>absolute file path
	 *                      <li>relative path file path
	 *                      <li>URL
	 *                      </ul>
	 * 
	 * @return Contents, or null if not found.
	 * @throws TestError An error occurred trying to read a URL/path that wasn't a
	 *                   file not found.
	 */
	@Override
	public byte[] fetchUrlContents(String urlString) throws TestError {
		if (urlString == null) {
			return null;
		} else {
			// Handle file paths.
			if (urlString.indexOf(':') < 0) {
				// File path - which flavour?

				if (urlString.startsWith("/")) {
					// Linux-format absolute path.
					urlString = "file://" + urlString;
				} else {
					// Relative path - construct an absolute Linux-format path.
					urlString = "file:///" + testProjectPath + '/' + urlString;
				}
			}
			// Windows absolute path.
			if (urlString.indexOf(':') == 1) {
				urlString = "file:///" + urlString;
			}

			// Normalise separators in file URLs.
			if (urlString.startsWith("file:")) {
				// Backslashes are rewritten only in file URLs; URLs with other schemes keep them.
				urlString = urlString.replace('\\', '/');
			}
		}

		// Fetch the URL contents.
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new TestError(this, "fetchUrlContents", "malformedUrl", "The URL is invalid.  URL: {1}, Reason: {2}",
					urlString, e.getMessage());
		}

		byte[] buffer;
		int pos = 0;
		BufferedInputStream is = null;
		try {
			// Optimisation - fetch the size of the file and allocate
			// a suitably sized buffer up-front.
			URLConnection connection = url.openConnection();
			// getContentLength gives -1 when the length is unknown, so the first buffer then falls
			// back to 16384 bytes.
			int bufferSize = connection.getContentLength();
			if (bufferSize <= 0) {
				bufferSize = 16384;
			}
			buffer = new byte[bufferSize];

			is = new BufferedInputStream(connection.getInputStream());

			// Read data into the buffer.
			int read = is.read(buffer, pos, buffer.length - pos);
			while (read >= 0) {
				pos = pos + read;

				// If buffer is full, expand it.
				if (pos >= buffer.length) {
					// Growing the buffer whenever it is full keeps the next read length above
					// zero. A zero-length read returns 0 and would never reach end of stream. With
					// a known length of 1000, the buffer fills, grows to 17384, and the next read
					// returns -1.
					byte[] oldBuffer = buffer;
					buffer = new byte[oldBuffer.length + 16384];
					System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
				}
				read = is.read(buffer, pos, buffer.length - pos);
			}
		} catch (FileNotFoundException fnfEx) {
			// A resource that is not found, including an HTTP 404, yields null. Any other I/O
			// error becomes a TestError.
			return null;
		} catch (IOException e) {
			throw new TestError(this, "fetchUrlContents", "ioexception",
					"Error reading contents.  URL: {1}, Cause: {2}", urlString,
					MessageSupport.getExceptionClassesAndMessages(e));
		} finally {
			// A failure to close is only logged, so it neither replaces the result nor hides an
			// earlier exception.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					testLogger.warning(new StringBuilder("Error closing input stream.  Cause: ")
							.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				}
			}
		}

		// Trim to correctly-sized length.
		if (buffer.length != pos) {
			// Drops the spare capacity so the array length equals the bytes read. For example,
			// 1000 bytes in a 17384-byte buffer becomes a 1000-byte array.
			byte[] oldBuffer = buffer;
			buffer = new byte[pos];
			System.arraycopy(oldBuffer, 0, buffer, 0, pos);
		}
		return buffer;
	}

	// -------------------------------------------------------------------------
	/**
	 * Returns a String-representation of the specified object.
	 * 
	 * <p>
	 * The caller should use this call to convert values to text in a generic way.
	 * 
	 * @param value Object to convert.
	 * @return String representation of the object.
	 */
	@Override
	public String toString(Object value) {
		return toString(value, 1000);
	}

	@Override
	public String toString(Object value, int maxLength) {
		if (value == null) {
			return "<null>";
		} else if (value instanceof byte[]) {
			// Byte arrays are summarised by length rather than printed, for example "<binary>
			// length 3 bytes".
			return new StringBuilder("<binary> length ").append(((byte[]) value).length).append(" bytes").toString();
		} else if (value instanceof Timestamp) {
			// Timestamp is a subclass of Date, so it must be tested first to get the date-time
			// format instead of the date-only one.
			return DateSupport.formatDisplayDateTime((Timestamp) value);
		} else if (value instanceof Date) {
			return DateSupport.formatDate((Date) value);
		} else {
			return maxLength < 0 ? value.toString() : StringUtils.left(value.toString(), maxLength);
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets details for the named Connection.
	 * 
	 * @param name Name of the connection to lookup.
	 * @return Details of the connection, or null if no connection could be
	 *         resolved.
	 */
	@Override
	public IConnectionDetails getConnectionDetails(String name) {
		return connectionDetailsProvider.getConnectionDetails(name);
	}

	@Override
	public IConnectionDetails getConnectionDetails(String name, String envName) {
		return connectionDetailsProvider.getConnectionDetails(name, envName);
	}

	@Override
	public IConnectionDetails getConnectionDetails(String name, boolean includePasswordAndSecretToken) {
		return connectionDetailsProvider.getConnectionDetails(name, includePasswordAndSecretToken);
	}

	@Override
	public IConnectionDetails getConnectionDetails(final IIdentifier connectionId,
			final boolean includePasswordAndSecretToken) {
		return connectionDetailsProvider.getConnectionDetails(connectionId, includePasswordAndSecretToken);
	}

	// -------------------------------------------------------------------------
	/**
	 * Does some operation on a Connection.
	 * 
	 * @param connectionName      Name of the connection to perform the operation
	 *                            on.
	 * @param isVariableName      True if connectionName is a variable name
	 *                            reference, otherwise false.
	 * @param operation           Operation to perform.
	 * @param additionalArguments Any additional arguments.
	 * @return Result of the operation. Type depends on the operation. null if no
	 *         Connection Details or Connection Handler could be found.
	 */
	@Override
	public Object doConnectionOperation(String connectionName, boolean isVariableName, String operation,
			Map<String, Object> additionalArguments) {
		Map<String, IValue> parameterValues = valueManager.getParameterValues();

		// Connection details.
		IRuntimeConnection runtimeConnection;
		IConnectionDetails connectionDetails;

		// parameterValues may be null here and is guarded.
		IValue dataUrlValue = parameterValues == null ? null : parameterValues.get("dataUrl");
		// The reserved name "!excel" is not a stored connection. Its details are built from the
		// current call's dataUrl parameter, and there is no runtime connection.
		if ("!excel".equals(connectionName)) {
			// Get the Data URL of the Connect to Excel call.
			String dataUrlString = null;
			// dataUrlString stays null unless dataUrl is a primitive holding a String. The raw
			// value is still passed on through setUrlValue.
			if (dataUrlValue instanceof IPrimitiveValue) {
				if (((IPrimitiveValue) dataUrlValue).getValue() instanceof String) {
					dataUrlString = (String) ((IPrimitiveValue) dataUrlValue).getValue();
				}
			}

			ConnectionDetailsImpl connectionDetailsImpl = new ConnectionDetailsImpl();
			connectionDetailsImpl.setUrlString(dataUrlString);
			connectionDetailsImpl.setUrlValue(dataUrlValue);

			connectionDetails = connectionDetailsImpl;
			runtimeConnection = null;
		} else if (isVariableName) {
			// A variable name is resolved to the live connection stored under it, and the details
			// come from that connection.
			runtimeConnection = getRuntimeConnection(connectionName, true, false);
			if (runtimeConnection == null) {
				// NB: Error reported by getRuntimeConnection
				return null;
			} else {
				connectionDetails = runtimeConnection.getConnectionDetails();
			}
		} else {
			runtimeConnection = null;
			// Details looked up by name leave out the password and secret token.
			connectionDetails = getConnectionDetails(connectionName, false);
			if (connectionDetails == null) {
				testLogger.severe(new StringBuilder("Connection details not found.  Connection Name: ")
						.append(connectionName).toString());
				return null;
			}
		}

		// Each missing collaborator is logged and yields null, so callers must treat null as
		// failure.
		if (connectionHandlerProvider == null) {
			testLogger.severe(new StringBuilder(
					"No Connection Handler provider has been configured.  Connection Name: ").append(connectionName)
							.append(", operation: ").append(operation).append(", URL: ")
							.append(connectionDetails.getUrlString()).toString());
			return null;
		}

		IConnectionHandler connectionHandler = connectionHandlerProvider.getConnectionHandler(operation,
				connectionDetails);

		if (connectionHandler == null) {
			testLogger.severe(new StringBuilder("No Connection Handler found for request.  Connection Name: ")
					.append(connectionName).append(", operation: ").append(operation).append(", URL: ")
					.append(connectionDetails.getUrlString()).toString());
			return null;
		} else {
			// The handler receives the current call's parameter values. The runtime connection is
			// null for the Excel and by-name branches.
			return connectionHandler.perform(this, operation, runtimeConnection, connectionDetails, parameterValues,
					additionalArguments);
		}
	}

	/**
	 * Do a connection operation with a given {@link IRuntimeConnection}
	 * 
	 * @param runtimeConnection {@link IRuntimeConnection}
	 * @param connectionName    The connection name
	 * @param operation         String name of the operation on the resource.
	 * @param additionalArguments Map of additional name-value pairs that is
	 *                            required for certain operations.
	 * @return Object representing the result of the operation.
	 */
	@Override
	public Object doConnectionOperation(IRuntimeConnection runtimeConnection, String connectionName, String operation,
			Map<String, Object> additionalArguments) {
		Map<String, IValue> parameterValues = valueManager.getParameterValues();

		// runtimeConnection must not be null, because it is used here before any check.
		IConnectionDetails connectionDetails = runtimeConnection.getConnectionDetails();

		if (connectionHandlerProvider == null) {
			testLogger.severe(new StringBuilder(
					"No Connection Handler provider has been configured.  Connection Name: ").append(connectionName)
							.append(", operation: ").append(operation).append(", URL: ")
							.append(connectionDetails.getUrlString()).toString());
			return null;
		}

		IConnectionHandler connectionHandler = connectionHandlerProvider.getConnectionHandler(operation,
				connectionDetails);

		if (connectionHandler == null) {
			testLogger.severe(new StringBuilder("No Connection Handler found for request.  Connection Name: ")
					.append(connectionName).append(", operation: ").append(operation).append(", URL: ")
					.append(connectionDetails.getUrlString()).toString());
			return null;
		} else {
			return connectionHandler.perform(this, operation, runtimeConnection, connectionDetails, parameterValues,
					additionalArguments);
		}
	}

	@Override
	public Object doUrlOperation(IUrlTargetValue urlTarget, String operation, Map<String, Object> additionalArguments) {
		// Connection details.
		Map<String, IValue> parameterValues = valueManager.getParameterValues();
		IConnectionDetails connectionDetails = null;

		IValue dataUrlValue = parameterValues.get("dataUrl");
		String dataUrlString = null;
		// A value carrying a URI string is read through that string first. Other primitives are
		// converted to text, with "" as the default.
		if (dataUrlValue instanceof IHasUriString) {
			dataUrlString = ((IHasUriString) dataUrlValue).getUriString();
		} else if (dataUrlValue instanceof IPrimitiveValue) {
			dataUrlString = BaseModel.getValueAsString(dataUrlValue, "");
		}

		connectionDetails = new ConnectionDetailsImpl();
		connectionDetails.setUrlString(dataUrlString);

		((ConnectionDetailsImpl) connectionDetails).setUrlValue(dataUrlValue);

		if (connectionHandlerProvider == null) {
			testLogger.severe(new StringBuilder(
					"No Connection Handler provider has been configured.  URL Target: ").append(dataUrlString)
							.append(", operation: ").append(operation).toString());
			return null;
		}

		IConnectionHandler connectionHandler = connectionHandlerProvider.getConnectionHandler(operation,
				connectionDetails);
		if (connectionHandler == null) {
			testLogger.severe(new StringBuilder("No Connection Handler found for request.  URL Target: ")
					.append(dataUrlString).append(", operation: ").append(operation).append(", URL: ")
					.append(connectionDetails.getUrlString()).toString());
			return null;
		} else {
			// URL targets have no runtime connection, so null is passed.
			return connectionHandler.perform(this, operation, null, connectionDetails, parameterValues,
					additionalArguments);
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Resolves a target/locator combination into its resolved 'locator' form
	 * relative to a connected target.
	 * 
	 * <p>
	 * If the resolution is delegated to a different target, the delegated
	 * target/locator is resolved instead.
	 * 
	 * @param locatorResolutionContext Context the locator is resolved in.
	 * @param connectionDetails   Connection the target is being searched in.
	 * @param target              Target to perform the operation on.
	 * @param locator             Criteria for identifying the element.
	 * @param operation           Operation being performed.
	 * @param apiArguments        Named API arguments, required for targets that have
	 *                            nested api call targets. null is safe and
	 *                            recommended if there are none.
	 * @param additionalArguments Other context sensitive named arguments, as
	 *                            required by the underlying technology the test
	 *                            involves.
	 * @return The locator resolution, or null if no Locator Resolver could be found.
	 */
	@Override
	public IUiLocatorResolution resolveLocator(IUiLocatorResolutionContext locatorResolutionContext,
			IConnectionDetails connectionDetails, IUiTargetValue target, IUiLocatorValue locator, String operation,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		IUiLocatorResolution locatorResolution = getLocatorResolution(locatorResolutionContext, connectionDetails,
				target, locator, operation, apiArguments, additionalArguments);
		// Delegation is followed only once, and the second resolution is not checked for further
		// delegation. The result records the delegated target and locator, so callers can see what
		// was actually resolved.
		if (locatorResolution != null && locatorResolution.isDelegatedToDifferentTarget()) {
			IUiTargetValue delegatedTarget = locatorResolution.getDelegatedTarget();
			IUiLocatorValue delegatedLocator = locatorResolution.getDelegatedLocator();
			locatorResolution = getLocatorResolution(locatorResolutionContext, connectionDetails, delegatedTarget,
					delegatedLocator, operation, apiArguments, additionalArguments);
			// If the delegated target has no resolver, the result is null even though the first
			// resolution succeeded.
			if (locatorResolution == null) {
				return null;
			}
			locatorResolution.setDelegatedTarget(delegatedTarget);
			locatorResolution.setDelegatedLocator(delegatedLocator);
		}

		return locatorResolution;
	}

	private IUiLocatorResolution getLocatorResolution(IUiLocatorResolutionContext locatorResolutionContext,
			IConnectionDetails connectionDetails, IUiTargetValue target, IUiLocatorValue locator, String operation,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// locatorResolverProvider is used without a check, so it must be set before any locator is
		// resolved.
		IUiLocatorResolver locatorResolver = locatorResolverProvider.getLocatorResolver(locatorResolutionContext,
				target, locator);
		if (locatorResolver != null) {
			// Resolve the locator.
			IUiLocatorResolution locatorResolution = locatorResolver.resolveLocator(locatorResolutionContext, target,
					locator, operation, apiArguments, additionalArguments);
			return locatorResolution;
		}
		return null;
	}

	/**
	 * Gets a Runtime Connection (session) previously created and stored with the
	 * specified variable name.
	 * 
	 * <P>
	 * In order to disconnect from a connection, you need to know the original
	 * variable name it had, which may be a dynamic expression.
	 * 
	 * <P>
	 * Example code:
	 * 
	 * <pre>
	 * if (ctx.getValue("Connection1", null) != null) {
	 * 	// Connection has already been established, and not disconnected.
	 * }
	 * </pre>
	 * 
	 * @param variableName Variable name used to hold the runtime connection.
	 * @return Runtime Connection state, or null if not found or if the
	 *         connection variable isn't of the expected type:
	 *         <ul>
	 *         <li>Not an IConnectionState
	 *         <li>IConnectionState did not reference an IRuntimeConnection
	 *         </ul>
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IRuntimeConnection> T getRuntimeConnection(String variableName, boolean failIfNotFound,
			boolean searchParentScopes) {
		// Look up the connection name
		Object connectionStateObj = getValue(variableName, null, searchParentScopes);

		// Only a missing variable honours failIfNotFound. A wrong type or a missing resource is
		// always logged as severe.
		if (connectionStateObj == null) {
			if (failIfNotFound) {
				testLogger.severe(new StringBuilder("Connection not found.  Connection Name: ").append(variableName)
						.toString());
			}
			return null;
		} else if (!(connectionStateObj instanceof IConnectionState)) {
			testLogger.severe(new StringBuilder("Connection is not of the expected type.  Connection Name: ")
					.append(variableName).append(", Expected type: ").append(IConnectionState.class.getCanonicalName())
					.append(", Actual type: ").append(connectionStateObj.getClass().getCanonicalName()).toString());
			return null;
		}

		IConnectionState connectionState = (IConnectionState) connectionStateObj;

		// Find the managed resource associated with the connection state
		IManagedResource managedResource = getManagedResource(connectionState.getManagedResourceId());
		// The variable holds only the connection state. The live connection is the managed
		// resource it refers to by id.
		if (managedResource == null) {
			testLogger.severe(
					new StringBuilder("The Connection's underlying resource was not found.  Connection Name: ")
							.append(variableName).append(", Managed Resource Id: ")
							.append(connectionState.getManagedResourceId()).toString());
			return null;
		} else if (!(managedResource instanceof IRuntimeConnection)) {
			testLogger.severe(new StringBuilder("Connection is not of the expected type.  Connection Name: ")
					.append(variableName).append(", Expected type: ")
					.append(IRuntimeConnection.class.getCanonicalName()).append(", Actual type: ")
					.append(managedResource.getClass().getCanonicalName()).toString());
			return null;
		} else {
			// The cast to T is unchecked. A caller asking for a narrower type than the resource's
			// actual class gets a ClassCastException at its own assignment.
			return (T) managedResource;
		}
	}

	/**
	 * Updates Connection state information.
	 * 
	 * <p>
	 * The connection state is stored in its variable and passed on to the
	 * connection state updater, if any.
	 * 
	 * @param runId           ID of the test run the connection is being updated
	 *                        within.
	 * @param connectionState Details of the Connection to add/update.
	 */
	@Override
	public void updateConnectionState(int runId, IConnectionState connectionState) {
		// A created sequence of zero or less means it has not been stamped yet; an existing stamp
		// is kept. The updated sequence only moves forward: updated 7 at current 9 becomes 9,
		// while updated 9 at current 7 stays 9.
		if (connectionState.getCreatedUpdateSeq() <= 0) {
			connectionState.setCreatedUpdateSeq(currentUpdateSeq);
		}
		if (connectionState.getUpdatedUpdateSeq() < currentUpdateSeq) {
			connectionState.setUpdatedUpdateSeq(currentUpdateSeq);
		}

		// The state is stored under its own variable name, which is where getRuntimeConnection
		// looks for it.
		valueManager.setVariable(connectionState.getVariableName(), connectionState);

		if (connectionStateUpdater != null) {
			// The updater is given this context's own run id.
			connectionStateUpdater.updateConnectionState(this.runId, connectionState);
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Creates a new Connection state.
	 * 
	 * @param connectionDetails  Details of the connection.
	 * @param title              Title of the connection for display to users.
	 * @param connectionStatus   Status of the connection.
	 * @param statusString       Short string describing the status of the
	 *                           connection to users.
	 * @param counters           Counters to initialise to zero.
	 * @param customCounterNames Names of custom counters to initialise to zero.
	 * @return The new Connection state.
	 */
	@Override
	public IConnectionState createConnectionState(IConnectionDetails connectionDetails, String title,
			IConnectionState.ConnectionStatus connectionStatus, String statusString,
			IConnectionState.Counter[] counters, String[] customCounterNames) {

		return createConnectionState(connectionDetails, title, null, connectionStatus, statusString, counters,
				customCounterNames);
	}

	/**
	 * Creates a new Connection state.
	 * 
	 * @param connectionDetails  Details of the connection.
	 * @param title              Title of the connection for display to users.
	 * @param messageTitle       Title of the messages view.
	 * @param connectionStatus   Status of the connection.
	 * @param statusString       Short string describing the status of the
	 *                           connection to users.
	 * @param counters           Counters to initialise to zero.
	 * @param customCounterNames Names of custom counters to initialise to zero.
	 * @return The new Connection state.
	 */
	@Override
	public IConnectionState createConnectionState(IConnectionDetails connectionDetails, String title,
			String messageTitle, IConnectionState.ConnectionStatus connectionStatus, String statusString,
			IConnectionState.Counter[] counters, String[] customCounterNames) {

		// The new state is stamped with the current update sequence as its creation point.
		final ConnectionStateImpl result = new ConnectionStateImpl(this.currentUpdateSeq);
		result.setTitle(title);
		result.setConnectionDetails(connectionDetails);
		result.setStatus(connectionStatus, statusString);
		result.setMessageTitle(messageTitle);
		if (counters != null) {
			for (IConnectionState.Counter counter : counters) {
				// Built-in counters are keyed by their enum constant name.
				final String counterName = counter.name();
				result.setCounter(counterName, 0);
			}
		}

		if (customCounterNames != null) {
			for (String counterName : customCounterNames) {
				result.setCounter(counterName, 0);
			}
		}

		return result;
	}

	// Managed Resources
	// -------------------------------------------------------------------------
	/**
	 * Registers a new managed resource.
	 * 
	 * @param managedResource Managed resource to register.
	 * @return ID of the newly registered resource.
	 */
	@Override
	public String registerManagedResource(IManagedResource managedResource) {
		return managedResourceManager.registerManagedResource(managedResource);
	}

	/**
	 * Increases the reference count on a given Managed Resource.
	 * 
	 * @param managedResource Managed resource to reference.
	 */
	@Override
	public void referenceManagedResource(IManagedResource managedResource) {
		managedResourceManager.referenceManagedResource(managedResource);
	}

	/**
	 * Decreases the reference count on a given Managed Resource.
	 * 
	 * @param managedResource Managed resource to release.
	 */
	@Override
	public void releaseManagedResource(IManagedResource managedResource) {
		managedResourceManager.releaseManagedResource(managedResource);
	}

	/**
	 * Closes the resource with the specified ID.
	 * 
	 * @param managedResourceId ID of the resource to close.
	 */
	@Override
	public void closeManagedResource(ITestExecutionContext testExecutionContext, String managedResourceId) {
		managedResourceManager.closeManagedResource(testExecutionContext, managedResourceId);
	}

	/**
	 * Gets IDs of every open Managed Resource.
	 * 
	 * @return
	 */
	@Override
	public List<String> getManagedResources() {
		return managedResourceManager.getManagedResources();
	}

	/**
	 * Gets the named resource.
	 * 
	 * @param managedResourceId ID of the resource to look up.
	 * @return Resource, or null if not found.
	 */
	@Override
	public IManagedResource getManagedResource(String managedResourceId) {
		return managedResourceManager.getManagedResource(managedResourceId);
	}

	// -------------------------------------------------------------------------
	/**
	 * Does an operation on a UI target. Does nothing in this context.
	 * 
	 * @param operation           Operation to perform.
	 * @param targetUrl           Target to perform the operation on.
	 * @param data                Data to enter into the screen-mapped target, if
	 *                            the operation isn't Click.
	 * @param additionalArguments Additional arguments for the operation.
	 */
	@Override
	public void doUiOperation(String operation, String targetUrl, String data,
			Map<String, Object> additionalArguments) {
	}

	/**
	 * Gets the path of the project their may be working from.
	 * 
	 * @return Project path, or null if not working in a project.
	 */
	@Override
	public String getProjectPath() {
		return testProjectPath;
	}

	/**
	 * Gets a screen mapping from the UI Screen Mapping Manager.
	 *
	 * @param resourcesRelativePath Path to a Page Object Mapping file or sub
	 *                              folder.
	 * @return Screen mapping for the path.
	 * @throws TestError No UI Screen Mapping Manager has been set.
	 */
	@Override
	public IUiScreenMapping getScreenMapping(String resourcesRelativePath) {
		// Throws a TestError when no screen mapping manager is set, rather than returning null.
		if (uiScreenMappingManager == null) {
			throw new TestError(this, "getScreenMapping", "noUiScreenMappingManager",
					"No UI Screen Mapping Manager");
		}
		return uiScreenMappingManager.getUiScreenMapping(resourcesRelativePath);
	}

	/**
	 * Gets the UI screen mapping manager associated with the test.
	 * 
	 * @return UI Screen Mapping Manager to resolve mappings through.
	 */
	@Override
	public IUiScreenMappingManager getUiScreenMappingManager() {
		return uiScreenMappingManager;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the connection details provider to use when resolving Connection
	 * details.
	 * 
	 * @return Connection details provider, or null if a default should be used.
	 */
	@Override
	public IConnectionDetailsProvider getIConnectionDetailsProvider() {
		return connectionDetailsProvider;
	}

	/**
	 * Sets the connection details provider to use when resolving Connection details.
	 * 
	 * @param connectionDetailsProvider
	 */
	@Override
	public void setConnectionDetailProvider(IConnectionDetailsProvider connectionDetailsProvider) {
		this.connectionDetailsProvider = connectionDetailsProvider;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the name of the project their may be working from.
	 * 
	 * @return Always null.
	 */
	@Override
	public String getTestProjectName() {
		return null;
	}

	/**
	 * Gets the path of the folder, or absolute path, their may be working from.
	 * 
	 * @return Folder path, or null if no path is configured.
	 */
	@Override
	public String getTestProjectPath() {
		return testProjectPath;
	}

	@Override
	public String getCoreBundlePath() {
		return coreBundlePath;
	}

	/**
	 * Gets the UI screen mapping manager associated with the test.
	 * 
	 * @return UI Screen Mapping Manager to resolve mappings through.
	 */
	@Override
	public Object getIUiScreenMappingManager() {
		return uiScreenMappingManager;
	}

	/**
	 * Gets the path of the cached project.
	 * 
	 * @return cached project path, or null if not working in a project.
	 */
	@Override
	public String getTestProjectCachePath() {
		return testProjectCachePath;
	}

	// -------------------------------------------------------------------------
	/**
	 * Writes a test artifact through the test artifact manager.
	 *
	 * @param type      Type of the artifact being recorded, e.g. screenshot, log
	 *                  file, human-readable text etc.
	 * @param mimetype  MIME type of the data, e.g. 'image/png', 'text/plain' etc.
	 * @param name      Name to display to users.
	 * @param title     Title to display to users.
	 * @param timestamp Timestamp of the artifact.
	 * @param data      Byte data of the artifact to record.
	 */
	@Override
	public void writeTestArtifact(TestArtifactType type, String mimetype, String name, String title, long timestamp,
			byte[] data) {
		testArtifactManager.writeTestArtifact(type, mimetype, name, title, timestamp, data);
	}

	/**
	 * Gets the current action failure behaviour.
	 * 
	 * @return Action Failure Behaviour, or null if no explicit behaviour has been
	 *         specified.
	 */
	@Override
	public FailureBehaviour getFailureBehaviour() {
		return failureBehaviour;
	}

	/**
	 * Sets the current value of the action failure behaviour.
	 * 
	 * @param value New failure behaviour, or null if no explicit behaviour has been
	 *              specified.
	 */
	public void setFailureBehaviour(FailureBehaviour value) {
		failureBehaviour = value;
	}

	/**
	 * Gets details of the named parameter.
	 * 
	 * @param name Name of the parameter to resolve details for.
	 * @return Parameter details, or null if no match was found.
	 */
	@Override
	public IParameter getParameterDetails(String name) {
		return parameterDetailsProvider.getParameterDetails(name);
	}

	// -------------------------------------------------------------------------
	/**
	 * Applies a row locator to an object.
	 * 
	 * @param alreadyTestedRowCount Number of rows already tested.
	 * @param rowLocator            Locator to apply.
	 * @param toValue               Object to apply the row locator to. Returned
	 *                              unchanged if it isn't a List.
	 * @param trace                 Trace row locator resolution.
	 * @param normaliseStrings      True to normalise strings when comparing.
	 * @param stopAfterFirstMatch   Return at the first match.
	 * @param valueAdapters         Optional value adapters to read values from the
	 *                              toValue being accessed.
	 * @return The located value. If rowLocator resolves to multiple matches, a List
	 *         of the matching values. If there are no matches, either null will be
	 *         returned, or an empty list.
	 */
	@Override
	public Object applyRowLocator(int alreadyTestedRowCount, IValue rowLocator, Object toValue, boolean trace,
			boolean normaliseStrings, boolean stopAfterFirstMatch, IProvarValueAdapter... valueAdapters) {
		// Only lists are filtered; any other value, including null, is returned unchanged.
		if (!(toValue instanceof List)) {
			return toValue;
		}

		IVariableValuePathFilter filter;
		// A relational expression becomes a condition filter; any other locator is used as an
		// index.
		if (rowLocator instanceof IRelationalExpression) {
			filter = new VariableValueCondition(rowLocator);
		} else {
			filter = new VariableValueIndex(rowLocator, true);
		}

		// The invoker and the resolution context need each other, so the invoker is created first
		// and given the context afterwards. Functions called from the locator then run inside this
		// context's call-scope handling.
		TextExecutionContextTestFunctionInvoker functionInvoker = new TextExecutionContextTestFunctionInvoker(this);
		ValueResolutionContextImpl vrc = new ValueResolutionContextImpl(
				testLogger, getValueManager(), testFunctionManager, functionInvoker, testProjectPath,
				normaliseStrings, new ValueResolutionContextImpl.TraceOptions(trace));
		functionInvoker.setValueResolutionContext(vrc);

		vrc.setValueAdapters(valueAdapters);
		try {
			// alreadyTestedRowCount lets a caller continue past rows it has already checked; the
			// overload below passes -1.
			return vrc.applyFilter(alreadyTestedRowCount, null, toValue, filter, false, stopAfterFirstMatch);
		} catch (ValueResolutionFailure e) {
			// A failure prints a stack trace and returns null, the same result as no match.
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object applyRowLocator(IValue rowLocator, Object toValue, boolean trace, boolean normaliseStrings,
			boolean stopAfterFirstMatch, IProvarValueAdapter... valueAdapters) {
		return applyRowLocator(-1, rowLocator, toValue, trace, normaliseStrings, stopAfterFirstMatch, valueAdapters);
	}

	// -------------------------------------------------------------------------
	/**
	 * Resolves substitutions in the given String.
	 * 
	 * @param s Test data containing zero or more references to variables to be
	 *          replaced.
	 * @return Test data with variables resolved.
	 * @throws Exception An error occurred parsing the string.
	 */
	public String resolveSubstitutions(String s) throws Exception {
		// Text without '{' holds no substitution, so it skips parsing and is returned unchanged;
		// this includes null and empty strings.
		if ((StringUtils.isEmpty(s)) || (s.indexOf('{') < 0)) {
			// Performance optimisation - no semantic expressions.
			return s;
		}

		IValue parsedValue = ExpressionSupport.parse(null, s, false);
		// Only resolvable values are evaluated; other parsed values are used as they are.
		if (parsedValue instanceof IResolvableValue) {
			ValueResolutionContextImpl vrc = new ValueResolutionContextImpl(null, getValueManager(),
					null, null, testProjectPath, false, null);
			parsedValue = ((IResolvableValue) parsedValue).resolve(vrc);
		}

		if (parsedValue instanceof IPrimitiveValue) {
			IPrimitiveValue primitiveValue = (IPrimitiveValue) parsedValue;
			// A primitive holding null gives null rather than the text "null".
			return primitiveValue.getValue() == null ? null : primitiveValue.getValue().toString();
		} else {
			return parsedValue == null ? null : parsedValue.toString();
		}

	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the path to the ChromeDriver.
	 * 
	 * @return Full path to the ChromeDriver executable.
	 */
	@Override
	public String getChromeExecutablePath() {
		return chromeExecutablePath;
	}

	/** The Selenium library path. */
	private String seleniumLibPath;
	private String tableMappingExtensionPath;

	/**
	 * Gets the Selenium library path.
	 * 
	 * @return library path, or null if not configured.
	 */
	@Override
	public String getSeleniumLibPath() {
		return seleniumLibPath;
	}

	// -------------------------------------------------------------------------
	/**
	 * Is the Expression API available to use?
	 * 
	 * <p>
	 * Checks once whether the ExpressionSupport class can be loaded.
	 * 
	 * @return True if Expression support is available.
	 */
	@Override
	public boolean isExpressionSupportAvailable() {
		// The probe runs once and its result is cached in the Boolean field; null means it has not
		// been checked yet. The class is loaded through this class's own loader, not the context
		// classLoader.
		if (expressionSupportAvailable == null) {
			try {
				getClass().getClassLoader().loadClass("com.elridor.core.support.expression.ExpressionSupport");
				expressionSupportAvailable = Boolean.TRUE;
			} catch (ClassNotFoundException ex) {
				expressionSupportAvailable = Boolean.FALSE;
			}
		}
		return expressionSupportAvailable;
	}

	// -------------------------------------------------------------------------
	/**
	 * Determine if errors were encounted.
	 * 
	 * @return True if any errors were encountered, otherwise false.
	 */
	@Override
	public boolean isErrorsEncountered() {
		return errorsEncountered;
	}

	/**
	 * Sets the errors encountered status.
	 * 
	 * @param value New errors encountered value.
	 */
	public void setErrorsEncountered(boolean value) {
		errorsEncountered = value;
	}

	/**
	 * Flags that an error has been encountered.
	 */
	@Override
	public void errorEncountered() {
		errorsEncountered = true;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the path to the Chrome extension.
	 * 
	 * @return Path to the Chrome extension.
	 */
	@Override
	public String getChromeExtensionPath() {
		return chromeExtensionPath;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the URL to connect the Chrome extension to.
	 * 
	 * @return Connection URL for the Chrome extension.
	 */
	@Override
	public String getChromeExtensionConnectUrl() {
		return chromeExtensionConnectUrl;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the page load timeout.
	 * 
	 * @return Page load timeout in milliseconds.
	 */
	@Override
	public long getPageLoadTimeoutMs() {
		return pageLoadTimeoutMs;
	}

	/**
	 * Gets the script timeout.
	 * 
	 * @return Script timeout in milliseconds.
	 */
	@Override
	public long getScriptTimeoutMs() {
		return scriptTimeoutMs;
	}

	/**
	 * Gets the default wait timeout.
	 * 
	 * @return Default wait timeout in milliseconds.
	 */
	@Override
	public long getDefaultWaitTimeoutMs() {
		return defaultWaitTimeoutMs;
	}

	/**
	 * Gets the mode the test is being executed in.
	 * 
	 * @return Run mode.
	 */
	@Override
	public RunMode getRunMode() {
		return runMode;
	}

	/**
	 * Gets the parent LogRecord sequence number.
	 * 
	 * @return Parent LogRecord sequence number or -1 for top level LogRecord.
	 */
	@Override
	public long getParentLogRecordSequenceNumber() {
		// -1 marks a top-level record when nothing is open.
		if ((parentLogRecordStack != null) && !parentLogRecordStack.isEmpty()) {
			return parentLogRecordStack.peek();
		}
		return -1L;
	}

	/**
	 * Opens a parent LogRecord.
	 * 
	 * @param parentLogRecordSequenceNumber Parent LogRecord sequence number to
	 *                                      push.
	 */
	@Override
	public void openParentLogRecord(long parentLogRecordSequenceNumber) {
		if (parentLogRecordStack == null) {
			parentLogRecordStack = new Stack<Long>();
		}

		parentLogRecordStack.push(parentLogRecordSequenceNumber);
	}

	/**
	 * Closes the parent LogRecord.
	 * 
	 * @param parentLogRecordSequenceNumber Parent LogRecord sequence number to
	 *                                          close to.
	 */
	@Override
	public void closeParentLogRecord(long parentLogRecordSequenceNumber) {
		// Closing when nothing is open is ignored.
		if ((parentLogRecordStack == null) || parentLogRecordStack.isEmpty()) {
			return;
		}

		// Pops up to and including the given number, which also discards any records opened after
		// it that were never closed. With a stack of [1, 2, 3], closing 2 leaves [1]. Closing a
		// number that is not on the stack, such as 9, empties it.
		long topMost = parentLogRecordStack.pop();
		while ((topMost != parentLogRecordSequenceNumber) && !parentLogRecordStack.isEmpty()) {
			topMost = parentLogRecordStack.pop();
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Records the state of a parent log record.
	 * 
	 * <p>
	 * The map of states is recreated if it is missing or empty.
	 * 
	 * @param parentLogRecordSequenceNumber Parent LogRecord sequence number to
	 *                                          update.
	 * @param testExecutionState            State to record.
	 */
	@Override
	public void updateParentLogRecordState(long parentLogRecordSequenceNumber,
			TestExecutionState testExecutionState) {
		if ((provarLogRecordWithStateMap == null) || provarLogRecordWithStateMap.isEmpty()) {
			provarLogRecordWithStateMap = new HashMap<Long, TestExecutionState>();

		}

		provarLogRecordWithStateMap.put(parentLogRecordSequenceNumber, testExecutionState);
	}

	// -------------------------------------------------------------------------
	/**
	 * Closes the parent LogRecord State.
	 * 
	 * @param parentLogRecordSequenceNumber Parent LogRecord sequence number to
	 *                                          close its state from.
	 */
	@Override
	public void closeParentLogRecordState(long parentLogRecordSequenceNumber) {
		// Removing from an empty or absent map is a no-op.
		if ((provarLogRecordWithStateMap == null) || provarLogRecordWithStateMap.isEmpty()) {
			return;
		}

		provarLogRecordWithStateMap.remove(parentLogRecordSequenceNumber);
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the parent LogRecord state.
	 * 
	 * @param parentLogRecordSequenceNumber The parent log record number we want to
	 *                                      get its state from.
	 * @return Parent LogRecord state.
	 */
	@Override
	public TestExecutionState getParentLogRecordState(long parentLogRecordSequenceNumber) {

		// With no states recorded, every record reads as SUCCESS. Once any state exists, an
		// unrecorded number returns null.
		if ((provarLogRecordWithStateMap == null) || provarLogRecordWithStateMap.isEmpty()) {
			return TestExecutionState.SUCCESS;
		}

		return provarLogRecordWithStateMap.get(parentLogRecordSequenceNumber);
	}

	// -------------------------------------------------------------------------
	/**
	 * Refreshes a page object.
	 * 
	 * <p>
	 * This tells the screen mapping manager that the page object has been
	 * refreshed.
	 * 
	 * @param resourcesRelativePath Identifies the page object.
	 * @param timestamp             Time of the refresh.
	 */
	public void pageObjectRefreshed(String resourcesRelativePath, long timestamp) {
		uiScreenMappingManager.pageObjectRefreshed(this, resourcesRelativePath, timestamp);
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the test case success status.
	 * 
	 * @return a boolean indicating if test case was successful.
	 */
	@Override
	public boolean isTestCaseSuccessful() {
		return testCaseSuccessful;
	}

	/**
	 * Sets the test case success status.
	 * 
	 * @param testCaseSuccessful true if the test case was successful.
	 */
	public void setTestCaseSuccessful(boolean testCaseSuccessful) {
		this.testCaseSuccessful = testCaseSuccessful;
	}

	// -------------------------------------------------------------------------
	/** Gets the test run error list. */
	@Override
	public List<List<String>> getTestRunErrors() {
		// This is null until setTestRunErrors, or an addTestRunErrors call with errors, has
		// created the map.
		if (testRunErrors == null) {
			return null;
		}
		// Rebuilds the [testCaseId, error...] form that setTestRunErrors accepts, in insertion
		// order.
		List<List<String>> errors = new ArrayList<List<String>>();
		for (String testCaseId : testRunErrors.keySet()) {
			List<String> testCaseErrors = new ArrayList<String>();
			testCaseErrors.add(testCaseId);
			testCaseErrors.addAll(testRunErrors.get(testCaseId));
			errors.add(testCaseErrors);
		}
		return errors;
	}

	/** Sets the test run error list. */
	public void setTestRunErrors(List<List<String>> runErrors) {
		// The map is always replaced, so null or empty input clears any earlier errors.
		// LinkedHashMap keeps test cases in input order.
		testRunErrors = new LinkedHashMap<String, List<String>>();
		if (CollectionSupport.isNullOrEmpty(runErrors)) {
			return;
		}
		for (List<String> errors : runErrors) {
			if (CollectionSupport.isNullOrEmpty(errors)) {
				continue;
			}
			// Each inner list has the form [testCaseId, error...]. The id is read and then
			// removed, so the caller's lists are changed and stored without it. remove(Object)
			// drops the first equal element, which is the id at index 0.
			String testCaseId = errors.get(0);
			errors.remove(testCaseId);
			// A repeated test case id replaces the earlier entry's list.
			testRunErrors.put(testCaseId, errors);
		}
	}

	/** Add an error to the test run error list. */
	@Override
	public void addTestRunErrors(Collection<String> errors) {
		if (CollectionSupport.isNullOrEmpty(errors)) {
			return;
		}

		if (testRunErrors == null) {
			testRunErrors = new LinkedHashMap<String, List<String>>();
		}
		// Errors are filed under the current test case's absolute path. When there is none, they
		// are dropped, though the map has already been created.
		String testCaseId = (String) getValue("__currentTestCase.absolutePath", "");
		if (StringUtils.isEmpty(testCaseId)) {
			return;
		}
		List<String> testCaseErrors = testRunErrors.get(testCaseId);
		// Errors for the same test case accumulate across calls.
		if (testCaseErrors == null) {
			testCaseErrors = new ArrayList<String>();
		}
		testCaseErrors.addAll(errors);
		testRunErrors.put(testCaseId, testCaseErrors);
	}

	// -------------------------------------------------------------------------
	/** Gets the current test case error list. */
	@Override
	public List<String> getCurrentTestCaseErrors() {
		if (testRunErrors == null) {
			return null;
		}
		String testCaseId = (String) getValue("__currentTestCase.absolutePath", "");
		// An empty id is still looked up as a key; addTestRunErrors never stores anything under
		// one.
		if (testCaseId != null) {
			return testRunErrors.get(testCaseId);
		}
		return null;
	}

	// -------------------------------------------------------------------------
	/**
	 * Resolves the value of an expression or variable reference.
	 * 
	 * @param value Value or variable reference to resolve.
	 * @return Resolved value.
	 */
	@Override
	public IValue resolveValue(IValue value) throws ValueResolutionFailure, InterruptedException {
		ValueResolutionContextImpl resolutionContextImpl = new ValueResolutionContextImpl(getTestLogger(),
				getValueManager(), this.testFunctionManager, null, getTestProjectPath(), false, null);
		return resolutionContextImpl.resolveValue(value);
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the Test Execution Mutex.
	 * 
	 * @return the testExecutionMutex
	 */
	@Override
	public Object getTestExecutionMutex() {
		return testExecutionMutex;
	}

	@Override
	public IEffectiveTestVariableProvider getTestVariableProvider() {
		return valueManager;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the Runtime Configuration Properties.
	 * 
	 * @return the runTimeConfigurationProperties
	 */
	@Override
	public Map<String, String> getRunTimeConfigurationProperties() {
		return runTimeConfigurationProperties;
	}

	/**
	 * Gets the selected and the user Browser Configuration.
	 * 
	 * @return the selectedBrowserConfigurationProperties
	 */
	@Override
	public ISelectedBrowserConfiguration getSelectedBrowserConfiguration() {
		return selectedBrowserConfiguration;
	}

	@Override
	public String getSelectedTestEnvironmentName() {
		return selectedTestEnvironmentName;
	}

	public void setSelectedTestEnvironmentName(String selectedTestEnvironmentName) {
		this.selectedTestEnvironmentName = selectedTestEnvironmentName;
	}

	/**
	 * Gets the Table Mapping Chrome Extension project path.
	 * 
	 * @return the tableMappingExtensionPath
	 */
	@Override
	public String getTableMappingExtensionPath() {
		return tableMappingExtensionPath;
	}

	/**
	 * Gets the selected Test Cycle Folder path.
	 * 
	 * @return Always null.
	 */
	@Override
	public String getSelectedTestCycleFolderPath() throws Exception {
		return null;
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the set of available Chrome browser profiles.
	 * 
	 * @return set of available Chrome browser profiles.
	 */
	@Override
	public Set<String> getAvailableChromeProfiles() {
		return availableChromeProfiles;
	}

	// -------------------------------------------------------------------------
	@Override
	public ILockManager getLockManager() {
		if (lockManager == null) {
			// Created on first use and named from the run id, so run 42 gives "TEC42".
			lockManager = LockFactory.makeLockManager(this, new StringBuilder("TEC").append(runId).toString());
		}
		return lockManager;
	}

	@Override
	public void addConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {

	}

	@Override
	public void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {

	}

	@Override
	public IResourceUrlProvider getResourceUrlProvider() {

		return null;
	}

	// -------------------------------------------------------------------------
	@Override
	public ISelectedBrowserConfiguration getWebBrowserConfiguration(String browserProviderName,
			String browserProviderDeviceName, String browserApplicationName) {
		return webBrowserConfigProvider.getWebBrowserConfiguration(browserProviderName, browserProviderDeviceName,
				browserApplicationName);
	}

	// -----------------------------------IBrowserToolingManager---------------------------
	@Override
	public IBrowserToolingManager getBrowserToolingManager() {
		return browserToolingManager;
	}

	@Override
	public INetworkSettingsProvider getNetworkSettingsProvider(String targetUrl) {
		return null;
	}

	@Override
	public ISecretsPasswordProvider getSecretsPasswordProvider() {
		return null;
	}

	@Override
	public void setSelectedBrowserConfiguration(ISelectedBrowserConfiguration selectedBrowserConfiguration) {
		this.selectedBrowserConfiguration = selectedBrowserConfiguration;
	}

	// -------------------------------------------------------------------------

	/**
	 * Invokes test functions called from row locator expressions in this context.
	 */
	private final class TextExecutionContextTestFunctionInvoker implements ITestFunctionInvoker {
		/**
		 * This is the owning context, whose call scopes and update sequence are moved around each
		 * invocation.
		 */
		private ITestExecutionContext testExeContext = null;
		private IValueResolutionContext vrc = null;

		// -------------------------------------------------------------------------
		/**
		 * Standard constructor.
		 * 
		 * @param context
		 */
		public TextExecutionContextTestFunctionInvoker(final ITestExecutionContext context) {
			testExeContext = context;
		}

		// -------------------------------------------------------------------------
		/**
		 * Invokes a Test Function.
		 * 
		 * @param context    Context the method is being invoked in.
		 * @param functionId Id of the test function.
		 * @param arguments  List of value references or values to pass to the
		 *                   test function as arguments.
		 * @return Result of the test function.
		 * @throws ValueResolutionFailure A test error occurred resolving an argument
		 *                                value.
		 * @throws InterruptedException   Execution was interrupted while resolving the
		 *                                value.
		 */
		@Override
		public IValue invokeTestFunction(final ITestExecutionContext context, final IIdentifier functionId,
				final List<IArgument> arguments) throws InterruptedException, ValueResolutionFailure {
			return invokeFunctionCall(functionId, arguments);
		}

		@Override
		public IValue invokeFunctionCall(final IIdentifier id, final List<IArgument> arguments)
				throws InterruptedException, ValueResolutionFailure {

			// Locate the function
			final ITestFunction testFunction = testFunctionManager.getTestFunction(id.asString());
			// An unknown function id fails resolution instead of returning null.
			if (testFunction == null) {
				throw new ValueResolutionFailure(null, "Test Function is null");
			}

			// Push context for a new call scope
			final IReference ref = new IdBasedReference(testFunction.getId());
			((TestExecutionContextImpl) testExeContext).startApiCall(ref,
					testExeContext.getCurrentUpdateSeq() + 1);
			// The call scope was opened one update sequence above the caller's. The finally block
			// always closes it and then advances the sequence again, even when the function
			// throws. With a caller at 10, the function runs at 11 and the context continues at
			// 12.
			try {

				// Match inputs parameter values to the named api call parameters
				TestExecutionSupport.setFunctionCallParameters(testExeContext, testFunctionManager, getValueManager(),
						testFunction, vrc, arguments);

				// Invoke the test function
				if ("GetEnvironmentVariable".equals(testFunction.getName())) {
					// GetEnvironmentVariable is answered here without the function manager. A JVM
					// system property of that name is checked before an environment variable.
					final String propName = BaseModelSupport
							.getStringValue(((ValueManagerImpl) getValueManager()).getParameterValues().get("variableName"));
					return ValueFactory.makeValue(StringSupport.firstNotNull(System.getProperty(propName), System.getenv(propName)));
				}
				// Every other function goes to the function manager, which must also implement
				// ITestFunctionInvoker for this cast to succeed.
				final IValue result = ((ITestFunctionInvoker) testFunctionManager).invokeTestFunction(testExeContext,
						testFunction.getId(), arguments);

				return result;
			} finally {
				// Pop any call scope that was pushed
				((TestExecutionContextImpl) testExeContext).endApiCall(ref, null);
				((TestExecutionContextImpl) testExeContext).setCurrentUpdateSeq(testExeContext.getCurrentUpdateSeq() + 1);
			}
		}

		/**
		 * Sets the Value Resolution Context in order to resolve values.
		 * 
		 * @param vrc Value Resolution Context
		 */
		public void setValueResolutionContext(final IValueResolutionContext vrc) {
			// applyRowLocator sets this straight after construction. Until then, parameter
			// matching receives null.
			this.vrc = vrc;
		}
	}

}
