package com.elridor.core.model.ui.java;

/**
 * Shared string keys, substitution tokens, test API ids and display texts used across UI mapping
 * and execution.
 */
public interface UiConstants
{
	/** The name for  ui connection parameter that is passed to testing engine  */
	public static final String PARAM_UI_CONNECTION_NAME = "uiConnectionName";
	/**
	 * Separate key from uiConnectionName; the two are not interchangeable.
	 */
	public static final String PARAM_CONNECTION_NAME = "connectionName";

	public static final String PARAM_QUICK_UI_LOGIN = "quickUiLogin";
	public static final String PARAM_PRIVATE_BROWSING_MODE = "privateBrowsingMode";
	public static final String PARAM_CLOSE_ALL_PRIMARY_TABS = "closeAllPrimaryTabs";

	public static final String PARAM_SF_UI_TARGET_RESULT_NAME = "sfUiTargetResultName";
	public static final String PARAM_SF_UI_TARGET_RESULT_SCOPE = "sfUiTargetResultScope";
	public static final String PARAM_SF_UI_TARGET_VF_INDEX = "sfUiTargetVfIndex";
	public static final String PARAM_SF_UI_TARGET_OBJECT_ID = "sfUiTargetObjectId";
	
	public static final String PARAM_UI_INTERACTION = "interaction";

	/** The prefix for parameter names that should be added to a URL */
	public static final String PREFIX_URLQUERYPARAM = "__URLQUERYPARAM__";

	/**
	 * Differs from the uiConnectionName parameter key only by the leading "__".
	 */
	public static final String VALUE_UI_CONNECTION_NAME = "__uiConnectionName";

	public static final String VALUE_UI_TARGET = "__uiTarget";

	/** Is a substitution token for accessing an uiTarget and and a UiWithROw locator at runtime */
	public static final String VALUE_UI_WITH_ROW_LOCATOR = "__uiWithRowLocator";

	/** Is a substitution token for using current test case for ui target */
	public static final String VALUE_UI_CURRENT_TEST_CASE = "__currentTestCase";
	
	public static final String PARAM_SC_TAB_TYPE = "scTabType";
	
	public static final String PARAM_SC_PRIMARY_TAB_NAME = "scPrimaryTabName";
	public static final String PARAM_SC_SECONDARY_TAB_NAME = "scSecondaryTabName";

	/** The name for ui target url parameter for UiWithScreen uiInteractions */
	public static final String PARAM_UI_TARGET_URL = "uiTargetUrl";
	
	/**
	 * Plain "target", distinct from uiTargetUrl.
	 */
	public static final String PARAM_TARGET = "target";

	/** The name for locator url parameter for UiWithScreen uiInteractions */
	public static final String PARAM_UI_LOCATOR_URL = "locator";

	/** The name for resultName parameter for UiWithScreen uiInteractions */
	public static final String PARAM_RESULT_NAME = "resultName";

	/** The name for resultScope parameter for UiWithScreen uiInteractions */
	public static final String PARAM_RESULT_SCOPE = "resultScope";

	/** The name of the parameter for uiApplicationName uiInteractions */
	public static final String PARAM_UI_APPLICATION_NAME = "uiApplicationName";

	/** The name of property of wait() action */
	public static final String PARAM_BEFORE_WAIT = "beforeWait";
	
	/** The name of property of wait() action */
	public static final String PARAM_AFTER_WAIT = "afterWait";
	
	public static final String PARAM_UI_ROW_LOCATOR = "uiRowLocator";
	public static final String PARAM_AUTO_PAGINATE = "autoPaginate";
    public static final String PARAM_AUTO_RETRY = "autoRetry";
	
	public static final String SCREENTYPE_REPORT = "sfReport";

	public static final String BLOCKTYPE_VFPAGE = "vfPage";

	public static final String BLOCKTYPE_SCONTROL = "sControl";
	
	public static final String PARAM_REST_RESOURCE_URL = "restResourceUrl";
	public static final String PARAM_REST_REQUEST_HEADER = "restRequestHeader";
	public static final String PARAM_REST_BODY_STYLE = "restBodyStyle";
	public static final String PARAM_REST_BODY = "restBody";
	public static final String PARAM_CONTENT_TYPE = "contentType";
	public static final String PARAM_REST_ATTACHMENTS = "restAttachments";

