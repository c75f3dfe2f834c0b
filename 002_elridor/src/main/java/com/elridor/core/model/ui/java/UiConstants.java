package com.elridor.core.model.ui.java;

/**
 * Constant values are matched as plain strings elsewhere, so changing a value changes the stored
 * key or id, not just the Java name.
 */
public interface UiConstants {

	String PARAM_UI_CONNECTION_NAME = "uiConnectionName";
	String PARAM_CONNECTION_NAME = "connectionName";
	String PARAM_QUICK_UI_LOGIN = "quickUiLogin";
	String PARAM_PRIVATE_BROWSING_MODE = "privateBrowsingMode";
	String PARAM_CLOSE_ALL_PRIMARY_TABS = "closeAllPrimaryTabs";

	// Param name used for user-supplied name of result variable holding metadata on
	// target page.
	String PARAM_SF_UI_TARGET_RESULT_NAME = "sfUiTargetResultName";

	// Param name used when result variable is a scriptVariable, to indicate that
	// the scope is the
	// entire test.
	String PARAM_SF_UI_TARGET_RESULT_SCOPE = "sfUiTargetResultScope";

	// Param name used when result variable is a scriptVariable, to indicate which
	// object to return when there are multiple objects.
	String PARAM_SF_UI_TARGET_VF_INDEX = "sfUiTargetVfIndex";
	String PARAM_SF_UI_TARGET_OBJECT_ID = "sfUiTargetObjectId";

	// Param name used for user-supplied instruction to handles an alert window (ok,
	// cancel or locator of button/link to invoke)
	String PARAM_UI_INTERACTION = "interaction";

	/**
	 * Unlike the PARAM_ names, these values and this prefix start with a double underscore.
	 */
	String PREFIX_URLQUERYPARAM = "__URLQUERYPARAM__";
	String VALUE_UI_CONNECTION_NAME = "__uiConnectionName";
	String VALUE_UI_TARGET = "__uiTarget";
	String VALUE_UI_WITH_ROW_LOCATOR = "__uiWithRowLocator";
	String VALUE_UI_CURRENT_TEST_CASE = "__currentTestCase";

	/** Param name used to pass tab type to find (PRIMARY, SECONDARY .. ) */
	String PARAM_SC_TAB_TYPE = "scTabType";

	/** Param name used to specify a tab name to find, primary tab */
	String PARAM_SC_PRIMARY_TAB_NAME = "scPrimaryTabName";

	/** Param name used to specify a tab name to find, secondary tab */
	String PARAM_SC_SECONDARY_TAB_NAME = "scSecondaryTabName";

	String PARAM_UI_TARGET_URL = "uiTargetUrl";
	String PARAM_TARGET = "target";
	String PARAM_UI_LOCATOR_URL = "locator";
	String PARAM_RESULT_NAME = "resultName";
	String PARAM_RESULT_SCOPE = "resultScope";
	String PARAM_UI_APPLICATION_NAME = "uiApplicationName";
	String PARAM_BEFORE_WAIT = "beforeWait";
	String PARAM_AFTER_WAIT = "afterWait";
	String PARAM_UI_ROW_LOCATOR = "uiRowLocator";
	String PARAM_AUTO_PAGINATE = "autoPaginate";
	String PARAM_AUTO_RETRY = "autoRetry";

	// This screen type represents a report in the Visualforce content type
	String SCREENTYPE_REPORT = "sfReport";
	// This block type indicates that we are working with a Visualforce page
	String BLOCKTYPE_VFPAGE = "vfPage";
	// This block type indicates that we are working with an S-Control
	String BLOCKTYPE_SCONTROL = "sControl";

	String PARAM_REST_RESOURCE_URL = "restResourceUrl";

	// *******Rest api ******//
	String PARAM_REST_REQUEST_HEADER = "restRequestHeader";
	String PARAM_REST_BODY_STYLE = "restBodyStyle";
	String PARAM_REST_BODY = "restBody";
	String PARAM_CONTENT_TYPE = "contentType";
	String PARAM_REST_ATTACHMENTS = "restAttachments";
	String EMPTY_SPACE = "emptySpace";

