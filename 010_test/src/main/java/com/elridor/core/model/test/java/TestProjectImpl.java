/*
 * Holds the in-memory model of a test project: its folder paths, environments, applications,
 * variables, connection classes, tag types, browser configurations and browser providers, read and
 * written through a portable serializer. Children handed to the set and add methods get a back
 * reference to this project and have the project registered as their property change listener, so
 * their changes return through propertyChange and are re-fired as list-level events. On top of the
 * model it resolves configuration variables for an application and environment pair, builds code
 * completion proposals by walking the test item tree, and assembles connection details from the
 * effective connection URL and secure storage. Many lookups here return null or do nothing, and
 * several carry comments leaving them to subclasses.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ApiModelProperties;
import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.api.api.ITestApiClauseApi;
import com.elridor.core.model.api.api.ITestApiCompoundParameter;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IHasOutputArguments;
import com.elridor.core.model.base.api.IHasOutputParameters;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IImage;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IOutputArgument;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.ITagTreeItem;
import com.elridor.core.model.base.api.ITagType;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.ConnectionDetailsImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.PrimitiveValueImpl;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.base.java.VariableNameValueType;
import com.elridor.core.model.base.properties.api.IProvarPropertyValue;
import com.elridor.core.model.base.properties.java.ProvarPropertyValueImpl;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.IApplicationConfigurationVariable;
import com.elridor.core.model.test.api.IBrowserApplication;
import com.elridor.core.model.test.api.IBrowserConfiguration;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.model.test.api.IBrowserProvider;
import com.elridor.core.model.test.api.IBrowserProviderDevice;
import com.elridor.core.model.test.api.IConfigurationVariable;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionTreeItem;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.IEnvironmentConfigurationVariable;
import com.elridor.core.model.test.api.IHasParameterValueSources;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.api.ITestApiResultFieldAnalyser;
import com.elridor.core.model.test.api.ITestApplication;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestCaseListener;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestCycle;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestItemListener;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.model.test.api.ITestVariable;
import com.elridor.core.model.test.api.ValueProposal;
import com.elridor.core.model.test.api.ValueProposal.ProposalStrength;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingListener;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.serialization.api.IPortable.FieldPlacement;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.ILicenseDetailsProvider;
import com.elridor.core.support.java.LicenseSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base that also serves as the listener for its own children, as connection details
 * provider, screen mapping manager, license details provider and browser configuration provider.
 * The child lists below start null; each add method creates its list on first use.
 */
public abstract class TestProjectImpl extends PropertyChangeBase implements ITestProject, PropertyChangeListener, IConnectionDetailsProvider, IUiScreenMappingManager, ILicenseDetailsProvider, IWebBrowserConfigurationProvider {
	/**
	 * Marked transient, so it is not part of serialized state; getConnectionDetails waits on the
	 * same kind of mutex, taken from a test environment, until a secrets password is cached.
	 */
	protected transient Object connectionLoadMutex = new Object();

    /**
     * Used by the path constructor and as the read default in fromPortable; getSecureStoreUrl
     * turns the stored relative path into an absolute file URL.
     */
    private static final String DEFAULT_SECURESTORAGE_PATH = ".secrets";
    /**
     * Together with the next constant this gives the range 9500 to 9599, used both as the initial
     * field values and as the defaults passed to the serializer in both directions.
     */
    private static final int DEFAULT_POW_START_PORT = 9500;
    private static final int DEFAULT_POW_END_PORT = 9599;

    /**
     * These three constants are returned unchanged by the license getters near the end of the
     * class.
     */
    private static final String LICENSING_PRODUCT_ID = "provar-full";
    private static final String LICENSING_PRODUCT_EDITION = "Full";
    private static final String LICENSING_PRODUCT_VERSION = "2.0";

    public static final String PORTABLE_TAG = "testProject";
    /**
     * findVariable compares an API's identifier with this value; a result name defined on such a
     * call is not matched itself, and the search follows the variable read by the call's list
     * argument instead.
     */
    public static final String ForEachApiId = "com.elridor.plugins.bundled.apis.control.ForEach";

    /**
     * Keys of the named values inside each row of a SetValues step's values argument, read by
     * findVariable when it matches a row's value path.
     */
    private static final String VALUE = "value";
    private static final String VALUE_PATH = "valuePath";
    private static final String VALUES = "values";

    private String title;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    private String relativeConfigPath;
    private String relativeAntPath;

    private String relativeProvarDxPath;

    /**
     * The getters for the test cycle path, the ANT path and the next path store a fixed folder
     * name when the field is empty, while the test plans getter substitutes "plans" without
     * storing it.
     */
    private String relativeTestCyclePath;
    private String relativeTestsPath;
    private String relativeTestPlansPath;
    private String relativeTemplatesPath;
    private String relativeSourcePath;

    /**
     * Selections are kept as names rather than object references and resolved against the lists
     * when needed; getEffectiveConnectionUrl, for example, compares URL environment names with
     * selectedTestEnvironmentName.
     */
    private String selectedTestEnvironmentName;
    private String selectedBrowserConfigurationName;
    private WebBrowserType selectedWebBrowser;
    private String selectedBrowserProviderName;
    private String selectedBrowserProviderDeviceName;

    /**
     * Relative path of the secrets store; getSecretsFileName returns it unchanged and
     * getSecureStoreUrl resolves it.
     */
    private String secureStoragePath;
    private String browserExecutablePath;
    private String browserProfilePath;
    /**
     * Zero until a setter or fromPortable assigns it; fromPortable falls back to 9223 when the
     * field is absent.
     */
    private int browserDebugPort;
    /**
     * Each list is owned by the project: while an element is in it, the element points back to
     * this project and reports its changes to propertyChange.
     */
    private List<ITestEnvironment> testEnvironments;
    private List<ITestApplication> testApplications;
    private List<ITestVariable> testVariables;
    private List<IBrowserConfiguration> browserConfigurations;

    private List<ITestCycle> testCycles;

    private List<IBrowserApplication> browserApplications;

    private List<IBrowserProvider> browserProviders;

    /**
     * Also returned as the connection tree children of the project and searched by every
     * connection lookup by name or id.
     */
    private List<IConnectionClass> connectionClasses;

    /**
     * Returns null in this class whatever name and environment are passed.
     */
    public IConnectionDetails getConnectionDetails(String forConnectionName, String testEnvName)
    {
        return null;
    }

    /**
     * Returns the field itself rather than a copy, so changes made through the returned list skip
     * the project wiring and the events that the add and remove methods perform.
     */
    @Override
	public List<IBrowserApplication> getBrowserApplications()
	{
		return browserApplications;
	}

	@Override
	public IBrowserApplication getBrowserApplication(String withName)
	{
		// Exact, case-sensitive name comparison; the first match in list order wins when names
		// repeat, and a null list or name gives null without looping.
		if (browserApplications==null || withName==null) return null;
        for (IBrowserApplication browserApplication : browserApplications) {
            if (withName.equals(browserApplication.getName())) {
                return browserApplication;
            }
        }
		return null;
	}

	/**
	 * Detaches every old element (listener removed, project reference cleared) before adopting the
	 * new list and attaching each of its elements; unlike addBrowserApplication this fires no
	 * property change.
	 */
	public void setBrowserApplications(List<IBrowserApplication> applications)
	{
		if (browserApplications != null) {
            for (IBrowserApplication application : browserApplications) {
                application.removePropertyChangeListener(this);
                application.setTestProject(null);
            }
        }
		browserApplications = applications;
		if (browserApplications != null) {
            for (IBrowserApplication application : browserApplications) {
                application.setTestProject(this);
                application.addPropertyChangeListener(this);
            }
        }
	}

	@Override
	public void addBrowserApplication(IBrowserApplication browserApplication)
	{
		// Creating the list also fires a whole-list event: the old value null is evaluated before
		// the assignment inside the argument, so listeners see null replaced by the new empty list
		// before the indexed add event.
		if (browserApplications==null)
		{
			firePropertyChange("browserApplications", browserApplications, browserApplications = new ArrayList<IBrowserApplication>());
		}
		// The index is taken before the add so the indexed event reports where the element lands,
		// e.g. 3 when the list held three elements.
		int atIndex = browserApplications.size();
		browserApplications.add(browserApplication);
		browserApplication.setTestProject(this);
		browserApplication.addPropertyChangeListener(this);
		// Indexed event with null as the old value, marking an insertion at atIndex.
		firePropertyChange("browserApplications", atIndex, null, browserApplication);
	}

	@Override
	public void removeBrowserApplication(IBrowserApplication browserApplication)
	{
		// The element is detached first, so even one that is not in the list loses this listener
		// and its project reference; the removal event fires only when the element was found.
		browserApplication.removePropertyChangeListener(this);
		browserApplication.setTestProject(null);
		if (browserApplications==null) return;
		int atIndex = browserApplications.indexOf(browserApplication);
		if (atIndex<0) return;
		browserApplications.remove(atIndex);
		firePropertyChange("browserApplications", atIndex, browserApplication, null);
	}

	@Override
	public List<IBrowserProvider> getBrowserProviders()
	{
		return browserProviders;
	}

	@Override
	public IBrowserProvider getBrowserProvider(String withName)
	{
        // Exact name match over the provider list; the first provider with that name wins and a
        // null name gives null.
        if(withName == null) return null;
        for (IBrowserProvider browserProvider : CollectionSupport.safeIterable(browserProviders)) {
            if (withName.equals(browserProvider.getName())) {
                return browserProvider;
            }
        }
		return null;
	}

	/**
	 * Same swap as for browser applications, detaching the old providers and attaching the new
	 * ones without firing an event; the order of the listener and project calls differs, but each
	 * new provider ends with both.
	 */
	public void setBrowserProviders(List<IBrowserProvider> providers)
	{
		if (browserProviders != null)
			for (IBrowserProvider provider : browserProviders) {
				provider.setTestProject(null);
				provider.removePropertyChangeListener(this);
			}
		browserProviders = providers;
		if (browserProviders != null)
			for (IBrowserProvider provider : browserProviders) {
				provider.addPropertyChangeListener(this);
				provider.setTestProject(this);
			}
	}

	@Override
	public void addBrowserProvider(IBrowserProvider browserProvider)
	{
		// As for browser applications, creating the list fires a whole-list event first; test
		// applications, test variables, connection classes and browser configurations create
		// theirs silently.
		if (browserProviders==null)
		{
			firePropertyChange("browserProviders", browserProviders, browserProviders = new ArrayList<IBrowserProvider>());
		}
		int atIndex = browserProviders.size();
		browserProviders.add(browserProvider);
		browserProvider.setTestProject(this);
		browserProvider.addPropertyChangeListener(this);
		firePropertyChange("browserProviders", atIndex, null, browserProvider);
	}

	@Override
	public void removeBrowserProvider(IBrowserProvider browserProvider)
	{
		// Detached before the list is checked, so a provider not in the list is still unwired; the
		// event fires only after a real removal.
		browserProvider.removePropertyChangeListener(this);
		browserProvider.setTestProject(null);
		if (browserProviders==null) return;
		int atIndex = browserProviders.indexOf(browserProvider);
		if (atIndex<0) return;
		browserProviders.remove(atIndex);
		firePropertyChange("browserProviders", atIndex, browserProvider, null);
	}

	/**
	 * Returns null in this class.
	 */
	public LicenseSupport.ILicenseDetails getLicenseDetails()
	{
		return null;
	}

	/**
	 * The screen mapping, page object, page control, page wait, page strategy and web component
	 * lookups from here on all return null in this class, and the refresh callbacks do nothing.
	 */
	public Collection<IUiScreenMapping> getUiScreenMappings()
	{
		return null;
	}

	public IUiScreenMapping getUiScreenMapping(String atResourcesRelativePath)
	{
		return null;
	}

	public Collection<String> getUiScreenMappingsWithScreenBinding(String basedOnUrl)
	{
		return null;
	}

	public Collection<String> getPageObjectsWithModelBinding(String bindingUrl)
	{
		return null;
	}

	public Collection<String> getPageObjectsWithScreenBinding(String bindingUrl, boolean caseInsensitive)
	{
		return null;
	}

	public Collection<IPageObject> getPageObjects()
	{
		return null;
	}

	public IPageObject getPageObjectWithId(String pageId)
	{
		return null;
	}

	public void pageObjectRefreshed(IRuntimeConfiguration runtimeConfiguration, String pageObjectId, long utc)
	{
		// to be implemented in subclass
	}

	public Collection<IPageControl> getPageControls()
	{
		return null;
	}

	public IPageControl getPageControlWithId(String pageControlId)
	{
		return null;
	}

	public void pageControlRefreshed(IRuntimeConfiguration runtimeConfiguration, String pageControlId, long utc)
	{
		// to be implemented in subclass
	}

	public Collection<IPageWaitClass> getPageWaits()
	{
		return null;
	}

	public IPageWaitClass getPageWaitWithId(String pageWaitId)
	{
		return null;
	}

	public Collection<IPageStrategy> getPageStrategies()
	{
		return null;
	}

	public IPageStrategy getPageStrategyWithId(String strategyId)
	{
		return null;
	}

	public void pageStrategyRefreshed(IRuntimeConfiguration runtimeConfiguration, String strategyId, long utc)
	{
		// to be implemented in subclass
	}

	public Collection<IWebComponent> getWebComponents()
	{
		return null;
	}

	public IWebComponent getWebComponentWithId(String webComponentId)
	{
		return null;
	}

	public void webComponentRefreshed(IRuntimeConfiguration runtimeConfiguration, String webComponentId, long utc)
	{
		// to be implemented in subclass
	}

    /**
     * Initialised from the defaults, so a project built with either constructor has a port range
     * before fromPortable runs.
     */
    private int powStartPort=DEFAULT_POW_START_PORT;
    private int powEndPort=DEFAULT_POW_END_PORT;
    private String chromeBinaryPath;
    /**
     * fromPortable maps a missing attribute to SecretsEncryption.NULL, and toPortable writes
     * NULL's name for a null field.
     */
    protected SecretsEncryption secretsEncryption;
    /**
     * Marked transient, so the cached password is held only in memory.
     */
    protected transient String cachedSecretsPassword;
    protected transient int invalidPasswordAttempts; //We keep track of this for each TestProject object.

    /**
     * Both listener lists are created on first add and accept duplicates, so a listener added
     * twice is called twice.
     */
    private List<ITestCaseListener> testCaseListeners;
    private List<ITestItemListener> testItemListeners;

    /**
     * Created eagerly; addUiScreenMappingListener keeps it free of nulls and duplicates.
     */
    protected List<IUiScreenMappingListener> uiScreenMappingListeners =  new ArrayList<>();

    /**
     * Leaves the folder paths and the secure storage path null until fromPortable or the setters
     * fill them; only the port range starts from its defaults.
     */
    public TestProjectImpl()
    {
    }

    /**
     * Unlike the no-arg constructor, this one sets the secure storage path to its default.
     */
    public TestProjectImpl(String relativeConfigPath, String relativeTestsPath, String relativeTemplatesPath, String relativeSourcePath, String relativeTestPlansPath, List<IConnectionClass> connectionClasses)
    {
        this.relativeConfigPath = relativeConfigPath;
        this.relativeTestsPath = relativeTestsPath;
        this.relativeTemplatesPath = relativeTemplatesPath;
        this.relativeSourcePath = relativeSourcePath;
        this.relativeTestPlansPath=relativeTestPlansPath;
        this.secureStoragePath = DEFAULT_SECURESTORAGE_PATH;

        // Connection classes go through addConnectionClass so each one is wired to this project
        // and announced with the same events as a later add.
        if (connectionClasses!=null) {
            for (IConnectionClass connectionClass : connectionClasses) {
                addConnectionClass(connectionClass);
            }
        }
    }

