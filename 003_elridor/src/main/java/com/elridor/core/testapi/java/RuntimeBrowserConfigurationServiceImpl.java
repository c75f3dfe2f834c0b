/*
 * Opens a Selenium WebDriver session for a selected browser configuration and wraps it in a
 * runtime browser context. appliesFor accepts the grid and local provider types. create then works
 * out the browser type, the grid URL and the extra arguments, and builds browser-specific options;
 * Chrome and Firefox use the same builders locally and on a grid. It lays the configuration's
 * desired capabilities over those options, starts the driver, and keeps the options it used as the
 * context's driver arguments. close only logs; the one lasting side effect is that create may set
 * the webdriver.chrome.driver system property.
 */
package com.elridor.core.testapi.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.IRuntimeBrowserConfigurationService;
import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.UiWebDriverContextType;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.api.WebDriverType;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.java.RuntimeBrowserContextImpl;
import com.elridor.core.model.ui.java.UiConstants;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariOptions;

/**
 * Starts the browsers of the "SeleniumLocal" and "SeleniumGrid" browser providers: any browser type,
 * locally through Selenium's own driver or on a Selenium Grid. Registered by TestApiActivator, and
 * found by ProvarSeleniumDriver through appliesFor.
 */
public class RuntimeBrowserConfigurationServiceImpl implements IRuntimeBrowserConfigurationService {

	/**
	 * Browser configuration property holding extra command line arguments for the browser,
	 * separated by spaces; e.g. "--headless --no-sandbox".
	 */
	public static final String PROPERTY_BROWSER_ARGUMENTS = "browserArguments";

	/**
	 * A configuration without a provider type is a local one. A grid URL in the configuration or
	 * in the _seleniumGridUrl variable turns a local one into a grid session.
	 */
	@Override
	public boolean appliesFor(IRuntimeConfiguration runtimeConfiguration, ISelectedBrowserConfiguration browserConfiguration) {
		// A null configuration applies to no provider, so the caller looks for another service.
		if (browserConfiguration == null) {
			return false;
		}
		String type = browserConfiguration.getBrowserConfigurationType();
		if (UiConstants.SELENIUM_GRID_TEXT.equals(type)) {
			return true;
		}
		// Any other non-empty provider type returns false and is left to the service registered
		// for it.
		return StringUtils.isEmpty(type) || UiConstants.SELENIUM_LOCAL_TEXT.equals(type);
	}