	/**
	 * Each of these prefixes ends in a double underscore.
	 */
	String PARAM_PREFIX_FIELD = "field__";
	String PARAM_PREFIX_ERROR = "error__";
	String PARAM_PREFIX_ATTRIBUTE = "attr__";

	String APIID_UIWITHSCREEN = "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen";
	String APIID_UIWITHROW = "com.elridor.plugins.forcedotcom.core.ui.UiWithRow";
	String APIID_UIDOACTION = "com.elridor.plugins.forcedotcom.core.ui.UiDoAction";
	String APIID_UIHANDLEALERT = "com.elridor.plugins.forcedotcom.core.ui.UiHandleAlert";
	String APIID_UIREAD = "com.elridor.plugins.forcedotcom.core.ui.UiRead";
	String APIID_UIASSERT = "com.elridor.plugins.forcedotcom.core.ui.UiAssert";
	String APIID_APEXCONNECT = "com.elridor.plugins.forcedotcom.core.testapis.ApexConnect";

	/**
	 * Every bundled id here starts with BASE_PACKAGE_OF_APIs, e.g. APIID_SETVALUES is that base
	 * plus ".control.SetValues". They are separate literals, so changing the base leaves them
	 * unchanged.
	 */
	String APIID_FOREACH = "com.elridor.plugins.bundled.apis.control.ForEach";
	/**
	 * This value and the next name packages, not a single class like the other ids.
	 */
	String APIID_BDD = "com.elridor.plugins.bundled.apis.bdd";
	String APIID_STRING = "com.elridor.plugins.bundled.apis.string";

	String BASE_PACKAGE_OF_APIs = "com.elridor.plugins.bundled.apis";
	String APIID_SETVALUES = "com.elridor.plugins.bundled.apis.control.SetValues";

	/**
	 * The angle brackets and "<latest>" below keep these texts from looking like ordinary typed
	 * values.
	 */
	String SELECTION_TEXT_NONE = "<none>";
	String SELECTION_TEXT_DEFAULT = "<default>";
	String SELECTION_TEXT_LAST_USED = "<Last Used>";
	String SELECTION_TEXT_SUPPLIED = "<supplied>";
	String SELECTION_TEXT_EMPTY = "<empty>";

	String PARAM_LIGHTNING_MODE = "lightningMode";
	String PARAM_CONSOLE_APP = "consoleApp";
	String PARAM_SC_FOOTER_COMPONENT_NAME = "scFooterComponentName";

	String APPIUM_TEXT = "Appium";
	String NATIVE_APP_TEXT = "NATIVE_APP";

	String PERFECTO_MOBILE_TEXT = "PerfectoMobile";

	String SAUCELABS_TEXT = "SauceLabs";

	// Mobile apps
	String SMAX_FSA_IOS_APP_ID_REGEX = "com\\.servicemaxinc\\.svmxfieldserviceapp";
	/**
	 * This is a plain executable file name, not a regular expression like its neighbours.
	 */
	String SMAX_FSA_WINDOWS_APP_NAME = "Laptop Mobile.exe";
	String CALOR_IOS_APP_ID_REGEX = "net\\.mobilecaddy\\.ent\\.calor\\.cal001";
	String IMPERIAL_BRANDS_360_CONNECT_IOS_APP_ID_REGEX = "com\\.imptob\\.crm\\.360connect";

	String PARAM_HOME = "home";

	String SELENIUM_GRID_TEXT = "SeleniumGrid";

	String SAUCELABSDESKTOP = "SauceLabsDesktop";

	String SELENIUM_LOCAL_TEXT = "SeleniumLocal";

	String REMOTE_DESKTOP_BROWSER_VERSION_LATEST = "<latest>";

	String PARAM_LIGHTNING_COMPONENT_TABLE = "LightningComponentTableLocatorExtension";
	String PARAM_WEB_COMPONENT_BLOCK = "WebComponentBlockLocatorExtension";
	String PARAM_WEB_COMPONENT_PAGE = "WebComponentUiTargetExtension";
	String PARAM_VF_PAGE = "VfUiTargetExtension";

