/*
 * Holds shared string keys, marker values and identifiers for UI test steps as interface
 * constants, which Java makes implicitly public, static and final, so any class can read them
 * without an instance. The groups cover step parameter names, reserved value names with a leading
 * double underscore, selection placeholder texts, API class and package identifiers, remote
 * browser and device settings, workbench theme keys and file extension lists. Some values end up
 * in persisted data: UiFieldAssertionImpl writes its row locator under PARAM_UI_ROW_LOCATOR, so
 * changing a value here can change how saved data is read back.
 */
package com.elridor.core.model.ui.java;

/**
 * Suppresses the inspection that flags hard-coded string literals, since nearly every member here
 * is one.
 */
@SuppressWarnings("HardCodedStringLiteral")
public interface UiConstants {

  String PARAM_UI_CONNECTION_NAME = "uiConnectionName";
  String PARAM_CONNECTION_NAME = "connectionName";

  String PARAM_QUICK_UI_LOGIN = "quickUiLogin";
  String PARAM_PRIVATE_BROWSING_MODE = "privateBrowsingMode";
  String PARAM_CLOSE_ALL_PRIMARY_TABS = "closeAllPrimaryTabs";
  String PARAM_SF_UI_TARGET_RESULT_NAME = "sfUiTargetResultName";
  String PARAM_SF_UI_TARGET_RESULT_SCOPE = "sfUiTargetResultScope";
  String PARAM_SF_UI_TARGET_VF_INDEX = "sfUiTargetVfIndex";
  String PARAM_SF_UI_TARGET_OBJECT_ID = "sfUiTargetObjectId";
  String PARAM_UI_INTERACTION = "interaction";

  /**
   * This prefix and the VALUE_ names below start with a double underscore, unlike the plain
   * camel-case PARAM_ names.
   */
  String PREFIX_URLQUERYPARAM = "__URLQUERYPARAM__";

  String VALUE_UI_CONNECTION_NAME = "__uiConnectionName";
  String VALUE_UI_TARGET = "__uiTarget";
  String VALUE_UI_WITH_ROW_LOCATOR = "__uiWithRowLocator";
  String VALUE_UI_CURRENT_TEST_CASE = "__currentTestCase";

  String PARAM_SC_TAB_TYPE = "scTabType";
  String PARAM_SC_PRIMARY_TAB_NAME = "scPrimaryTabName";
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

  String SCREENTYPE_REPORT = "sfReport";
  String BLOCKTYPE_VFPAGE = "vfPage";
  String BLOCKTYPE_SCONTROL = "sControl";
  String BLOCKTYPE_REPORTCHART = "reportChart";

  String PARAM_REST_RESOURCE_URL = "restResourceUrl";
  String PARAM_REST_REQUEST_HEADER = "restRequestHeader";
  String PARAM_REST_BODY_STYLE = "restBodyStyle";
  String PARAM_REST_BODY = "restBody";
  String PARAM_CONTENT_TYPE = "contentType";
  String PARAM_REST_ATTACHMENTS = "restAttachments";

  String EMPTY_SPACE = "emptySpace";

  /**
   * These three prefixes end in a double underscore rather than starting with one, so they do not
   * collide with the reserved VALUE_ names.
   */
  String PARAM_PREFIX_FIELD = "field__";
  String PARAM_PREFIX_ERROR = "error__";
  String PARAM_PREFIX_ATTRIBUTE = "attr__";

  /**
   * Each is a fully qualified class name in the same ui package, except ApexConnect, which sits
   * under testapis.
   */
  String APIID_UIWITHSCREEN = "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen";
  String APIID_UIWITHROW = "com.elridor.plugins.forcedotcom.core.ui.UiWithRow";
  String APIID_UIDOACTION = "com.elridor.plugins.forcedotcom.core.ui.UiDoAction";
  String APIID_UIHANDLEALERT = "com.elridor.plugins.forcedotcom.core.ui.UiHandleAlert";
  String APIID_UIREAD = "com.elridor.plugins.forcedotcom.core.ui.UiRead";
  String APIID_UIASSERT = "com.elridor.plugins.forcedotcom.core.ui.UiAssert";
  String APIID_APEXCONNECT = "com.elridor.plugins.forcedotcom.core.testapis.ApexConnect";

