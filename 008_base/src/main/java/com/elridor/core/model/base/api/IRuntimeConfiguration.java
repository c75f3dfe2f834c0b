package com.elridor.core.model.base.api;

import com.elridor.core.model.base.lockmanager.api.ILockManager;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run time configuration parameters for a test execution or debug session.
 * 
 * This is passed to the execute method of test method implementations
 * 
 *
 */
public interface IRuntimeConfiguration {

	/**
	 * Prefixes that mark assertion and debug pause log messages; any text matching on them depends
	 * on these exact strings.
	 */
	String LOGPREFIX_ASSERTION_FAILED = "{ASSERTION_FAILED}";
	String LOGPREFIX_ASSERTION_OK = "{ASSERTION_OK}";
	String LOGPREFIX_DEBUG_PAUSE = "{DEBUG_PAUSE}";

	/**
	 * Level(String, int) is protected, hence the empty anonymous subclass. WARNING is 900, so this
	 * level is 901: a logger set to WARNING still passes it, while SEVERE (1000) stays above it.
	 */
	Level SUMMARY_LEVEL = new Level("Summary", Level.WARNING.intValue() + 1) {}; // the + 1 makes it take precedence over WARNING.

	/**
	 * @return Get the test project name
	 */
	String getTestProjectName();

	/**
	 * @return Get the test project path
	 */
	String getTestProjectPath();

	/**
	 * @return Get the core Bundle path
	 */
	String getCoreBundlePath();

	/**
	 * @return  Get the test logger.
	 */
	Logger getTestLogger();

	/**
	 * @return Get the IUiScreenMappingManager for use by the current test run.
	 * WARNING: Object to prevent cyclic dependency.
	 */
	Object getIUiScreenMappingManager();

	/**
	 * Get the connection details provider for named references to apply before every API call.
	 */
	Object getIConnectionDetailsProvider();

	/**
	 * Get the path to the cache folder for this test project.
	 * @return the path to the cache folder.
	 */
	String getTestProjectCachePath();

	boolean isExpressionSupportAvailable();

	/**
	 * Get the variable provider
	 * @return the variable provider, else null
	 */
	IEffectiveTestVariableProvider getTestVariableProvider();

	/**
	 * Get the provider of URLs for resources within the runtime
	 * @return the resource URL provider
	 */
	IResourceUrlProvider getResourceUrlProvider();

	/**
	 * Get any properties declared at run time
	 * @return run time properties
	 */
	Map<String,String> getRunTimeConfigurationProperties();

	/**
	 * Get the path of the selected test cycle (null in the case of a single test)
	 */
	String getSelectedTestCycleFolderPath() throws Exception;

	/**
	 * Get the lock manager
	 * @return the lock manager
	 */
	ILockManager getLockManager();

	/**
	 * Looks up network settings for the named proxy.
	 */
	INetworkSettingsProvider getNetworkSettingsProvider(String proxyName);

}