	@Override
	public String getRelativeConfigPath()
	{
		return relativeConfigPath;
	}

	@Override
	public String getRelativeTestsPath()
	{
        return relativeTestsPath;
	}

	@Override
	public String getRelativeTestPlansPath()
	{
		// A null field reads as "plans" but stays null, so toPortable still writes null for it; an
		// empty string is returned as it is.
		return relativeTestPlansPath==null ? "plans" : relativeTestPlansPath;
	}

	@Override
	public String getRelativeTemplatesPath()
	{
		return relativeTemplatesPath;
	}

	public String getRelativeTestCyclePath()
	{
        // Unlike the plans path, an empty or null value is replaced and stored, so after the first
        // read toPortable writes "TestCycle".
        if (StringUtils.isEmpty(relativeTestCyclePath))
            relativeTestCyclePath = "TestCycle";
        return relativeTestCyclePath;
	}

	public void setRelativeTestCyclePath(String relativeTestCyclePath)
	{
        this.relativeTestCyclePath = relativeTestCyclePath;
	}

	public String getRelativeAntPath()
	{
        // The same lazy default as the test cycle path, storing "ANT" on first read when the field
        // is empty.
        if (StringUtils.isEmpty(relativeAntPath))
            relativeAntPath = "ANT";
        return relativeAntPath;
	}

   	public String getRelativeProvarDxPath()
   	{
           // Stores its fixed folder name on first read when the field is empty, like the two
           // getters above.
           if (StringUtils.isEmpty(relativeProvarDxPath))
               relativeProvarDxPath = "provardx";
           return relativeProvarDxPath;
   	}

	public void setRelativeAntPath(String relativeAntPath)
	{
        this.relativeAntPath = relativeAntPath;
	}

	public String getRelativeSourcePath()
	{
		return relativeSourcePath;
	}

	public void setRelativeSourcePath(String relativeSourcePath)
	{
		this.relativeSourcePath = relativeSourcePath;
	}

	@Override
	public String getBrowserExecutablePath()
	{
		return browserExecutablePath;
	}

	@Override
	public void setBrowserExecutablePath(String browserExecutablePath)
	{
		this.browserExecutablePath=browserExecutablePath;
	}

	@Override
	public String getBrowserProfilePath()
	{
		return browserProfilePath;
	}

	@Override
	public void setBrowserProfilePath(String browserProfilePath)
	{
		this.browserProfilePath=browserProfilePath;
	}

	@Override
	public int getBrowserDebugPort()
	{
		return browserDebugPort;
	}

	@Override
	public void setBrowserDebugPort(int browserDebugPort)
	{
		this.browserDebugPort=browserDebugPort;
	}

	@Override
	public List<ITestEnvironment> getTestEnvironments()
	{
		return testEnvironments;
	}

	@Override
	public void setTestEnvironments(List<ITestEnvironment> environments)
	{
		// The only list setter that fires an event; it fires between detaching the old elements
		// and attaching the new, so listeners get the new list before its elements point back to
		// this project.
		if (this.testEnvironments!=null)
		{
            for (ITestEnvironment environment : this.testEnvironments) {
                environment.setTestProject(null);
                environment.removePropertyChangeListener(this);
            }
		}
		// Keeps the old list for the event's old value once the field has been replaced.
		List<ITestEnvironment> testEnvironments = this.testEnvironments;
		this.testEnvironments=environments;
		firePropertyChange("testEnvironments", testEnvironments, environments);
		if (this.testEnvironments!=null)
		{
            for (ITestEnvironment environment : this.testEnvironments) {
                environment.setTestProject(this);
                environment.addPropertyChangeListener(this);
            }
		}
	}

	@Override
	public void addTestEnvironment(ITestEnvironment environment)
	{
		if (testEnvironments==null)
		{
			// Creating the list fires a whole-list event before the indexed add event, as for the
			// browser lists.
			firePropertyChange("testEnvironments", testEnvironments, testEnvironments = new ArrayList<ITestEnvironment>());
		}
		int atIndex=testEnvironments.size();
		testEnvironments.add(environment);
		environment.setTestProject(this);
		environment.addPropertyChangeListener(this);
		firePropertyChange("testEnvironments", atIndex, null, environment);
	}

	@Override
	public void removeTestEnvironment(ITestEnvironment environment)
	{
		environment.removePropertyChangeListener(this);
		environment.setTestProject(null);
		// The environment is unwired before the null and index checks, so one that is not in the
		// list is still detached without an event.
		if (testEnvironments==null) return;
		int atIndex = testEnvironments.indexOf(environment);
		if (atIndex<0) return;
		testEnvironments.remove(atIndex);
		firePropertyChange("testEnvironments", atIndex, environment, null);
	}

	@Override
	public List<ITestApplication> getTestApplications()
	{
		return testApplications;
	}

	@Override
	public void setTestApplications(List<ITestApplication> applications)
	{
		// Same detach-then-attach swap as the other list setters, firing no event.
		if (testApplications != null)
		{
            for (ITestApplication application : testApplications) {
                application.setTestProject(null);
                application.removePropertyChangeListener(this);
            }
		}
		testApplications = applications;
		if (testApplications != null)
		{
            for (ITestApplication application : testApplications) {
                application.setTestProject(this);
                application.addPropertyChangeListener(this);
            }
		}
	}

	@Override
	public void addTestApplication(ITestApplication application)
	{
		// The list is created silently here; only the indexed add event is fired.
		if (testApplications==null)
		{
			testApplications = new ArrayList<ITestApplication>();
		}
		int atIndex = testApplications.size();
		testApplications.add(application);
		application.setTestProject(this);
		application.addPropertyChangeListener(this);
		firePropertyChange("testApplications", atIndex, null, application);
	}

	@Override
	public void removeTestApplication(ITestApplication application)
	{
		application.removePropertyChangeListener(this);
		application.setTestProject(null);
		if (testApplications==null) return;
		int atIndex = testApplications.indexOf(application);
		if (atIndex<0) return;
		testApplications.remove(atIndex);
		firePropertyChange("testApplications", atIndex, application, null);
	}

	@Override
	public List<ITestVariable> getTestVariables()
	{
		return testVariables;
	}

	@Override
	public ITestVariable getTestVariable(String name)
	{
		// Returns the first variable whose name equals the argument; a null name or an empty list
		// gives null without looping.
		if (name==null || CollectionSupport.isNullOrEmpty(testVariables)) return null;
        for (ITestVariable variable : testVariables) {
            if (variable.getName().equals(name)) {
                return variable;
            }
        }
		return null;
	}

	@Override
	public void setTestVariables(List<ITestVariable> configurationVariables)
	{
		// Same detach-then-attach swap as the other list setters, firing no event.
		if (testVariables != null)
		{
            for (ITestVariable configurationVariable : testVariables) {
                configurationVariable.setTestProject(null);
                configurationVariable.removePropertyChangeListener(this);
            }
		}
		testVariables = configurationVariables;
		if (testVariables != null)
		{
            for (ITestVariable configurationVariable : testVariables) {
                configurationVariable.setTestProject(this);
                configurationVariable.addPropertyChangeListener(this);
            }
		}
	}

	@Override
	public void addTestVariable(ITestVariable configurationVariable)
	{
		// The list is created silently; only the indexed add event is fired.
		if (testVariables==null)
		{
			testVariables = new ArrayList<ITestVariable>();
		}
		int atIndex = testVariables.size();
		testVariables.add(configurationVariable);
		configurationVariable.setTestProject(this);
		configurationVariable.addPropertyChangeListener(this);
		firePropertyChange("testVariables", atIndex, null, configurationVariable);
	}

	@Override
	public void removeTestVariable(ITestVariable configurationVariable)
	{
		// Unwired before the index check, so a variable missing from the list is still detached.
		configurationVariable.removePropertyChangeListener(this);
		configurationVariable.setTestProject(null);
		if (testVariables==null) return;
		int atIndex = testVariables.indexOf(configurationVariable);
		if (atIndex<0) return;
		testVariables.remove(atIndex);
		firePropertyChange("testVariables", atIndex, configurationVariable, null);
	}

    @Override
    public List<IConnectionClass> getConnectionClasses()
    {
        return connectionClasses;
    }