  /**
   * APIID_FOREACH and APIID_SETVALUES start with BASE_PACKAGE_OF_APIs, while APIID_BDD and
   * APIID_STRING name packages directly below it rather than classes.
   */
  String APIID_FOREACH = "com.elridor.plugins.bundled.apis.control.ForEach";
  String APIID_BDD = "com.elridor.plugins.bundled.apis.bdd";
  String APIID_STRING = "com.elridor.plugins.bundled.apis.string";
  String BASE_PACKAGE_OF_APIs = "com.elridor.plugins.bundled.apis";
  String APIID_SETVALUES = "com.elridor.plugins.bundled.apis.control.SetValues";

  /**
   * Placeholder texts are wrapped in angle brackets, the same style
   * REMOTE_DESKTOP_BROWSER_VERSION_LATEST uses.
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
  String SAUCELABS_REAL_DEVICES_TEXT = "SauceLabsRealDevices";
  /**
   * The app id values are regular expressions with escaped dots, so each dot matches only a
   * literal dot; the Windows app name is a plain file name, not a pattern.
   */
  String SMAX_FSA_IOS_APP_ID_REGEX = "com\\.servicemaxinc\\.svmxfieldserviceapp";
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
   * Each setting comes as a pair: a lower-case dotted command line property name and an upper-case
   * underscore environment variable name.
   */
  String BROWSERSTACK_ACCESSKEY_CLI_ARG = "provar.browserstack.accesskey";
  String BROWSERSTACK_ACCESSKEY_ENV_VAR = "PROVAR_BROWSERSTACK_ACCESSKEY";
  String BROWSERSTACK_USERNAME_CLI_ARG = "provar.browserstack.username";
  String BROWSERSTACK_USERNAME_ENV_VAR = "PROVAR_BROWSERSTACK_USERNAME";
  String BROWSERSTACK_LOCALIDENTIFIER_CLI = "provar.browserstack.localidentifier";
  String BROWSERSTACK_LOCALIDENTIFIER_ENV = "PROVAR_BROWSERSTACK_LOCALIDENTIFIER";
  String BROWSERSTACK_LOCAL_PROPERTY = "browserstack.local";
  String BROWSERSTACK_LOCALIDENTIFIER_PROPERTY = "browserstack.localIdentifier";

  /**
   * The two theme values are e4 theme ids, and WORKBENCH_PLUGIN_ID names the Eclipse workbench
   * plug-in.
   */
  String THEMEID_KEY = "themeId";
  String DARK_THEME = "com.elridor.ui.theme.e4_dark";
  String CLASSIC_THEME = "org.eclipse.e4.ui.css.theme.e4_classic";
  String WORKBENCH_PLUGIN_ID = "org.eclipse.ui.workbench";
  
  /**
   * The colour is kept as a comma-separated triple of integers in string form, not as a colour
   * object.
   */
  String COLOUR_NAVIGATOR_TEXT_STRING = "204,204,204";
  /**
   * These are EGit property names for decorator foreground colours.
   */
  String UNCOMMITTED_FOREGROUND_COLOR_PROPERTY = "org.eclipse.egit.ui.UncommittedChangeForegroundColor";
  String IGNORED_RESOURCE_FOREGROUND_COLOR_PROPERTY = "org.eclipse.egit.ui.IgnoredResourceForegroundColor";
  
  /**
   * 299 is the last status of the HTTP 2xx success class, not the 200 code itself.
   */
  int HTTP_RESPONSE_STATUS_SUCCESS = 299;

  String[] PROVAR_TESTCASE_FILE_EXTENSIONS = {"testcase", "setup", "teardown"};

  String CUSTOM_PAGEOBJECTS_INITIALS = "pageobjects.";
  String DEFAULT_TEXT = "default";

  /**
   * This is a subset of the test case extension array above, without "testcase".
   */
  String[] PROVAR_SETUP_TEARDOWN_FILE_EXTENSIONS = {"setup", "teardown"};

  String TEXT_NONE_WITH_HYPHEN = "--None--";
  String VALUE = "value";
  String VALUES = "values";
  String CHOICE_LIST_TYPE_ANNOTATION = "ChoiceListType";
}
