/*
 * Declares the contract for a test project, combining fourteen inherited capabilities with
 * project-level operations. It covers project-relative folders, and the selected environment and
 * browser settings, held by name. It covers editable lists of environments, applications,
 * variables, browser configurations, providers and browser applications, plus item listeners and
 * their fire methods. It also declares lookups by identifier or name, factories for clauses,
 * parameters and API calls, and value proposals. Only signatures are declared, so any needed call
 * order, null handling or copying of lists is left to implementations.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasOutputArguments;
import com.elridor.core.model.base.api.IHasSecretsEncryption;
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
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.serialization.api.IPortable;

import java.io.File;
import java.net.URL;
import java.util.List;

public interface ITestProject
	extends IHasTitle, IHasDocumentation, IPortable, IHasSecureStoreLocation, IConnectionTreeItem, IEffectiveTestVariableProvider, IHasConnectionClasses, IHasTagTypes, ITagTreeItem, IUiScreenMappingManager,
	ITestFunctionManager, IImageProvider, IResourceUrlProvider, IHasSecretsEncryption {

	public boolean isReadOnly();

	/**
	 * The four getRelative...Path methods return plain strings; toAbsolutePath and toRelativePath
	 * further down are the declared way to move between relative and absolute forms.
	 */
	public String getRelativeConfigPath();

	public String getRelativeTestsPath();
	
	public String getRelativeTestPlansPath();

	public String getRelativeTemplatesPath();
	
	/**
	 * Selections are stored as name strings, not as object references, so removing or renaming an
	 * entry in the matching list can leave a selected name that matches nothing.
	 */
	public String getSelectedTestEnvironmentName();

	public void setSelectedTestEnvironmentName(String value);

	public String getSelectedBrowserConfigurationName();

	public void setSelectedBrowserConfigurationName(String value);

	public String getSelectedBrowserProviderName();

	public void setSelectedBrowserProviderName(String value);

	public String getSelectedBrowserProviderDeviceName();

	public void setSelectedBrowserProviderDeviceName(String value);

	public WebBrowserType getSelectedWebBrowserType();
	
	/**
	 * Despite its name, this returns an IBrowserProvider, the type used by
	 * getBrowserProvider(String), not an IBrowserConfiguration from getBrowserConfigurations.
	 */
	public IBrowserProvider getSelectedBrowserConfiguration();

	public void setSelectedWebBrowserType(WebBrowserType value);
	
	/**
	 * Environments, applications, variables and browser configurations each get a list getter, a
	 * whole-list setter and single-item add and remove; whether the returned list is live or a
	 * copy is not fixed here.
	 */
	public List<ITestEnvironment> getTestEnvironments();
	
	public boolean isTestPlanSecretTestEnvironmentsNeeded();

	public void setTestEnvironments(List<ITestEnvironment> testEnvironmentSettings);

	public void addTestEnvironment(ITestEnvironment item);

	public void removeTestEnvironment(ITestEnvironment item);

	public List<ITestApplication> getTestApplications();

	public void setTestApplications(List<ITestApplication> testApplications);

	public void addTestApplication(ITestApplication item);

	public void removeTestApplication(ITestApplication item);

	public List<ITestVariable> getTestVariables();

	public void setTestVariables(List<ITestVariable> testVariables);

	public void addTestVariable(ITestVariable item);

	public void removeTestVariable(ITestVariable item);

	public List<IBrowserConfiguration> getBrowserConfigurations();

	public void setBrowserConfigurations(List<IBrowserConfiguration> browserConfigurations);

	public void addBrowserConfiguration(IBrowserConfiguration item);

	public void removeBrowserConfiguration(IBrowserConfiguration item);

	public void addTestItemListener(ITestItemListener listener);

	public void removeTestItemListener(ITestItemListener listener);

	/**
	 * fireTestItemRemoved takes the parent container as well as the item, so listeners learn which
	 * container lost the item; the added and updated events pass the item alone.
	 */
	public void fireTestItemAdded(ITestItem item);

	public void fireTestItemRemoved(ITestItemContainer parent, ITestItem item);

	public void fireTestItemUpdated(ITestItem item);

	public ITestApi getTestApi(IIdentifier identifier);

	/**
	 * Each proposal method returns a list of ValueProposal. The argument-based forms take the test
	 * item, parameter and current value as context. The connection form also takes candidate
	 * connection names and a flag for a wildcard name.
	 */
	public List<ValueProposal> getTestVariableProposals();

	public List<ValueProposal> getTestValueProposalsForArgument(ITestItem testItem, IParameter argument, IValue value);

	public List<ValueProposal> getFieldProposalsForArgument(ITestItem testItem, List<String> suggestedFieldNames);

	public List<ValueProposal> getFunctionCallProposals();
	
	public List<ValueProposal> getConnectionVariableNameProposalsForArgument(ITestItem testItem, IParameter argument, IValue value, String[] connectionNames, boolean hasWildcardConnectionName);
	
	public String getAbsoluteProjectPath();
	
	public String toAbsolutePath(String path);
	
	public String toRelativePath(String path);

	public ITestPlugin getTestPluginForTestApi(IIdentifier identifier);
	
	public File getFileForTestCase(ITestCase testCase);

	/**
	 * Loading is declared to throw the checked Exception, so every caller must catch or rethrow
	 * it.
	 */
	public ITestCase loadTestCase(File testCaseFile) throws Exception;

	public ITestClause makeTestClause(ITestApiClause apiClause);

	public ITestApiParameter makeTestApiParameter(String name);

	public IApiCall makeApiCall(IIdentifier testApiId);

	/**
	 * Overloaded to resolve the parameter behind either an input argument or an output argument,
	 * chosen by the static argument types at the call site.
	 */
	public IParameter getParameter(IHasArguments hasArguments, IArgument argument);

	public IParameter getParameter(IHasOutputArguments hasOutputArguments, IOutputArgument outputArgument);
	
	public void setLinkedToHasValueUrl(IParameter parameter, IHasValue referencedHasValue);

	public ITestCase getTestCase(IIdentifier identifier);

	/**
	 * findConnection and getConnection(String) further down both take a connection name; which
	 * result each gives for an unknown name is not fixed by this interface.
	 */
	public IConnection findConnection(String connectionName);

	public ITestFunction getTestFunction(IIdentifier functionId);
	
	/**
	 * Functions can be looked up by identifier or by name; the two overloads differ only in key
	 * type.
	 */
	public ITestFunction getTestFunction(String functionName);

	public ITestVariable getTestVariable(String testVariableName);

	public IConnectionUrl getEffectiveConnectionUrl(IConnection connection);

	public String getTestProjectCachePath();
	
	public String getApiCallTitle(IApiCall apiCall);
	
	public String getTestCaseCallTitle(ITestCaseCall testCaseCall);
	
	public String getBrowserExecutablePath();
	
	public void setBrowserExecutablePath(String newValue);
	
	public String getBrowserProfilePath();
	
	public void setBrowserProfilePath(String newValue);
	
	public int getBrowserDebugPort();
	
	public void setBrowserDebugPort(int newValue);
	
	public IRuntimeConfiguration getRuntimeConfiguration();
	
	/**
	 * Breakpoints are keyed by test item, set or cleared through a boolean rather than separate
	 * add and remove calls.
	 */
	public boolean hasBreakpoint(ITestItem testItem);
	
	public void setBreakpoint(ITestItem testItem, boolean newValue);
	
	public String resolveLoggedUrl(String loggedUrl, boolean adaptNativeUrl);
	
	public Object getConfiguredTagClass(String tagName);
	
	public URL getResourceUrl(String name);
	
	public void addTestCaseListener(ITestCaseListener listener);
	
	public void removeTestCaseListener(ITestCaseListener listener);
	
	/**
	 * startTestBuilder and endTestBuilderSession both take an int client id, while
	 * closeTestBuilder and startWebSocketServer take none; how these calls must be ordered is left
	 * to implementations.
	 */
	public void startTestBuilder(int clientID);
	
	public void closeTestBuilder();
	
	public void startWebSocketServer();
	
	public void endTestBuilderSession(int clientID);
	
	public IPluginPathProvider getPluginPathProvider();
	
	public void setDefaultValue(IHasValue hasValue, IParameter parameter);
	
	public List<String> getTestRunMonitors();

	public URL getBinPath();

	public IBrowserToolingManager getBrowserToolingManager();

	public List<IBrowserProvider> getBrowserProviders();
	
	public IBrowserProvider getBrowserProvider(String name);
	
	public void addBrowserProvider(IBrowserProvider browserProvider);

	public void removeBrowserProvider(IBrowserProvider item);
	
	public List<IBrowserApplication> getBrowserApplications();
	
	public IBrowserApplication getBrowserApplication(String name);
	
	public void addBrowserApplication(IBrowserApplication browserApplication);

	public void removeBrowserApplication(IBrowserApplication item);
	
	public ITestPlanItem getTestPlanItem(File file);
	
	public IConnection getConnection(IIdentifier identifier);
	
	public IConnection getConnection(String name);
	
	public IConnectionDetails getConnectionDetails(IConnection connection, IConnectionUrl connectionUrl);
	
	/**
	 * Same lookup as the two-argument overload, with an explicit isSecure flag that the shorter
	 * form leaves to the implementation.
	 */
	public IConnectionDetails getConnectionDetails(IConnection connection, IConnectionUrl connectionUrl, boolean isSecure);
}
