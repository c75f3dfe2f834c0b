/*
 * Adapts the inherited project model to a runner that works from files on disk. Paths resolve
 * against `relativePathRoot`, which must be set before any path method is called. Test cases are
 * read from `.testcase` files. Test APIs, functions, page objects, controls, strategies, web
 * components and run monitors are looked up across every state held by the
 * `TestExecutionContainerManagerImpl` singleton. A lazily built runtime configuration hands the
 * project itself back as several providers. Secrets passwords are supplied through setters up
 * front, and `getConnectionDetails` blocks on `connectionLoadMutex` until a JASYPT password is
 * cached.
 */
package com.elridor.testrunner.ant;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INetworkSettingsProvider;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISecretsPasswordProvider;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.base.api.SecretsEncryptionContext;
import com.elridor.core.model.base.api.exceptions.InvalidSecretsPasswordLimitExceededException;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.api.exceptions.SecretsPasswordEntryCancelledException;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.test.api.IBrowserProvider;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ValueProposal;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.model.test.java.TestCaseImpl;
import com.elridor.core.model.test.java.TestProjectImpl;
import com.elridor.core.model.test.java.testplan.TestPlanSupport;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LicenseSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.UrlSupport;
import com.elridor.core.testexecution.controller.api.TestExecutionContainerState;
import com.elridor.core.testexecution.controller.java.TestExecutionContainerManagerImpl;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class TestProject   extends TestProjectImpl  
                         implements ISecretsPasswordProvider
{
	/**
	 * Directory that `PluginPathProvider` scans for plugin entries; its parent directory also
	 * anchors the icon jar URL built in `getResourceUrl`.
	 */
	private String 					        coreBundlePath;
    /**
     * Root for every relative path. `new File(String)` throws `NullPointerException` on null, so
     * the path methods below fail until this is set.
     */
    private String  				        relativePathRoot;
    /**
     * Resolved on first access and then kept; setting a new root afterwards does not change the
     * cached directory.
     */
    private File                            configDirectory;
    private File                            testsDirectory;
    private String                          licensePath;
	private String						    testCycleFolderPath;
	/**
	 * Built on the first `getTestCase` call by scanning the tests directory, keyed by registry id;
	 * later duplicates replace earlier ones.
	 */
	private	Map<IIdentifier, ITestCase>	    callableTestCaseMap;
	private	IRuntimeConfiguration		    runtimeConfiguration;
	private	String						    testProjectCachePath;
	private Map<String, String>             runtimeConfigurationProperties;
	/**
	 * One list that is cleared and refilled on each `getTestRunMonitors` call, so a list returned
	 * earlier changes under its holder.
	 */
	private List<String> 					testRunMonitors = new ArrayList<String>();
	/**
	 * Password returned for secrets holders that have no secrets parent.
	 */
	private String						    providedSecretsPassword;
	/**
	 * Fallback password for a test environment when no entry in `testPlanEnvironments` matches its
	 * name.
	 */
	private String						    providedTestEnvironmentSecretsPassword;
	/**
	 * Per-environment passwords that `getSecretsPassword` consults by environment name before
	 * using the shared test environment password.
	 */
	private	List<TestEnvironments> 			testPlanEnvironments = new ArrayList<TestEnvironments>();
	/**
	 * With a limit of 1, `getSecretsPassword` hands out a password only while the holder has zero
	 * recorded invalid attempts.
	 */
	private final int invalidSecretsPasswordAttemptLimit = 1;
	/**
	 * Monitor used by `getConnectionDetails` to wait for a cached password. It is exposed through
	 * `getConnectionLoadMutex`, and a waiter resumes only when some holder of this object calls
	 * `notify` or `notifyAll` on it.
	 */
	private Object                          connectionLoadMutex = new Object();

	public String getRelativePathRoot()
	{
		return relativePathRoot;
	}
	
    public void setRelativePathRoot(String relativePathRoot)
    {
		this.relativePathRoot = relativePathRoot;
    }

	
	public void setCoreBundlePath(String value)
	{
	    this.coreBundlePath = value;
	}
	
	public String getLicensePath()
	{
		return licensePath;
	}

	public File getConfigDirectory()
	{
		if(configDirectory == null)
		{
			// `getRelativeConfigPath` comes from the superclass; its result is resolved against
			// the root by `getAbsoluteFile`.
			configDirectory = getAbsoluteFile(getRelativeConfigPath());
		}
		return configDirectory;
	}

	public File getTestsDirectory()
	{
		if(testsDirectory == null)
		{
			testsDirectory = getAbsoluteFile(getRelativeTestsPath());
		}
		return testsDirectory;
	}

	/**
	 * Absolute paths are returned unchanged. A relative path such as "tests" with root
	 * "/work/proj" becomes "/work/proj/tests".
	 */
	private File getAbsoluteFile(String relativePath)
	{
		File relativeFile = new File(relativePath);
		if(relativeFile.isAbsolute()) return relativeFile;
		return new File(new File(relativePathRoot), relativePath);
	}

	@Override
	public TestPlugin
	getTestPluginForTestApi(IIdentifier apiRegistryId)
	{
		return null;
	}
	
	@Override
	public IPluginPathProvider getPluginPathProvider()
	{
	    // A fresh provider is built on each call, so a later `setCoreBundlePath` takes effect for
	    // the next caller.
	    return new PluginPathProvider(coreBundlePath);
	}
	
	/**
	 * Finds plugin jars by file-name prefix inside one directory and reads their version from the
	 * name.
	 */
	public static class PluginPathProvider
	implements IPluginPathProvider
	{
	    private String coreBundlePath;
	 
	    public PluginPathProvider(String coreBundlePath)
	    {
	        this.coreBundlePath = coreBundlePath;
	    }
	    
        @Override
        public String getPluginPath(String pluginId)
        {
            // `listFiles` returns null when the directory is missing or unreadable; that null goes
            // to `CollectionSupport.last`.
            File runnerLibDir = new File(coreBundlePath);
            // Entries named after the plugin id
            File[] children = runnerLibDir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // Prefix match, so id "a.b" also accepts "a.b.c_1.0.jar"; the entry
                    // `CollectionSupport.last` returns is the one used.
                    return name.startsWith(pluginId);
                }
            });
            
            File jarFile = CollectionSupport.last(children);
            return jarFile == null
                 ? null
                 : jarFile.getAbsolutePath();
        }

        @Override
        public String getPluginVersion(String pluginId)
        throws Exception
        {
            // The version is cut from the full path found by `getPluginPath`. For
            // ".../lib/a.b_1.2.3.jar" the text after the last '_' is "1.2.3.jar", and trimming
            // ".jar" leaves "1.2.3".
            String containerLocalPath = getPluginPath(pluginId);
            if(containerLocalPath == null) throw new MessageWrapperException("Unable to find com.elridor.core.testexecution.container.local bundle.");
            int pos = containerLocalPath.lastIndexOf('_');
            if(pos < 0)
            {
                throw new MessageWrapperException("The path of the com.elridor.core.testexecution.container.local jar is not in the expect format.  Path: " + containerLocalPath);
            }
            // Paths without the ".jar" suffix keep everything after the underscore, e.g. a
            // directory "a.b_2.0" gives "2.0".
            String version = containerLocalPath.substring(pos+1);
            if(version.endsWith(".jar"))
            {
                version = version.substring(0, version.length() - 4);
            }
            return version;
        }
	}

    @Override
    public String
    toAbsolutePath(String relativePath)
    {
        //if absolute return absolute
        File relativeFile = new File(relativePath);
        // Same resolution as `getAbsoluteFile`, but returns the path string; `getAbsolutePath`
        // also anchors an already absolute but unnormalized path.
        if(relativeFile.isAbsolute()) return relativeFile.getAbsolutePath();
        
        //else create absolute file from project root and return that
        return new File(new File(relativePathRoot), relativePath).getAbsolutePath();
        
    }
    
    @Override
    public String
    toRelativePath(String absolutePath)
    {
        // With project root "/work/proj", the path "/work/proj/tests/a.testcase" becomes
        // "tests/a.testcase"; a path outside the root gains ".." segments.
        Path absolute = Paths.get(absolutePath);
        Path projectPath = Paths.get(getAbsoluteProjectPath());
        return projectPath.relativize(absolute).toString(); 
    }

    @Override
    public String
    getAbsoluteProjectPath()
    {
        return new File(relativePathRoot).getAbsolutePath();
    }
    
	@Override
	public File
	getFileForTestCase(ITestCase testCase)
	{
		// Depends on the absolute path stored by `loadTestCase`; test cases not loaded through it
		// may have no path set.
		return new File(testCase.getAbsoluteFilePath());
	}
	
    /*
     * Load the Test Case portable and return it. 
     * Also set the test project and name.
     */
    @Override
    public ITestCase
    loadTestCase(File fromFile)
    throws Exception
    {
        // Any load failure, including errors, is printed and turned into a null return, so callers
        // must test for null rather than catch.
        ITestCase testCase;
        try
        {
            testCase = (ITestCase) PortableSupport.loadPortable(fromFile, TestCaseImpl.class, "testCase");
        }
        catch (Throwable t) {
            String msg = "Error loading Test Case.  Path: " + fromFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(t);
            System.out.println(msg);
            return null;
        }
        
        if(testCase == null) return null;
        
        // The file name, extension included, becomes the test case name. A name such as
        // "login.setup" marks a setup case and "x.teardown" a teardown case.
        testCase.setName(fromFile.getName());
        testCase.setTestProject(this);
        testCase.setSetupTestCase(fromFile.getName().endsWith(".setup"));
        testCase.setTeardownTestCase(fromFile.getName().endsWith(".teardown"));
        // Item ids are checked only after the project is attached, since the test case now refers
        // back to this project.
        testCase.checkTestItemIds();
        //So we can get back from test case to disk file...
        testCase.setAbsoluteFilePath(fromFile.getAbsolutePath());
        return testCase;
    }	

	@Override
	public ITestApiParameter
	makeTestApiParameter(String name)
	{
		return null;
	}

	@Override
	public ITestCase 
	getTestCase(IIdentifier withRegistryId)
	{
		// The first lookup scans the whole tests tree; later lookups use the cached map even if
		// files change on disk.
		if(callableTestCaseMap == null) loadCallableTestCases();
		return callableTestCaseMap.get(withRegistryId);
	}

	private void
	loadCallableTestCases()
	{
		this.callableTestCaseMap = new HashMap<IIdentifier, ITestCase>();  
		loadCallableTestCasesRecursive(getTestsDirectory());
	}
	
	private void
	loadCallableTestCasesRecursive(File inDirectory)
	{
		File[] files = inDirectory.listFiles();
		// A null listing (missing, unreadable or not a directory) ends this branch quietly.
		if(files == null) return;
		for(File f : files)
		{
			// Only ".testcase" files are collected, so ".setup" and ".teardown" files are never
			// callable through this map.
			if(f.isFile() && f.getName().endsWith(".testcase"))
			{
			    try
			    {
    			    ITestCase testCase = loadTestCase(f);
    			    // Test cases without a registry id cannot be called by id and are skipped, as
    			    // are files that failed to load.
    			    if(testCase == null || testCase.getTestCaseRegistryId() == null) continue;
    			    String msg = "Found callable test case.  Path: " + f + ", Test Case Registry Id: " + testCase.getTestCaseRegistryId().asString();
    			    System.out.println(msg);
    			    callableTestCaseMap.put(testCase.getTestCaseRegistryId(), testCase);
			    }
			    catch(Exception e)
			    {
			        // A failure in one file is printed and the scan carries on with its siblings.
			        String msg = "WARNING: Failed to load test case.  Path: " + f + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e);
			        System.out.println(msg);
			    }
			}
			else
			if(f.isDirectory())
			{
				loadCallableTestCasesRecursive(f);
			}
		}
	}

	@Override
	public List<ValueProposal>
	getConnectionVariableNameProposalsForArgument(ITestItem testItem, IParameter parameter, IValue value, String [] requiredCapabilities, boolean addUnknownConnection)
	{
		return null;
	}

	@Override
	public Collection<IUiScreenMapping>
	getUiScreenMappings()
	{
		// Returns a new empty list on each call.
		return new ArrayList<IUiScreenMapping>();
	}

	@Override
	public IUiScreenMapping
	getUiScreenMapping(String atResourcesRelativePath)
	{
		return null;
	}

	@Override
	public Collection<String> getUiScreenMappingsWithScreenBinding(String basedOnUrl)
	{
		return null;
	}

	@Override
	public void
	pageObjectRefreshed(IRuntimeConfiguration runtimeConfiguration, String pageObjectId, long utc)
	{
	}

	@Override
	public void
	pageControlRefreshed(IRuntimeConfiguration runtimeConfiguration, String pageControlId, long utc)
	{
	}

	@Override
	public void
	webComponentRefreshed(IRuntimeConfiguration runtimeConfiguration, String webComponentId, long utc)
	{
	}


	@Override
	public String
	getTestProjectCachePath()
	{
		if(this.testProjectCachePath == null)
		{
			// Defaults to the process working directory, normalized, captured on first request and
			// then kept.
			this.testProjectCachePath = Paths.get(".").toAbsolutePath().normalize().toString();
		}
		return this.testProjectCachePath;
	}
	
	public void setTestProjectCachePath(String value)
	throws IOException
	{
		// Relative values resolve against the project root. With root "/work/proj", "cache" gives
		// "/work/proj/cache", canonicalized so links and ".." are resolved; `getCanonicalPath` can
		// throw `IOException`.
		File f = new File(value);
		if(!f.isAbsolute()) f = new File(this.relativePathRoot, value);
		this.testProjectCachePath = f.getCanonicalPath();
	}


    public Map<String, String> getRuntimeConfigurationProperties()
    {
        return runtimeConfigurationProperties;
    }

    public void setRuntimeConfigurationProperties(Map<String, String> runtimeConfigurationProperties)
    {
        this.runtimeConfigurationProperties = runtimeConfigurationProperties;
    }

    @Override
    public Collection<IPageObject> 
    getPageObjects()
    {
        return null;
    }

    @Override
    public Collection<IPageControl> 
    getPageControls()
    {
        return null;
    }

    @Override
    public Collection<IPageStrategy> 
    getPageStrategies()
    {
        return null;
    }

    @Override
    public Collection<IWebComponent>
    getWebComponents()
    {
    	return null;
    }

	@Override
	public ITestApi
	getTestApi(IIdentifier id)
	{
		// Containers are searched in the order the manager returns them and the first matching id
		// wins. `id` must be non-null because `equals` is called on it.
		for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
		{
			if(tes.getTestApis() == null) continue;
			for(ITestApi t : tes.getTestApis())
			{
				if(id.equals(t.getId())) return t;
			}
		}
		return null;
	}

	@Override
	public ITestFunction 
	getTestFunction(IIdentifier id)
	{
		for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
		{
			if(tes.getTestFunctions() == null) continue;
			for(ITestFunction t : tes.getTestFunctions())
			{
				if(id.equals(t.getId())) return t;
			}
		}
		return null;
	}

	@Override
	public ITestFunction 
	getTestFunction(String forName)
	{
		// A null name returns null at once; otherwise the first function whose name matches
		// exactly is returned.
		if(forName == null) return null;
		for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
		{
			if(tes.getTestFunctions() == null) continue;
			for(ITestFunction t : tes.getTestFunctions())
			{
				if(forName.equals(t.getName())) return t;
			}
		}
		return null;
	
	}

    @Override
    public IPageObject 
    getPageObjectWithId(String pageId)
    {
        // Ids are compared against each page object's id in string form; a null or empty id
        // returns null without searching.
        if(StringUtils.isEmpty(pageId)) return null;
        for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
        {
        	if(tes.getPageObjects() == null) continue;
        	
            for(IPageObject po : tes.getPageObjects())
            {
                if(pageId.equals(po.getId().asString())) return po;
            }
        }
        return null;
    }

    @Override
    public IPageControl
    getPageControlWithId(String pageId)
    {
        if(StringUtils.isEmpty(pageId)) return null;
        for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
        {
        	if(tes.getPageControls() == null) continue;
        	
            for(IPageControl pc : tes.getPageControls())
            {
                if(pageId.equals(pc.getId().asString())) return pc;
            }
        }
        return null;
    }

	@Override
	public IPageStrategy getPageStrategyWithId(String strategyId)
	{
		if(StringUtils.isEmpty(strategyId)) return null;
		
		for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
        {
        	// Unlike the page object and page control lookups, empty lists are skipped here as
        	// well as null ones.
        	if(CollectionSupport.isNullOrEmpty(tes.getPageStrategies())) continue;
        	
            for(IPageStrategy ps : tes.getPageStrategies())
            {
                if(strategyId.equals(ps.getId().asString())) return ps;
            }
        }
		return null;
	}

	@Override
	public IWebComponent
	getWebComponentWithId(String webComponentId)
	{
        if(StringUtils.isEmpty(webComponentId)) return null;
        
        for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
        {
            if(CollectionSupport.isNullOrEmpty(tes.getWebComponents())) continue;
            
            for(IWebComponent wc : tes.getWebComponents())
            {
                if(webComponentId.equals(wc.getId().asString())) return wc;
            }
        }
        return null;
	}
	
    @Override
    public Collection<String> getPageObjectsWithModelBinding(String bindingUrl)
    {
        // A null or empty binding gives null rather than an empty list. Callers must handle both
        // results.
        if(StringUtils.isEmpty(bindingUrl)) return null;
        List<String> results = new ArrayList<String>();
        for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
        {
        	if(tes.getPageObjects() == null) continue;
        	
            for(IPageObject po : tes.getPageObjects())
            {
				// The checks run in order: the model binding's own `matches`, then
				// `UrlSupport.equals`, then `UrlSupport.equals` with its flag set to true. The
				// `else if` chain adds each page object at most once per container.
				if(po.getModelBinding() != null && po.getModelBinding().matches(bindingUrl))
				{
					results.add(po.getId().asString());
				}
				else if (UrlSupport.equals(bindingUrl, po.getModelBinding()))
				{
					results.add(po.getId().asString());
				} else if (UrlSupport.equals(bindingUrl, po.getModelBinding(), true))
				{
				    results.add(po.getId().asString());
				}
            }
        }        
        return results;
    }

    @Override
    public Collection<String> getPageObjectsWithScreenBinding(String bindingUrl, boolean caseInsensitive)
    {
        // There is no empty-input check here, so this method returns a list, possibly empty, for
        // any binding value.
        List<String> results = new ArrayList<String>();
        for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
        {
        	if(tes.getPageObjects() == null) continue;
        	
            for(IPageObject po : tes.getPageObjects())
            {
                if(UrlSupport.equals(bindingUrl, po.getScreenBinding(), caseInsensitive)) results.add(po.getId().asString());
            }
        }        
        return results;
    }

	@Override
	public IRuntimeConfiguration getRuntimeConfiguration()
	{
		// Built once and kept. Its methods read project state on each call, so later setter
		// changes, such as the cycle folder or cache path, are visible through it.
		if(this.runtimeConfiguration == null)
		{
			this.runtimeConfiguration = new IUiRuntimeConfiguration()
			{
				@Override
				public String
				getTestProjectPath()
				{
					return TestProject.this.getAbsoluteProjectPath();
				}
	
				@Override
				public String
				getTestProjectName()
				{
					return TestProject.this.getName();
				}
	
				@Override
				public Logger
				getTestLogger()
				{
				    return null;
				}
	
				/*
				 * The test project also manages UI Screen Mappings
				 */
				@Override
				public Object 
				getIUiScreenMappingManager()
				{
					// The project object itself is handed out as the screen-mapping manager and
					// the connection-details provider.
					return TestProject.this;
				}
	
				@Override
				public Object 
				getIConnectionDetailsProvider()
				{
					return TestProject.this;
				}
	
				@Override
				public String
				getTestProjectCachePath()
				{
					return TestProject.this.getTestProjectCachePath();
				}
	
				@Override
				public String
				getChromeExecutablePath()
				{
					return TestProject.this.getBrowserExecutablePath();
				}
	
				@Override
				public boolean
				isExpressionSupportAvailable()
				{
					return true;
				}
	
	            @Override
	            public String getChromeExtensionPath()
	            {
	                return null;
	            }
	
	            @Override
	            public String
	            getCoreBundlePath()
	            {
	                return TestProject.this.coreBundlePath;
	            }
	
	            @Override
	            public String
	            getSeleniumLibPath()
	            {
	                return null;
	            }
	
	
				/*
				 * Try to get the selected device
				 */
				@Override
				public ISelectedBrowserConfiguration
				getSelectedBrowserConfiguration()
				{
					// Returns null when no browser provider matches the selected name. Otherwise
					// that provider builds the configuration for the selected device name.
					String browserProviderName = TestProject.this.getSelectedBrowserProviderName();
					IBrowserProvider selectedbrowserProvider = TestProject.this.getBrowserProvider(browserProviderName);
					if(selectedbrowserProvider == null) return null;
	
					String selectedBrowserProviderDeviceName = TestProject.this.getSelectedBrowserProviderDeviceName();
					return selectedbrowserProvider.getSelectedBrowserConfiguration(TestProject.this, selectedBrowserProviderDeviceName);
				}
	
				@Override
				public String
				getChromeExtensionConnectUrl()
				{
					return null;
				}
	
				@Override
				public long getPageLoadTimeoutMs() 
				{
					// Reads "_pageLoadTimeout" in seconds. A value of 30 gives 30000 ms, while
					// zero, a negative value or an unset variable (default -1) gives -1.
					IValue val = TestProject.this.getEffectiveTestVariableValue("_pageLoadTimeout");
					int timeoutSecs = BaseModelSupport.getIntValue(val, -1);
					if(timeoutSecs > 0)
					{
						return timeoutSecs * 1000;
					}
					return -1;
				}
	
				@Override
				public long getScriptTimeoutMs() 
				{
					// Same seconds-to-milliseconds rule applied to "_scriptTimeout".
					IValue val = TestProject.this.getEffectiveTestVariableValue("_scriptTimeout");
					int timeoutSecs = BaseModelSupport.getIntValue(val, -1);
					if(timeoutSecs > 0)
					{
						return timeoutSecs * 1000;
					}
					return -1;
				}
	
	
				@Override
				public long getDefaultWaitTimeoutMs()
				{
	                // Same seconds-to-milliseconds rule applied to "_defaultWaitTimeout".
	                IValue val = TestProject.this.getEffectiveTestVariableValue("_defaultWaitTimeout");
	                int timeoutSecs = BaseModelSupport.getIntValue(val, -1);
	                if(timeoutSecs > 0)
	                {
	                    return timeoutSecs * 1000;
	                }
	                return -1;
				}
	
				@Override
				public Map<String, String> getRunTimeConfigurationProperties() 
				{
					return TestProject.this.getRuntimeConfigurationProperties();
				}
	
				@Override
                public IEffectiveTestVariableProvider
                getTestVariableProvider() 
                {
					return TestProject.this;
				}
	
	
				@Override
				public IResourceUrlProvider 
				getResourceUrlProvider() 
				{
					return TestProject.this;
				}
	
				@Override
				public String getTableMappingExtensionPath() {
					return null;
				}	
	
				@Override
				public String
				getSelectedTestCycleFolderPath()
				throws Exception
				{
					// Reads the outer field on each call, so the value set by
					// `setTestCycleFolderPath` after creation is returned.
					return testCycleFolderPath;
				}


				@Override
				public Set<String> getAvailableChromeProfiles()
				{
					return null;
				}

				@Override
				public ILockManager getLockManager()
				{
					return null;
				}

				@Override
				public IBrowserToolingManager getBrowserToolingManager()
				{
					return null;
				}

				@Override
				public INetworkSettingsProvider getNetworkSettingsProvider(String targetUrl)
				{
					return null;
				}

				@Override
				public ISecretsPasswordProvider getSecretsPasswordProvider()
				{
					// The project is also the secrets password provider, so password requests
					// reach `getSecretsPassword` below.
					return TestProject.this;
				}
	
				@Override
				public String getSelectedTestEnvironmentName() {
					return TestProject.this.getSelectedTestEnvironmentName();
				}
			};
		}
		
		return this.runtimeConfiguration;
	}


	@Override
	public LicenseSupport.ILicenseDetails
	getLicenseDetails()
	{
		// A missing path or a missing file yields null, so no license is loaded in either case.
		if(licensePath == null) return null;
		File licenseFile = new File(licensePath);
		if(licenseFile.exists() == false) return null;
		return LicenseSupport.loadLicenseDetails(licenseFile.toURI());
	}

	public void
	setLicensePath(String licensePath)
	{
		this.licensePath = licensePath;
	}

	@Override
	public Object getConfiguredTagClass(String tagClass) {
		return null;
	}

    @Override
    public void
    startTestBuilder(int sessionId)
    {
    }

    @Override
    public void
    endTestBuilderSession(int sessionId)
    {
    }

    @Override
    public URL
    getResourceUrl(String resourceKey)
    {
        // Icon keys are served from a jar in the "ant" directory beside the core bundle directory.
        // With core bundle "/opt/r/lib" and key "icons/a.png", the URL is
        // "jar:file:/opt/r/ant/<jar>!/icons/a.png". Other keys go to the superclass.
        if(resourceKey.startsWith("icons/") || resourceKey.startsWith("images/icons/"))
        {
            try
            {
                String urlString = "jar:" + new File(new File(coreBundlePath).getParentFile(), "ant").toURI().toURL() + "ant-provar.jar" + "!/" + resourceKey;
                return new URL(urlString);
            } catch (MalformedURLException muEx)
            {
                return null;
            }
        }
        return super.getResourceUrl(resourceKey);
    }

	public void
	setTestCycleFolderPath(String testCyclePath)
	{
		this.testCycleFolderPath = testCyclePath;
	}

	@Override
	public void
	setDefaultValue(IHasValue valueHolder, IParameter parameter)
	{
	}

	@Override
    public List<String>
    getTestRunMonitors()
    {
	    // Monitors from every container are appended in order; duplicates across containers are
	    // kept.
	    testRunMonitors.clear();
	    for(TestExecutionContainerState tes : TestExecutionContainerManagerImpl.INSTANCE.getTestExecutionContainerStates())
        {
            if(tes.getTestRunMonitors() == null) continue;
            testRunMonitors.addAll(tes.getTestRunMonitors());
        }
        
        return testRunMonitors;
    }

	@Override
	public URL getBinPath(){
		// Points at the "bin" directory under the project root. When URL conversion fails, null is
		// returned.
		File f = new File(relativePathRoot + "//bin");
		URL url = null; 
		try{
			url = f.toURI().toURL();
		}  catch (MalformedURLException ex) {
		  Logger.getLogger("Error resolving URL., cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
		}
		return url;
	}
	
	@Override
	public IConnectionDetails getConnectionDetails(String forConnectionName, String testEnvName){

		// An unknown connection returns null before any waiting on the mutex.
		IConnection connection = this.getConnection(forConnectionName);
		
		if(connection == null) return null;

		synchronized(connectionLoadMutex) {
			try{
				// While JASYPT encryption is set and no password is cached, the caller blocks on
				// the mutex. The condition is checked again after every wake-up, so a spurious or
				// early notify does not end the wait.
				while(SecretsEncryption.JASYPT.equals(getSecretsEncryption()) && StringUtils.isEmpty(getCachedSecretsPassword())) {
					connectionLoadMutex.wait();
				}
			} catch (InterruptedException e) {
				Logger.getLogger(TestProject.class.getName()).log(Level.SEVERE, "Error in loading connection details.", e);
			}
		}

		IConnectionUrl connectionUrl = null;

		IConnectionUrl defaultConnectionUrl = null;

		// Selects the URL for the environment. An exact name match wins and stops the loop;
		// otherwise the last URL without an environment name seen is used. For URLs [A with no
		// name, B named "QA"], "QA" gives B and "PROD" gives A.
		if(!CollectionSupport.isNullOrEmpty(connection.getConnectionUrls()))
		{
			for(IConnectionUrl cUrl : connection.getConnectionUrls())
			{
				if(cUrl.getTestEnvironmentName() == null) //Default url for any environment...
				{
					defaultConnectionUrl = cUrl;
				}
 				
				if(StringSupport.equals(testEnvName, cUrl.getTestEnvironmentName()))
				{
					connectionUrl = cUrl;
					break;
				}
			}
		}		

		if(connectionUrl == null)
		{
			connectionUrl = defaultConnectionUrl;
		}

		// With no matching and no default URL, null is returned rather than details built without
		// a URL.
		if(connectionUrl == null) return null;
		
		IConnectionDetails connectionDetails = super.getConnectionDetails(connection, connectionUrl);
		
		return connectionDetails;
	}
	
	public File getSecureStorageFile() {
		File secureStorageFile = null;
		try{
			// Returns the file when it exists. A missing file is still returned as a `File`
			// object, while a URI conversion failure returns null.
			secureStorageFile = new File(this.getSecureStoreUrl().toURI());
			if(secureStorageFile.exists()) {
				return secureStorageFile;
			}
			Logger.getLogger("Error getting secrets file.");
		} catch (URISyntaxException e) {
			Logger.getLogger("Error getting secrets file., cause: " + MessageSupport.getExceptionClassesAndMessages(e));
		}
		return secureStorageFile;
	}

	@Override
	public Object getConnectionLoadMutex() {
		return this.connectionLoadMutex;
	}

	public String getSecretsPassword() {
		return providedSecretsPassword;
	}

	public void setSecretsPassword(String secretsPassword) {
		this.providedSecretsPassword = secretsPassword;
	}

	public String getTestEnvironmentSecretsPassword() {
		return providedTestEnvironmentSecretsPassword;
	}

	public void setTestEnvironmentSecretsPassword(String secretsPassword) {
		this.providedTestEnvironmentSecretsPassword = secretsPassword;
	}

	public List<TestEnvironments> getTestPlanEnvironments() {
		return testPlanEnvironments;
	}

	public void setTestPlanEnvironments(List<TestEnvironments> testPlanEnvironments) {
		this.testPlanEnvironments = testPlanEnvironments;
	}

	@Override
	public boolean isTestPlanSecretTestEnvironmentsNeeded() {
		return true;
	}

	@Override
	public String getSecretsPassword(IHasSecretsEncryption hasSecretsEncryption, SecretsEncryptionContext secretsEncryptionContext, boolean ignoreCached) throws InvalidSecretsPasswordLimitExceededException, SecretsPasswordEntryCancelledException {
		
		// The limit is 1, so a password is returned only when the holder has no recorded invalid
		// attempts. After one `invalidateSecretsPassword`, the next request throws.
		if(getInvalidSecretsPasswordAttempts(hasSecretsEncryption) < getInvalidSecretsPasswordAttemptLimit(hasSecretsEncryption)) {
			// Holders without a secrets parent get the project-level password; all others are
			// treated as test environments.
			if(hasSecretsEncryption.getSecretsParent() == null){				
				return getSecretsPassword();
			} else {
				// Assumes any holder with a secrets parent is an `ITestEnvironment`; any other
				// type would throw `ClassCastException` at this cast.
				ITestEnvironment testEnvironment = (ITestEnvironment)hasSecretsEncryption;
				TestEnvironments e = getTestEnvironmentByName(testEnvironment.getName());
				// A test plan environment whose name matches supplies its own password, which may
				// be null. Otherwise the shared test environment password is returned.
				if (e != null) return e.getSecretsPassword(); 
				else return getTestEnvironmentSecretsPassword();
			}
		} else {
			throw new InvalidSecretsPasswordLimitExceededException("Invalid secrets password provided.");
		}
	}

	@Override
	public void invalidateSecretsPassword(IHasSecretsEncryption hasSecretsEncryption) {
		
		// The count rises by one per call and is capped at 3. For example, 2 becomes 3 and is
		// stored, while a holder already at 3 is left unchanged.
		int invalidPasswordAttempts = hasSecretsEncryption.getInvalidSecretsPasswordAttempts() + 1;
		if(invalidPasswordAttempts > 3) {
			return;
		}
		
		hasSecretsEncryption.setInvalidSecretsPasswordAttempts(invalidPasswordAttempts);
		if(invalidPasswordAttempts == 3) {
			return;
		}
	}

	@Override
	public void validateSecretsPassword(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
		
		// A correct password resets the count, which lets `getSecretsPassword` hand out passwords
		// again, and caches the password on the holder.
		hasSecretsEncryption.setInvalidSecretsPasswordAttempts(0);
		hasSecretsEncryption.setCachedSecretsPassword(secretsPassword);
	}

	@Override
	public int getInvalidSecretsPasswordAttempts(IHasSecretsEncryption hasSecretsEncryption) {
		
		return hasSecretsEncryption.getInvalidSecretsPasswordAttempts();
	}

	@Override
	public int getInvalidSecretsPasswordAttemptLimit(IHasSecretsEncryption hasSecretsEncryption) {
		
		// The same fixed limit applies to every holder; the argument is not consulted.
		return this.invalidSecretsPasswordAttemptLimit;
	}
	
	@Override
	public void startWebSocketServer() {
	}

	@Override
	public ITestPlanItem getTestPlanItem(File testPlanFile) {
		// A null file returns null. Load failures are logged at SEVERE with the path and also
		// return null.
		if (testPlanFile == null)
			return null;
		
		try {
			return TestPlanSupport.loadTestPlanItem(this, testPlanFile, PortableSupport.PORTABLE_CLASS_REGISTRY);
		} catch (Exception e) {
			Logger.getLogger(TestProject.class.getName()).log(Level.SEVERE, "Error Loading the Test Plan: " + testPlanFile.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e), e);
		}
		return null;

	}
	
	@Override
	public void closeTestBuilder() {
	}
	
	/**
	 * `name` must be non-null because `equals` is called on it. Names are compared exactly and the
	 * first match in list order is returned.
	 */
	private TestEnvironments getTestEnvironmentByName(String name) {
		for (TestEnvironments env : testPlanEnvironments) {
			if (name.equals(env.getName()))
				return env;
		}
		return null;
	}
	

}