	/**
	 * Parameters as ProvarSeleniumDriver passes them: the connection's result name, the base URL,
	 * the run id, the sub-session id, a flag that is always false, private browsing and whether
	 * test authoring is disabled.
	 */
	@Override
	public IRuntimeBrowserContext create(ISelectedBrowserConfiguration browserConfiguration, IRuntimeConfiguration runtimeConfiguration,
			IConnectionDetails connectionDetails, String connectionResultName, String baseUrl, int runId, int subSessionId,
			boolean supportsTimeouts, boolean privateBrowsingMode, boolean disableTestAuthoringMode) throws MessageWrapperException {
		Logger testLogger = runtimeConfiguration.getTestLogger();
		// A configuration with no browser type is started as Chrome, both locally and on a grid.
		WebBrowserType webBrowserType = browserConfiguration.getWebBrowserType() == null ? WebBrowserType.Chrome : browserConfiguration.getWebBrowserType();
		String gridUrl = getGridUrl(runtimeConfiguration, browserConfiguration);
		// Splits on whitespace. An unset property gives null, which the option builders treat as
		// no arguments.
		String[] browserArguments = StringUtils.split(browserConfiguration.getPropertyValue(PROPERTY_BROWSER_ARGUMENTS, null));
		// Only the grid provider type requires a URL. A local configuration that has a grid URL is
		// still opened on the grid, and one without a URL runs locally.
		if (gridUrl == null && UiConstants.SELENIUM_GRID_TEXT.equals(browserConfiguration.getBrowserConfigurationType())) {
			throw new MessageWrapperException("The Selenium Grid browser configuration has no grid URL.");
		}

		WebDriver webDriver;
		Object[] webDriverArgs;
		try {
			if (gridUrl != null) {
				testLogger.info(new StringBuilder("Opening Selenium Grid WebDriver connection to ").append(baseUrl).append(".  WebBrowserType: ")
						.append(webBrowserType).append(", Selenium Grid URL: ").append(gridUrl).toString());
				// The base capabilities name the browser for the grid node. Only Chrome and
				// Firefox get their options merged in, so arguments and private browsing reach the
				// node for those two; other browsers get neither on a grid. Chrome is built with
				// local false, so no local executable path or driver path is applied.
				DesiredCapabilities capabilities = getGridCapabilities(webBrowserType);
				if (webBrowserType == WebBrowserType.Chrome) {
					capabilities.merge(getChromeOptions(runtimeConfiguration, browserArguments, privateBrowsingMode, false));
				} else if (webBrowserType == WebBrowserType.Firefox) {
					capabilities.merge(getFirefoxOptions(browserArguments, privateBrowsingMode));
				}
				// Applied after the merge, so a desired capability with the same name as a merged
				// option replaces it.
				setDesiredCapabilities(browserConfiguration, capabilities);
				// The Augmenter adds to the RemoteWebDriver the extra driver interfaces that the
				// remote session's capabilities support, such as taking screenshots.
				webDriver = new Augmenter().augment(new RemoteWebDriver(new URL(gridUrl), capabilities));
				// These are kept in the browser context: the grid URL and capabilities here, and
				// only the options in the local branches.
				webDriverArgs = new Object[] {gridUrl, capabilities};
			} else if (webBrowserType == WebBrowserType.Firefox) {
				testLogger.info(new StringBuilder("Opening Firefox WebDriver connection to ").append(baseUrl).append('.').toString());
				FirefoxOptions options = getFirefoxOptions(browserArguments, privateBrowsingMode);
				setDesiredCapabilities(browserConfiguration, options);
				webDriver = new FirefoxDriver(options);
				webDriverArgs = new Object[] {options};
			} else if (webBrowserType == WebBrowserType.Chrome) {
				testLogger.info(new StringBuilder("Opening Chrome WebDriver connection to ").append(baseUrl).append('.').toString());
				ChromeOptions options = getChromeOptions(runtimeConfiguration, browserArguments, privateBrowsingMode, true);
				setDesiredCapabilities(browserConfiguration, options);
				webDriver = new ChromeDriver(options);
				webDriverArgs = new Object[] {options};
			} else {
				testLogger.info(new StringBuilder("Opening ").append(webBrowserType.getTitle()).append(" WebDriver connection to ").append(baseUrl).append('.').toString());
				MutableCapabilities options = getLocalOptions(webBrowserType, browserArguments, privateBrowsingMode);
				setDesiredCapabilities(browserConfiguration, options);
				switch (webBrowserType) {
				case IE:
					webDriver = new InternetExplorerDriver((InternetExplorerOptions)options);
					break;
				case Edge:
					webDriver = new EdgeDriver((EdgeOptions)options);
					break;
				case Safari:
					webDriver = new SafariDriver((SafariOptions)options);
					break;
				default:
					webDriver = new PhantomJSDriver(options);
				}
				webDriverArgs = new Object[] {options};
			}
		} catch (MalformedURLException | WebDriverException | IllegalStateException e) {
			throw new MessageWrapperException(new StringBuilder("Failed to open the ").append(webBrowserType.getTitle()).append(" browser.  Cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
		testLogger.info("WebDriver connection opened successfully.");

		// A configuration with no device platform is treated as desktop.
		DevicePlatform devicePlatform = browserConfiguration.getDevicePlatform() == null ? DevicePlatform.DESKTOP : browserConfiguration.getDevicePlatform();
		// The context records the WebView context type and the driver kind mapped from the browser
		// type, which is UNKNOWN for PhantomJS.
		RuntimeBrowserContextImpl browserContext = new RuntimeBrowserContextImpl(webDriver, runId, subSessionId, devicePlatform, false,
				webDriverArgs, UiWebDriverContextType.WebView, connectionResultName, null, false, getWebDriverType(webBrowserType));
		return browserContext;
	}

	/**
	 * ProvarSeleniumDriver closes and quits the driver itself after this call; a local or grid
	 * session holds nothing else. The context is null when the browser failed to start.
	 */
	@Override
	public void close(IRuntimeConfiguration runtimeConfiguration, IRuntimeBrowserContext runtimeBrowserContext) {
		// Only logs: both arguments must be present to build the session id text, which is the
		// session id, a dot and the sub-session id.
		if (runtimeConfiguration != null && runtimeBrowserContext != null) {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Closing WebDriver session.  Session: ").append(runtimeBrowserContext.getSessionId())
					.append('.').append(runtimeBrowserContext.getSubSessionId()).toString());
		}
	}

	/**
	 * The configuration's grid URL wins over the _seleniumGridUrl variable; blank values count as
	 * none.
	 */
	private static String getGridUrl(IRuntimeConfiguration runtimeConfiguration, ISelectedBrowserConfiguration browserConfiguration) {
		// Falls back to the execution context variable only when the property is blank and the
		// runtime configuration is an execution context. A variable value that is not a String
		// counts as no URL, and a value with surrounding spaces is returned trimmed.
		String gridUrl = browserConfiguration.getPropertyValue(ISelectedBrowserConfiguration.PROPERTY_GRID_URL, null);
		if (StringUtils.isBlank(gridUrl) && runtimeConfiguration instanceof ITestExecutionContext) {
			Object gridUrlValue = ((ITestExecutionContext)runtimeConfiguration).getValue("_seleniumGridUrl", null);
			gridUrl = gridUrlValue instanceof String ? (String)gridUrlValue : null;
		}
		return StringUtils.isBlank(gridUrl) ? null : gridUrl.trim();
	}

	/**
	 * A local Chrome takes the configured Chrome executable, and uses the project's
	 * lib/chromedriver[.exe] when there is one and no webdriver.chrome.driver is set; otherwise
	 * Selenium finds chromedriver on the PATH. A grid node uses its own.
	 */
	private static ChromeOptions getChromeOptions(IRuntimeConfiguration runtimeConfiguration, String[] browserArguments, boolean privateBrowsingMode, boolean local) {
		ChromeOptions options = new ChromeOptions();
		// The Chrome executable override applies only to local sessions; a grid node uses its own
		// Chrome.
		if (local && runtimeConfiguration instanceof IUiRuntimeConfiguration) {
			String chromeExecutablePath = ((IUiRuntimeConfiguration)runtimeConfiguration).getChromeExecutablePath();
			if (!StringUtils.isEmpty(chromeExecutablePath)) {
				runtimeConfiguration.getTestLogger().info(new StringBuilder("Overriding Chrome Executable Path: ").append(chromeExecutablePath).toString());
				options.setBinary(chromeExecutablePath);
			}
		}
		// The system property holds for the whole JVM, so once it is set, by the user or by this
		// code, later sessions skip the search. chromedriver.exe is tried before chromedriver, and
		// the first regular file found wins; the result of setExecutable is not checked.
		if (local && System.getProperty("webdriver.chrome.driver") == null && runtimeConfiguration.getTestProjectPath() != null) {
			for (String driverName : new String[] {"chromedriver.exe", "chromedriver"}) {
				File driverFile = new File(new File(runtimeConfiguration.getTestProjectPath(), "lib"), driverName);
				if (driverFile.isFile()) {
					driverFile.setExecutable(true);
					System.setProperty("webdriver.chrome.driver", driverFile.getAbsolutePath());
					break;
				}
			}
		}
		// Incognito is added before the user's arguments, so both appear on the Chrome command
		// line.
		if (privateBrowsingMode) {
			options.addArguments("--incognito");
		}
		if (browserArguments != null) {
			options.addArguments(browserArguments);
		}
		return options;
	}

	private static FirefoxOptions getFirefoxOptions(String[] browserArguments, boolean privateBrowsingMode) {
		FirefoxOptions options = new FirefoxOptions();
		// Each session gets a new, empty Firefox profile rather than the user's default profile.
		options.setProfile(new FirefoxProfile());
		if (privateBrowsingMode) {
			options.addArguments("-private");
		}
		if (browserArguments != null) {
			options.addArguments(browserArguments);
		}
		return options;
	}

	/**
	 * Internet Explorer takes the arguments as command switches, which it passes only when it is
	 * started through the CreateProcess API; PhantomJS takes them as its command line arguments.
	 * Edge and Safari take none.
	 */
	private static MutableCapabilities getLocalOptions(WebBrowserType webBrowserType, String[] browserArguments, boolean privateBrowsingMode) {
		switch (webBrowserType) {
		case IE:
			InternetExplorerOptions ieOptions = new InternetExplorerOptions();
			// ArrayUtils.add on a null array gives a one-element array. So private mode with no
			// arguments yields {"-private"}, and the CreateProcess launch is used whenever there
			// is at least one switch. With neither, the options stay plain.
			String[] commandSwitches = privateBrowsingMode ? ArrayUtils.add(browserArguments, "-private") : browserArguments;
			if (commandSwitches != null) {
				ieOptions.useCreateProcessApiToLaunchIe().addCommandSwitches(commandSwitches);
			}
			return ieOptions;
		case Edge:
			return new EdgeOptions();
		case Safari:
			return new SafariOptions();
		default:
			// The default covers PhantomJS and any type not listed. create never sends Chrome or
			// Firefox here, because its earlier branches take them.
			DesiredCapabilities phantomJsCapabilities = DesiredCapabilities.phantomjs();
			if (browserArguments != null) {
				phantomJsCapabilities.setCapability(PhantomJSDriverService.PHANTOMJS_CLI_ARGS, browserArguments);
			}
			return phantomJsCapabilities;
		}
	}

	/**
	 * Chrome and any unlisted type fall to Chrome capabilities, matching the Chrome default in
	 * create.
	 */
	private static DesiredCapabilities getGridCapabilities(WebBrowserType webBrowserType) {
		switch (webBrowserType) {
		case Firefox:
			return DesiredCapabilities.firefox();
		case IE:
			return DesiredCapabilities.internetExplorer();
		case Safari:
			return DesiredCapabilities.safari();
		case Edge:
			return DesiredCapabilities.edge();
		case PhantomJS:
			return DesiredCapabilities.phantomjs();
		default:
			return DesiredCapabilities.chrome();
		}
	}

	/**
	 * A missing list leaves the capabilities unchanged. When two entries share a name, the later
	 * one wins because setCapability replaces the value.
	 */
	private static void setDesiredCapabilities(ISelectedBrowserConfiguration browserConfiguration, MutableCapabilities capabilities) {
		if (browserConfiguration.getDesiredCapabilities() == null) {
			return;
		}
		for (INameAndValue desiredCapability : browserConfiguration.getDesiredCapabilities()) {
			capabilities.setCapability(desiredCapability.getName(), desiredCapability.getValue());
		}
	}

	/**
	 * PhantomJS and any other unlisted type map to UNKNOWN.
	 */
	private static WebDriverType getWebDriverType(WebBrowserType webBrowserType) {
		switch (webBrowserType) {
		case Chrome:
			return WebDriverType.CHROME;
		case Firefox:
			return WebDriverType.FIREFOX;
		case IE:
			return WebDriverType.IE;
		case Safari:
			return WebDriverType.SAFARI;
		case Edge:
			return WebDriverType.EDGE;
		default:
			return WebDriverType.UNKNOWN;
		}
	}
}
