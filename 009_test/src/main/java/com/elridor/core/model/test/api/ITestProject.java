/*
 * Declares the central test project contract as one interface that combines title, documentation,
 * portable serialization, connection, tag, UI screen mapping, test function, image and resource
 * URL roles with members of its own. It holds the project's configuration collections (test
 * environments, applications, variables, browser configurations, providers and applications) and
 * the currently selected environment, browser and device. It also resolves identifiers to APIs,
 * test cases, functions and plugins, and builds value proposals for entering values. It converts
 * between relative and absolute paths and registers listeners, with fire methods for test item
 * changes.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasOutputArguments;
import com.elridor.core.model.base.api.IHasSecureStoreLocation;
import com.elridor.core.model.base.api.IHasTagTypes;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IImageProvider;
import com.elridor.core.model.base.api.IOutputArgument;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ITagTreeItem;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.serialization.api.IPortable;

import java.io.File;
import java.net.URL;
import java.util.List;

public interface ITestProject
	extends
		IHasTitle,
		IHasDocumentation,
		IPortable,
		IHasSecureStoreLocation,
		IConnectionTreeItem,
		IEffectiveTestVariableProvider,
		IHasConnectionClasses,
		IHasTagTypes,
		ITagTreeItem,
		IUiScreenMappingManager,
		ITestFunctionManager,
		IImageProvider,
		IResourceUrlProvider {
	boolean isReadOnly();

	/**
	 * These three paths are relative, and any of them can be passed to toAbsolutePath to get a
	 * full path.
	 */
	String getRelativeConfigPath();

	String getRelativeTestsPath();

	String getRelativeTemplatesPath();

	/**
	 * The environment, browser configuration, provider and device selections are held as name
	 * strings rather than object references.
	 */
	String getSelectedTestEnvironmentName();

	void setSelectedTestEnvironmentName(String testEnvironmentName);

	String getSelectedBrowserConfigurationName();

	void setSelectedBrowserConfigurationName(String browserProvider);

	String getSelectedBrowserProviderName();

	void setSelectedBrowserProviderName(String browserConfigurationName);

	String getSelectedBrowserProviderDeviceName();

	void setSelectedBrowserProviderDeviceName(String name);

	WebBrowserType getSelectedWebBrowserType();

	IBrowserProvider getSelectedBrowserConfiguration();

	void setSelectedWebBrowserType(WebBrowserType browserType);

	/**
	 * Each configuration collection here follows one pattern: a list getter, a setter for the
	 * whole list, and single-item add and remove.
	 */
	List<ITestEnvironment> getTestEnvironments();

	void setTestEnvironments(List<ITestEnvironment> testEnvironments);

	void addTestEnvironment(ITestEnvironment testEnvironment);

	void removeTestEnvironment(ITestEnvironment testEnvironment);

	List<ITestApplication> getTestApplications();

	void setTestApplications(List<ITestApplication> testApplications);

	void addTestApplication(ITestApplication testApplication);

	void removeTestApplication(ITestApplication testApplication);

	List<ITestVariable> getTestVariables();

	void setTestVariables(List<ITestVariable> testVariables);

	void addTestVariable(ITestVariable testVariable);

	void removeTestVariable(ITestVariable testVariable);

	List<IBrowserConfiguration> getBrowserConfigurations();

	void setBrowserConfigurations(List<IBrowserConfiguration> browserConfigurations);

	void addBrowserConfiguration(IBrowserConfiguration browserConfiguration);

	void removeBrowserConfiguration(IBrowserConfiguration browserConfiguration);

	/**
	 * Listeners added here go with the three fire methods that follow; test case listeners are
	 * registered separately further down.
	 */
	void addTestItemListener(ITestItemListener listener);

	void removeTestItemListener(ITestItemListener listener);

	void fireTestItemAdded(ITestItem testItem);

	/**
	 * Unlike add and update, removal also passes the parent container the item was taken from.
	 */
	void fireTestItemRemoved(ITestItemContainer parentContainer, ITestItem testItem);

	void fireTestItemUpdated(ITestItem testItem);

	/**
	 * Resolves an API by identifier; getTestPluginForTestApi takes the same kind of identifier to
	 * find a plugin for it.
	 */
	ITestApi getTestApi(IIdentifier identifier);

	/**
	 * These proposal methods return ValueProposal lists, and each entry carries a strength and the
	 * test item, function or variable it came from.
	 */
	List<ValueProposal> getTestVariableProposals();

	List<ValueProposal> getTestValueProposalsForArgument(ITestItem testItem, IParameter parameter,
			IValue valueContainer);

	List<ValueProposal> getFieldProposalsForArgument(ITestItem testItem, List<String> connectionReferences);

	List<ValueProposal> getFunctionCallProposals();

	/**
	 * connectionReferences is an array here, while getFieldProposalsForArgument takes a List.
	 */
	List<ValueProposal> getConnectionVariableNameProposalsForArgument(ITestItem testItem,
			IParameter parameter,
			IValue valueContainer,
			String[] connectionReferences,
			boolean includeFields);

	String getAbsoluteProjectPath();

	/**
	 * toAbsolutePath and toRelativePath convert between the two forms of a path;
	 * getAbsoluteProjectPath gives the project location.
	 */
	String toAbsolutePath(String relativePath);

	String toRelativePath(String absolutePath);

	ITestPlugin getTestPluginForTestApi(IIdentifier identifier);

	File getFileForTestCase(ITestCase testCase);

	/**
	 * Declared to throw Exception, so any caller must catch or propagate a failure while reading
	 * the file.
	 */
	ITestCase loadTestCase(File file) throws Exception;

	/**
	 * Factory methods that build model objects from API clauses, parameter identifiers and
	 * qualified names.
	 */
	ITestClause makeTestClause(ITestApiClause testClause);

	ITestApiParameter makeTestApiParameter(String identifier);

	IApiCall makeApiCall(IIdentifier qualifiedName);

	/**
	 * Overloaded for input and output arguments, and each returns the IParameter that an argument
	 * fills.
	 */
	IParameter getParameter(IHasArguments hasArguments, IArgument argument);

	IParameter getParameter(IHasOutputArguments hasArguments, IOutputArgument argument);

	void setLinkedToHasValueUrl(IParameter parameter, IHasValue hashValue);

	ITestCase getTestCase(IIdentifier qualifiedName);

	IConnection findConnection(String connectionName);

	/**
	 * Functions can be looked up either by identifier or by qualified name string.
	 */
	ITestFunction getTestFunction(IIdentifier functionId);

	ITestFunction getTestFunction(String qualifiedName);

	IConnectionUrl getEffectiveConnectionUrl(IConnection connection);

	String getTestProjectCachePath();

	String getApiCallTitle(IApiCall apiCall);

	String getTestCaseCallTitle(ITestCaseCall testCaseCall);

	String getBrowserExecutablePath();

	void setBrowserExecutablePath(String browserExecutablePath);

	String getBrowserProfilePath();

	void setBrowserProfilePath(String browserProfilePath);

	/**
	 * The debug port is a plain int with its own setter, kept beside the executable and profile
	 * paths.
	 */
	int getBrowserDebugPort();

	void setBrowserDebugPort(int debugPort);

	IRuntimeConfiguration getRuntimeConfiguration();

	/**
	 * Breakpoints are keyed by test item; setBreakpoint with false clears one and with true sets
	 * it.
	 */
	boolean hasBreakpoint(ITestItem testCase);

	void setBreakpoint(ITestItem testCase, boolean set);

	String resolveLoggedUrl(String propertyValue, boolean isDesignTime);

	Object getConfiguredTagClass(String key);

	URL getResourceUrl(String startUrl);

	/**
	 * Test case listeners form a registry separate from the test item listeners above.
	 */
	void addTestCaseListener(ITestCaseListener listener);

	void removeTestCaseListener(ITestCaseListener listener);

	/**
	 * Builder sessions are identified by an int id, which startTestBuilder and
	 * endTestBuilderSession share.
	 */
	void endTestBuilderSession(int builderId);

	void startTestBuilder(int builderId);

	IPluginPathProvider getPluginPathProvider();

	void setDefaultValue(IHasValue hasValue, IParameter parameter);
	
	List<String> getTestRunMonitors();
	
	URL getBinPath();

	IBrowserToolingManager getBrowserToolingManager();
	
	/**
	 * Browser providers and browser applications can each be listed, found by name, added and
	 * removed.
	 */
	List<IBrowserProvider> getBrowserProviders();
	
	IBrowserProvider getBrowserProvider(String name);
	
	void addBrowserProvider(IBrowserProvider browserProvider);

	void removeBrowserProvider(IBrowserProvider browserProvider);
	
	List<IBrowserApplication> getBrowserApplications();
	
	IBrowserApplication getBrowserApplication(String name);
	
	void addBrowserApplication(IBrowserApplication browserApplication);

	void removeBrowserApplication(IBrowserApplication browserApplication);
}