	/**
	 * This is the word "emptySpace", not a whitespace string.
	 */
	public static final String EMPTY_SPACE = "emptySpace";
	
	/** Used at runtime to lookup a field value using parameters defined in the value meta-data */
	public static final String PARAM_PREFIX_FIELD = "field__";
	
	/** Used at runtime to lookup an error message using parameters defined in the value meta-data */
	public static final String PARAM_PREFIX_ERROR = "error__";
	
	/** Used at runtime to lookup an attribute value using parameters defined in the value meta-data */
	public static final String PARAM_PREFIX_ATTRIBUTE = "attr__";
	
    /** Is the apiId for the "UiWithScreen" test API */
    public static final String APIID_UIWITHSCREEN = "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen";

    /** Is the apiId for the "UiWithRow" test API */
    public static final String APIID_UIWITHROW = "com.elridor.plugins.forcedotcom.core.ui.UiWithRow";
    
    /**
     * These ids start with the forcedotcom plugin prefix, so a prefix test against
     * BASE_PACKAGE_OF_APIs does not match them.
     */
    public static final String APIID_UIDOACTION = "com.elridor.plugins.forcedotcom.core.ui.UiDoAction";
    
    public static final String APIID_UIHANDLEALERT = "com.elridor.plugins.forcedotcom.core.ui.UiHandleAlert";

    public static final String APIID_UIREAD = "com.elridor.plugins.forcedotcom.core.ui.UiRead";

    public static final String APIID_UIASSERT = "com.elridor.plugins.forcedotcom.core.ui.UiAssert";
    
    public static final String APIID_APEXCONNECT = "com.elridor.plugins.forcedotcom.core.testapis.ApexConnect";

    /**
     * This id does start with BASE_PACKAGE_OF_APIs.
     */
    public static final String APIID_FOREACH = "com.elridor.plugins.bundled.apis.control.ForEach";

    /**
     * Package-level ids with no class name after the bundled apis prefix.
     */
    public static final String APIID_BDD = "com.elridor.plugins.bundled.apis.bdd";

    public static final String APIID_STRING = "com.elridor.plugins.bundled.apis.string";

    /** The prefix for all test API bundle identifiers  */
    public static final String BASE_PACKAGE_OF_APIs = "com.elridor.plugins.bundled.apis";

    /** Is the apiId for the "SetValues" test API */
    public static final String APIID_SETVALUES = "com.elridor.plugins.bundled.apis.control.SetValues";

    /**
     * Bracketed display texts. Case differs: "<Last Used>" is capitalised, the others are lower
     * case.
     */
    public static final String SELECTION_TEXT_NONE = "<none>";
    public static final String SELECTION_TEXT_DEFAULT = "<default>";
    public static final String SELECTION_TEXT_LAST_USED = "<Last Used>";
    public static final String SELECTION_TEXT_SUPPLIED = "<supplied>";
    public static final String SELECTION_TEXT_EMPTY = "<empty>";
    
    /**
	 * Used to store if we connected to an Salesforce Mobile App/Salesforce Mobile Web Session
	 */
	public static final String PARAM_LIGHTNING_MODE = "lightningMode";

    /**
	 * Used to store if we connected to a Salesforce Console and which one we connected to.
	 */
	public static final String PARAM_CONSOLE_APP = "consoleApp";
	public static final String PARAM_SC_FOOTER_COMPONENT_NAME = "scFooterComponentName";

    public static final String APPIUM_TEXT = "Appium";
    public static final String NATIVE_APP_TEXT = "NATIVE_APP";
    public static final String PERFECTO_MOBILE_TEXT = "PerfectoMobile";
    public static final String SAUCELABS_TEXT = "SauceLabs";
    public static final String SAUCELABS_REAL_DEVICES_TEXT = "SauceLabsRealDevices";
    /**
     * A regular expression: backslashes escape the dots so they match only a literal dot.
     */
    public static final String SMAX_FSA_IOS_APP_ID_REGEX = "com\\.servicemaxinc\\.svmxfieldserviceapp";
    /**
     * A plain file name, not a pattern.
     */
    public static final String SMAX_FSA_WINDOWS_APP_NAME = "Laptop Mobile.exe";
    public static final String CALOR_IOS_APP_ID_REGEX = "net\\.mobilecaddy\\.ent\\.calor\\.cal001";
	/**
	 * Also a regular expression with escaped dots.
	 */
	public static final String IMPERIAL_BRANDS_360_CONNECT_IOS_APP_ID_REGEX = "com\\.imptob\\.crm\\.360connect";
    