    @Override
    public void setConnectionClasses(List<IConnectionClass> connectionClasses)
    {
        // Detach-then-attach swap with no event; the connection tree sees the new list only
        // through getConnectionChildren.
        if (this.connectionClasses != null)
        {
            for (IConnectionClass connectionClass : this.connectionClasses) {
                connectionClass.setTestProject(null);
                connectionClass.removePropertyChangeListener(this);
            }
        }
        this.connectionClasses=connectionClasses;
        if (this.connectionClasses != null)
        {
            for (IConnectionClass connectionClass : this.connectionClasses) {
                connectionClass.setTestProject(this);
                connectionClass.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addConnectionClass(IConnectionClass connectionClass)
    {
        if (connectionClasses==null)
        {
            connectionClasses = new ArrayList<IConnectionClass>();
        }
        // Both events below carry the same index, since getConnectionChildren returns this same
        // list to the connection tree.
        int atIndex = connectionClasses.size();
        connectionClasses.add(connectionClass);
        connectionClass.setTestProject(this);
        connectionClass.addPropertyChangeListener(this);
        firePropertyChange("connectionClasses", atIndex, null, connectionClass);
        //Seems we have to do this one as well because of the influence of the IConnectionTreeItem model.
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, null, connectionClass);
    }

    @Override
    public void removeConnectionClass(IConnectionClass connectionClass)
    {
        // Unwired first; the two removal events fire only when the class was found.
        connectionClass.removePropertyChangeListener(this);
        connectionClass.setTestProject(null);
        if (connectionClasses==null) return;
        int atIndex = connectionClasses.indexOf(connectionClass);
        if (atIndex<0) return;
        connectionClasses.remove(atIndex);
        firePropertyChange("connectionClasses", atIndex, connectionClass, null);
        //Seems we have to do this one as well because of the influence of the IConnectionTreeItem model.
        firePropertyChange(ApiModelProperties.CONNECTION_CHILDREN.propName, atIndex, connectionClass, null);
    }

	@Override
	public List<IBrowserConfiguration> getBrowserConfigurations()
	{
		return browserConfigurations;
	}

	@Override
	public void setBrowserConfigurations(List<IBrowserConfiguration> configurations)
	{
		// Detach-then-attach swap with no event.
		if (browserConfigurations != null)
		{
            for (IBrowserConfiguration browserConfiguration : browserConfigurations) {
                browserConfiguration.setTestProject(null);
                browserConfiguration.removePropertyChangeListener(this);
            }
		}
		browserConfigurations = configurations;
		if (browserConfigurations != null)
		{
            for (IBrowserConfiguration browserConfiguration : browserConfigurations) {
                browserConfiguration.setTestProject(this);
                browserConfiguration.addPropertyChangeListener(this);
            }
		}
	}

	@Override
	public void addBrowserConfiguration(IBrowserConfiguration browserConfiguration)
	{
		if (browserConfigurations==null)
		{
			// Created silently; only the indexed add event is fired.
			browserConfigurations = new ArrayList<IBrowserConfiguration>();
		}
		int atIndex = browserConfigurations.size();
		browserConfigurations.add(browserConfiguration);
		browserConfiguration.setTestProject(this);
		browserConfiguration.addPropertyChangeListener(this);
		firePropertyChange("browserConfigurations", atIndex, null, browserConfiguration);
	}

	@Override
	public void removeBrowserConfiguration(IBrowserConfiguration browserConfiguration)
	{
		// Unwired before the index check, so a configuration missing from the list is still
		// detached.
		browserConfiguration.removePropertyChangeListener(this);
		browserConfiguration.setTestProject(null);
		if (browserConfigurations==null) return;
		int atIndex = browserConfigurations.indexOf(browserConfiguration);
		if (atIndex<0) return;
		browserConfigurations.remove(atIndex);
		firePropertyChange("browserConfigurations", atIndex, browserConfiguration, null);
	}

    /**
     * Also returned as the tag tree children by getTagTreeChildren.
     */
    private List<ITagType> tagTypes;

    public List<ITagType> getTagTypes()
    {
        return tagTypes;
    }

    public ITagType getTagType(String withName)
    {
        if (tagTypes==null || withName==null) return null;
        for (ITagType tagType : tagTypes) {
            if (withName.equals(tagType.getName())) {
                return tagType;
            }
        }
        return null;
    }

    /**
     * Old tag types only lose this listener, their parent reference is left as it is, while each
     * new tag type gets this project as parent and listener; no event is fired.
     */
    public void setTagTypes(List<ITagType> tagTypes)
    {
        if (this.tagTypes != null)
            for (ITagType tagType : this.tagTypes) {
                tagType.removePropertyChangeListener(this);
            }
        this.tagTypes = tagTypes;
        if (this.tagTypes != null)
            for (ITagType tagType : this.tagTypes) {
                tagType.setParent(this);
                tagType.addPropertyChangeListener(this);
            }
    }

    public void addTagType(ITagType tagType)
    {
        // Created silently; the tagTypes and tagTreeChildren events share one index.
        if (tagTypes==null)
        {
            tagTypes = new ArrayList<ITagType>();
        }
        int atIndex = tagTypes.size();
        tagTypes.add(tagType);
        tagType.setParent(this);
        tagType.addPropertyChangeListener(this);
        firePropertyChange("tagTypes", atIndex, null, tagType);
        //Seems we have to do this one as well because of the influence of the ITagTreeItem model.
        firePropertyChange("tagTreeChildren", atIndex, null, tagType);
    }

	/**
	 * Inserts at atIndex, which List.add requires to lie between 0 and the current size inclusive,
	 * otherwise IndexOutOfBoundsException; when the list is null only 0 is valid.
	 */
	public void addTagType(int atIndex, ITagType tagType)
    {
        if (tagTypes==null)
        {
            tagTypes = new ArrayList<ITagType>();
        }
        tagTypes.add(atIndex, tagType);
        tagType.setParent(this);
        tagType.addPropertyChangeListener(this);
        firePropertyChange("tagTypes", atIndex, null, tagType);
        //Seems we have to do this one as well because of the influence of the ITagTreeItem model.
        firePropertyChange("tagTreeChildren", atIndex, null, tagType);
    }

    public void removeTagType(ITagType tagType)
    {
        // Detached and given a null parent before the index check, so a tag type missing from the
        // list is still unwired.
        tagType.removePropertyChangeListener(this);
        tagType.setParent(null);
        if (tagTypes==null) return;
        int atIndex = tagTypes.indexOf(tagType);
        if (atIndex<0) return;
        tagTypes.remove(atIndex);
        firePropertyChange("tagTypes", atIndex, tagType, null);
        //Seems we have to do this one as well because of the influence of the ITagTreeItem model.
        firePropertyChange("tagTreeChildren", atIndex, tagType, null);
    }

    /**
     * Scans connection classes in order and their connections in order, returning the first exact
     * name match; classes with no connections are skipped, and getConnection(String) below
     * searches the same way.
     */
    @Override
    public IConnection findConnection(String withName)
    {
        if (StringUtils.isEmpty(withName)) return null;
        if (CollectionSupport.isNullOrEmpty(connectionClasses)) return null;
        for (IConnectionClass connClass : connectionClasses)
        {
            if (CollectionSupport.isNullOrEmpty(connClass.getConnections())) continue;
            for (IConnection conn : connClass.getConnections())
            {
                if (withName.equals(conn.getName())) return conn;
            }
        }
        return null;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * The title is also returned by getName and as the tag tree and connection descriptions;
     * setName writes the same field without this event.
     */
    public void setTitle(String title)
    {
        String oldTitle = this.title;
        this.title = title;
        firePropertyChange("title", oldTitle, title);
    }

    public IFormattedContent getSummary()
    {
        return summary;
    }

    public void setSummary(IFormattedContent summary)
    {
        IFormattedContent oldSummary = this.summary;
        this.summary = summary;
        firePropertyChange("summary", oldSummary, summary);
    }

    public IFormattedContent getRemarks()
    {
        return remarks;
    }

    public void setRemarks(IFormattedContent remarks)
    {
        IFormattedContent oldRemarks = this.remarks;
        this.remarks = remarks;
        firePropertyChange("remarks", oldRemarks, remarks);
    }

    /**
     * Both documentation URL accessors throw UnsupportedOperationException on every call.
     */
    public String getDocumentationUrlString()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDocumentationUrlString(String urlString)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSelectedTestEnvironmentName()
    {
        return selectedTestEnvironmentName;
    }

    @Override
    public void setSelectedTestEnvironmentName(String testEnvironmentName)
    {
        // Returns before the read-only check when the name is unchanged, so re-selecting the
        // current environment succeeds even on a read-only project.
        if (StringSupport.equals(testEnvironmentName, selectedTestEnvironmentName)) return;
        errorIfReadOnly();
        // Both locals hold the previous name; it becomes the old value of the selection event and
        // of the connectionRefresh event that listeners added through
        // addConnectionRefreshPropertyChangeListener receive.
        String prevTestEnvironmentName = selectedTestEnvironmentName;
        String selectedTestEnvironmentName = this.selectedTestEnvironmentName;
        this.selectedTestEnvironmentName = testEnvironmentName;
        firePropertyChange("selectedTestEnvironmentName", selectedTestEnvironmentName, testEnvironmentName);
        firePropertyChange("connectionRefresh", prevTestEnvironmentName, this.selectedTestEnvironmentName);
    }

    @Override
    public String getSelectedBrowserProviderName()
    {
        return selectedBrowserProviderName;
    }

    @Override
    public void setSelectedBrowserProviderName(String browserProviderName)
    {
        // The read-only check runs first; then one specific provider name clears the selected web
        // browser type, firing selectedWebBrowser before selectedBrowserProviderName. equals is
        // called on the argument, so a null name is not accepted here.
        errorIfReadOnly();
        if(browserProviderName.equals("Appium MacBook")){
        	setSelectedWebBrowserType(null);
        }
        String selectedBrowserProviderName = this.selectedBrowserProviderName;
        this.selectedBrowserProviderName = browserProviderName;
        firePropertyChange("selectedBrowserProviderName", selectedBrowserProviderName, browserProviderName);
    }

    @Override
    public String getSelectedBrowserProviderDeviceName()
    {
        return selectedBrowserProviderDeviceName;
    }

    @Override
    public void setSelectedBrowserProviderDeviceName(String browserProviderDeviceName)
    {
        // Read-only check before the change; the event carries the previous device name as old
        // value.
        errorIfReadOnly();
        String selectedBrowserProviderDeviceName = this.selectedBrowserProviderDeviceName;
        this.selectedBrowserProviderDeviceName = browserProviderDeviceName;
        firePropertyChange("selectedBrowserProviderDeviceName", selectedBrowserProviderDeviceName, browserProviderDeviceName);
    }

    @Override
    public String getSelectedBrowserConfigurationName()
    {
        return selectedBrowserConfigurationName;
    }

    @Override
    public void setSelectedBrowserConfigurationName(String browserConfigurationName)
    {
        // Read-only check before the change, then a plain event with the previous name.
        errorIfReadOnly();
        String selectedBrowserConfigurationName = this.selectedBrowserConfigurationName;
        this.selectedBrowserConfigurationName = browserConfigurationName;
        firePropertyChange("selectedBrowserConfigurationName", selectedBrowserConfigurationName, browserConfigurationName);
    }

    @Override
    public WebBrowserType getSelectedWebBrowserType()
    {
        return selectedWebBrowser;
    }

    @Override
    public void setSelectedWebBrowserType(WebBrowserType value)
    {
        // Read-only check before the change, then an event named selectedWebBrowser rather than
        // after the getter.
        errorIfReadOnly();
        WebBrowserType selectedWebBrowser = this.selectedWebBrowser;
        this.selectedWebBrowser = value;
        firePropertyChange("selectedWebBrowser", selectedWebBrowser, value);
    }

    @Override
    public IBrowserProvider getSelectedBrowserConfiguration()
    {
        // Despite its name this returns a browser provider. With a null list it assigns the
        // getter's result back to the field, which here is the same field, and returns
        // CollectionSupport.first of it.
        if (browserProviders==null)
        {
            browserProviders = getBrowserProviders();
            return CollectionSupport.first(browserProviders);
        }
        else
        {
            for (IBrowserProvider bp : browserProviders) {
                // With no provider selected, the first provider wins on the first iteration;
                // otherwise the name match is returned, and when none matches the first provider
                // is the fallback.
                if (selectedBrowserProviderName == null) return bp;
                if (selectedBrowserProviderName.equals(bp.getName())) {
                    return bp;
                }
            }
            return CollectionSupport.first(browserProviders);
        }
    }


    public void setSelectedBrowserConfiguration(IBrowserConfiguration selectedBrowserConfiguration)
    {
        // Stores only the configuration's name, so the read-only check and the event come from
        // setSelectedBrowserConfigurationName; null clears the selection.
        setSelectedBrowserConfigurationName(selectedBrowserConfiguration==null ? null : selectedBrowserConfiguration.getName());
    }

    public IBrowserProvider addSeleniumLocalProvider() {
        // A provider named Desktop with type name SeleniumLocal, added through addBrowserProvider
        // so it is wired and announced like any other.
        IBrowserProvider seleniumLocalBrowserProvider = new BrowserProviderImpl();
        seleniumLocalBrowserProvider.setName("Desktop");
        seleniumLocalBrowserProvider.setBrowserProviderTypeName("SeleniumLocal");
        addBrowserProvider(seleniumLocalBrowserProvider);
        return seleniumLocalBrowserProvider;
    }

    /**
     * Converts any existing Browser Configurations not bound to a Browser Provider
     * into Browser Provider Devices beneath a new Selenium Local provider.
     * @return True if the test project needs saving afterwards, false otherwise.
     */
    public boolean convertLegacyBrowserConfigurationsToBrowserProviderDevices() {
        // An existing provider with type name SeleniumLocal marks the migration as done, so a
        // second call returns false before adding anything.
        boolean saveTestProject = false;
        for (IBrowserProvider browserProvider : CollectionSupport.safeIterable(getBrowserProviders())) {
            if ("SeleniumLocal".equals(browserProvider.getBrowserProviderTypeName())) {
                return false; //There is already a selenium local, so we already migrated.
            }
        }
        // The provider is added before the loop, so it is present even when every configuration is
        // already bound and the result stays false.
        IBrowserProvider seleniumLocal = addSeleniumLocalProvider();
        for (IBrowserConfiguration browserConfig : CollectionSupport.safeIterable(getBrowserConfigurations())) {
            // Configurations that already name a provider are left where they are and do not set
            // the save flag.
            if (browserConfig.getBrowserProviderName() != null) {
                continue;  //Already bound to a provider, so skip it.
            }

            saveTestProject = true;
            // Do the migration for the old config
            IBrowserProviderDevice browserProviderDevice = new BrowserProviderDeviceImpl();
            browserProviderDevice.setName(browserConfig.getName());

            // Each legacy setting that is present becomes one name and value property on the
            // device, enums by name() and sizes as decimal strings, e.g. a width of 1024 becomes
            // the property browserWidth with value "1024".
            List<IBrowserPlatformProperty> browserPlatformProperties = new ArrayList<IBrowserPlatformProperty>();

            if (browserConfig.getSummary() != null) {
                IBrowserPlatformProperty browserPlatformProp = new BrowserPlatformPropertyImpl();
                browserPlatformProp.setPropertyName("summary");
                browserPlatformProp.setPropertyValue(browserConfig.getSummary().getContent());
                browserPlatformProperties.add(browserPlatformProp);
            }
            if (browserConfig.getBrowserHeightType() != null) {
                IBrowserPlatformProperty browserPlatformProp = new BrowserPlatformPropertyImpl();
                browserPlatformProp.setPropertyName("browserHeightType");
                browserPlatformProp.setPropertyValue(browserConfig.getBrowserHeightType().name());
                browserPlatformProperties.add(browserPlatformProp);
            }
            if (browserConfig.getBrowserWidthType() != null) {
                IBrowserPlatformProperty browserPlatformProp = new BrowserPlatformPropertyImpl();
                browserPlatformProp.setPropertyName("browserWidthType");
                browserPlatformProp.setPropertyValue(browserConfig.getBrowserWidthType().name());
                browserPlatformProperties.add(browserPlatformProp);
            }
            // Heights of zero or less and a height of exactly 600 are not copied; widths below are
            // treated the same way with 800.
            if (browserConfig.getBrowserHeight() > 0 && browserConfig.getBrowserHeight() != 600) {
                IBrowserPlatformProperty browserPlatformProp = new BrowserPlatformPropertyImpl();
                browserPlatformProp.setPropertyName("browserHeight");
                browserPlatformProp.setPropertyValue(Integer.toString(browserConfig.getBrowserHeight()));
                browserPlatformProperties.add(browserPlatformProp);
            }
            if (browserConfig.getBrowserWidth() > 0 && browserConfig.getBrowserWidth() != 800) {
                IBrowserPlatformProperty browserPlatformProp = new BrowserPlatformPropertyImpl();
                browserPlatformProp.setPropertyName("browserWidth");
                browserPlatformProp.setPropertyValue(Integer.toString(browserConfig.getBrowserWidth()));
                browserPlatformProperties.add(browserPlatformProp);
            }
            // The adjustBrowserWidthForChromeIde flag is recorded only when set, as the string
            // "true".
            if (browserConfig.isAdjustBrowserWidthForChromeIde()) {
                IBrowserPlatformProperty browserPlatformProp = new BrowserPlatformPropertyImpl();
                browserPlatformProp.setPropertyName("adjustBrowserWidthForChromeIde");
                browserPlatformProp.setPropertyValue("true");
                browserPlatformProperties.add(browserPlatformProp);
            }
            if (browserConfig.getWebBrowserType() != null) {
                IBrowserPlatformProperty browserPlatformProp = new BrowserPlatformPropertyImpl();
                browserPlatformProp.setPropertyName("webBrowserType");
                browserPlatformProp.setPropertyValue(browserConfig.getWebBrowserType().name());
                browserPlatformProperties.add(browserPlatformProp);
            }

            // The device gets its properties before being added to the provider.
            browserProviderDevice.setBrowserPlatformProperties(browserPlatformProperties);
            seleniumLocal.addBrowserProviderDevice(browserProviderDevice);
        }

        return saveTestProject;
    }

	public Object fromPortable(IPortableSerializer serializer)
    {
        // Reads each field by numeric id and name, falling back to the given default when it is
        // absent. The lists go through the set methods so every loaded child is wired to this
        // project, while titles, paths and selections are assigned directly, with no events and no
        // read-only checks.
        title = serializer.getString(1, "title", FieldPlacement.AsElement, null);
        summary = serializer.<IFormattedContent>getPortable(2, "summary", "content", FieldPlacement.AsElement, null);
        remarks = serializer.<IFormattedContent>getPortable(3, "remarks", "content", FieldPlacement.AsElement, null);
        selectedTestEnvironmentName = serializer.getString(4, "selectedEnvironment", FieldPlacement.AsAttribute, null);
        // A missing attribute defaults to WebBrowserType.Chrome's name; valueOf throws
        // IllegalArgumentException for a stored name that is not a constant, and the same holds
        // for secretsEncryption below.
        selectedWebBrowser = WebBrowserType.valueOf(serializer.getString(5, "selectedWebBrowserType", FieldPlacement.AsAttribute, WebBrowserType.Chrome.name()));
        relativeConfigPath = serializer.getString(10, "configPath", FieldPlacement.AsElement, null);
        relativeTestsPath = serializer.getString(11, "testsPath", FieldPlacement.AsElement, null);
        // The test plans path uses id 43 though it is read next to ids 10 to 14; toPortable writes
        // it with the same id and name.
        relativeTestPlansPath = serializer.getString(43, "testPlansPath", FieldPlacement.AsElement, null);
        relativeTemplatesPath = serializer.getString(12, "templatesPath", FieldPlacement.AsElement, null);
        relativeSourcePath = serializer.getString(13, "sourcePath", FieldPlacement.AsElement, null);
        // The read default is the standard secure storage path, while toPortable passes null as
        // its default for this field.
        secureStoragePath = serializer.getString(14, "secureStoragePath", FieldPlacement.AsElement, DEFAULT_SECURESTORAGE_PATH);
        browserExecutablePath = serializer.getString(15, "browserExecutablePath", FieldPlacement.AsElement, null);
        // The profile path and debug port defaults, BrowserProfile and 9223, are the same ones
        // toPortable passes for these fields.
        browserProfilePath = serializer.getString(16, "browserProfilePath", FieldPlacement.AsElement, "BrowserProfile");
        browserDebugPort = serializer.getInt(17, "browserDebugPort", FieldPlacement.AsElement, 9223);
        powStartPort = serializer.getInt(18, "powStartPort", FieldPlacement.AsElement, DEFAULT_POW_START_PORT);
        powEndPort = serializer.getInt(19, "powEndPort", FieldPlacement.AsElement, DEFAULT_POW_END_PORT);
        setTestApplications(serializer.<ITestApplication>getList(21, "applications", FieldPlacement.AsElement, null));
        // setTestEnvironments fires a testEnvironments event during loading, the only list setter
        // called here that does.
        setTestEnvironments(serializer.<ITestEnvironment>getList(22, "environments", FieldPlacement.AsElement, null));
        setTestVariables(serializer.<ITestVariable>getList(23, "variables", FieldPlacement.AsElement, null));
        setConnectionClasses(serializer.<IConnectionClass>getList(25, "connectionClasses", FieldPlacement.AsElement, null));
        setTagTypes(serializer.<ITagType>getList(26, "tagTypes", FieldPlacement.AsElement, null));
        setBrowserConfigurations(serializer.<IBrowserConfiguration>getList(27, "browserConfigurations", FieldPlacement.AsElement, null));
        selectedBrowserConfigurationName = serializer.getString(28, "selectedBrowserConfigurationName", FieldPlacement.AsAttribute, null);
        relativeAntPath = serializer.getString(29, "antPath", FieldPlacement.AsElement, null);
        relativeTestCyclePath = serializer.getString(30, "testCyclePath", FieldPlacement.AsElement, null);
        setBrowserApplications(serializer.<IBrowserApplication>getList(31, "browserApplications", FieldPlacement.AsElement, null));
        setBrowserProviders(serializer.<IBrowserProvider>getList(32, "browserProviders", FieldPlacement.AsElement, null));
        selectedBrowserProviderDeviceName = serializer.getString(40, "selectedBrowserProviderDeviceName", FieldPlacement.AsAttribute, null);
        selectedBrowserProviderName = serializer.getString(41, "selectedBrowserProviderName", FieldPlacement.AsAttribute, null);
        // A missing attribute maps to SecretsEncryption.NULL rather than to a null field.
        this.secretsEncryption = SecretsEncryption.valueOf(serializer.getString(42, "secretsEncryption", FieldPlacement.AsAttribute, SecretsEncryption.NULL.name()));
        return this;
    }

	public void toPortable(IPortableSerializer serializer)
    {
        // Writes the same ids and names fromPortable reads; the last argument is the default value
        // handed to the serializer for each field.
        serializer.put(title, 1, "title", FieldPlacement.AsElement, null);
        serializer.put(summary, 2, "summary", FieldPlacement.AsElement, null);
        serializer.put(remarks, 3, "remarks", FieldPlacement.AsElement, null);
        serializer.put(selectedTestEnvironmentName, 4, "selectedEnvironment", FieldPlacement.AsAttribute, null);
        // A null selected browser is passed as null rather than as a constant's name.
        serializer.put(selectedWebBrowser==null ? null : selectedWebBrowser.name(), 5, "selectedWebBrowserType", FieldPlacement.AsAttribute, WebBrowserType.Chrome.name());
        serializer.put(relativeConfigPath, 10, "configPath", FieldPlacement.AsElement, null);
        serializer.put(relativeTestsPath, 11, "testsPath", FieldPlacement.AsElement, null);
        serializer.put(relativeTestPlansPath, 43, "testPlansPath", FieldPlacement.AsElement, null);
        serializer.put(relativeTemplatesPath, 12, "templatesPath", FieldPlacement.AsElement, null);
        serializer.put(relativeSourcePath, 13, "sourcePath", FieldPlacement.AsElement, null);
        serializer.put(secureStoragePath, 14, "secureStoragePath", FieldPlacement.AsElement, null);
		serializer.put(browserExecutablePath, 15, "browserExecutablePath", FieldPlacement.AsElement, null);
        serializer.put(browserProfilePath, 16, "browserProfilePath", FieldPlacement.AsElement, "BrowserProfile");
        serializer.put(browserDebugPort, 17, "browserDebugPort", FieldPlacement.AsElement, 9223);
        // The end port is written before the start port; both keep their own ids.
        serializer.put(powEndPort, 19, "powEndPort", FieldPlacement.AsElement, DEFAULT_POW_END_PORT);
        serializer.put(powStartPort, 18, "powStartPort", FieldPlacement.AsElement, DEFAULT_POW_START_PORT);
        serializer.put(testApplications, 21, "applications", FieldPlacement.AsElement, null);
        serializer.put(testEnvironments, 22, "environments", FieldPlacement.AsElement, null);
        serializer.put(testVariables, 23, "variables", FieldPlacement.AsElement, null);
        serializer.put(connectionClasses, 25, "connectionClasses", FieldPlacement.AsElement, null);
        serializer.put(tagTypes, 26, "tagTypes", FieldPlacement.AsElement, null);
        serializer.put(browserConfigurations, 27, "browserConfigurations", FieldPlacement.AsElement, null);
        serializer.put(selectedBrowserConfigurationName, 28, "selectedBrowserConfigurationName", FieldPlacement.AsAttribute, null);
        serializer.put(relativeAntPath, 29, "antPath", FieldPlacement.AsElement, null);
        serializer.put(relativeTestCyclePath, 30, "testCyclePath", FieldPlacement.AsElement, null);
        serializer.put(browserApplications, 31, "browserApplications", FieldPlacement.AsElement, null);
        serializer.put(browserProviders, 32, "browserProviders", FieldPlacement.AsElement, null);
        serializer.put(selectedBrowserProviderDeviceName, 40, "selectedBrowserProviderDeviceName", FieldPlacement.AsAttribute, null);
        serializer.put(selectedBrowserProviderName, 41, "selectedBrowserProviderName", FieldPlacement.AsAttribute, null);
        // A null mode is written as NULL's name, so reading it back yields SecretsEncryption.NULL.
        serializer.put(this.secretsEncryption==null ? SecretsEncryption.NULL.name() : this.secretsEncryption.name(), 42, "secretsEncryption", FieldPlacement.AsAttribute, SecretsEncryption.NULL.name());
    }

    @Override
	public void propertyChange(PropertyChangeEvent evt)
    {
        // Maps a change in any wired child to a whole-list event on the matching list with null as
        // old value, so listeners refresh that list. The instanceof chain takes the first matching
        // type, so an object implementing several of these interfaces is re-fired once; tag type
        // changes match no branch and are not re-fired.
        if (evt.getSource() instanceof ITestEnvironment) {
            firePropertyChange("testEnvironments", null, testEnvironments);
        }
        else if (evt.getSource() instanceof ITestApplication) {
            firePropertyChange("testApplications", null, testApplications);
        }
        else if (evt.getSource() instanceof ITestVariable) {
            firePropertyChange("testVariables", null, testVariables);
        }
        else if (evt.getSource() instanceof IConnectionClass) {
            firePropertyChange("connectionClasses", null, connectionClasses);
            // Connection class changes also fire connectionRefresh, which reaches listeners added
            // through addConnectionRefreshPropertyChangeListener.
            firePropertyChange("connectionRefresh", null, connectionClasses);
        }
        else if (evt.getSource() instanceof IBrowserConfiguration) {
            firePropertyChange("browserConfigurations", null, browserConfigurations);
        }
        else if (evt.getSource() instanceof ITestCycle)
        {
            firePropertyChange("testCycles", null, testCycles);
        }
        else if (evt.getSource() instanceof IBrowserProvider)
        {
        	// Re-fire under the provider's own property name
        	String propertyName = evt.getPropertyName();
            firePropertyChange(propertyName, null, browserProviders);
        }
    }

    public List<IConfigurationVariable> getEffectiveConfigurationVariables(String forApplicationName, String forEnvironmentName, boolean onlyBest)
    {
        // For each top-level variable this records matches for the requested application and
        // environment, where "-" on either side acts as a wildcard, and returns the recorded
        // variables in order. An application child naming a known application is scored first; the
        // variable's wildcard form, followed by its environment overrides, is kept when no
        // application child fits the query.
        List<ConfigurationVariableMatch> matches = new ArrayList<>();
        if (testVariables!=null)
        {
            for (IConfigurationVariable testVariable : testVariables) {
                // keepWc decides whether the top-level variable's own form, and its environment
                // children, are considered after the application loop.
                boolean keepWc = false;
                ConfigurationVariableMatch bestMatch;

                // With no applications defined, every variable keeps its wildcard form.
                if (getTestApplications() == null) {
                    keepWc = true;
                } else {
                    for (ITestApplication testApplication : getTestApplications()) {
                        boolean applicationFound = false;
                        if (testVariable.getChildConfigurationVariables() != null) {
                            for (IConfigurationVariable applicationConfigurationVariable : testVariable.getChildConfigurationVariables()) {
                                // Only the first child naming this application is scored; the
                                // break below stops at it.
                                if (!testApplication.getName().equals(applicationConfigurationVariable.getTestApplicationName())) {
                                    continue;
                                }
                                // Start of this child's entries, so pruning below touches only
                                // what this call added.
                                int applicationVariableStartPos = matches.size();
                                bestMatch = findConfigurationVariableMatch(matches, forApplicationName, forEnvironmentName, onlyBest, applicationConfigurationVariable, 1);
                                // A child for the requested application that yields no match, e.g.
                                // a child (App, Prod) queried with (App, QA), falls back to the
                                // variable's wildcard form.
                                if (bestMatch == null && !"-".equals(forApplicationName) && forApplicationName.equals(applicationConfigurationVariable.getTestApplicationName())) {
                                    keepWc = true;

                                }
                                // When the best match has an exact environment hit (score 2),
                                // entries added since startPos with environment score below 2 are
                                // dropped, e.g. a parent recorded at (2, 1) is removed while its
                                // child at (2, 2) stays.
                                if (bestMatch != null && bestMatch.environmentScore >= 2) {
                                    for (int i = (matches.size() - 1); i >= applicationVariableStartPos; i--) {
                                        ConfigurationVariableMatch configurationVariableMatch = matches.get(i);
                                        if (configurationVariableMatch.environmentScore < 2) {
                                            matches.remove(i);
                                        }
                                    }
                                }
                                applicationFound = true;
                                break;
                            }
                        }
                        // When no child names this application and the query is for it or for any
                        // application ("-"), the wildcard form is kept.
                        if (!applicationFound && ("-".equals(forApplicationName) || testApplication.getName().equals(forApplicationName))) {
                            keepWc = true;
                        }
                    }
                }
                if (keepWc) {
                    int wcVariableStartPos = matches.size();
                    // The top-level variable itself goes in at level 0 with scores 1 and 1, ahead
                    // of its environment overrides.
                    matches.add(new ConfigurationVariableMatch(0, 1, 1, testVariable));
                    if (testVariable.getChildConfigurationVariables() != null) {
                        for (IConfigurationVariable configurationVariable : testVariable.getChildConfigurationVariables()) {
                            // Only children that are IEnvironmentConfigurationVariable are scored
                            // in this wildcard pass.
                            if (configurationVariable instanceof IEnvironmentConfigurationVariable) {
                                bestMatch = findConfigurationVariableMatch(matches, forApplicationName, forEnvironmentName, onlyBest, configurationVariable, 1);
                                // An exact environment hit removes weaker entries added since
                                // wcVariableStartPos, including the level 0 entry of the variable
                                // itself, which was recorded with environment score 1.
                                if (bestMatch != null && (bestMatch.environmentScore >= 2)) {
                                    for (int i = (matches.size() - 1); i >= wcVariableStartPos; i--) {
                                        ConfigurationVariableMatch configurationVariableMatch = matches.get(i);
                                        if (configurationVariableMatch.environmentScore < 2) {
                                            matches.remove(i);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Scores are dropped; only the variables are returned, in the order their matches were
        // recorded.
        List<IConfigurationVariable> result = new ArrayList<IConfigurationVariable>();
        for (ConfigurationVariableMatch configurationVariableMatch : matches) {
            result.add(configurationVariableMatch.configurationVariable);
        }
        return result;
    }

    private ConfigurationVariableMatch findConfigurationVariableMatch(List<ConfigurationVariableMatch> matches, String forApplicationName, String forEnvironmentName, boolean onlyBest, IConfigurationVariable configurationVariable, int matchLevel)
    {
        // Scores a variable 2 for an exact name, 1 when either side is "-", and gives no match
        // otherwise, for the application and then the environment. E.g. for query (App, QA): (App,
        // QA) scores 2 and 2, (-, QA) scores 1 and 2, (App, -) scores 2 and 1, and (Other, QA) is
        // no match. It then scores the children one level deeper and returns the better of the
        // node and its best child.
        int applicationScore;
        if (!"-".equals(forApplicationName) && configurationVariable.getTestApplicationName().equals(forApplicationName))
        {
            applicationScore=2;
        }
        else if ("-".equals(configurationVariable.getTestApplicationName()) || "-".equals(forApplicationName))
        {
            applicationScore=1;
        }
        else
        {
            // A mismatch returns at once, so the children of a non-matching variable are never
            // visited, even ones that would match.
            return null;
        }
        int environmentScore;
        if (!"-".equals(forEnvironmentName) && configurationVariable.getTestEnvironmentName().equals(forEnvironmentName))
        {
            environmentScore=2;
        }
        else if ("-".equals(configurationVariable.getTestEnvironmentName()) || "-".equals(forEnvironmentName))
        {
            environmentScore=1;
        }
        else
        {
            return null;
        }
        ConfigurationVariableMatch configurationVariableMatch = new ConfigurationVariableMatch(matchLevel, applicationScore, environmentScore, configurationVariable);
        // Every matching node is recorded in visiting order, parent before children. With onlyBest
        // only the best match of each top-level call is recorded, once its subtree has been scored.
        if (!onlyBest) matches.add(configurationVariableMatch);
        // Children are scored with matchLevel one higher, so only the call made at level 1 records
        // in onlyBest mode.
        ConfigurationVariableMatch bestChildMatch=null;
        if (configurationVariable.getChildConfigurationVariables()!=null)
        {
            for (IConfigurationVariable childConfigurationVariable : configurationVariable.getChildConfigurationVariables()) {
                ConfigurationVariableMatch childMatch = findConfigurationVariableMatch(matches, forApplicationName, forEnvironmentName, onlyBest, childConfigurationVariable, matchLevel + 1);
                if (childMatch == null) {
                    continue;
                }
                // Only a strictly higher combined score replaces the current best, so of equally
                // scoring children the first in list order is kept.
                if (bestChildMatch == null || bestChildMatch.getCombinedScore() < childMatch.getCombinedScore()) {
                    bestChildMatch = childMatch;
                }
            }
        }
        // Ties go to the child: a child whose combined score is at least its parent's is returned
        // instead, so the deepest equally good override wins.
        if (bestChildMatch!=null && bestChildMatch.getCombinedScore()>=configurationVariableMatch.getCombinedScore())
        {
            // In onlyBest mode the level 1 call records just the winner of its whole subtree,
            // once.
            if (onlyBest && matchLevel==1) matches.add(bestChildMatch);
            return bestChildMatch;
        }
        if (onlyBest && matchLevel==1) matches.add(configurationVariableMatch);
        return configurationVariableMatch;
    }

    public boolean hasApplicationConfigurationVariableOverrides()
    {
        // True when any variable at any depth is an application override.
        return hasConfigurationVariableForClass(IApplicationConfigurationVariable.class, getTestVariables());
    }

    public boolean hasEnvironmentConfigurationVariableOverrides()
    {
        // True when any variable at any depth is an environment override.
        return hasConfigurationVariableForClass(IEnvironmentConfigurationVariable.class, getTestVariables());
    }

    private boolean hasConfigurationVariableForClass(Class<? extends IConfigurationVariable> variableClass, List<? extends IConfigurationVariable> withinList)
    {
        // Depth-first search that stops at the first variable whose runtime class is the given
        // type or a subtype, or at the first subtree that contains one; a null child list ends a
        // branch with false.
        if (withinList==null) return false;
        for (IConfigurationVariable variable : withinList) {
            if (variableClass.isAssignableFrom(variable.getClass()))
            {
                return true;
            }
            if (hasConfigurationVariableForClass(variableClass, variable.getChildConfigurationVariables()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addTestItemListener(ITestItemListener l)
    {
        // Created on first add; the list keeps insertion order and duplicates.
        if (testItemListeners==null)
        {
            testItemListeners = new ArrayList<ITestItemListener>();
        }
        testItemListeners.add(l);
    }

    @Override
    public void removeTestItemListener(ITestItemListener l)
    {
        if (testItemListeners==null) return;
        testItemListeners.remove(l);
    }

    @Override
    public void fireTestItemAdded(ITestItem testItem)
    {
        if (testItemListeners==null) return;
        // The loop runs over the live list, so a listener must not add or remove test item
        // listeners from inside its callback.
        for (ITestItemListener l : testItemListeners) {
            l.testItemAdded(testItem);
        }
    }

    @Override
    public void fireTestItemRemoved(ITestItemContainer parent, ITestItem testItem)
    {
        if (testItemListeners==null) return;
        for (ITestItemListener l : testItemListeners) {
            l.testItemRemoved(parent, testItem);
        }
    }

    @Override
    public void fireTestItemUpdated(ITestItem testItem)
    {
        if (testItemListeners==null) return;
        for (ITestItemListener l : testItemListeners) {
            l.testItemUpdated(testItem);
        }
    }

    @Override
    public ITestApi getTestApi(IIdentifier apiRegistryId)
    {
        // Throws UnsupportedOperationException in this class, so every method here that calls it,
        // such as makeApiCall, findVariable or getParameter for an API call, throws the same
        // unless a subclass replaces it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /*
     * Get all Test Value Proposals related to all Test Variables in the global scope.
     */
    @Override
    public List<ValueProposal> getTestVariableProposals()
    {
        // One untyped proposal per test variable, in list order, named after the variable; an
        // empty list rather than null when there are none.
        List<ValueProposal> result = new ArrayList<ValueProposal>();
        if (CollectionSupport.isNullOrEmpty(testVariables)) return result;
        for (ITestVariable testVariable : testVariables) {
            result.add(new ValueProposal(ProposalStrength.Untyped, testVariable.getName(), testVariable));
        }
        return result;
    }


    /*
     * (non-Javadoc)
     * @see com.elridor.core.model.test.api.ITestProject#getTestValueProposalsForArgument(com.elridor.core.model.test.api.ITestItem, com.elridor.core.model.base.api.IParameter, com.elridor.core.model.base.api.IValue)
     */
    @Override
    public List<ValueProposal> getTestValueProposalsForArgument(ITestItem testItem, IParameter parameter, IValue value)
    {
        // Missing input gives three outcomes: a null item returns an empty list, an item outside a
        // test case or whose test case has no file returns null, and a null parameter returns an
        // empty list, checked only after the costly setup-file scan.
        List<ValueProposal> result = new ArrayList<ValueProposal>();
        if (testItem == null) return result;
        List<ITestCase> testCases = getContainingTestCases(testItem);
        if (testCases==null) return null;
        ITestCase containingTestCase = getContainingTestCase(testItem);
        if (parameter==null) return result;

        boolean isVariableName = false;
        // A labeled block lets the nested loop stop at the first accepted value type that is a
        // VariableNameValueType; the flag then inverts the boolean passed with argument-based
        // proposals.
        variableTypes:
        {
            if (!CollectionSupport.isNullOrEmpty(parameter.getValueTypes()))
            {
                for (IValueType valueType : parameter.getValueTypes()) {
                    if (valueType instanceof VariableNameValueType)
                    {
                        isVariableName = true;
                        break variableTypes;
                    }
                }
            }
        }

        {
            // When the parameter names a context parameter and the item has an argument for it,
            // that argument's value read as a string is treated as a variable name, and field
            // proposals for that variable come first in the result.
            ITestApiParameter contextParameter = getContextParameter(parameter);
            if (contextParameter != null && testItem instanceof IHasArguments) {
                IArgument contextArg = ((IHasArguments) testItem).getArgument(contextParameter.getName());
                String contextValue = BaseModel.getValueAsString(contextArg == null ? null : contextArg.getValue(), null);

                if (contextValue != null) {
                    List<String> parents = new ArrayList<String>();
                    parents.add(contextValue);
                    addFieldProposals(result, containingTestCase, testItem, parents);
                }
            }
        }

        // Then value proposals from every containing test case: the item's own test case first,
        // followed by the setup test cases found up the folder tree.
        for (ITestCase testCase : testCases) {
            addTestValueProposals(result, testCase, testItem, parameter, isVariableName);
        }

        return result;
    }

    /**
     * Used in code completion for binding processing
     */
    @Override
    public List<ValueProposal> getFieldProposalsForArgument(ITestItem testItem, List<String> parentFields)
    {
        List<ValueProposal> result = new ArrayList<ValueProposal>();
        // Anything that is not a step returns at once: a test case gets field proposals against
        // itself, and null or other items get an empty list.
        if (testItem == null || (testItem instanceof ITestStep)==false)
        {
            if (testItem instanceof ITestCase) {
                ITestCase testCase = (ITestCase) testItem;
                addFieldProposals(result, testCase, testItem, parentFields);
            }
            return result;
        }
        ITestStep testStep = (ITestStep)testItem;
        ITestCase testCase = getContainingTestCase(testItem);
        // A step outside any test case yields null.
        if (testCase == null) return null;
        if (testStep instanceof IApiCall)
        {
            IApiCall apiCall = (IApiCall)testStep;
            ITestApi testApi = getTestApi(apiCall.getApiRegistryId());
            // An API call whose API cannot be found yields null rather than proposals.
            if (testApi==null) return null;
        }

        addFieldProposals(result, testCase, testItem, parentFields);

        return result;
    }

    @Override
    public List<ValueProposal> getFunctionCallProposals()
    {
        // A new empty list on every call.
        return new ArrayList<>();
    }

    /**
     * Adds Value Proposals from the same Test Case.
     * @return true to continue processing, false to terminate
     */
    private boolean addTestValueProposals(List<ValueProposal> toProposalList, ITestItem sourceTestItem, ITestItem targetTestItem, IParameter targetParameter, boolean isVariableName)
    {
        // Variables declared by parameter value sources come first: a Local one only when the
        // source is the target item itself, any other scope wherever the walk reaches it. Sources
        // with an empty variable name are skipped.
        if (sourceTestItem instanceof IHasParameterValueSources)
        {
            IHasParameterValueSources hasParameterValueSources = (IHasParameterValueSources)sourceTestItem;
            if (!CollectionSupport.isNullOrEmpty(hasParameterValueSources.getParameterValueSources()))
            {
                for (IParameterValueSource parameterValueSource : hasParameterValueSources.getParameterValueSources()) {
                    if (StringUtils.isEmpty(parameterValueSource.getVariableName())) continue;
                    if (parameterValueSource.getValueScope()==ValueScope.Local)
                    {
                        if (sourceTestItem==targetTestItem)
                        {
                            toProposalList.add(new ValueProposal(ProposalStrength.Untyped, dollarWrap(sourceTestItem, targetParameter, parameterValueSource.getVariableName()), true, sourceTestItem, (IArgument)null, (IParameter)null));
                        }
                    }
                    else
                    {
                        toProposalList.add(new ValueProposal(ProposalStrength.Untyped, dollarWrap(sourceTestItem, targetParameter, parameterValueSource.getVariableName()), true, sourceTestItem, (IArgument)null, (IParameter)null));
                    }
                }
            }
        }

        // An API call whose identifier ends in .control.WaitFor or .control.DoWhile counts as
        // iterative; only IdentifierImpl identifiers are checked.
        boolean isIterative = false;
        if (sourceTestItem instanceof IApiCall)
        {
            IApiCall apiCall = (IApiCall)sourceTestItem;
            IIdentifier regId = apiCall.getApiRegistryId();
            if (regId instanceof IdentifierImpl)
            {
                IdentifierImpl id = (IdentifierImpl)regId;
                if (id.getId().endsWith(".control.WaitFor") || id.getId().endsWith(".control.DoWhile"))
                {
                    isIterative=true;
                }
            }
        }

        // We want to ignore the current parent test line as it does not help with binding to itself
        // Unless it's WaitFor or DoWhile which is iterative
        if (sourceTestItem == targetTestItem && !isIterative) {
            // Returning false here stops the whole walk, so only items met before the target in
            // depth-first order contribute. An iterative target goes on so its nested items are
            // walked too, but its own arguments and outputs are skipped below.
            return false;
        }

        if (sourceTestItem instanceof IHasArguments && sourceTestItem!=targetTestItem)
        {
            IHasArguments hasArguments = (IHasArguments)sourceTestItem;

            // Try and work out the parameter list for the source item, which is either an API call or direct if we're looking at a Test Case
            Object parameterSource = null;
            // A test case supplies its own parameters; an API call gets them from its registered
            // API through getTestApi.
            if (sourceTestItem instanceof IHasParameters) {
                parameterSource = (IHasParameters )sourceTestItem;
            } else if (sourceTestItem instanceof IApiCall) {
                IApiCall apiCall = (IApiCall)sourceTestItem;
                parameterSource = this.getTestApi(apiCall.getApiRegistryId());
            }

            if (!CollectionSupport.isNullOrEmpty(hasArguments.getArguments()))
            {
                for (IArgument sourceArgument : hasArguments.getArguments()) {
                    IParameter sourceParameter = null;
                    if (parameterSource != null) {
                        // Arguments are matched to parameters by parameter id; the call's
                        // generated parameter with the id's string form is the fallback, and
                        // arguments with no parameter are skipped.
                        sourceParameter = ((IHasParameters) parameterSource).getParameter(sourceArgument.getParameterId());
                    }
                    if (sourceParameter==null && sourceTestItem instanceof IApiCall) {
                        IApiCall sourceApiCall = (IApiCall)sourceTestItem;
                         sourceParameter = sourceApiCall.getGeneratedParameter(sourceArgument.getParameterId().asString());
                    }
                    if (sourceParameter==null) continue;
                    if (sourceParameter instanceof ITestApiCompoundParameter)
                    {
                        // For a compound parameter each row of the list value should be an
                        // INamedValueListValue; every string held under a sub-parameter's name
                        // becomes a proposal, e.g. a row with sub-parameter N set to "acct"
                        // proposes "acct". Rows of other types and non-string values are skipped.
                        if (sourceArgument.getValue() instanceof IValueListValue)
                        {
                            IValueListValue sourceValueList = (IValueListValue)sourceArgument.getValue();
                            ITestApiCompoundParameter compoundParameter = (ITestApiCompoundParameter)sourceParameter;
                            if (compoundParameter.getParameters()!=null)
                            {
                                for (IParameter subParameter : compoundParameter.getParameters()) {
                                    // The strength is graded per sub-parameter against the target;
                                    // null means this sub-parameter is not a result name and
                                    // offers nothing.
                                    ProposalStrength strength = matchVariableProposal(subParameter, sourceArgument, targetParameter);
                                    if (strength==null) continue;
                                    for (IValue value : sourceValueList.getValues()) {
                                        if ((value instanceof INamedValueListValue)==false) continue;
                                        INamedValueListValue nvlValue = (INamedValueListValue)value;
                                        INamedValue nv = nvlValue.getNamedValue(subParameter.getName());
                                        if (nv==null) continue;
                                        if ((nv.getValue() instanceof IPrimitiveValue)==false) continue;
                                        IPrimitiveValue pv = (IPrimitiveValue)nv.getValue();
                                        if ((pv.getValue() instanceof String)==false) continue;
                                        String path = (String)pv.getValue();
                                        toProposalList.add(new ValueProposal(strength, dollarWrap(sourceTestItem, targetParameter, path), !isVariableName, sourceTestItem, sourceArgument, sourceParameter));
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        String sourceArgumentString;

                        // For anything other than Test Cases, we get the value of the argument (remember we looking at API parameters), as that is what we bind too
                        if (sourceTestItem instanceof ITestCase) {
                            // A test case's argument is proposed by its parameter name; for a step
                            // only a plain string argument value can name a variable, so other
                            // values are skipped.
                            sourceArgumentString = sourceParameter.getName();
                        } else {
                            if ((sourceArgument.getValue() instanceof IPrimitiveValue)==false) continue;
                            IPrimitiveValue sourceArgumentValue = (IPrimitiveValue)sourceArgument.getValue();
                            if ((sourceArgumentValue.getValue() instanceof String)==false) continue;
                            sourceArgumentString = (String)sourceArgumentValue.getValue();
                        }

                        ProposalStrength strength = matchVariableProposal(sourceParameter, sourceArgument, targetParameter);
                        if (strength==null) continue;
                        toProposalList.add(new ValueProposal(strength, dollarWrap(sourceTestItem, targetParameter, sourceArgumentString), !isVariableName, sourceTestItem, sourceArgument, sourceParameter));
                    }
                }
            }
        }

        if (sourceTestItem instanceof IHasOutputArguments && sourceTestItem!=targetTestItem)
        {
            // Output arguments are offered by their result name when it is a PrimitiveValueImpl
            // holding a string, whatever their scope. The output parameter, found on the item
            // itself or on the called test case, only goes into the proposal and may be null.
            IHasOutputArguments hasOutputArguments = (IHasOutputArguments)sourceTestItem;
            IHasOutputParameters hasOutputParameters = null;
            if (sourceTestItem instanceof IHasOutputParameters)
            {
                hasOutputParameters = (IHasOutputParameters)sourceTestItem;
            }
            else if (sourceTestItem instanceof ITestCaseCall)
            {
                ITestCaseCall testCaseCall = (ITestCaseCall)sourceTestItem;
                hasOutputParameters = getTestCase(testCaseCall.getTestCaseRegistryId());
            }
            if (!CollectionSupport.isNullOrEmpty(hasOutputArguments.getOutputArguments()))
            {
                for (IOutputArgument sourceArgument : hasOutputArguments.getOutputArguments()) {
                    IParameter sourceParameter = null;
                    if (hasOutputParameters!=null)
                    {
                        sourceParameter = hasOutputParameters.getOutputParameter(sourceArgument.getParameterId());
                    }
                    if (sourceArgument.getResultName() instanceof PrimitiveValueImpl)
                    {
                        PrimitiveValueImpl resultNamePv = (PrimitiveValueImpl)sourceArgument.getResultName();
                        if ((resultNamePv.getValue() instanceof String)==false) {
                            continue;
                        }
                        String resultName = (String)resultNamePv.getValue();
                        toProposalList.add(new ValueProposal(ProposalStrength.Untyped, dollarWrap(sourceTestItem, targetParameter, resultName), true, sourceTestItem, sourceArgument, sourceParameter));
                    }
                }
            }
        }

        // A leaf reports true so the walk goes on, unless it is the target itself, which ends the
        // walk.
        if ((sourceTestItem instanceof ITestItemContainer)==false)
        {
            if (sourceTestItem!=targetTestItem)
            {
                return true;
            }
            return false;
        }

        ITestItemContainer testItemContainer = (ITestItemContainer)sourceTestItem;
        // A container with no children ends like a leaf.
        if (CollectionSupport.isNullOrEmpty(testItemContainer.getTestItems()))
        {
            if (sourceTestItem!=targetTestItem)
            {
                return true;
            }
            return false;
        }
        // Children are walked in order, and the first false from any of them ends the walk for the
        // whole tree.
        for (ITestItem childItem : testItemContainer.getTestItems()) {
            if (!addTestValueProposals(toProposalList, childItem, targetTestItem, targetParameter, isVariableName)) return false;
        }
        if (sourceTestItem!=targetTestItem)
        {
            return true;
        }
        return false;
    }

    private String dollarWrap(ITestItem sourceTestItem, IParameter targetParameter, String variableName)
    {
        // Adds a $ prefix only when the target is a test API parameter with a context parameter,
        // e.g. "acct" becomes "$acct"; the source item plays no part.
        if ((targetParameter instanceof ITestApiParameter)==false) return variableName;
        ITestApiParameter targetTestApiParameter = (ITestApiParameter)targetParameter;
        if (targetTestApiParameter.getContextParameter()==null) return variableName;
        return '$' + variableName;
    }

    private ITestApiParameter getContextParameter(IParameter targetParameter)
    {
        // Looks the context parameter's id up in the target's parent; null when the target is not
        // a test API parameter or names no context parameter.
        if ((targetParameter instanceof ITestApiParameter)==false) return null;
        ITestApiParameter targetTestApiParameter = (ITestApiParameter)targetParameter;
        if (targetTestApiParameter.getContextParameter()==null) return null;
        return (ITestApiParameter)targetTestApiParameter.getParent().getParameter(targetTestApiParameter.getContextParameter());
    }

    /**
     * Result record of findVariable and findParameter: the item holding the definition, and how it
     * was reached, through a parameter value source or through an API parameter with its argument
     * and, for compound or SetValues rows, the matched path string. Fields left null mean that
     * route did not apply.
     */
    class FindMatch{
        ITestItem containingTestItem;
        IParameterValueSource matchingParameterValueSource;
        ITestApi matchingTestApi;
        IParameter matchingParameter;
        IArgument matchingArgument;
        String matchingPath;
    }


    /**
     * Adds field proposals for the object reached by resolving the given parent names.
     * @return always true
     */
    private boolean addFieldProposals(List<ValueProposal> toProposalList, ITestCase forTestCase, ITestItem forTestItem, List<String> parents)
    {
        // Work down through the parents until we have solved all branches to get the object we want field proposals for
        FindMatch withinObject = new FindMatch();
        // The first parent name is looked up as a variable within the test case, taking one match
        // from the list; each later name is looked up among the cached parameters of the previous
        // match's value source. Any other kind of match, or no match at all, ends the method
        // without proposals.
        withinObject.containingTestItem=forTestCase;
        for (String parent : parents) {
            if (withinObject==null)
            {
                return true;
            }
            if (withinObject.containingTestItem instanceof ITestCase)
            {
                List<FindMatch> withinObjects = findVariable(forTestItem, (ITestCase)withinObject.containingTestItem, parent);
                withinObject=CollectionSupport.last(withinObjects);
            }
            else if (withinObject.matchingParameterValueSource instanceof IParameterValueSource) {
                withinObject = findParameter(null, withinObject.matchingParameterValueSource, parent);
            }
            else
            {
                return true;
            }
        }
        if (withinObject==null)
        {
            return true;
        }
        // The kind of match decides what is offered: the sub-parameters of a compound parameter,
        // the cached parameters of a value source, or for an API parameter the analyser fields,
        // the fixed message fields and the call's generated parameters.
        if (withinObject.matchingParameter instanceof ITestApiCompoundParameter)
        {
            // Set Values steps offer no sub-parameter proposals here
            if (!isTestApi(withinObject.matchingTestApi, "com.elridor.plugins.bundled.apis.control.SetValues"))
            {
                // For compound the list or involved string can be the sub-parameters which are our field names
                ITestApiCompoundParameter compoundParameter = (ITestApiCompoundParameter) withinObject.matchingParameter;
                // Each sub-parameter is offered by its name, with the compound's containing item
                // as source.
                for (IParameter param : compoundParameter.getParameters()) {
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, param.getName(), true, withinObject.containingTestItem, (IArgument) null, param));
                }
                return true;
            }
        }
        else if (withinObject.matchingParameterValueSource != null)
        {
            // See if we have the required data in the cached parameters of the parameter value source
            IParameterValueSource parameterValueSource = withinObject.matchingParameterValueSource;
            // Cached parameters are offered only when there are some; otherwise nothing is added.
            if (!CollectionSupport.isNullOrEmpty(parameterValueSource.getCachedParameters()))
            {
                for (IParameter param : parameterValueSource.getCachedParameters()) {
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, param.getName(), true, withinObject.containingTestItem, (IArgument) null, param));
                }
                return true;
            }
        }
        else if (withinObject.matchingParameter != null)
        {

            // We need to invoke an Analyser on the results list if there is one
            IParameter param = withinObject.matchingParameter;
            if (param instanceof IParameter)
            {
                ITestApiParameter testApiParameter = (ITestApiParameter)param;
                // An analyser class, when one is named, is loaded and asked for fields; names
                // prefixed field__ or attr__ lose the prefix, e.g. field__Name is offered as Name.
                // Any exception from loading or running it is caught and ignored, so the fixed
                // fields below still follow.
                if (testApiParameter.getResultFieldAnalyserClass()!=null)
                {
                    // Load that class and execute its logic with a suitable class path
                    try
                    {
                        // The containing item is cast to IApiCall, so a failing cast also ends in
                        // the catch.
                        List<IParameter> fields = executeResultFieldAnalyser(testApiParameter, withinObject.matchingTestApi, (IApiCall)withinObject.containingTestItem, testApiParameter.getResultFieldAnalyserParams());
                        if (fields!=null)
                        {
                            for (IParameter field : fields) {
                                String fieldName = field.getName();
                                if (!StringUtils.isEmpty(fieldName) && fieldName.startsWith("field__"))
                                {
                                    fieldName = fieldName.substring("field__".length());
                                }
                                else if (!StringUtils.isEmpty(fieldName) && fieldName.startsWith("attr__"))
                                {
                                    fieldName = fieldName.substring("attr__".length());
                                }
                                toProposalList.add(new ValueProposal(ProposalStrength.Untyped, fieldName, true, withinObject.containingTestItem, (IArgument) null, field));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Message subscriptions always add the same nine field paths, from messageCount to
                // messages.subject.
                if (testApiParameter.isMessageSubscription())
                {
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messageCount", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages.bodyText", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages.bodyHtml", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages.from", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages.to", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages.cc", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages.bcc", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                    toProposalList.add(new ValueProposal(ProposalStrength.Untyped, "messages.subject", true, withinObject.containingTestItem, (IArgument) null, testApiParameter));
                }
                // Generated parameters are offered only when the matched argument belongs to an
                // API call that has some.
                if (testApiParameter.isStoresGeneratedParameters() && withinObject.matchingArgument!=null && withinObject.matchingArgument.getParent() instanceof IApiCall)
                {
                    // Offer the generated parameters of the owning API call
                    IApiCall apiCall = (IApiCall)withinObject.matchingArgument.getParent();
                    if (!CollectionSupport.isNullOrEmpty(apiCall.getGeneratedParameters())) {
                        for (IParameter generatedParameter : apiCall.getGeneratedParameters()) {
                            toProposalList.add(new ValueProposal(ProposalStrength.Untyped, generatedParameter.getName(), true, withinObject.containingTestItem, (IArgument) null, generatedParameter));
                        }
                        return true;
                    }
                }
            }
        }
        return true;
    }

    private List<IParameter> executeResultFieldAnalyser(ITestApiParameter testApiParameter, ITestApi matchingTestApi, IApiCall containingTestItem, String resultFieldAnalyserParams) throws Exception
    {
        // The analyser is loaded through this class's class loader and created with its no-arg
        // constructor; the class must implement ITestApiResultFieldAnalyser or the cast throws
        // ClassCastException.
        String className = testApiParameter.getResultFieldAnalyserClass();
        // A class name without a dot is taken from the bundled analysers package, e.g. "Foo"
        // becomes "com.elridor.core.model.test.analysers.Foo".
        if (className.indexOf('.')<0)
        {
            className = "com.elridor.core.model.test.analysers." + className;
        }
        Class<?> analyserClass = this.getClass().getClassLoader().loadClass(className);
        ITestApiResultFieldAnalyser analyser = (ITestApiResultFieldAnalyser)analyserClass.newInstance();
        return analyser.getResultFields(this.getClass().getClassLoader(), matchingTestApi, containingTestItem, testApiParameter.getResultFieldAnalyserParams());
    }

    private ProposalStrength matchVariableProposal(IParameter sourceParameter, IArgument sourceArgument, IParameter targetParameter)
    {
        // Grades how well a source result fits the target: null when the source is a test API
        // parameter that is not a result name parameter, Typed when one of its result value
        // classes is among the target's value classes, Untyped otherwise. E.g. result class X
        // against a target accepting X and Y gives Typed; a target with no value classes gives
        // Untyped.
        ITestApiParameter sourceTestApiParameter = sourceParameter instanceof ITestApiParameter ? (ITestApiParameter)sourceParameter : null;
        if (sourceTestApiParameter!=null && !sourceTestApiParameter.isResultNameParameter())
        {
            return null;
        }
        ITestApiParameter targetTestApiParameter = targetParameter instanceof ITestApiParameter ? (ITestApiParameter)targetParameter : null;
        if (targetTestApiParameter==null)
        {
            return ProposalStrength.Untyped;
        }
        if (sourceTestApiParameter!=null && !CollectionSupport.isNullOrEmpty(sourceTestApiParameter.getResultValueClasses()))
        {
            if (CollectionSupport.isNullOrEmpty(targetTestApiParameter.getValueClasses()))
            {
                return ProposalStrength.Untyped;
            }
            for (String sourceValueClass : sourceTestApiParameter.getResultValueClasses()) {
                if (targetTestApiParameter.getValueClasses().contains(sourceValueClass)) {
                    return ProposalStrength.Typed;
                }
            }
            return ProposalStrength.Untyped;
        }
        return ProposalStrength.Untyped;
    }

    private List<FindMatch> findVariable(ITestItem targetTestItem, ITestItem withinTestItem, String variableName)
    {
        // Searches an item and then, depth first, its children for the definition of variableName,
        // collecting FindMatch records. Several branches return at once, so the first definition
        // found within an item ends the search there and its children are not visited.
        List<FindMatch> result = new ArrayList<FindMatch>();
        if (withinTestItem instanceof IHasParameterValueSources)
        {
            IHasParameterValueSources hasParameterValueSources = (IHasParameterValueSources)withinTestItem;
            ITestApi testApi=null;
            // Both stay null for items that are not API calls, which skips the SetValues and
            // argument checks below.
            IApiCall apiCall=null;

            if (hasParameterValueSources instanceof IApiCall)
            {
                apiCall = (IApiCall)hasParameterValueSources;
                testApi = getTestApi(apiCall.getApiRegistryId());
            }

            // We need to scan the results parameters in case we are hovering over one of those
            {
                // A value source declaring the name returns a single match at once.
                if (!CollectionSupport.isNullOrEmpty(hasParameterValueSources.getParameterValueSources())) {
                    for (IParameterValueSource parameterValueSource : hasParameterValueSources.getParameterValueSources()) {
                        if (variableName.equals(parameterValueSource.getVariableName())) {
                            FindMatch match = new FindMatch();
                            match.containingTestItem = withinTestItem;
                            match.matchingParameterValueSource = parameterValueSource;
                            match.matchingTestApi = testApi;
                            result.add(match);
                            return result;
                        }
                    }
                }
            }

            // We may need to delve into a Test Case Call
            if (hasParameterValueSources instanceof ITestCaseCall)
            {
                // For a test case call whose output argument stores its result under this name,
                // the called test case's output parameter with that id text is found and the
                // search restarts there. E.g. result name "total" bound to output parameter "res",
                // whose source value is a variable with first element acct, continues with acct in
                // the called test case.
                ITestCaseCall testCaseCall = (ITestCaseCall)hasParameterValueSources;
                if (!CollectionSupport.isNullOrEmpty(testCaseCall.getOutputArguments()))
                {
                    for (IOutputArgument outputArg : testCaseCall.getOutputArguments()) {
                        if (!(outputArg.getResultName() instanceof IPrimitiveValue))
                        {
                            continue;
                        }
                        IPrimitiveValue argValue = (IPrimitiveValue) outputArg.getResultName();
                        if (!(argValue.getValue() instanceof String)) continue;
                        String resultName = (String) argValue.getValue();
                        if (resultName.equals(variableName)) {
                            String paramName = outputArg.getParameterId().asString();
                            ITestCase calledTestCase = getTestCase(testCaseCall.getTestCaseRegistryId());
                            if (calledTestCase != null && !CollectionSupport.isNullOrEmpty(calledTestCase.getOutputParameters())) {
                                for (IParameter outParam : calledTestCase.getOutputParameters()) {
                                    if (outParam.getName().equals(paramName)) {
                                        if (outParam.getSourceValue() instanceof IVariableValue) {
                                            IVariableValue sourceVar = (IVariableValue) outParam.getSourceValue();
                                            // Only the first path is followed, since the loop
                                            // returns on its first pass.
                                            for (IVariableValuePath varPath : sourceVar.getPaths()) {
                                                String elementName = varPath.getElementName();
                                                return findVariable(targetTestItem, calledTestCase, elementName);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // If it's a Set Values step, then filter for a given value path (if available)
            if (isTestApi(testApi, "com.elridor.plugins.bundled.apis.control.SetValues"))
            {
                // Expects a values argument holding named value rows, each with valuePath and
                // value entries. A row whose value path equals the name gives a match holding the
                // row's primitive value as its path; a variable value restarts the search in the
                // containing test case under that variable's first element. Matching rows are
                // collected and children are not searched.
                IArgument sourceArgument = apiCall.getArgument(VALUES);
                IParameter sourceParameter = testApi.getParameter(sourceArgument.getParameterId());
                IValueListValue sourceValueList = (IValueListValue)sourceArgument.getValue();
                for (IValue setValue : sourceValueList.getValues()) {
                    INamedValueListValue setValueNvl = (INamedValueListValue)setValue;
                    INamedValue valuePath = setValueNvl.getNamedValue(VALUE_PATH);
                    if (valuePath.getValue() instanceof IPrimitiveValue) {
                        IPrimitiveValue valuePathValue = (IPrimitiveValue) valuePath.getValue();
                        if (valuePathValue.getValue().equals(variableName))
                        {
                            IValue pathValue = setValueNvl.getNamedValue(VALUE).getValue();
                            if (pathValue instanceof IPrimitiveValue)
                            {
                                FindMatch match = new FindMatch();
                                match.containingTestItem = withinTestItem;
                                match.matchingTestApi = testApi;
                                match.matchingParameter = sourceParameter;
                                match.matchingArgument = sourceArgument;
                                match.matchingPath = (String)((IPrimitiveValue)pathValue).getValue();
                                result.add(match);
                            }
                            else
                            if (pathValue instanceof IVariableValue)
                            {
                                IVariableValue varPath = (IVariableValue)pathValue;
                                return findVariable(targetTestItem, TestItemSupport.getContainingTestCase(withinTestItem), varPath.getPaths().get(0).getElementName());
                            }
                        }
                    }
                }
                return result;
            }
            else
            if (testApi!=null && !CollectionSupport.isNullOrEmpty(apiCall.getArguments()))
            {
                // Other API calls are checked argument by argument against the registered API's
                // parameters; arguments with no parameter are skipped.
                for (IArgument sourceArgument : apiCall.getArguments()) {
                    IParameter sourceParameter = testApi.getParameter(sourceArgument.getParameterId());
                    if (sourceParameter==null) continue;
                    // For compound arguments only the part of a path before the first dot is
                    // compared, e.g. "acct.Name" matches the variable acct while the match keeps
                    // the full path. The method returns after the first compound argument that has
                    // sub-parameters, with or without a match.
                    if (sourceParameter instanceof ITestApiCompoundParameter)
                    {
                        if ((sourceArgument.getValue() instanceof IValueListValue)==false) continue;
                        IValueListValue sourceValueList = (IValueListValue)sourceArgument.getValue();
                        if (sourceValueList.getValues()==null) continue;
                        ITestApiCompoundParameter compoundParameter = (ITestApiCompoundParameter)sourceParameter;
                        if (compoundParameter.getParameters()!=null)
                        {
                            for (IParameter subParameter : compoundParameter.getParameters()) {
                                for (IValue value : sourceValueList.getValues()) {
                                    if ((value instanceof INamedValueListValue)==false) continue;
                                    INamedValueListValue nvlValue = (INamedValueListValue)value;
                                    INamedValue nv = nvlValue.getNamedValue(subParameter.getName());
                                    if (nv==null) continue;
                                    if ((nv.getValue() instanceof IPrimitiveValue)==false) continue;
                                    IPrimitiveValue pv = (IPrimitiveValue)nv.getValue();
                                    if ((pv.getValue() instanceof String)==false) continue;
                                    String path = (String)pv.getValue();
                                    int dotIndex = path.indexOf('.');
                                    // A path starting with a dot has dotIndex 0 and is compared
                                    // whole.
                                    if (dotIndex>0) path = path.substring(0, dotIndex);
                                    if (path.equals(variableName)) {
                                        FindMatch match = new FindMatch();
                                        match.containingTestItem = withinTestItem;
                                        match.matchingTestApi = testApi;
                                        match.matchingParameter = sourceParameter;
                                        match.matchingArgument = sourceArgument;
                                        match.matchingPath = (String)pv.getValue();
                                        result.add(match);
                                    }
                                }
                            }

                            return result;
                        }
                    }

                    // A result name argument whose string equals the variable is its definition; a
                    // ForEach call is first redirected to the variable its list argument reads,
                    // and a Local scope that does not cover the target skips this argument.
                    if (sourceParameter instanceof ITestApiParameter && ((ITestApiParameter)sourceParameter).isResultNameParameter() && sourceArgument.getValue() instanceof IPrimitiveValue)
                    {
                        IPrimitiveValue argValue = (IPrimitiveValue)sourceArgument.getValue();
                        if (argValue.getValue() instanceof String)
                        {
                            String resultName = (String)argValue.getValue();
                            if (resultName.equals(variableName))
                            {
                                if (testApi.getId() instanceof IdentifierImpl && ForEachApiId.equals(((IdentifierImpl)testApi.getId()).getId())) {
                                    // The list for iterations is not scoped
                                    IArgument listArg = apiCall.getArgument("list");
                                    if (listArg != null) {
                                        if (listArg.getValue() instanceof IVariableValue) {
                                            IVariableValue listVariableValue = (IVariableValue) listArg.getValue();
                                            String firstPath = listVariableValue.getPaths().get(0).getElementName();
                                            return findVariable(targetTestItem, getContainingTestCase(withinTestItem), firstPath);
                                        }
                                    }
                                }

                                if (!isInScope(testApi, apiCall, sourceParameter, sourceArgument, targetTestItem)) continue;

                                FindMatch match = new FindMatch();
                                match.containingTestItem = withinTestItem;
                                match.matchingTestApi = testApi;
                                match.matchingParameter = sourceParameter;
                                match.matchingArgument = sourceArgument;
                                result.add(match);
                                return result;
                            }
                        }
                    }

                    // As a last check, an API parameter named exactly like the variable matches
                    // whatever its argument holds.
                    if (sourceParameter.getName().equals(variableName))
                    {
                        FindMatch match = new FindMatch();
                        match.containingTestItem = withinTestItem;
                        match.matchingTestApi = testApi;
                        match.matchingParameter = sourceParameter;
                        match.matchingArgument = sourceArgument;
                        result.add(match);
                        return result;
                    }
                }
            }
        }

        // Items that are not containers, or have no children, end with what was found in them.
        if ((withinTestItem instanceof ITestItemContainer)==false)
        {
            return result;
        }

        ITestItemContainer testItemContainer = (ITestItemContainer)withinTestItem;
        if (CollectionSupport.isNullOrEmpty(testItemContainer.getTestItems()))
        {
            return result;
        }

        // Children are searched in order and all their matches appended, so the list holds
        // definitions in depth-first order.
        for (ITestItem childItem : testItemContainer.getTestItems()) {
            List<FindMatch> childResult = findVariable(targetTestItem, childItem, variableName);
            result.addAll(childResult);
        }
        return result;
    }

    private boolean isTestApi(ITestApi testApi, String testApiId)
    {
        // Compares the full identifier string, and only for IdentifierImpl identifiers; a null API
        // or id string gives false.
        if (testApiId==null || testApi==null) return false;
        if ((testApi.getId() instanceof IdentifierImpl)==false) return false;
        return testApiId.equals(testApi.getId().asString());
    }

    /**
     * The first result-scope argument applies; when it names a result, it applies only to that
     * result. Only a "Local" scope limits visibility. The result is then in scope only when the
     * target is the API call itself or an item nested inside it below the test case. Any other
     * scope, or none, is visible everywhere.
     */
    private boolean isInScope(ITestApi testApi, IApiCall apiCall, IParameter sourceParameter, IArgument sourceArgument, ITestItem targetTestItem)
    {
        // E.g. a result defined on a loop call with a Local scope is visible to steps nested
        // inside that call but not to the call's next sibling.
        String resultScope = null;
        for (IArgument testArgument : apiCall.getArguments()) {
            IParameter testParameter = testApi.getParameter(testArgument.getParameterId());
            if ((testParameter instanceof ITestApiParameter)==false) continue;
            ITestApiParameter testApiParam = (ITestApiParameter)testParameter;
            if (!testApiParam.isResultScopeParameter()) continue;
            if (!StringUtils.isEmpty(testApiParam.getResultScopeResultName()) && !testApiParam.getResultScopeResultName().equals(sourceParameter.getName())) continue;
            IValue resultScopeValue = testArgument.getValue();
            if ((resultScopeValue instanceof IPrimitiveValue)==false || (((IPrimitiveValue)resultScopeValue).getValue() instanceof String)==false) continue;
            resultScope = (String)((IPrimitiveValue)resultScopeValue).getValue();
            break;
        }
        if (ValueScope.Local.name().equals(resultScope))
        {
            // The target test item must be a descendent of the source API call
            for (ITestItem containingTestItem = targetTestItem; containingTestItem!=null && (containingTestItem instanceof ITestCase)==false; containingTestItem=(ITestItem)containingTestItem.getParentTestItem()) {
                // The walk climbs parent links from the target and stops at the first test case or
                // a null parent.
                if (containingTestItem==apiCall) return true;
            }
            return false;
        }
        return true;
    }

    private ITestCase getContainingTestCase(ITestItem forItem)
    {
        // Walks parent links upward and returns the nearest test case, the item itself when it is
        // one, or null when none is reached.
        for (; forItem!=null; forItem=(ITestItem)forItem.getParentTestItem()) {
            if (forItem instanceof ITestCase)
            {
                return (ITestCase)forItem;
            }
        }
        return null;
    }

    /**
     * NOTE: Expensive
     */
    protected List<ITestCase> getContainingTestCases(ITestItem forItem)
    {
        // Returns the item's test case first, then every file ending in .setup in its folder and
        // in each parent folder, loaded as test cases, stopping after the project's tests folder;
        // within a folder the order is whatever File.listFiles returns, which Java does not fix.
        ITestCase testCase = getContainingTestCase(forItem);
        if (testCase==null) return null;
        List<ITestCase> result = new ArrayList<ITestCase>();
        File testCaseFile = getFileForTestCase(testCase);
        // A test case without a file gives null, which getTestValueProposalsForArgument passes
        // back as its own result.
        if (testCaseFile==null) return null;
        result.add(testCase);
        File testCaseFolder = testCaseFile.getParentFile();
        String testsFolderPath = toAbsolutePath(getRelativeTestsPath());
        for (; testCaseFolder!=null; testCaseFolder=testCaseFolder.getParentFile()) {
            for (File file : testCaseFolder.listFiles()) {
                if (!file.getName().endsWith(".setup")) {
                    continue;
                }
                // A setup file that fails to load is logged at SEVERE and skipped, so the other
                // setup files still load.
                try {
                    ITestCase setupTestCase = loadTestCase(file);
                    result.add(setupTestCase);
                }
                catch (Exception ex)
                {
                    Logger.getLogger(TestProjectImpl.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // The stop test compares absolute path strings exactly; if the tests folder is never
            // met, the walk goes on up to the file system root.
            if (testCaseFolder.getAbsolutePath().equals(testsFolderPath)) return result;
        }
        return result;
    }

    private FindMatch findParameter(IApiCall apiCall, IParameterValueSource parameterValueSource, String paramName)
    {
        // Looks the name up among the value source's cached parameters, each cast to
        // ITestApiParameter, and returns a match holding that parameter with the passed call, null
        // from addFieldProposals, as containing item.
        if (CollectionSupport.isNullOrEmpty(parameterValueSource.getCachedParameters()))
        {
            return null;
        }
        for (IParameter cachedParameter : parameterValueSource.getCachedParameters()) {
            ITestApiParameter testApiParameter = (ITestApiParameter)cachedParameter;
            if (testApiParameter.getName().equals(paramName))
            {
                FindMatch match = new FindMatch();
                match.containingTestItem = apiCall;
                match.matchingParameter = testApiParameter;
                return match;
            }
        }
        return null;
    }

    @Override
    public ITestClause makeTestClause(ITestApiClause testApiClause)
    {
        // Checked only when assertions are enabled. The clause gets one API call for each
        // permitted API with a minimum above zero, however high that minimum is, and makeApiCall
        // adds that API's required clauses in turn, so required nesting is built recursively.
        assert testApiClause!=null;
        TestClauseImpl testClause = new TestClauseImpl(testApiClause.getName());
        testClause.setTestProject(this);
        if (testApiClause.getPermittedChildApiIds()==null) return testClause;
        for (ITestApiClauseApi permittedApi : testApiClause.getPermittedChildApiIds()) {
            if (permittedApi.getMinOccurances()>0)
            {
                IApiCall apiCall = makeApiCall(permittedApi.getApiId());
                testClause.addTestItem(apiCall);
            }
        }
        return testClause;
    }

    @Override
   public IApiCall makeApiCall(IIdentifier apiId)
   {
       // Checked only when assertions are enabled. The call takes the API's id, name and title,
       // gets one clause for each API clause with a positive minimum, and has setup and teardown
       // invocation turned on.
       ITestApi testApi = getTestApi(apiId);
       assert testApi!=null;
       ApiCallImpl apiCall = new ApiCallImpl();
       apiCall.setApiRegistryId(testApi.getId());
       apiCall.setName(testApi.getName());
       apiCall.setTestProject(this);
       apiCall.setTitle(testApi.getTitle());
       for (ITestApiClause apiClause : testApi.getTestApiClauses()) {
           if (apiClause.getMinOccurances() > 0) {
               apiCall.addTestClause(makeTestClause(apiClause));
           }
       }
       apiCall.setInvokeSetup(true);
       apiCall.setInvokeTeardown(true);
       return apiCall;
   }

    public List<ITestApiClause> getAddableClausesForApiCall(IApiCall apiCall) {
        // Find the API
        ITestApi testApi = getTestApi(apiCall.getApiRegistryId());
        if (testApi==null || testApi.getTestApiClauses()==null)
        {
            return null;
        }
        List<ITestApiClause> result = new ArrayList<>();
        for (ITestApiClause testApiClause : testApi.getTestApiClauses()) {
            int count = 0;
            if (apiCall.getTestClauses() != null) {
                for (ITestClause testClause : apiCall.getTestClauses()) {
                    if (testClause.getName().equals(testApiClause.getName())) {
                        count++;
                    }
                }
            }
            if (count >= testApiClause.getMaxOccurances() && testApiClause.getMaxOccurances() >= 0) {
                continue;
            }
            result.add(testApiClause);
        }
        return result;
    }

    @Override
    public IParameter getParameter(IHasArguments parent, IArgument forArgument) {
        // For an API call a generated parameter keyed by the argument's id string wins over the
        // API's own parameter; for a test case call the called test case supplies it. The
        // parameter id must be an IdentifierImpl for the cast; other parents, or a missing API or
        // test case, give null.
        if (parent instanceof IApiCall)
        {
            IApiCall apiCall = (IApiCall)parent;
            IdentifierImpl parameterId = (IdentifierImpl) forArgument.getParameterId();

            // If it's a generated one then we always use that, otherwise we will go to the source API
            IParameter param = apiCall.getGeneratedParameter(parameterId.getId().toString());
            if (param!=null) return param;

            ITestApi testApi = getTestApi(apiCall.getApiRegistryId());
            if (testApi==null) return null;

            param = testApi.getParameter(parameterId);
            if (param!=null) return param;
        }
        else
        if (parent instanceof ITestCaseCall)
        {
            ITestCaseCall caseCall = (ITestCaseCall)parent;
            IdentifierImpl parameterId = (IdentifierImpl) forArgument.getParameterId();

            ITestCase testCase = getTestCase(caseCall.getTestCaseRegistryId());
            if (testCase==null) return null;
            return testCase.getParameter(parameterId);
        }
        return null;
    }

    @Override
    public IParameter getParameter(IHasOutputArguments parent, IOutputArgument forArgument) {
        // Only test case calls have output parameters here; the called test case supplies them,
        // and any other parent gives null.
        if (parent instanceof ITestCaseCall)
        {
            ITestCaseCall caseCall = (ITestCaseCall)parent;
            IdentifierImpl parameterId = (IdentifierImpl) forArgument.getParameterId();

            ITestCase testCase = getTestCase(caseCall.getTestCaseRegistryId());
            if (testCase==null) return null;
            return testCase.getOutputParameter(parameterId);
        }
        return null;
    }

    @Override
    public void setLinkedToHasValueUrl(IParameter fromParameter, IHasValue toHasValue)
    {
        String hasValueId;
        // A target without an id gets a random UUID id, so once assigned the same link is produced
        // on later calls; the parameter's URL is then a fixed hasvalue prefix followed by that id.
        if (toHasValue.getId() == null)
        {
            hasValueId = UUID.randomUUID().toString();
            toHasValue.setId(BaseModelFactory.makeIdentifier(hasValueId));
        }
        else
        {
            hasValueId = toHasValue.getId().asString();
        }
        String url = "provar:hasvalue:"+hasValueId;
        fromParameter.setLinkedToUrl(url);
    }

    public void updateConnectionDetails(IConnectionDetails connectionDetails) throws Exception
    {
        // Updates the first connection with the details' name, writing the URL and the secure
        // properties into its effective connection URL for the selected environment. The first
        // name match ends the method even when it has no effective URL; an empty name or a null
        // class list does nothing.
        if (connectionClasses == null || StringUtils.isEmpty(connectionDetails.getName()))
        {
            return;
        }

        for (IConnectionClass connectionClass : connectionClasses)
        {
            if (CollectionSupport.isNullOrEmpty(connectionClass.getConnections()))
            {
                continue;
            }

            for (IConnection connection : connectionClass.getConnections())
            {
                if (!connectionDetails.getName().equals(connection.getName()))
                {
                    continue;
                }
                IConnectionUrl connectionUrl = getEffectiveConnectionUrl(connection);
                if (connectionUrl == null) return;
                connectionUrl.setUrl(connectionDetails.getUrlString());
                // Secure properties are stored under the ConnectionUrls node with the URL's node
                // id, in the connection's own project.
                SecureStorageSupport.setSecureProperties(connection.getTestProject(), "ConnectionUrls", connectionUrl.getSecureStorageNodeId(), connectionDetails.getSecureProperties());
                return;
            }
        }
    }

    @Override
    public IConnectionUrl getEffectiveConnectionUrl(IConnection connection)
    {
        // Prefers the URL for the selected environment. A URL with no environment name is returned
        // at once when no environment is selected, and otherwise serves as fallback, the last such
        // URL winning. E.g. with URLs [none, QA] and QA selected, QA is returned; with Prod
        // selected, the URL with no environment is.
        IConnectionUrl defaultConnectionUrl = null;
        if (CollectionSupport.isNullOrEmpty(connection.getConnectionUrls()))
        {
            return defaultConnectionUrl;
        }
        for (IConnectionUrl connectionUrl : connection.getConnectionUrls()) {

            if (connectionUrl.getTestEnvironmentName() == null)
            {
                if (selectedTestEnvironmentName == null)
                {
                    return connectionUrl;
                }
                defaultConnectionUrl = connectionUrl;
                continue;
            }
            if (connectionUrl.getTestEnvironmentName().equals(selectedTestEnvironmentName))
            {
                return connectionUrl;
            }
        }
        return defaultConnectionUrl;
    }

    @Override
    public IConnectionDetails getConnectionDetails(IConnection connection, IConnectionUrl connectionUrl)
    {
        return getConnectionDetails(connection, connectionUrl, true);
    }

    @Override
    public IConnectionDetails getConnectionDetails(IConnection connection, IConnectionUrl connectionUrl, boolean waitForSecretPassword)
    {
        // Copies name, id, environment and URL into new details and first reads the secure
        // properties from this project's store.
        ConnectionDetailsImpl result = new ConnectionDetailsImpl();
        result.setName(connection.getName());
        result.setId(connection.getId());
        result.setTestEnvironmentName(connectionUrl.getTestEnvironmentName());
        result.setUrlString(connectionUrl.getUrl());
        Map<String, String> securePropertiesMap = SecureStorageSupport.getSecureProperties(this, null, connectionUrl.getSecureStorageNodeId());

        // Use the secure properties of the first matching JASYPT-encrypted environment
        if (!StringUtils.isEmpty(connectionUrl.getTestEnvironmentName()))
        {
            // The first environment with the URL's name whose secrets use JASYPT supplies the
            // secure properties instead, read from that environment's store.
            for (ITestEnvironment env : getTestEnvironments()){
                if (!StringSupport.equals(env.getName(), connectionUrl.getTestEnvironmentName()) || !SecretsEncryption.JASYPT.equals(env.getSecretsEncryption())) {
                    continue;
                }
                // Such an environment must be a TestEnvironmentImpl for the cast.
                TestEnvironmentImpl testEnvironment = (TestEnvironmentImpl) env;

                // wait releases the mutex and the loop re-checks on every wake-up, so it goes on
                // only once a password is cached, the mode changes or waiting was not asked for;
                // the thread that caches the password must notify on this same mutex. An interrupt
                // is logged and the environment's properties are still read.
                synchronized (testEnvironment.getConnectionLoadMutex()) {
                    try {
                        while (SecretsEncryption.JASYPT.equals(testEnvironment.getSecretsEncryption()) && StringUtils.isEmpty(testEnvironment.getCachedSecretsPassword()) && waitForSecretPassword) {
                            // Wait for the password to be entered
                            testEnvironment.getConnectionLoadMutex().wait();
                        }
                    } catch (InterruptedException e) {
                        Logger.getLogger(TestProjectImpl.class.getName()).log(Level.SEVERE, "Error in loading connection details. Cause:", e);
                    }
                }

                securePropertiesMap = SecureStorageSupport.getSecureProperties(env, null, connectionUrl.getSecureStorageNodeId());
                break;
            }
        }

        // Custom headers travel in the additional params under the key customHeaders.
        Map<String, Object> additionalParams = new HashMap<>();
        additionalParams.put("customHeaders", connectionUrl.getCustomHeaders());
        result.setAdditionalParams(additionalParams);
        loadEnhancedSecrets(connection, connectionUrl, result, securePropertiesMap);

        // ConnectionPropertyProvider loads properties for the connection class name, and its
        // result, cast back to ConnectionDetailsImpl, is what callers get.
        result = (ConnectionDetailsImpl) ConnectionPropertyProvider.getInstance().loadProperties(result, connection.getConnectionClass().getName());

        return result;
    }

    private void loadEnhancedSecrets(
        IConnection connection,
        IConnectionUrl connectionUrl,
        ConnectionDetailsImpl result,
        Map<String, String> securePropertiesMap)
    {
        // Asks SecureStorageSupport for overrides of five named secret properties for this
        // connection class, environment and connection. Overrides are merged over the stored
        // properties and each is recorded under overridenProperties, paired with whatever
        // legacyPropertyDetails holds for that key after the call; with no overrides the stored
        // map is used unchanged.
        Map<String, String> legacyPropertyDetails = new HashMap<>();
        Map<String, String> enhancedProperties =
            SecureStorageSupport.enhanceSecureProperties(
                new HashMap<>(),
                legacyPropertyDetails,
                connection.getConnectionClass().getName(),
                connectionUrl.getTestEnvironmentName(),
                connection.getName(),
                new String[] {
                    "password",
                    "securityToken",
                    "consumerKey",
                    "clientSecret",
                    "callbackUrl"
                }
            );
        if (!CollectionSupport.isNullOrEmpty(enhancedProperties))
        {
            // Merge maps
            if (securePropertiesMap != null)
            {
                // Merged into the stored map in place, override values replacing stored ones with
                // the same key.
                securePropertiesMap.putAll(enhancedProperties);
            }
            else
            {
                // With no stored map, the override map itself becomes the secure properties.
                securePropertiesMap = enhancedProperties;
            }

            // Record the overridden properties
            List<IProvarPropertyValue> propertyOverrides = new ArrayList<>();
            enhancedProperties.forEach((key, value) -> propertyOverrides.add(
                new ProvarPropertyValueImpl(
                    key,
                    legacyPropertyDetails.get(key),
                    "Using deprecated system environment variable override. Expected: ",
                    value)));
            result.addAdditionalParam("overridenProperties", propertyOverrides);
        }
        result.setSecureProperties(securePropertiesMap);
    }

    public Object getConnectionLoadMutex() {
        return this.connectionLoadMutex;
    }

    public URL getSecureStoreUrl()
    {
        // Resolves the secure storage path with toAbsolutePath and returns it as a file URL; a
        // MalformedURLException is printed and null returned.
        String path = toAbsolutePath(secureStoragePath);
        File file = new File(path);

        try
        {
            return file.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public IConnectionTreeItem getConnectionParent()
    {
        // The project is the connection tree root: it has no parent, its children are the
        // connection classes, and hasConnectionChildren answers true even for a null or empty
        // list.
        return null;
    }

    @Override
    public List<? extends IConnectionTreeItem> getConnectionChildren()
    {
        return connectionClasses;
    }

    @Override
    public boolean hasConnectionChildren()
    {
        return true;
    }

    @Override
    public String getConnectionDescription()
    {
        // The title doubles as the connection tree description.
        return title;
    }

    public ITagTreeItem getTagTreeParent()
    {
        // The project is also the tag tree root, with the tag types as children and the title as
        // both name and description.
        return null;
    }

    public List<? extends ITagTreeItem> getTagTreeChildren()
    {
        return tagTypes;
    }

    public boolean hasTagTreeChildren()
    {
        return true;
    }

    public String getTagTreeName()
    {
        return title;
    }

    public String getTagTreeDescription()
    {
        return title;
    }

    @Override
    public String getName()
    {
        // The name is the title; setName writes it without the title event that setTitle fires.
        return title;
    }

    public void setName(String name)
    {
        title = name;
    }

    public List<String> getEffectiveTestVariableNames()
    {
        // Names of the top-level test variables in list order; an empty list when there are none.
        List<String> result = new ArrayList<String>();
        if (CollectionSupport.isNullOrEmpty(testVariables)) return result;
        for (ITestVariable testVariable : testVariables) {
            result.add(testVariable.getName());
        }
        return result;
    }

    public IValue getEffectiveTestVariableValue(String variableName)
    {
        // Returns the effective value of the first variable with that name, or null when the name
        // is empty, the list is empty or no variable matches.
        if (CollectionSupport.isNullOrEmpty(testVariables) || StringUtils.isEmpty(variableName)) return null;
        for (ITestVariable testVariable : testVariables) {
            if (variableName.equals(testVariable.getName()))
            {
                return testVariable.getEffectiveValue();
            }
        }
        return null;
    }

    public void addUiScreenMappingListener(IUiScreenMappingListener l)
    {
    	// A null listener is reported by printing the stack trace of a new exception and then
    	// ignored; a listener already present is not added again.
    	if (l == null) {
    		Exception ex = new Exception("Attempt to add null uiScreenMappingListener");
    		ex.printStackTrace();
    		return;
    	}
    	if (!this.uiScreenMappingListeners.contains(l)) {
    		this.uiScreenMappingListeners.add(l);
    	}
    }

    public void removeUiScreenMappingListener(IUiScreenMappingListener l) {
    	this.uiScreenMappingListeners.remove(l);
    }


    @Override
    public String getApiCallTitle(IApiCall apiCall)
    {
        // Titles come straight from the call objects in this class.
        return apiCall.getTitle();
    }

    @Override
    public String getTestCaseCallTitle(ITestCaseCall testCaseCall)
    {
        return testCaseCall.getTitle();
    }

	public void registerPageObject(IPageObject pageObject)
    {
        // Subclasses should override
    }

	public void registerPageControl(IPageControl pageControl)
    {
        // Subclasses should override
    }

    public String getLicenseProductId()
    {
    	// The three license getters return fixed constants in this class.
    	return LICENSING_PRODUCT_ID;
    }

    public String getLicenseProductEdition()
    {
    	return LICENSING_PRODUCT_EDITION;
    }

    public String getLicenseProductVersion()
    {
    	return LICENSING_PRODUCT_VERSION;
    }

    public int getPowStartPort()
    {
        // The port setters accept any values; nothing in this class checks that the start lies
        // below the end.
        return powStartPort;
    }

    public void setPowStartPort(int powStartPort)
    {
        this.powStartPort = powStartPort;
    }

    public int getPowEndPort()
    {
        return powEndPort;
    }

    public void setPowEndPort(int powEndPort)
    {
        this.powEndPort = powEndPort;
    }

    public String getChromeBinaryPath()
    {
        // Stored and returned only; fromPortable and toPortable do not include it.
        return chromeBinaryPath;
    }

    public void setChromeBinaryPath(String chromeBinaryPath)
    {
        this.chromeBinaryPath = chromeBinaryPath;
    }

    @Override
    public boolean hasBreakpoint(ITestItem testItem)
    {
        // Breakpoints are not kept in this class: hasBreakpoint is always false and setBreakpoint
        // does nothing.
        return false;
    }

    @Override
    public void setBreakpoint(ITestItem testItem, boolean value)
    {
    }

    @Override
    public String resolveLoggedUrl(String url, boolean excludeSecureInfo)
    {
    	// Returns the URL unchanged whatever excludeSecureInfo says.
    	return url;
    }

    @Override
    public IImage getImage(String bundle, String imagePath)
    {
    	// Both image lookups and getResourceUrl return null in this class.
    	return null;
    }

    public IImage getImage(InputStream is)
    {
    	return null;
    }

    @Override
    public URL getResourceUrl(String bundleRelativePath)
    {
    	return null;
    }

    @Override
    public void addTestCaseListener(ITestCaseListener l)
    {
        // Created on first add; duplicates are kept, so a listener added twice is called twice.
        if (testCaseListeners==null)
        {
            testCaseListeners = new ArrayList<ITestCaseListener>();
        }
        testCaseListeners.add(l);
    }

    @Override
    public void removeTestCaseListener(ITestCaseListener l)
    {
        if (testCaseListeners==null) return;
        testCaseListeners.remove(l);
    }

    public void notifyTestCaseListeners(ITestCase testCase, boolean created, boolean updated, boolean deleted)
    {
        // Each listener gets the added, updated and deleted callbacks whose flags are set, in that
        // order, before the next listener is called; e.g. created and updated both true gives
        // every listener testCaseAdded then testCaseUpdated.
        if (testCaseListeners==null) return;
        List<ITestCaseListener> testCaseListenersCopy=new ArrayList<>(testCaseListeners); // prevent ConcurrentModificationException
        for (ITestCaseListener l : testCaseListenersCopy) {
            if (created) l.testCaseAdded(this, testCase);
            if (updated) l.testCaseUpdated(this, testCase);
            if (deleted) l.testCaseDeleted(this, testCase);
        }
    }

    @Override
    public IConnection getConnection(IIdentifier forConnectionId)
    {
        // Asks each connection class in order and returns the first connection found for the id.
        if (CollectionSupport.isNullOrEmpty(connectionClasses) || forConnectionId==null) return null;
        for (IConnectionClass connectionClass : connectionClasses) {
            IConnection connection = connectionClass.getConnection(forConnectionId);
            if (connection!=null) return connection;
        }
        return null;
    }

    @Override
    public IConnection getConnection(String forConnectionName)
    {
        // Same search as findConnection: classes and their connections in order, first exact name
        // match.
        if (connectionClasses == null || StringUtils.isEmpty(forConnectionName))
        {
            return null;
        }

        for (IConnectionClass connectionClass : connectionClasses)
        {
            if (CollectionSupport.isNullOrEmpty(connectionClass.getConnections()))
            {
                continue;
            }

            for (IConnection connection : connectionClass.getConnections())
            {
                if (!forConnectionName.equals(connection.getName()))
                {
                    continue;
                }

                return connection;
            }
        }
        return null;
    }

    public ISelectedBrowserConfiguration getWebBrowserConfiguration(String browserProviderName, String browserProviderDeviceName, String browserApplicationName)
    {
        // Resolves the provider by name and asks it for the configuration of the named device; an
        // unknown provider gives null.
        IBrowserProvider browserProvider = getBrowserProvider(browserProviderName);
        if (browserProvider==null) return null;
        return browserProvider.getSelectedBrowserConfiguration(this, browserProviderDeviceName);
    }

    public IConnectionDetails getConnectionDetails(String forConnectionName)
    {
        // The two-argument form with populateTransientProperties false.
        return getConnectionDetails(forConnectionName, false);
    }

    @Override
    public IConnectionDetails getConnectionDetails(String forConnectionName, boolean populateTransientProperties)
    {
        // Looks up the connection and its effective URL, returning null if either is missing, and
        // then builds the details, waiting for a secrets password when needed.
        IConnection connection = getConnection(forConnectionName);
        if (connection==null) return null;
        IConnectionUrl connectionUrl = getEffectiveConnectionUrl(connection);
        if (connectionUrl==null) return null;
        return getConnectionDetails(connection, connectionUrl);
    }

    public IConnectionDetails getConnectionDetails(IIdentifier forConnectionId, boolean populateTransientProperties)
    {
        // Same as the name lookup above, but finds the connection by identifier.
        IConnection connection = getConnection(forConnectionId);
        if (connection==null) return null;
        IConnectionUrl connectionUrl = getEffectiveConnectionUrl(connection);
        if (connectionUrl==null) return null;
        return getConnectionDetails(connection, connectionUrl);
    }

    public void addConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener)
    {
        // Registers only for connectionRefresh, fired when the selected environment changes or a
        // connection class reports a change.
        addPropertyChangeListener("connectionRefresh", propertyChangeListener);
    }

    public void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener)
    {
        removePropertyChangeListener("connectionRefresh", propertyChangeListener);
    }

    public void errorIfReadOnly()
    {
        // Throws IllegalStateException on a read-only project; the selection setters call it
        // before changing state.
        if (isReadOnly()) throw new IllegalStateException("The Test Project is read-only.  Please check it out of ALM/version control if necessary.");
    }

    @Override
    public boolean isReadOnly()
    {
        // Always false in this class, so errorIfReadOnly never throws here.
        return false;
    }

    @Override
    public IBrowserToolingManager getBrowserToolingManager()
    {
        // Returns null in this class, as does getSecureNodeIds below.
        return null;
    }

    public List<String> getSecureNodeIds()
    {
        return null;
    }

    /**
     * @return the secretsEncryption
     */
    public SecretsEncryption getSecretsEncryption() {
        return secretsEncryption;
    }

    /**
     * @param secretsEncryption the secretsEncryption to set
     */
    public void setSecretsEncryption(SecretsEncryption secretsEncryption) {
        this.secretsEncryption = secretsEncryption;
    }

    /**
     * @return the number of invalid password attempts
     */
    public int getInvalidSecretsPasswordAttempts() {
        return this.invalidPasswordAttempts;
    }

    /**
     * Sets the number of invalid password attempts
     */
    public void setInvalidSecretsPasswordAttempts(int invalidPasswordAttempts) {
        this.invalidPasswordAttempts = invalidPasswordAttempts;
    }

    /**
     * @return the secretsFileName
     */
    @Override
    public String getSecretsFileName() {
        // The secrets file name is the secure storage path, relative as stored.
        return secureStoragePath;
    }

    public IHasSecretsEncryption getSecretsParent() {
        //Top-level TestProject has no parent.
        return null;
    }

    /**
     * @return the cachedSecretsPassword
     */
    public String getCachedSecretsPassword() {
        return cachedSecretsPassword;
    }

    /**
     * @param cachedSecretsPassword the cachedSecretsPassword to set
     */
    public void setCachedSecretsPassword(String cachedSecretsPassword) {
        // Only stores the value; it notifies nothing that waits on a connection load mutex.
        this.cachedSecretsPassword = cachedSecretsPassword;
    }

}