	String PROVAR_TEST_RUN = "Provar Test Run";

	String BROWSERSTACKDESKTOP = "BrowserStackDesktop";

	/**
	 * Each setting comes in pairs: a dotted CLI argument name and an upper-case environment
	 * variable name with a PROVAR_ prefix. Keep both names of a pair in step.
	 */
	String BROWSERSTACK_ACCESSKEY_CLI_ARG = "provar.browserstack.accesskey";
	String BROWSERSTACK_ACCESSKEY_ENV_VAR = "PROVAR_BROWSERSTACK_ACCESSKEY";
	String BROWSERSTACK_USERNAME_CLI_ARG = "provar.browserstack.username";
	String BROWSERSTACK_USERNAME_ENV_VAR = "PROVAR_BROWSERSTACK_USERNAME";
	String BROWSERSTACK_LOCALIDENTIFIER_CLI = "provar.browserstack.localidentifier";
	String BROWSERSTACK_LOCALIDENTIFIER_ENV = "PROVAR_BROWSERSTACK_LOCALIDENTIFIER";
	/**
	 * These two are dotted property keys, not CLI arguments.
	 */
	String BROWSERSTACK_LOCAL_PROPERTY = "browserstack.local";
	String BROWSERSTACK_LOCALIDENTIFIER_PROPERTY = "browserstack.localIdentifier";

	String THEMEID_KEY = "themeId";
	String DARK_THEME = "com.elridor.ui.theme.e4_dark";
	String CLASSIC_THEME = "org.eclipse.e4.ui.css.theme.e4_classic";

	String WORKBENCH_PLUGIN_ID = "org.eclipse.ui.workbench";

	String COLOUR_NAVIGATOR_TEXT_STRING = "204,204,204";

	/** Used for uncommitted text in Navigator */
	String UNCOMMITTED_FOREGROUND_COLOR_PROPERTY = "org.eclipse.egit.ui.UncommittedChangeForegroundColor";

	/** Used for gitignored text in Navigator */
	String IGNORED_RESOURCE_FOREGROUND_COLOR_PROPERTY = "org.eclipse.egit.ui.IgnoredResourceForegroundColor";

	/**
	 * 299 is the highest code in the HTTP 2xx success class (200 to 299).
	 */
	int HTTP_RESPONSE_STATUS_SUCCESS = 299;

	/**
	 * The extensions carry no leading dot.
	 */
	String[] PROVAR_TESTCASE_FILE_EXTENSIONS = { "testcase", "setup", "teardown" };

	// Where calling Salesforce API's the Initials are added to the start of the
	// custom object name.
	String CUSTOM_PAGEOBJECTS_INITIALS = "pageobjects.";

	/**
	 * This is used where lookup objects may want to display some sort of default
	 * value rather than null. Could be 'default', 'none' or some some other
	 * "default" (as per the name of this constant). Common questions when returning
	 * a default as opposed to null:
	 *
	 * <ol>
	 * <li>If you are returning a default value how will the calling developer know
	 * that nothing was selected? This will depend on the API context. Eg for
	 * {@link #CHOICE_LIST_TYPE_ANNOTATION}s
	 * this is either an empty collection. For other situations this could be null,
	 * or for Lookups it could be the default object. This is something we have to
	 * work out on a case by case basis.
	 * <li>If the previous point allows a null value, what does that mean? Is that
	 * the default? Is that "None"?
	 * </ol>
	 */
	String DEFAULT_TEXT = "default";
	/**
	 * This is a subset of PROVAR_TESTCASE_FILE_EXTENSIONS. Keep the two arrays in step.
	 */
	String[] PROVAR_SETUP_TEARDOWN_FILE_EXTENSIONS = { "setup", "teardown" };
	String TEXT_NONE_WITH_HYPHEN = "--None--";

	String VALUE = "value";
	String VALUES = "values";
	/**
	 * If used with a lookup variable, this will allow
	 * {@link #DEFAULT_TEXT} as an option (it is us being explicit with the
	 * configured API)
	 */
	String CHOICE_LIST_TYPE_ANNOTATION = "ChoiceListType";
}