    public static final String PARAM_HOME = "home";

    public static final String SELENIUM_GRID_TEXT = "SeleniumGrid";
    public static final String SAUCELABSDESKTOP = "SauceLabsDesktop";
    public static final String SELENIUM_LOCAL_TEXT = "SeleniumLocal";
    /**
     * Bracketed like the SELECTION_TEXT values.
     */
    public static final String REMOTE_DESKTOP_BROWSER_VERSION_LATEST = "<latest>";
    
    public static final String PARAM_LIGHTNING_COMPONENT_TABLE = "LightningComponentTableLocatorExtension";
    public static final String PARAM_WEB_COMPONENT_BLOCK = "WebComponentBlockLocatorExtension";
    public static final String PARAM_WEB_COMPONENT_PAGE = "WebComponentUiTargetExtension";
    public static final String PARAM_VF_PAGE = "VfUiTargetExtension";
    
    public static final String PROVAR_TEST_RUN = "Provar Test Run";

    public static final String BROWSERSTACKDESKTOP = "BrowserStackDesktop";

    /**
     * For each setting there is a command-line argument name and an environment variable name.
     * These are names to look up, not the values.
     */
    public static final String BROWSERSTACK_ACCESSKEY_CLI_ARG = "provar.browserstack.accesskey";
    public static final String BROWSERSTACK_ACCESSKEY_ENV_VAR = "PROVAR_BROWSERSTACK_ACCESSKEY";
    public static final String BROWSERSTACK_USERNAME_CLI_ARG = "provar.browserstack.username";
    public static final String BROWSERSTACK_USERNAME_ENV_VAR = "PROVAR_BROWSERSTACK_USERNAME";
    public static final String BROWSERSTACK_LOCALIDENTIFIER_CLI = "provar.browserstack.localidentifier";
    public static final String BROWSERSTACK_LOCALIDENTIFIER_ENV = "PROVAR_BROWSERSTACK_LOCALIDENTIFIER";
    public static final String BROWSERSTACK_LOCAL_PROPERTY = "browserstack.local";
    public static final String BROWSERSTACK_LOCALIDENTIFIER_PROPERTY = "browserstack.localIdentifier";

    public static final String THEMEID_KEY = "themeId";
    public static final String DARK_THEME = "com.elridor.ui.theme.e4_dark";
    public static final String CLASSIC_THEME = "org.eclipse.e4.ui.css.theme.e4_classic";
    public static final String WORKBENCH_PLUGIN_ID = "org.eclipse.ui.workbench";
    /**
     * Three comma-separated numeric components held in one string.
     */
    public static final String COLOUR_NAVIGATOR_TEXT_STRING = "204,204,204";
    public static final String UNCOMMITTED_FOREGROUND_COLOR_PROPERTY = "org.eclipse.egit.ui.UncommittedChangeForegroundColor";
    public static final String IGNORED_RESOURCE_FOREGROUND_COLOR_PROPERTY = "org.eclipse.egit.ui.IgnoredResourceForegroundColor";

    /**
     * 299 is the top of the HTTP 2xx success class; it is not the single status 200.
     */
    public static final int HTTP_RESPONSE_STATUS_SUCCESS = 299;


    /**
     * Extensions are listed without a leading dot. The setup and teardown entries are also in
     * PROVAR_SETUP_TEARDOWN_FILE_EXTENSIONS.
     */
    public static final String [] PROVAR_TESTCASE_FILE_EXTENSIONS = {"testcase", "setup", "teardown"};
    /**
     * The trailing dot means a prefix test matches only names inside this package segment.
     */
    public static final String CUSTOM_PAGEOBJECTS_INITIALS = "pageobjects.";

    /**
     * Without brackets, so it is distinct from SELECTION_TEXT_DEFAULT.
     */
    public static final String DEFAULT_TEXT = "default";

    public static final String[] PROVAR_SETUP_TEARDOWN_FILE_EXTENSIONS = {"setup", "teardown"};

    public static final String TEXT_NONE_WITH_HYPHEN = "--None--";

	/**
	 * VALUE and VALUES differ only by the final "s".
	 */
	public static final String VALUE = "value";
	public static final String VALUES = "values";
    public static final String CHOICE_LIST_TYPE_ANNOTATION = "ChoiceListType";

}
