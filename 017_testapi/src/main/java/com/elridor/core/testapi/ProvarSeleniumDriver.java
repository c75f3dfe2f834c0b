/*
 * Wraps a Selenium WebDriver for UI test runs. The constructor obtains a browser context from the
 * first OSGi IRuntimeBrowserConfigurationService that accepts the configuration, sizes the window
 * and applies timeouts. It then swaps in an EventFiringWebDriver whose listener tracks script
 * completions and logs exceptions. A stack of UiScreenContext entries (pages, rows, windows)
 * decides which window and nested frames switchToCurrentFrame re-enters, and a UiWindowDetails
 * stack kept in step with the browser by updateWindowHandles holds the main window at the bottom
 * and the newest at the top. Clicks and page-load waits run on helper threads that signal a
 * per-call monitor, so the caller can stop waiting and fall back to polling document.readyState.
 * When a compiled page object class changes, it is reloaded and the objects held by the context
 * stack are rebuilt or patched by reflection.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IRuntimeBrowserConfigurationService;
import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.UiConfiguredWait;
import com.elridor.core.model.base.api.UiFrameContext;
import com.elridor.core.model.base.api.UiScreenContext;
import com.elridor.core.model.base.api.UiScreenContext.ScreenContextType;
import com.elridor.core.model.base.api.UiScreenSubContext;
import com.elridor.core.model.base.api.UiWindowDetails;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.ui.api.ClickMethod;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.model.ui.java.NullWebElement;
import com.elridor.core.model.ui.java.SeleniumSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.PlatformSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.java.IPageObjectFileListener;
import com.elridor.core.testapi.osgi.TestApiActivator;

import io.appium.java_client.ios.IOSDriver;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.Point;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.security.UserAndPassword;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.events.WebDriverEventListener;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;

/**
 * Registered as an IPageObjectFileListener, so recompiled page object class files reach
 * pageObjectFileChanged, which refreshes the data objects held by the screen context stack.
 */
public class ProvarSeleniumDriver implements IPageObjectFileListener {

	/**
	 * Hidden options, read from system properties
	 */

	// EventFiringWebDriver/WebDriverEventListener
	public static final String EF_DRIVER_CLASS_NAME = "org.openqa.selenium.support.events.EventFiringWebDriver";

	public static final boolean TRACE_PAGEOBJECT_REFRESH = false; // used for detailed/bug-fix tracing
	public static final boolean TRACE_CHROME_PROFILE_LOCKING = false; // used for detailed/bug-fix tracing

	// ChromeDriver error handling/popup windows
	public static final int CHROMEDRIVER_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.elridor.chromedriver.retryCount", "5")); // number of failed attempts that WebDriver error handling will take before failing
	public static final int CHROMEDRIVER_RETRY_SLEEP = Integer
			.parseInt(System.getProperty("com.elridor.chromedriver.retrySleep", "2000")); // time to sleep between failed attempts that WebDriver error handling will take before failing
	public static final int CHROMEDRIVER_DMW_ATTEMPTS = Integer
			.parseInt(System.getProperty("com.elridor.chromedriver.dmwAttempts", "10"));
	/**
	 * A positive value gives a single sleep of that many milliseconds per web element cache
	 * manager before frames are entered; zero or less switches to the per-document marker and
	 * 5-second sleep in switchToCurrentFrame.
	 */
	public static final int CHROMEDRIVER_FRAME_LOAD_DELAY = Integer
			.parseInt(System.getProperty("com.elridor.chromedriver.frameLoadDelay", "0"));
	/**
	 * Tested with String.contains against the text of getDriverVersion(), so this is a substring
	 * match on the comma-separated list, e.g. a driver version of 2.38 becomes "2.38" and is
	 * found.
	 */
	public static final String CHROMEDRIVER_FRAME_LOAD_DODGY_VERSIONS = System
			.getProperty("com.elridor.chromedriver.frameLoadDodgyVersions", "2.34,2.35,2.36,2.37,2.38,2.39,2.40,2.41,2.43");

	// safari driver
	public static final String SAFARI_DRIVER_PATH = System.getProperty("com.elridor.safaridriver.path", "/usr/bin");

	/**
	 * Milliseconds that doWaitBeforeSwitching sleeps on ChromeDriver before switching to a newly
	 * found window when the browser reports more than one handle; zero or less disables the sleep.
	 */
	public static final int CHROMEDRIVER_DELAY_SWITCH_TO_WINDOW =
			Integer.parseInt(System.getProperty("com.elridor.chromedriver.delay.switchTowindow","5000"));

	/**
	 * Read with Class.getResourceAsStream, where the leading slash makes the path absolute on the
	 * class path rather than relative to this class's package.
	 */
	private static String XMLHTTPREQUEST_SCRIPT_RESOURCE = "/com/elridor/core/testapi/java/XmlHTTPRequest.js";

	private static String XMLHTTPREQUEST_STEELBRICK_SCRIPT_RESOURCE = "/com/elridor/core/testapi/java/XMLHTTPRequest-SteelBrick.js";

	/**
	 * Read with ClassLoader.getResourceAsStream, which expects a path without a leading slash.
	 */
	private static String SCROLLINTOVIEWIFNEEDED_SCRIPT_RESOURCE = "resources/javascript/ScrollIntoViewIfNeeded.js";

	/**
	 * Static cache shared by every instance; it stays null until the first successful read, so a
	 * failed read is attempted again on the next call.
	 */
	private static String SCROLLINTOVIEWIFNEEDED_SCRIPT;

	private static String SCROLLINTOVIEWCENTER_SCRIPT_RESOURCE = "resources/javascript/ScrollIntoViewCenter.js";

	private static String SCROLLINTOVIEWCENTER_SCRIPT;

	/**
	 * 90 seconds (the value is in milliseconds, hence the extra three zeros)
	 */
	public static final long DefaultPageLoadTimeoutMs = 90 * 1000;

	/**
	 * 30 seconds (the value is in milliseconds, hence the extra three zeros)
	 */
	public static final long DefaultDefaultWaitTimeoutMs = 30 * 1000;

	/**
	 * Pixels taken off the browser width in getWebBrowserSize when an authoring session has
	 * isAdjustBrowserWidthForChromeIde set; the static block picks the amount per platform.
	 */
	private static long CHROME_IDE_WIDTH;
	
	static {
		if (PlatformSupport.isWindows()) {
			CHROME_IDE_WIDTH = 441;
		} else {
			CHROME_IDE_WIDTH = 449;
		}
	}
	
	/**
	 * Static counter shared by every instance; the constructor pre-increments it, so the first
	 * browser context created gets 1, the next 2, and so on.
	 */
	public static int subSessionId = 0;

	IRuntimeConfiguration runtimeConfiguration;
	ISelectedBrowserConfiguration browserConfiguration;

	private IUiRuntimeConfiguration uiRuntimeConfiguration;
	private WebDriver webDriver;
	private StackTraceThread stackTraceThread;

	private long scriptTimeoutMs;
	private long pageLoadTimeoutMs;
	private long defaultWaitTimeoutMs;

	/**
	 * Set true just before a click or page wait starts; the listener's afterScript clears it when
	 * a script beginning with the readyState check runs, and waitForPageToLoad makes a second wait
	 * while it is still true.
	 */
	private boolean kickPending = false;
	/**
	 * When true, the listener ignores exceptions and scripts and StackTraceThread leaves its loop.
	 */
	private boolean driverStopped = false;
	private boolean debug = false;
	/**
	 * Tri-state: null until executeScriptWithWorkarounds first probes the page, after which the
	 * cached answer decides whether scripts are routed through the in-page helper.
	 */
	private Boolean scriptsExecutingInPowPlugin = null;
	/**
	 * The frame last passed to switchToFrame; new Page and Window contexts record it, and
	 * closePageContext resets it to null.
	 */
	private Object currentFrame;
	private String currentInteraction;

	private UiFacet currentFacet;

	private String nextScreenWindow;

	/**
	 * Innermost context at the top; most lookups walk from the top down and take the first context
	 * that gives an answer.
	 */
	private Stack<UiScreenContext> contextStack = new Stack<UiScreenContext>();
	// used to keep track of new windows
	private Stack<UiWindowDetails> windowHandles = new Stack<UiWindowDetails>();
	/**
	 * Built lazily by getPageObjectClassLoader and dropped on every page object file change, so
	 * the next load reads fresh class bytes from the project.
	 */
	private URLClassLoader pageObjectClassLoader = null;
	private IPageFactory pageFactory = null;
	private boolean dontLogExceptions;
	/**
	 * Shared monitor that keeps the readyState poll in doubleCheckPageLoad from running while the
	 * IE/Safari branch of ClickerThread inspects and clicks an element.
	 */
	private Object clickPageLoadCheckSync = new Object();

	/**
	 * Parsed lazily from the "_httpAuth" value on first lookup; appliedAuthenticationRules records
	 * rules already used so each one is applied once per driver.
	 */
	private List<AuthenticationRule> authenticationRules;
	private List<AuthenticationRule> appliedAuthenticationRules;
	private WebElementCacheManagerImpl webElementCacheManager;

	/**
	 * Drag state: isDragInProgress reports true while any of dragPosition, dragSource or dragData
	 * is non-null.
	 */
	private Point dragPosition;

	private Object dragSource;
	private Object dragData;
	private boolean testAuthoringSession;
	private IRuntimeBrowserContext runtimeBrowserContext;
	private IRuntimeBrowserConfigurationService currentService;
	

	/**
	 * Walks the context stack from the top and returns the first non-null WebDriver context name;
	 * the browser context's name is the fallback, and null means neither supplies one.
	 */
	public String getContextToSwitch() {
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			String contextName = screenContext.getUiWebDriverContextName();
			if (contextName != null) {
				return contextName;
			}
		}
		String contextName = runtimeBrowserContext == null ? null : runtimeBrowserContext.getUiWebDriverContextName();
		if (contextName != null) {
			return contextName;
		}
		return null;
	}

	/**
	 * Linear scan from the bottom of the window stack, returning the first entry whose handle
	 * equals the argument, or null when none does.
	 */
	public UiWindowDetails getWindowDetails(String forWindowHandle) {
		if (windowHandles.isEmpty()) {
			return null;
		}
		for (UiWindowDetails windowDetails : windowHandles) {
			if (windowDetails.windowHandle.equals(forWindowHandle)) {
				return windowDetails;
			}
		}
		return null;
	}

	/**
	 * Same scan as getWindowDetails but compares the recorded window name, such as "main" for the
	 * first window.
	 */
	public UiWindowDetails getWindowDetailsWithLocator(String forLocator) {
		if (windowHandles.isEmpty()) {
			return null;
		}
		for (UiWindowDetails windowDetails : windowHandles) {
			if (windowDetails.windowName.equals(forLocator)) {
				return windowDetails;
			}
		}
		return null;
	}

	/**
	 * Returns null where the current context does not support windows, so callers skip window
	 * handling there.
	 */
	public String getTopMostWindowHandle() {
		if (!currentContextSupportsWindows()) {
			return null;
		}
		if (windowHandles.isEmpty()) {
			return null;
		}
		return windowHandles.peek().windowHandle;
	}

	public UiWindowDetails getTopMostWindowDetails() {
		if (windowHandles.isEmpty()) {
			return null;
		}
		return windowHandles.peek();
	}

	/**
	 * The bottom entry is the first window recorded, which updateWindowHandles names "main".
	 */
	public String getMainWindowHandle() {
		if (windowHandles.isEmpty()) {
			return null;
		}
		return windowHandles.get(0).windowHandle;
	}

	public UiWindowDetails getMainWindowDetails() {
		if (windowHandles.isEmpty()) {
			return null;
		}
		return windowHandles.get(0);
	}

	/**
	 * Starts reconciliation at attempt 0 with no handles yet known to be closed.
	 */
	public String updateWindowHandles() {
		return updateWindowHandles(0, null);
	}

	/**
	 * Reconciles windowHandles with the browser: closed windows are dropped, each unknown handle
	 * is pushed after switching to it to read its title, and focus goes to the newest new window,
	 * else the previously focused one if still open, else the first surviving handle. A
	 * NoSuchWindowException records the handle being switched to as closed and retries, three
	 * attempts in all (0, 1, 2), before rethrowing. Returns the topmost handle or null.
	 */
	public String updateWindowHandles(int attempt, List<String> closedHandles) {
		if (!currentContextSupportsWindows()) {
			return null;
		}
		String switchingToHandle = null;
		try {
			// Dont process window handles while an alert is present for Firefox, IE, Safari and Edge
			if(getWebDriver() instanceof FirefoxDriver || getWebDriver() instanceof InternetExplorerDriver
					|| getWebDriver() instanceof SafariDriver || getWebDriver() instanceof EdgeDriver) {
				// switchTo().alert() succeeds only while an alert is open, in which case the
				// handles are left as they are and null is returned; with no alert it throws
				// NoAlertPresentException and processing goes on.
				try {

					getWebDriver().switchTo().alert();
					runtimeConfiguration.getTestLogger().fine("Not updating window handles because Firefox/IE/Safari/Edge Alert is present");
					return null;

				} catch(NoAlertPresentException e) {
					// do nothing - process handles as normal
				}catch(NoSuchWindowException e1) {
					// do nothing
				}
			}

			// The currently selected window may have been closed
			String currentHandle = null;
			// When the focused handle cannot be read, the final focus step switches without
			// calling getWindowHandle again, because the short-circuit on currentHandleInvalid
			// skips that comparison.
			boolean currentHandleInvalid = false;
			try {
				currentHandle = getWebDriver().getWindowHandle();
			} catch (Exception ex) {
				runtimeConfiguration.getTestLogger().fine("Focused window closed ");
				currentHandleInvalid = true;
			}

			Set<String> latestHandles = getWebDriver().getWindowHandles();

			// Walks backwards so that remove(i) does not shift entries still to be visited.
			for (int i = windowHandles.size() - 1; i >= 0; i--) {
				UiWindowDetails existingHandle = windowHandles.get(i);
				if (!latestHandles.contains(existingHandle.windowHandle)) {
					runtimeConfiguration.getTestLogger().info("Browser window has been closed.  Window: " + existingHandle);
					windowHandles.remove(i);
					if (existingHandle.windowHandle.equals(currentHandle)) {
						// if current handle no longer exists, set the current handle to null (so that we know that it has been removed)
						currentHandle = null;
					}
					// closedHandles carries over into retries, so a handle that failed on one
					// attempt is not chosen as the fallback focus on the next.
					if (closedHandles == null) {
						closedHandles = new ArrayList<String>();
					}
					if (!closedHandles.contains(existingHandle.windowHandle)) {
						closedHandles.add(existingHandle.windowHandle);
					}
				}
			}

			String newHandle = null;
			String firstHandle = null;
			for (String latestHandle : latestHandles) {
				// The first handle in the browser's iteration order that is not known to be closed
				// becomes the last-resort focus target.
				if (firstHandle == null) {
					// the first handle can be used as a backup to set focus to
					if (closedHandles == null || !closedHandles.contains(latestHandle)) {
						firstHandle = latestHandle;
					}
				}
				boolean matched = false;
				for (UiWindowDetails windowDetails : windowHandles) {
					if (windowDetails.windowHandle.equals(latestHandle)) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					switchingToHandle = latestHandle;
					// This is the title of the window focused before any switch; on an iOS mobile
					// context no switch is made, so that title is the one recorded.
					String windowTitle = getWebDriver().getTitle();
					// The switch is skipped only when the context is mobile and the driver is an
					// IOSDriver; every other combination switches to read the new window's title.
					if (!runtimeBrowserContext.isMobile()
						|| !(getWebDriver() instanceof IOSDriver)) {
						// Appium IOSDriver is not switched to the new window
						if (latestHandles.size() > 1) {
							// The ChromeDriver delay is applied only when more than one window
							// exists, so a lone first window is recorded without waiting.
							doWaitBeforeSwitching();
						}
						WebDriver window = getWebDriver().switchTo().window(switchingToHandle);
						windowTitle = window.getTitle();
					}

					String windowUrl = getCurrentUrl();
					// Such windows are not recorded and do not set newHandle; because nothing is
					// pushed for them, their handle stays unmatched and is examined again on each
					// call.
					if (windowUrl != null && windowUrl.startsWith("chrome-extension://") && windowUrl.contains("powToolFrame.html")) {
						continue;
					}
					// The first window recorded is named "main"; later ones take their page title,
					// which getWindowDetailsWithLocator can then find.
					String windowName = windowHandles.isEmpty() ? "main" : windowTitle;
					UiWindowDetails windowDetails = new UiWindowDetails(latestHandle, windowName);
					windowHandles.push(windowDetails);
					runtimeConfiguration.getTestLogger().info("Browser window has been opened.  Name: " + windowName);
					newHandle = latestHandle;;
				}
			}
			// Focus precedence: newest new window, then the previously focused window if it
			// survived, then the first surviving handle; in each case no switch is made when the
			// browser is already focused there.
			if (newHandle != null) {
				if (currentHandleInvalid
					|| !newHandle.equals(getWebDriver().getWindowHandle())) {
					switchingToHandle = newHandle;
					getWebDriver().switchTo().window(switchingToHandle);
				}
			} else if (currentHandle != null) {
				if (currentHandleInvalid
					|| !currentHandle.equals(getWebDriver().getWindowHandle())) {
					switchingToHandle = currentHandle;
					getWebDriver().switchTo().window(switchingToHandle);
				}
			} else if (firstHandle != null) {
				if (currentHandleInvalid
					|| !firstHandle.equals(getWebDriver().getWindowHandle())) {
					switchingToHandle = firstHandle;
					getWebDriver().switchTo().window(switchingToHandle);
				}
			}
			return windowHandles.isEmpty() ? null : windowHandles.peek().windowHandle;
		} catch (NoSuchWindowException nswEx) {
			if (switchingToHandle != null) {
				if (closedHandles == null) {
					closedHandles = new ArrayList<String>();
				}
				if (!closedHandles.contains(switchingToHandle)) {
					closedHandles.add(switchingToHandle);
				}
			}
			// attempt counts from 0, so the call is made at most three times before the exception
			// escapes.
			if (attempt < 2) {
				return updateWindowHandles(attempt + 1, closedHandles);
			} else {
				throw nswEx;
			}

		}
	}

	/**
	 * Sleeps only on ChromeDriver with a positive configured delay; an interrupt cuts the sleep
	 * short and the switch goes ahead.
	 */
	private void doWaitBeforeSwitching() {
		if (getWebDriver() instanceof ChromeDriver && CHROMEDRIVER_DELAY_SWITCH_TO_WINDOW > 0) {
			runtimeConfiguration.getTestLogger().info("Doing wait before switching to window...");
			try {
				Thread.sleep(CHROMEDRIVER_DELAY_SWITCH_TO_WINDOW);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
	}

	/**
	 * Renames the entry for an existing handle in place; an unknown handle is pushed and so
	 * becomes the topmost window.
	 */
	public UiWindowDetails setWindowName(String windowHandle, String windowName) {
		for (UiWindowDetails windowDetails : windowHandles) {
			if (windowDetails.windowHandle.equals(windowHandle)) {
				windowDetails.windowName = windowName;
				return windowDetails;
			}
		}
		return windowHandles.push(new UiWindowDetails(windowHandle, windowName));
	}

	public String getCurrentInteraction() {
		return currentInteraction;
	}

	public void setCurrentInteraction(String currentInteraction) {
		this.currentInteraction = currentInteraction;
	}

	public UiFacet getCurrentFacet() {
		return currentFacet;
	}

	public void setCurrentFacet(UiFacet currentFacet) {
		this.currentFacet = currentFacet;
	}

	/**
	 * Created on first use; switchToCurrentFrame relies on its frame-wait flag so the configured
	 * Chrome frame delay runs once per cache manager.
	 */
	public IWebElementCacheManager getWebElementCacheManager() {
		if (webElementCacheManager == null) {
			webElementCacheManager = new WebElementCacheManagerImpl();
		}
		return webElementCacheManager;
	}

	public String getNextScreenWindow() {
		return nextScreenWindow;
	}

	public void setNextScreenWindow(String nextScreenWindow) {
		this.nextScreenWindow = nextScreenWindow;
	}

	/**
	 * Order matters: the browser context is created, timeouts resolved, an optional tracing
	 * WebDriverWrapper applied and the window sized before the event-firing wrapper is built,
	 * timeouts set and the listener registered. The early returns (no matching service, creation
	 * failure, event-firing class missing or not constructible) leave webDriver null or unwrapped.
	 * A RuntimeException quits a tracing wrapper before being rethrown.
	 */
	public ProvarSeleniumDriver(IRuntimeConfiguration rtc, IConnectionDetails connectionDetails,
			String connectionResultName, ISelectedBrowserConfiguration browserConfiguration, String baseUrl,
			boolean disableTestAuthoringMode, boolean privateBrowsingMode) {

		runtimeConfiguration = rtc;
		this.browserConfiguration = browserConfiguration;
		this.uiRuntimeConfiguration = (IUiRuntimeConfiguration) rtc;

		// tec is null when rtc is not a test execution context.
		ITestExecutionContext tec = rtc instanceof ITestExecutionContext ? (ITestExecutionContext) rtc : null;
		// inTestAuthoringMode() is true only when rtc is an ITestExecutionContext, so tec is
		// non-null whenever getChromeExtensionPath is reached.
		boolean testAuthoringSession = !disableTestAuthoringMode && this.inTestAuthoringMode()
				&& !StringSupport.isNullOrEmpty(tec.getChromeExtensionPath());
		setTestAuthoringSession(testAuthoringSession);

		Logger testLogger = runtimeConfiguration.getTestLogger();
		try {
			IRuntimeBrowserConfigurationService runtimeBrowserConfigurationService =
					this.getRuntimeBrowserConfigurationService(rtc, browserConfiguration);
			// With no service accepting this configuration the driver stays null; close() then
			// logs that and returns.
			if (runtimeBrowserConfigurationService == null) {
				return;
			}
			try {
				runtimeBrowserContext =
						runtimeBrowserConfigurationService.create(browserConfiguration, rtc,
								connectionDetails, connectionResultName, baseUrl, tec.getRunId(),
								++subSessionId, false, privateBrowsingMode, disableTestAuthoringMode);
			} catch (Exception ex) {
				rtc.getTestLogger().severe("Failed to create WebDriver.  Cause: " +
						MessageSupport.getExceptionClassesAndMessages(ex));
				return;
			}
			webDriver = runtimeBrowserContext.getWebDriver();

			// Non-positive configured values fall back: page load to 90000 ms, script to the
			// resolved page load timeout, default wait to 30000 ms. For example, page load 0 and
			// script -1 give 90000 and 90000.
			this.pageLoadTimeoutMs = uiRuntimeConfiguration.getPageLoadTimeoutMs() <= 0 ? DefaultPageLoadTimeoutMs
					: uiRuntimeConfiguration.getPageLoadTimeoutMs();
			this.scriptTimeoutMs = uiRuntimeConfiguration.getScriptTimeoutMs() <= 0 ? pageLoadTimeoutMs
					: uiRuntimeConfiguration.getScriptTimeoutMs();
			this.defaultWaitTimeoutMs = uiRuntimeConfiguration.getDefaultWaitTimeoutMs() <= 0
					? DefaultDefaultWaitTimeoutMs : uiRuntimeConfiguration.getDefaultWaitTimeoutMs();

			Object seleniumGridUrl = null;
			Object webDriverLogFile = null;
			Object webDriverTraceFile = null;

			// Grid URL, log file and trace file come from named values of the test execution
			// context; only the trace file is used in this class.
			if (runtimeConfiguration instanceof ITestExecutionContext) {
				ITestExecutionContext testExecutionContext = (ITestExecutionContext) runtimeConfiguration;
				seleniumGridUrl = testExecutionContext.getValue("_seleniumGridUrl", seleniumGridUrl);
				webDriverLogFile = testExecutionContext.getValue("_webDriverLogFile", webDriverLogFile);
				webDriverTraceFile = testExecutionContext.getValue("_webDriverTraceFile", webDriverLogFile);
			}

			// The tracing wrapper is added only once; getWebDriver later unwraps it so instanceof
			// checks see the browser driver.
			if (webDriverTraceFile != null && !(webDriver instanceof WebDriverWrapper)) {
				webDriver = new WebDriverWrapper(runtimeConfiguration, webDriverTraceFile.toString(), webDriver,
						runtimeBrowserContext.getWebDriverArgs());
			}

			// Sizing is skipped for contexts with a device orientation or without window support.
			if (browserConfiguration.getDeviceOrientation() == null && currentContextSupportsWindows()) {
				Rectangle webBrowserSize = getWebBrowserSize(testAuthoringSession, browserConfiguration);
				webDriver.switchTo().defaultContent();
				try {
					webDriver.manage().window().setSize(new Dimension(webBrowserSize.width, webBrowserSize.height));
				} catch (WebDriverException wdEx) {
					// On a "No window with id" error the size is set once more after switching to
					// the default content; other WebDriverExceptions from sizing are swallowed and
					// construction continues.
					if (wdEx.getMessage().contains("No window with id")) {
						webDriver.switchTo().defaultContent();
						webDriver.manage().window().setSize(new Dimension(webBrowserSize.width, webBrowserSize.height));
					}
				}
				try {
					webDriver.manage().window().setPosition(new Point(webBrowserSize.x, webBrowserSize.y));
				} catch (WebDriverException wdEx) {
					if (wdEx.getMessage().contains("No window with id")) {
						webDriver.switchTo().defaultContent();
						webDriver.manage().window().setPosition(new Point(webBrowserSize.x, webBrowserSize.y));
					}
				}
			}

			// Start EventFiring WebDriver initialization
			Class<?> eventFiringDriverClass;
			try {
				eventFiringDriverClass = Class.forName(EF_DRIVER_CLASS_NAME);
			} catch (ClassNotFoundException e) {
				testLogger.severe("Unable to load the EventFiring Web Driver.  " +
						"Please ensure the latest Selenium jar is in your project's lib directory.  " +
						"Required class: " + EF_DRIVER_CLASS_NAME);
				return;
			}

			Object eventFiringDriverInstance;
			try {
				// The event-firing driver is built through its constructor that takes the
				// WebDriver to wrap.
				Constructor<?> efDriverCtor = eventFiringDriverClass.getConstructor(WebDriver.class);
				eventFiringDriverInstance = efDriverCtor.newInstance(webDriver);
			} catch (Exception e) {
				testLogger.severe("Unable to create the EventFiring WebDriver.  " +
						"Please ensure the latest Selenium jar is in your project's lib directory.  " +
						"Driver class: " + EF_DRIVER_CLASS_NAME + ", cause: "
						+ MessageSupport.getExceptionClassesAndMessages(e));
				return;
			}

			// Timeouts are applied to the inner driver here, before webDriver is replaced by the
			// event-firing wrapper below.
			setTimeouts();

			EventFiringWebDriver efDriver = (EventFiringWebDriver) eventFiringDriverInstance;
			efDriver.register(new WebDriverEventListener() {

				// Besides logging, stops any running stack-trace thread and forwards the exception
				// to the tracing wrapper so it lands in the trace file.
				public void onException(Throwable arg0, WebDriver arg1) {
					if (driverStopped || dontLogExceptions) {
						return;
					}
					runtimeConfiguration.getTestLogger().warning(
							"WebDriver exception.  Cause: " + MessageSupport.getExceptionClassesAndMessages(arg0));
					if (stackTraceThread != null) {
						stackTraceThread.threadStop = true;
						stackTraceThread = null;
					}
					if (efDriver.getWrappedDriver() instanceof WebDriverWrapper) {
						((WebDriverWrapper) efDriver.getWrappedDriver()).onException(arg0);
					}
				}

				public void beforeScript(String arg0, WebDriver arg1) {
					if (driverStopped) {
						return;
					}
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver beforeScript.  kickPending: " + kickPending
								+ ", Script: " + toString(arg0));
				}

				public void beforeNavigateTo(String arg0, WebDriver arg1) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver beforeNavigateTo.  arg0: " + toString(arg0));
				}

				public void beforeNavigateForward(WebDriver arg0) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver beforeNavigateForward.");
				}

				public void beforeNavigateBack(WebDriver arg0) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver beforeNavigateBack.");
				}

				public void beforeFindBy(By arg0, WebElement arg1, WebDriver arg2) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver beforeFindBy.  arg0: " + arg0 + ", arg1: "
								+ toString(arg1));
				}

				public void beforeClickOn(WebElement arg0, WebDriver arg1) {
					if (debug)
						runtimeConfiguration.getTestLogger()
								.info("WebDriver beforeClickOn.  arg0: " + toString(arg0));
				}

				public void afterScript(String arg0, WebDriver arg1) {
					if (stackTraceThread != null) {
						stackTraceThread.threadStop = true;
						stackTraceThread = null;
					}
					// The only place kickPending is cleared; waitForPageToLoad makes a second wait
					// when it is still set.
					if (arg0.startsWith("return !!document['readyState'];")) {
						kickPending = false;
					}
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver afterScript" + ".  kickPending: "
								+ kickPending + ", arg0: " + toString(arg0));
				}

				public void afterNavigateTo(String arg0, WebDriver arg1) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver afterNavigateTo.  arg0: " + toString(arg0));
				}

				public void afterNavigateForward(WebDriver arg0) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver afterNavigateForward.");
				}

				public void afterNavigateBack(WebDriver arg0) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver afterNavigateBack.");
				}

				public void afterFindBy(By arg0, WebElement arg1, WebDriver arg2) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver afterFindBy.  arg0: " + toString(arg0)
								+ ", arg1: " + toString(arg1));
				}

				public void afterClickOn(WebElement arg0, WebDriver arg1) {
					if (debug)
						runtimeConfiguration.getTestLogger()
								.info("WebDriver afterClickOn.  arg0: " + toString(arg0));
				}

				// Limits logged script text to 1000 characters so long scripts do not flood the
				// log.
				private String toString(String string) {
					if (string == null) {
						return "<null>";
					}
					return StringSupport.truncate(string, 1000); // limit to 1000 chars
				}

				private String toString(By by) {
					if (by == null) {
						return "<null>";
					}
					return by.toString();
				}

				private String toString(WebElement webElement) {
					if (webElement == null) {
						return "<null>";
					}
					return webElement.toString();
				}

				public void afterNavigateRefresh(WebDriver arg0) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("WebDriver afterNavigateRefresh.");
				}

				public void beforeNavigateRefresh(WebDriver arg0) {
					if (debug)
						runtimeConfiguration.getTestLogger().info("beforeNavigateRefresh afterClickOn.");
				}

				// The alert and value-change callbacks do nothing; they exist to satisfy the
				// listener interface.
				public void afterAlertAccept(WebDriver arg0) {
				}

				public void afterAlertDismiss(WebDriver arg0) {
				}

				public void afterChangeValueOf(WebElement arg0, WebDriver arg1, CharSequence[] arg2) {
				}

				public void beforeAlertAccept(WebDriver arg0) {
				}

				public void beforeAlertDismiss(WebDriver arg0) {
				}

				public void beforeChangeValueOf(WebElement arg0, WebDriver arg1, CharSequence[] arg2) {
				}

			});

			if (currentContextSupportsWindows()) {
				getWebDriver().switchTo().defaultContent();
			}
			// From here on the class drives the browser through the event-firing driver, so the
			// listener above sees its commands.
			webDriver = efDriver;
		} catch (RuntimeException rtEx) {

			// A tracing wrapper is told of the failure and quit so the browser it opened does not
			// outlive the failed constructor.
			if (webDriver instanceof WebDriverWrapper) {
				WebDriverWrapper webDriverWrapper = (WebDriverWrapper) webDriver;
				webDriverWrapper.onException(rtEx);
				webDriverWrapper.quit();
			}
			throw rtEx;
		}
	}

	public ISelectedBrowserConfiguration getBrowserConfiguration() {
		return browserConfiguration;
	}

	/**
	 * Each context on the stack may answer true, false or null; the topmost non-null answer wins,
	 * then the browser context's, and true is assumed when neither answers.
	 */
	public boolean currentContextSupportsJavascript() {
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			Boolean supports = screenContext.supportsJavascript();
			if (supports != null) {
				return supports;
			}
		}
		Boolean supports = runtimeBrowserContext == null ? null : runtimeBrowserContext.supportsJavascript();
		return supports == null ? true : supports;
	}

	/**
	 * Same rule as currentContextSupportsJavascript, applied to window support.
	 */
	public boolean currentContextSupportsWindows() {
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			Boolean supports = screenContext.supportsWindows();
			if (supports != null) {
				return supports;
			}
		}
		Boolean supports = (runtimeBrowserContext == null) ? null : runtimeBrowserContext.supportsWindows();
		return supports == null ? true : supports;
	}
	
	/**
	 * Same rule applied to frame support; switchToCurrentFrame does nothing when this is false.
	 */
	public boolean currentContextSupportsFrames() {
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			Boolean supports = screenContext.supportsFrames();
			if (supports != null) {
				return supports;
			}
		}
		Boolean supports = (runtimeBrowserContext == null) ? null : runtimeBrowserContext.supportsFrames();
		return supports == null ? true : supports;
	}

	/**
	 * Same rule applied to timeouts; setTimeouts leaves the driver's timeouts alone when this is
	 * false.
	 */
	public boolean currentContextSupportsTimeouts() {
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			Boolean supports = screenContext.supportsTimeouts();
			if (supports != null) {
				return supports;
			}
		}
		Boolean supports = (runtimeBrowserContext == null) ? null : runtimeBrowserContext.supportsTimeouts();
		return supports == null ? true : supports;
	}
	
	/**
	 * Asks each registered service in turn and returns the first whose appliesFor accepts the
	 * configuration. currentService is assigned before the test, so it holds the match, or the
	 * last service examined when none applies. OSGi returns null from getAllServiceReferences when
	 * no service is registered; the loop then throws, which is caught, logged, and gives null.
	 */
	private IRuntimeBrowserConfigurationService getRuntimeBrowserConfigurationService(
			IRuntimeConfiguration rtc, ISelectedBrowserConfiguration browserConfiguration) {
		BundleContext context = TestApiActivator.getContext();

		try {
			ServiceReference<?>[] serviceReferences = context.getAllServiceReferences(
					IRuntimeBrowserConfigurationService.class.getName(), null);
			for (ServiceReference<?> service : serviceReferences) {
				this.currentService = (IRuntimeBrowserConfigurationService) context.getService(service);
				if (this.currentService.appliesFor(rtc, browserConfiguration)) {
					return this.currentService;
				}
			}
		} catch (Exception e) {
			rtc.getTestLogger().severe("Failed to find IRuntimeBrowserConfigurationService.  Cause: " +
					MessageSupport.getExceptionClassesAndMessages(e));
		}
		return null;
	}
	

	
	/**
	 * Width and height come from the configuration, or from the screen's available size reported
	 * by the page when a dimension type is Full; x and y are the local screen's maximum window
	 * bounds. For example, Full width with availWidth 1920 in an authoring session with the
	 * adjustment on, on Windows, gives 1920 - 441 = 1479.
	 */
	private Rectangle getWebBrowserSize(boolean testAuthoringSession,
			ISelectedBrowserConfiguration browserConfiguration) {
		
		Long browserWidth = Long.valueOf(browserConfiguration.getBrowserWidth());
		Long browserHeight = Long.valueOf(browserConfiguration.getBrowserHeight());

		JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
		  String js = "var screenWidth = 0, screenHeight = 0; var results = []; screenWidth = screen.availWidth; screenHeight = screen.availHeight; results.push(screenHeight);results.push(screenWidth); return results;";
		  // The script returns [availHeight, availWidth], so index 0 is the height and index 1 the
		  // width.
		  List<Long> attributeValues = (List<Long>) jsExec.executeScript(js );

		Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		
		if(browserConfiguration.getBrowserWidthType() == BrowserDimensionType.Full) {
			browserWidth = attributeValues.get(1);
		}
		
		if(browserConfiguration.getBrowserHeightType() == BrowserDimensionType.Full) {
			browserHeight = attributeValues.get(0);;
		}
		
		if (testAuthoringSession && browserConfiguration.isAdjustBrowserWidthForChromeIde()) {
			browserWidth = Math.min(browserWidth - CHROME_IDE_WIDTH, browserWidth);
		}
		
		return new Rectangle(screenSize.x, screenSize.y, browserWidth.intValue(), browserHeight.intValue());
	}

	public long getScriptTimeoutMs() {
		return scriptTimeoutMs;
	}

	public long getPageLoadTimeoutMs() {
		return pageLoadTimeoutMs;
	}

	/**
	 * Integer division truncates, e.g. 90500 ms gives 90 seconds.
	 */
	public int getPageLoadTimeoutSecs() {
		return (int) (pageLoadTimeoutMs / 1000);
	}

	public long getDefaultWaitTimeoutMs() {
		return defaultWaitTimeoutMs;
	}

	public int getDefaultWaitTimeoutSecs() {
		return (int) (defaultWaitTimeoutMs / 1000);
	}

	/**
	 * The script timeout is set whenever timeouts are supported, but the page load timeout only
	 * when the configured value is zero or more; a configured -1 leaves the driver's own page load
	 * timeout even though pageLoadTimeoutMs resolved to 90000.
	 */
	private void setTimeouts() {
		if(!currentContextSupportsTimeouts()) {
			return; 
		}
		webDriver.manage().timeouts().setScriptTimeout(scriptTimeoutMs, TimeUnit.MILLISECONDS);
		if (uiRuntimeConfiguration.getPageLoadTimeoutMs() >= 0) {
			webDriver.manage().timeouts().pageLoadTimeout(pageLoadTimeoutMs, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Returns the browser driver itself even when the event-firing driver or tracing wraps it, so
	 * instanceof checks against ChromeDriver, FirefoxDriver and the like see the real type.
	 */
	public WebDriver getWebDriver() {

		WebDriver wd = webDriver instanceof EventFiringWebDriver ? ((EventFiringWebDriver) webDriver).getWrappedDriver() : webDriver;
		if (wd instanceof WebDriverWrapper) {
			wd = ((WebDriverWrapper) wd).getWrappedDriver();
		}
		return wd;
	}

	/**
	 * A NullWebElement is ignored here, while click() throws its stored cause. Firefox gets a
	 * scroll plus a dispatched dblclick event; other drivers use an Actions double-click.
	 */
	public void doubleClick(WebElement element) {
		if (element instanceof NullWebElement) {
			return;
		}
		if (getWebDriver() instanceof FirefoxDriver) {
			((JavascriptExecutor) getWebDriver()).executeScript("arguments[0].scrollIntoView();", element);
			String doubleClickJS =
					"if(document.createEvent){" +
							"var evObj = document.createEvent('MouseEvents');" +
							"evObj.initEvent('dblclick',true, false); arguments[0].dispatchEvent(evObj);" +
							"} else if(document.createEventObject){ arguments[0].fireEvent('ondblclick');}";
			((JavascriptExecutor) getWebDriver()).executeScript(doubleClickJS, element);
		} else {
			Action action = new Actions(getWebDriver()).doubleClick(element).build();
			action.perform();
		}
	}

	public void click(WebElement element) {
		click(element, false);
	}

	public void click(WebElement element, boolean hover) {
		click(element, hover, null);
	}

	/**
	 * Runs the click on a ClickerThread and waits on a per-call monitor for the page load timeout
	 * on IE, 5000 ms elsewhere. The thread is started inside synchronized(clickSync), so its
	 * closing notifyAll cannot run until wait() has released the monitor, which avoids a lost
	 * wake-up. A captured error is rethrown; if the click has not completed, IE and Safari throw
	 * TimeoutException while others poll readyState with the budget counted from startedUtc.
	 */
	public void click(WebElement element, boolean hover, ClickMethod clickMethod) {

		if (element instanceof NullWebElement) {
			NullWebElement nullWebElement = (NullWebElement) element;
			throw nullWebElement.getCause();
		}

		// Timeouts are re-applied before each click in case the current context changed what is
		// supported.
		setTimeouts();
		kickPending = true;
		Object clickSync = new Object();
		ClickerThread clickerThread = new ClickerThread(element, clickSync, 0, hover, clickMethod);
		long waitDuration = this.getWebDriver() instanceof InternetExplorerDriver ? getPageLoadTimeoutMs() : 5000;
		long startedUtc = System.currentTimeMillis();
		synchronized (clickSync) {
			clickerThread.start();
			try {
				clickSync.wait(waitDuration);
				if (clickerThread.error != null) {
					throw clickerThread.error;
				}
				if (!clickerThread.completed) {
					if (this.getWebDriver() instanceof InternetExplorerDriver
							|| this.getWebDriver() instanceof SafariDriver) {
						throw new TimeoutException("The click did not complete within the timeout period");
					} else {
						doubleCheckPageLoad(null, startedUtc);
					}
				}
			} catch (InterruptedException interEx) {
				// do nothing
			}
		}
	}

	/**
	 * The service's close runs first, then the browser context is cleared and the current window
	 * closed; failures from webDriver.close are ignored. A null driver, as after a failed
	 * constructor, is only logged.
	 */
	public void close(IRuntimeConfiguration runtimeConfiguration) {
		if (this.currentService != null) {
			this.currentService.close(runtimeConfiguration,runtimeBrowserContext);
		}

		if (webDriver == null) {
			if (runtimeConfiguration != null) {
				runtimeConfiguration.getTestLogger().info("WebDriver is null");
			}
			return;
		}
		if (runtimeBrowserContext != null) {
			runtimeBrowserContext = null;
		}
		try {
			webDriver.close();
		} catch (Throwable t) {
			// ignore failures while closing
		}
	}

	/**
	 * Reads every requested value in one script round trip: "tagName" and "textContent" are read
	 * as element properties, other names through getAttribute. Values are mapped back by position,
	 * so a repeated name keeps its last value. An empty map is returned when JavaScript is
	 * unsupported or the element is null or a NullWebElement.
	 */
	public Map<String, String> getAttributes(WebElement webElement, String... attributeNames) {
		if (!currentContextSupportsJavascript()) {
			return new HashMap<String, String>();
		}
		if (webElement == null || (webElement instanceof NullWebElement)) {
			return new HashMap<String, String>();
		}

		JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
		  String js = "var webElement = arguments[0];"
		  		+ "var results = [];"
		  		+ "for (var i=0; i < arguments[1].length; i++){"
		  		+ "var attName = arguments[1][i];"
		  		+ "var result; "
		  		+ "if (attName === 'tagName'){ result=webElement.tagName; } "
		  		+ "else if (attName === 'textContent') {result=webElement.textContent;} "
		  		+ "else { result=webElement.getAttribute(attName); } "
		  		+ "results.push(result)} "
		  		+ "return results;";
		  List<String> attributeValues = (List<String>) jsExec.executeScript(js, webElement, attributeNames);
		int i = 0;
		Map<String, String> result = new HashMap<String, String>();
		for (String attributeValue : attributeValues) {
			result.put(attributeNames[i], attributeValue);
			i++;
		}
		return result;
	}

	/**
	 * Up to three attempts with a one-second pause between them; the third NullPointerException is
	 * rethrown. A missing cookie gives null rather than an exception.
	 */
	public String getCookieByName(String name) {
		// getCookieNamed can occasionally throw a NPE, so retry a few times
		int attempt = 0;
		while (true) {
			try {
				Cookie cookie = webDriver.manage().getCookieNamed(name);
				return cookie == null ? null : cookie.getValue();
			} catch (NullPointerException npe) {
				attempt++;
				if (attempt >= 3) {
					throw npe; // after 3 attempts we give up!
				}
				try {
					runtimeConfiguration.getTestLogger()
							.info("WebDriver cookie NPE workaround.  Attempt: " + attempt);
					Thread.sleep(1000);
					continue;
				} catch (InterruptedException interruptedException) {
					// do nothing
				}
			}
		}
	}

	public String getLocation() {
		if(!currentContextSupportsWindows()) {
			return null;
		}
		return webDriver.getCurrentUrl();
	}

	/**
	 * The URL may be rewritten with embedded credentials before navigation; IE gets its
	 * credentials through the alert afterwards. After get() returns, readyState is polled with
	 * whatever is left of the page load budget. TimeoutException is a WebDriverException, so both
	 * catches lead to the same handling.
	 */
	public void open(String url) {
		if(!currentContextSupportsWindows()) {
			return;
		}
		long startedUtc = System.currentTimeMillis();
		try {
			url = handleBasicAuthenticationPreNavigation(url);
			webDriver.get(url);
			handleBasicAuthenticationPostNavigation(url);
			doubleCheckPageLoad(null, startedUtc);
		} catch (TimeoutException timeEx) {
			processPageLoadTimeout(timeEx, startedUtc);
		} catch (WebDriverException selEx) {
			processPageLoadTimeout(selEx, startedUtc);
		}
	}

	/**
	 * Rethrows unless the message contains one of the three timeout texts and the elapsed time is
	 * still within pageLoadTimeoutMs; otherwise it keeps waiting on readyState. For example, with
	 * a 90000 ms budget and a timeout after 30000 ms, polling continues for about 60 seconds.
	 */
	private void processPageLoadTimeout(RuntimeException selEx, long operationStartUtc) {

		if (!(selEx instanceof TimeoutException || selEx instanceof WebDriverException)) {
			throw selEx;
		}

		if (!selEx.getMessage().contains("Timed out waiting for action to finish")
				&& !selEx.getMessage().contains("timeout: exceeded")
				&& !selEx.getMessage().contains("timeout: Timed out receiving message")) {
			throw selEx;
		}

		// if we have used more time than the page load timeout then bail
		if ((System.currentTimeMillis() - operationStartUtc) > pageLoadTimeoutMs) {
			throw selEx;
		}

		runtimeConfiguration.getTestLogger().info("Page wait timed out.  Attempting readyState workaround.");

		doubleCheckPageLoad(selEx, operationStartUtc);
	}

	/**
	 * Polls every 500 ms until the condition holds; the originalException argument is not
	 * consulted. WebDriverWait throws a TimeoutException once the computed number of seconds
	 * passes.
	 */
	public void doubleCheckPageLoad(final RuntimeException originalException, final long startedUtc) {
		ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver webDriver) {
				try {

					// Shares the monitor with the IE/Safari click branch, so a readyState check
					// waits until that branch has finished with the element.
					synchronized (clickPageLoadCheckSync) {
						if (!currentContextSupportsJavascript()) {
							return true;
						}

						Object status = ((JavascriptExecutor) webDriver).executeScript("return document.readyState");

						// A closed window, a showing alert, or a context without JavaScript also
						// end the wait as satisfied, so the caller is not held until timeout.
						return "complete".equals(status);
					}

				} catch (NoSuchWindowException e) {
					runtimeConfiguration.getTestLogger().info("Browser window closed");
					return true;
				} catch (UnhandledAlertException e) {
					runtimeConfiguration.getTestLogger().info("Alert is showing");
					return true;
				}
			}
		};

		// Remaining budget in whole seconds; e.g. a 90000 ms budget with 89500 ms used gives 500 /
		// 1000 = 0, which the next line turns into 90 seconds.
		long timeOut = (pageLoadTimeoutMs - (System.currentTimeMillis() - startedUtc)) / 1000;

		// set a default of 90 seconds if a negative value created
		timeOut = timeOut <= 0 ? 90 : timeOut;

		WebDriverWait wait = new WebDriverWait(webDriver, timeOut, 500);

		wait.until(expectation);
	}

	public void selectFrame(String frameName) {
		webDriver.switchTo().frame(frameName);
	}

	/**
	 * Empty selectors and contexts without windows are ignored; a "name=" prefix is stripped, and
	 * switchTo().window accepts either a window name or a handle.
	 */
	public void selectWindow(String seleniumWindowSelector) {
		if (StringSupport.isNullOrEmpty(seleniumWindowSelector)) {
			return;
		}
		if (!this.currentContextSupportsWindows()) {
			return;
		}
		// switch to window by name or by handle
		String windowNameOrHandle = seleniumWindowSelector;

		// the selector may be given as name=WINDOWNAME
		if (windowNameOrHandle.startsWith("name=")) {
			windowNameOrHandle = windowNameOrHandle.substring(5);
		}
		webDriver.switchTo().window(windowNameOrHandle);
	}

	/**
	 * The expression is wrapped as "return (...);" and counts as met only when it evaluates to
	 * Boolean true. The millisecond timeout is turned into whole seconds, e.g. "4500" gives 4; a
	 * non-numeric value makes Long.parseLong throw.
	 */
	public void waitForCondition(String script, String timeoutMs) {
		final String scriptAdj = "return (" + script + ");";
		ExpectedCondition<Boolean> jsWait = new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver driver) {
				Object result = ((JavascriptExecutor) webDriver).executeScript(scriptAdj);
				return Boolean.TRUE.equals(result);
			}
		};
		new WebDriverWait(webDriver, Long.parseLong(timeoutMs) / 1000).until(jsWait);
	}

	public void waitForPageToLoad() {
		waitForPageToLoad(Long.toString(pageLoadTimeoutMs));
	}

	/**
	 * Runs a WaiterThread and waits up to 30 seconds for its signal, rethrowing any Error or
	 * RuntimeException it captured. If kickPending is still set afterwards, a second WaiterThread
	 * runs and this time the wait has no limit; that thread is started inside the synchronized
	 * block so its signal cannot be missed. The timeout argument is logged and passed on, while
	 * each thread's readyState poll uses pageLoadTimeoutMs from its own start.
	 */
	public void waitForPageToLoad(String timeout) {

		long startUtc = System.currentTimeMillis();

		runtimeConfiguration.getTestLogger().info("Start of waitForPageToLoad.  Timeout(ms): " + timeout);

		kickPending = true;
		Object waitSync = new Object();

		WaiterThread waiterThread = new WaiterThread(timeout, waitSync, 0);
		waiterThread.start();

		synchronized (waitSync) {

			try {
				waitSync.wait(30000);
			} catch (InterruptedException interEx) {
				// do nothing
			}

			if (waiterThread.error != null) {
				throw waiterThread.error;
			}
			if (waiterThread.runtimeError != null) {
				throw waiterThread.runtimeError;
			}
		}

		if (kickPending) {
			runtimeConfiguration.getTestLogger().info("Reattempting of waitForPageToLoad.  Timeout(ms): " + timeout);
			waiterThread = new WaiterThread(timeout, waitSync, 0);

			synchronized (waitSync) {
				waiterThread.start();

				try {
					waitSync.wait();
				} catch (InterruptedException interEx) {
					// do nothing
				}

				if (waiterThread.error != null) {
					throw waiterThread.error;
				}
				if (waiterThread.runtimeError != null) {
					throw waiterThread.runtimeError;
				}
			}

		}
		runtimeConfiguration.getTestLogger().info("End of waitForPageToLoad.  Duration(ms): " + (System.currentTimeMillis() - startUtc));
	}

	public void windowFocus() {
	}

	/**
	 * Other browsers receive the clear sequence and the text as one typed string, either through
	 * Actions or straight to the element.
	 */
	public void doSetInteraction(WebElement webElement, String clearSequence, String sequence, boolean useAction) {

		// Firefox and Safari get a clear followed by the sequence; other browsers get the clear sequence typed in
		if (getWebDriver() instanceof FirefoxDriver
				|| getWebDriver() instanceof SafariDriver) {
			webElement.clear();
			if (!StringSupport.isNullOrEmpty(sequence)) {
				webElement.sendKeys(sequence);
			}
		} else {
			if (useAction) {
				new Actions(getWebDriver())
						.sendKeys(webElement, clearSequence + sequence).perform();
			} else {
				webElement.sendKeys(clearSequence + sequence);
			}
		}
	}

	/**
	 * Steps run in this order: clear, type the text if any, then Enter and Tab when requested.
	 */
	public void doSetInteraction(WebElement webElement,  String sequence, boolean pressEnter, boolean taboff){
		webElement.clear();
		if(!StringSupport.isNullOrEmpty(sequence)) {
			webElement.sendKeys(sequence);
		}
		if(pressEnter) {
			webElement.sendKeys(Keys.ENTER);
		}
		if(taboff) {
			webElement.sendKeys(Keys.TAB);
		}
	}

	/**
	 * Only assigns the element's value property; the script dispatches no input or change event.
	 */
	public void setForPicklistUsingJavaScript(WebElement webElement,String value) {
		if(webElement != null) {
			String js = "var elem = arguments[0]; "
					+ "var clickOption = arguments[1]; "
					+ "elem.value = clickOption; ";

			JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
			jsExec.executeScript(js , webElement, value);
		}
	}
	/**
	 * Firefox is scrolled to the element instead of getting a mouse move.
	 */
	public void doHoverInteraction(WebElement webElement) {
		if (getWebDriver() instanceof FirefoxDriver) {
			((JavascriptExecutor) getWebDriver()).executeScript("arguments[0].scrollIntoView();", webElement);
		} else {
			final Actions hover = new Actions(getWebDriver()).moveToElement(webElement);
			hover.perform();
		}
	}

	/**
	 * The index text is 1-based: "3" selects index 2, "1" and "0" select index 0, an empty string
	 * selects index 0, and "-1" selects the last option. Returns false when there are no options
	 * or the index is past the end; non-numeric text makes Integer.valueOf throw.
	 */
	public boolean doSelectByIndexInteraction(WebElement webElement, String indexString) {
		int selectedIndex = 0;
		if (!StringSupport.isNullOrEmpty(indexString)) {
			selectedIndex = Integer.valueOf(indexString);
			if (selectedIndex >= 1) {
				selectedIndex--;
			}
		}
		Select picklist = new Select(webElement);
		List<WebElement> options = picklist.getOptions();
		if (selectedIndex == -1) {
			selectedIndex = options.size() - 1;
		}
		if (CollectionSupport.isNullOrEmpty(options) || selectedIndex >= options.size()) {
			return false;
		}
		picklist.selectByIndex(selectedIndex);

		return true;
	}

	// Periodically prints the stack traces of all threads until stopped
	private class StackTraceThread extends Thread {
		/**
		 * Set by the listener's onException and afterScript; the loop checks it before and after
		 * each 10-second sleep.
		 */
		public boolean threadStop = false;

		@Override
		public void run() {
			System.out.println("StackTraceThread starting.");
			while (!threadStop && !driverStopped) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					continue;
				}
				if (threadStop || driverStopped) {
					break;
				}
				System.out.println("Start of thread stack traces.  Time: " + new Date());
				Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
				for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
					System.out.println("Thread " + entry.getKey().getId() + ":" + entry.getKey().getName());
					for (StackTraceElement element : entry.getValue()) {
						System.out.println("  " + element.toString());
					}
				}
				System.out.println("End of thread stack traces.");
			}
			System.out.println("StackTraceThread ending.");
		}
	}

	/**
	 * Runs one page-load wait off the caller's thread and hands back any Error or RuntimeException
	 * through its fields.
	 */
	class WaiterThread extends Thread {

		public String timeout;
		public Error error;
		public RuntimeException runtimeError;
		public Object syncObject;
		public int attempt;
		public boolean completed;

		public WaiterThread(String timeout, Object syncObject, int attempt) {
			this.timeout = timeout;
			this.syncObject = syncObject;
			this.attempt = attempt;
		}

		/**
		 * With an alert open the thread does not poll and just signals; otherwise readyState is
		 * polled with a full budget counted from now. A closed window is treated as done.
		 */
		public void run() {
			try {
				// wait for the page to load unless an alert is showing
				try {
					getWebDriver().switchTo().alert();
				} catch (NoAlertPresentException alertEx) {
					doubleCheckPageLoad(null, new Date().getTime());
				} catch (NoSuchWindowException nswEx) {
					// do nothing
				}

			} catch (Error t) {
				error = t;
			} catch (RuntimeException t) {
				runtimeError = t;
			}

			// completed is set and waiters woken under the same monitor the caller waits on.
			synchronized (syncObject) {
				completed = true;
				syncObject.notifyAll();
			}
		}
	}

	/**
	 * Performs one click on its own thread. An explicit ClickMethod picks a strategy; otherwise
	 * PhantomJS clicks directly, IE and Safari use the navigation-aware branch, and other drivers
	 * use a deferred JavaScript click or an Actions click. Any RuntimeException is stored in error
	 * for the caller to rethrow.
	 */
	class ClickerThread extends Thread {
		public WebElement webElement;
		public RuntimeException error;
		public Object syncObject;
		public int attempt;
		public boolean completed;
		public boolean hover;
		public ClickMethod clickMethod;
		/**
		 * Starts true and turns false once the element shows it has no click() method; from then
		 * on Actions or WebElement.click is used. A new thread is made for each click, so this
		 * lasts for one click only.
		 */
		private Boolean clickSupported = true;

		public ClickerThread(WebElement webElement, Object syncObject, int attempt, boolean hover, ClickMethod clickMethod) {
			this.webElement = webElement;
			this.syncObject = syncObject;
			this.attempt = attempt;
			this.hover = hover;
			this.clickMethod = clickMethod;
		}

		public void run() {
			try {
				if (clickMethod == ClickMethod.SeleniumEnter) {
					doSendEnter();
				} else if (clickMethod == ClickMethod.SeleniumSpace) {
					doSendSpace();
				} else if (clickMethod == ClickMethod.JavascriptEvent) {
					doSendEvent();
				} else if (clickMethod == ClickMethod.SeleniumClick) {
					doSeleniumClick();
				} else if (clickMethod == ClickMethod.JavascriptClick) {
					doJavascriptClick();
				} else if(clickMethod == ClickMethod.AppiumClick) {
					runtimeConfiguration.getTestLogger().info("Doing WebElement.click()");
					webElement.click();
				} else if (getWebDriver() instanceof PhantomJSDriver){
					runtimeConfiguration.getTestLogger().info("Doing WebElement.click()");
					webElement.click();
				}  else if (getWebDriver() instanceof InternetExplorerDriver
						|| getWebDriver() instanceof SafariDriver) {
					// Holds the shared monitor for the whole branch, so readyState polling in
					// doubleCheckPageLoad waits until this click and its inspection are done.
					synchronized (clickPageLoadCheckSync) {
						String tagName = webElement.getTagName();
						String hrefAttr = webElement.getAttribute("href");
						String typeAttr = webElement.getAttribute("type");
						String onclickAttr = webElement.getAttribute("onclick");
						// Links, submit/button/file inputs or buttons, and images are treated as
						// likely to navigate.
						if (("a".equals(tagName)
								|| (("input".equals(tagName) || "button".equals(tagName)) &&
								("submit".equalsIgnoreCase(typeAttr) || "button".equalsIgnoreCase(typeAttr) || "file".equalsIgnoreCase(typeAttr)))
								|| "img".equals(tagName))) {
							// the assumption is that this link click will result in a page refresh

							String currentWindowHandle = getWebDriver().getWindowHandle();
							// With no onclick handler, and for links only when they have an href,
							// a click event is dispatched through setTimeout 0, so the script call
							// returns before the handler or any navigation runs.
							if (StringSupport.isNullOrEmpty(onclickAttr) && (!"a".equals(tagName) || !StringSupport.isNullOrEmpty(hrefAttr))) {
								String js = "var elem = arguments[0]; "
										+ "var evObj = document.createEvent('Events'); "
										+ "evObj.initEvent('click', true, false); "
										+ "window.setTimeout(function(){elem.dispatchEvent(evObj);},0);";

								JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
								jsExec.executeScript(js, webElement);
							} else {
								// For onclick text with this exact prefix and suffix, callingId is
								// the text from the first space to the first period; e.g. "return
								// fileFieldarticleEdit_createDocumentForm_f1.upload(this);" gives
								// " fileFieldarticleEdit_createDocumentForm_f1", whose upload
								// function is then replaced. A failure to replace it is logged and
								// the click still goes ahead.
								if (!StringSupport.isNullOrEmpty(onclickAttr)
										&& onclickAttr
										.startsWith("return fileFieldarticleEdit_createDocumentForm")
										&& onclickAttr.endsWith("upload(this);")) {
									String callingId = onclickAttr.substring(
											onclickAttr.indexOf(" "), onclickAttr.indexOf("."));
									// replace the page's upload() function so that it works with Selenium
									JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
									String script =
											callingId
													+ ".upload = function(a) {var b = a.form.elements[this.elementId + ':file'];"
													+ "if (!b.value || b.files && 1 == b.files.length && 0 == b.files[0].fileSize) "
													+ "return alert(LC.getLabel('FileFieldType', 'InvalidFile')), !1;"
													+ "this.isCancelled = !1;FileFieldInputElement.startUpload && FileFieldInputElement.startUpload(a);"
													+ "a.form.targetBak = a.form.target;return !0}";
									try {
										jsExec.executeScript(script);
									} catch (WebDriverException wde) {
										runtimeConfiguration.getTestLogger().severe("Failed to update script for upload()");
									}
								}
								// Safari gets the deferred click event; IE gets an Enter key on
								// the element.
								if (getWebDriver() instanceof SafariDriver) {
									String js = "var elem = arguments[0]; "
											+ "var evObj = document.createEvent('Events'); "
											+ "evObj.initEvent('click', true, false); "
											+ "window.setTimeout(function(){elem.dispatchEvent(evObj);},0);";

									JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
									jsExec.executeScript(js, webElement);
								} else {
									webElement.sendKeys(Keys.ENTER);
								}
							}
							// After a two-second pause, the page-load wait happens only when no
							// alert is open and the original window still exists; switching back
							// first makes the wait apply to that window.
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								// do nothing
							}

							try {
								getWebDriver().switchTo().alert();
							} catch (NoAlertPresentException e1) {
								try {
									getWebDriver().switchTo().window(currentWindowHandle);
									waitForPageToLoad(Long.toString(pageLoadTimeoutMs));
								} catch (NoSuchWindowException e3) {
									// the window is already closed
								}
							} catch (NoSuchWindowException e2) {
								// the window is already closed
							}
						} else {
							// Elements not expected to navigate get a plain JavaScript click on
							// Safari, and on IE a Tab on the body followed by a move and an
							// Actions click.
							if (getWebDriver() instanceof SafariDriver) {
								String js = "var elem = arguments[0]; "
										+ " elem.click(); ";

								JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
								jsExec.executeScript(js, webElement);
							} else {
								WebElement bodyWebElement = webDriver.findElement(By.cssSelector("body"));
								new Actions(getWebDriver())
										.sendKeys(bodyWebElement, Keys.TAB)
										.moveToElement(webElement)
										.click(webElement)
										.perform();
							}
						}
					}
				} else {
					// With hover, Firefox uses doJavascriptClick, whose own hover step scrolls;
					// other drivers move the mouse onto the element and then click through
					// Actions.
					if (hover) {
						runtimeConfiguration.getTestLogger().info("Hover>Clicking WebElement.  " + ProvarSeleniumDriver.toString(webElement));
						if(getWebDriver() instanceof FirefoxDriver){
							doJavascriptClick();
						} else {
							final Actions hoverClick = new Actions(getWebDriver()).moveToElement(webElement).click(webElement);
							hoverClick.perform();
						}
					} else {

						runtimeConfiguration.getTestLogger().info("Clicking WebElement.  " + ProvarSeleniumDriver.toString(webElement));

						// some elements have no click method, in which case an Actions click is used instead
						if (clickSupported) {
							// The script returns false when the element has no click() method and
							// otherwise defers elem.click() through setTimeout 0. A lost execution
							// context or a stale element is ignored; clickSupported then stays
							// true, so no Actions click follows.
							try {
								Object clickSupportedObj = ((JavascriptExecutor) getWebDriver()).executeScript(
										"var elem = arguments[0];if (!elem.click){return false;} window.setTimeout(function(){elem.click();},0);return true;", webElement);
								if (clickSupportedObj != null && "false".equals(clickSupportedObj.toString())) {
									clickSupported = false;
								}
							} catch (WebDriverException wdEx) {
								// a lost execution context or a stale element is tolerated here
								if (!wdEx.toString().contains("Cannot find context with specified id")
										&& !(wdEx instanceof StaleElementReferenceException)) {
									throw wdEx;
								}
							}
						}
						if (!clickSupported) {
							new Actions(getWebDriver()).click(webElement).perform();
						}
					}
				}
			} catch (RuntimeException t) {
				error = t;
			}

			synchronized (syncObject) {
				completed = true;
				syncObject.notifyAll();
			}
		}

		/**
		 * On IE and Safari a Tab is first sent to the body, the mouse is moved to the element even
		 * without hover, and after the click the page load is awaited on the window that was
		 * focused before.
		 */
		private void doSeleniumClick() {
			runtimeConfiguration.getTestLogger().info("Clicking WebElement using Selenium Click.  WebElement: " + 
					ProvarSeleniumDriver.toString(webElement));
			boolean ie = getWebDriver() instanceof InternetExplorerDriver;
			boolean safari = getWebDriver() instanceof SafariDriver;
			String currentWindowHandle = null;

			final Actions actions = new Actions(getWebDriver());
			if (ie || safari) { 
				currentWindowHandle = getWebDriver().getWindowHandle();
				actions.sendKeys(webDriver.findElement(By.cssSelector("body")), Keys.TAB);
			}
			if (hover || ie || safari) {
				actions.moveToElement(webElement);
			}

			actions.click(webElement).perform();

			if (ie || safari) { // the click will cause a page load
				waitForPageToLoad(currentWindowHandle);
			}

		}

		/**
		 * If the element has no click() method, the WebDriver click is used instead of the script.
		 */
		private void doJavascriptClick() {
			runtimeConfiguration.getTestLogger().info("Clicking WebElement using Javascript Click.  WebElement: " + ProvarSeleniumDriver.toString(webElement));
			if (hover) {
				doHoverInteraction(webElement);
			}

			Object clickSupportedObj = ((JavascriptExecutor) getWebDriver()).executeScript(
					"var elem = arguments[0];if (!elem.click){return false;} window.setTimeout(function(){elem.click();},0);return true;",
					webElement);
			if (clickSupportedObj != null && "false".equals(clickSupportedObj.toString())) {
				clickSupported = false;
			}
			if (!clickSupported) {
				webElement.click();
			}
		}

		/**
		 * Unlike the default path, the click event is dispatched synchronously inside the script;
		 * on IE and Safari the page load is then awaited on the window focused before.
		 */
		private void doSendEvent() {
			runtimeConfiguration.getTestLogger().info("Clicking WebElement by sending Click Event.  WebElement: " + 
					ProvarSeleniumDriver.toString(webElement));
			boolean ie = getWebDriver() instanceof InternetExplorerDriver;
			boolean safari = getWebDriver() instanceof SafariDriver;
			final Actions actions = new Actions(getWebDriver()); 
			String currentWindowHandle = null;
			if (ie || safari) { 
				currentWindowHandle = getWebDriver().getWindowHandle();
				actions.sendKeys(webDriver.findElement(By.cssSelector("body")), Keys.TAB);
			}

			if (hover) {
				new Actions(getWebDriver()).moveToElement(webElement).perform();
			}
			String js = "var elem = arguments[0]; "
					+ "var evObj = document.createEvent('Events'); "
					+ "evObj.initEvent('click', true, false); "
					+ "elem.dispatchEvent(evObj);";

			JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
			jsExec.executeScript(js, webElement);

			if (ie || safari) { // the click will cause a page load
				waitForPageToLoad(currentWindowHandle);
			}
		}

		/**
		 * Enter is sent through Actions so that a hover move, when requested, comes first in the
		 * same sequence.
		 */
		private void doSendEnter() {
			runtimeConfiguration.getTestLogger().info("Clicking WebElement by sending Enter Key.  WebElement: " +
					ProvarSeleniumDriver.toString(webElement));
			boolean ie = getWebDriver() instanceof InternetExplorerDriver;
			boolean safari = getWebDriver() instanceof SafariDriver;
			String currentWindowHandle = null;
			if (ie || safari) { 
				currentWindowHandle = getWebDriver().getWindowHandle();
			}

			final Actions actions = new Actions(getWebDriver());
			if (hover) {
				actions.moveToElement(webElement);
			}
			actions.sendKeys(webElement, Keys.ENTER).perform();

			if (ie || safari) { // the send key causes a page load
				waitForPageToLoad(currentWindowHandle);
			}
		}

		/**
		 * Here hover gives the element focus through JavaScript rather than moving the mouse, and
		 * the Space key goes straight to the element.
		 */
		private void doSendSpace() {
			runtimeConfiguration.getTestLogger().info("Clicking WebElement by sending Space Key.  WebElement: " +
					ProvarSeleniumDriver.toString(webElement));
			boolean ie = getWebDriver() instanceof InternetExplorerDriver;
			boolean safari = getWebDriver() instanceof SafariDriver;
			String currentWindowHandle = null;
			if (ie || safari) { 
				currentWindowHandle = getWebDriver().getWindowHandle();
			}

			if (hover) {
				JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
				jsExec.executeScript("arguments[0].focus();", webElement);
			}
			webElement.sendKeys(Keys.SPACE);

			if (ie || safari) { // the send key causes a page load
				waitForPageToLoad(currentWindowHandle);
			}
		}

		/**
		 * Waits only when no alert is open and the given window still exists, switching back to
		 * that window before calling the outer wait with the full page load timeout.
		 */
		private void waitForPageToLoad(String currentWindowHandle) {
			try {
				getWebDriver().switchTo().alert();
			} catch (NoAlertPresentException e1) {
				try {
					getWebDriver().switchTo().window(currentWindowHandle);
					ProvarSeleniumDriver.this.waitForPageToLoad(Long.toString(pageLoadTimeoutMs));
				} catch (NoSuchWindowException e3) {
					// the window is already closed
				}
			} catch (NoSuchWindowException e2) {
				// the window is already closed
			}
		}
	}

	/**
	 * Runs through the event-firing webDriver, so the listener sees the script; a NullWebElement
	 * is ignored.
	 */
	public void scrollIntoViewCenter(WebElement element) {
		if (element instanceof NullWebElement) {
			return;
		}
		String scrollElementIntoMiddle = getScrollIntoViewCenterScript();
		((JavascriptExecutor) webDriver).executeScript(scrollElementIntoMiddle, element);
	}

	public void scrollIntoView(WebElement element) {
		scrollIntoView(element, true);
	}

	public void scrollIntoView(WebElement element, boolean ffOnly) {
		scrollIntoView(element, ffOnly, false);
	}
	
	/**
	 * With ffOnly set the scroll happens only on Firefox; topOfElement is passed to the script as
	 * its second argument. The one-argument overload means ffOnly true and topOfElement false.
	 */
	public void scrollIntoView(WebElement element, boolean ffOnly, boolean topOfElement) {
		if (!currentContextSupportsJavascript()) {
			return;
		}
		if (element instanceof NullWebElement) {
			return;
		}
		if (!ffOnly || getWebDriver() instanceof FirefoxDriver) {
			((JavascriptExecutor) webDriver).executeScript(getScrollIntoViewIfNeededScript(), element, topOfElement);
		}
	}

	/**
	 * Loaded once per class; if the resource is missing or unreadable the failure is logged and
	 * null returned, and the next call tries again because the cache is still null.
	 */
	private String getScrollIntoViewIfNeededScript() {
		if (SCROLLINTOVIEWIFNEEDED_SCRIPT == null) {
			InputStream inputStream = getClass().getClassLoader().getResourceAsStream(SCROLLINTOVIEWIFNEEDED_SCRIPT_RESOURCE);
			if (inputStream == null) {
				runtimeConfiguration.getTestLogger().severe("The ScrollIntoViewIfNeeded selenium script was not found on the class path.  Expected path: " + SCROLLINTOVIEWIFNEEDED_SCRIPT_RESOURCE);
				return null;
			}
			try {
				SCROLLINTOVIEWIFNEEDED_SCRIPT = FileSupport.readStreamAsString(inputStream, null);
			} catch (IOException e) {
				runtimeConfiguration.getTestLogger().severe("Failed to read ScrollIntoViewIfNeeded selenium script from the class path.  Expected path: " + SCROLLINTOVIEWIFNEEDED_SCRIPT_RESOURCE +
						", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
				return null;
			}
		}
		return SCROLLINTOVIEWIFNEEDED_SCRIPT;
	}

	private String getScrollIntoViewCenterScript() {
		if (SCROLLINTOVIEWCENTER_SCRIPT == null) {
			InputStream inputStream = getClass().getClassLoader()
					.getResourceAsStream(SCROLLINTOVIEWCENTER_SCRIPT_RESOURCE);
			if (inputStream == null) {
				runtimeConfiguration.getTestLogger()
						.severe("The ScrollIntoViewCenter selenium script was not found on the class path.  Expected path: "
								+ SCROLLINTOVIEWCENTER_SCRIPT_RESOURCE);
				return null;
			}
			try {
				SCROLLINTOVIEWCENTER_SCRIPT = FileSupport.readStreamAsString(inputStream, null);
			} catch (IOException e) {
				runtimeConfiguration.getTestLogger()
						.severe("Failed to read ScrollIntoViewCenter selenium script from the class path.  Expected path: "
								+ SCROLLINTOVIEWCENTER_SCRIPT_RESOURCE + ", cause: "
								+ MessageSupport.getExceptionClassesAndMessages(e));
				return null;
			}
		}
		return SCROLLINTOVIEWCENTER_SCRIPT;
	}

	/**
	 * Whether the frame load workaround is needed for the ChromeDriver and Chrome versions in use
	 */
	public boolean isFrameLoadWaitRequired() {
		// Only ChromeDriver can need the workaround; every other driver gets false.
		if (!(getWebDriver() instanceof ChromeDriver)) {
			return false;
		}
		double chromeVersion = getBrowserVersion();
		// The first clause is true for Chrome 68 up to but not including 70, so the workaround
		// applies outside that range and only with a listed driver version; e.g. Chrome 65 with
		// driver 2.38 gives true, Chrome 69 gives false. An unparseable browser version reads as
		// 0, which counts as below 68.
		if ((!(chromeVersion < 68) && !(chromeVersion >= 70))
				|| !CHROMEDRIVER_FRAME_LOAD_DODGY_VERSIONS.contains("" + getDriverVersion())) {
			return false;
		}
		return true;
	}

	public void switchToFrame(Object frame) {
		switchToFrame(frame, false);
	}

	/**
	 * Unless forced, nothing happens when the frame equals the current one, both nulls included;
	 * otherwise the frame is recorded and the whole frame path is re-entered from the top.
	 */
	public void switchToFrame(Object frame, boolean force) {
		if (!force && ((frame == null && currentFrame == null) || (frame != null && frame.equals(currentFrame)))) {
			return;
		}
		currentFrame = frame;
		switchToCurrentFrame();
	}

	/**
	 * Rebuilds focus from the top-level document: it finds the innermost Page context that is not
	 * an embedded frame, then for that context and every one above it switches to its recorded
	 * window and enters each UiFrameContext in list order. A frame selector is a WebElement, an
	 * Integer index, or anything else whose toString is used as an XPath. The final log line names
	 * the window and, if any, the last frame entered.
	 */
	public void switchToCurrentFrame() {
		if (!currentContextSupportsFrames()) {
			return;
		}
		// Nested frames are re-entered from the top-level document each time
		
		getWebDriver().switchTo().defaultContent();
		String windowName = "main";

		boolean needFrameLoadWait = isFrameLoadWaitRequired();
		UiFrameContext lastFrameContext = null;

		if (!contextStack.isEmpty()) {

			// we might not be on the enclosing page yet...
			int enclosingPageIndex = contextStack.size() - 1;
			// UiScreens with embedded frame = true are child contexts of the enclosing UiScreen.

			boolean foundEmbeddedFrame = false;
			// Embedded-frame pages are passed over; the search stops at the first ordinary Page.
			// E.g. [Page A, Page B (embedded), Row C] gives index 0, so A, B and C are all
			// processed.
			for (; enclosingPageIndex >= 0; enclosingPageIndex--) {
				UiScreenContext ctx = contextStack.get(enclosingPageIndex);
				if (ctx.contextType == ScreenContextType.Page) {
					if (ctx.embeddedFrame) {
						foundEmbeddedFrame = true;
					} else {
						break;
					}
				}
			}

			// With no ordinary Page on the stack, focus is left on the default content after
			// logging.
			if (enclosingPageIndex < 0) {
				if (foundEmbeddedFrame) {
					runtimeConfiguration.getTestLogger().severe("The On Screen has Navigate set to Embedded Frame, but there is no enclosing On Screen.");
				} else {
					runtimeConfiguration.getTestLogger().severe("There is no enclosing On Screen.");
				}
				return;
			}

			for (int i = enclosingPageIndex; i < contextStack.size(); i++) {
				UiScreenContext screenContext = contextStack.get(i);
				if (screenContext == null) {
					continue;
				}
				// The window is not refocused while a drag is in progress on it, nor for Appium IOSDriver
				// when it is already on that window
				if (screenContext.windowDetails != null && !screenContext.embeddedFrame
						&& (!isDragInProgress()
						|| !StringSupport.equals(screenContext.windowDetails.windowHandle, getWebDriver().getWindowHandle()))
						&& (runtimeBrowserContext == null || !runtimeBrowserContext.isMobile()
						|| !(getWebDriver() instanceof IOSDriver)
						|| !StringSupport.equals(screenContext.windowDetails.windowHandle, getWebDriver().getWindowHandle()))) {
					if(!StringSupport.equals(screenContext.windowDetails.windowHandle, getWebDriver().getWindowHandle())) {
						getWebDriver().switchTo().window(screenContext.windowDetails.windowHandle);
					}
					windowName = screenContext.windowDetails.windowName;
				}
				for (UiScreenSubContext subContext : screenContext.subContexts) {
					if (!(subContext instanceof UiFrameContext)) {
						continue;
					}
					UiFrameContext frameContext = (UiFrameContext) subContext;
					try {
						// With a positive delay, the sleep runs once per cache manager because the
						// flag is set before sleeping.
						if (needFrameLoadWait && CHROMEDRIVER_FRAME_LOAD_DELAY > 0
								&& !getWebElementCacheManager().isFrameWaitExecuted()) {
							try {
								getWebElementCacheManager().setFrameWaitExecuted(true);
								runtimeConfiguration.getTestLogger().info("Doing sleep for chrome dodgy versions frame wait issue");
								Thread.sleep(CHROMEDRIVER_FRAME_LOAD_DELAY);
							} catch (InterruptedException e) {
								// do nothing
							}
						}
						if(frameContext.frameSelector instanceof WebElement) {
							getWebDriver().switchTo().frame((WebElement) frameContext.frameSelector);
						} else if(frameContext.frameSelector instanceof Integer) {
							getWebDriver().switchTo().frame(((Integer)frameContext.frameSelector).intValue());
						} else {
							getWebDriver().switchTo().frame(getWebDriver().findElement(By.xpath(frameContext.frameSelector.toString())));
						}

						// With no configured delay, a marker on the frame document's body makes
						// the 5-second sleep happen once per loaded frame document; a reloaded
						// frame has no marker and pays again.
						if (needFrameLoadWait && CHROMEDRIVER_FRAME_LOAD_DELAY <= 0) {
							// mark the frame's document so that the sleep is only done once per document
							String jsToExecute = "return document && document.body ? " +
									"document.body.__provarFrameLoadWorkaround : 'false';";
							Object jsReturnVal =
									((JavascriptExecutor) getWebDriver()).executeScript(jsToExecute);
							if (!"true".equals(jsReturnVal)) {
								try {
									runtimeConfiguration.getTestLogger().info("Doing sleep for frame wait issue");
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									// do nothing
								}
								jsToExecute = "document.body.__provarFrameLoadWorkaround='true'";
								((JavascriptExecutor) getWebDriver()).executeScript(jsToExecute);
							}
						}

					} catch (WebDriverException wdEx) {
						// the frame could not be switched to, so remove it and any frames after it
						for (int j = screenContext.subContexts.size() - 1; j >= 0; --j) {
							UiScreenSubContext removedFrameContext = screenContext.subContexts.remove(j);
							if (removedFrameContext == frameContext) {
								break;
							}
						}
						break;

					}
					lastFrameContext = frameContext;
				}
			}
		}

		if (lastFrameContext != null && lastFrameContext.frameSelector != null) {
			runtimeConfiguration.getTestLogger().info("Switched focus to frame.  Window: "
					+ windowName + ", Selector: " + lastFrameContext + ", URL: " + getCurrentUrl());
		} else {
			runtimeConfiguration.getTestLogger().info("Switched focus to " + windowName + " window."
					+ "  URL: " + getCurrentUrl());
		}
	}

	/**
	 * Clears the frame lists of the innermost Page context and every context above it; when no
	 * Page is on the stack, all contexts are cleared. Unlike switchToCurrentFrame, an
	 * embedded-frame Page also stops the search here.
	 */
	public void resetCurrentFrames() {
		getWebDriver().switchTo().defaultContent();
		int enclosingPageIndex = contextStack.size() - 1;
		for (; enclosingPageIndex >= 0; enclosingPageIndex--) {
			UiScreenContext ctx = contextStack.get(enclosingPageIndex);
			if (ctx.contextType == ScreenContextType.Page) {
				break;
			}
		}
		for (int i = Math.max(enclosingPageIndex, 0); i < contextStack.size(); i++) {
			UiScreenContext screenContext = contextStack.get(i);
			if (screenContext == null) {
				continue;
			}
			screenContext.subContexts.clear();
		}
	}

	public UiScreenContext getCurrentScreenContext() {
		if (contextStack.isEmpty()) {
			return null;
		}
		return contextStack.peek();
	}

	public UiScreenContext getBaseScreenContext() {
		if (contextStack.isEmpty()) {
			return null;
		}
		return contextStack.get(0);
	}

	/**
	 * Records the frame current at opening time in the new context.
	 */
	public UiScreenContext openPageContext(IRuntimeConfiguration runtimeConfiguration, String name) {
		runtimeConfiguration.getTestLogger()
				.info("Opening Page context.  Name: " + name + ", data: null, frame: " + currentFrame);
		return contextStack.push(new UiScreenContext(ScreenContextType.Page, name, null, currentFrame));
	}

	public UiScreenContext openPageContext(IRuntimeConfiguration runtimeConfiguration, String name, Object pageObject,
			UiWindowDetails windowLocator) {
		runtimeConfiguration.getTestLogger().info(
				"Opening Page context.  Name: " + name + ", data: " + pageObject + ", frame: " + currentFrame);
		return contextStack
				.push(new UiScreenContext(ScreenContextType.Page, name, pageObject, windowLocator, currentFrame));
	}

	/**
	 * The popped entry is removed even when the check finds it does not match, so a mismatch is
	 * logged but not repaired; on an empty stack peek throws EmptyStackException.
	 */
	public UiScreenContext closePageContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data) {
		UiScreenContext entry = contextStack.peek();
		runtimeConfiguration.getTestLogger().info(
				"Closing Page context.  Name: " + name + ", data: " + data + ", frame: " + currentFrame);

		entry = contextStack.pop();
		checkExpectedContextStackEntry(runtimeConfiguration, entry, ScreenContextType.Page, name, data);
		currentFrame = null;
		return entry;
	}

	/**
	 * Row contexts carry no window and no frame; they record the parent's frame depth and the path
	 * to the enclosing page.
	 */
	public UiScreenContext openRowContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data,
			int parentScreenContextFrameDepth, String pathToEnclosingPage) {
		UiScreenContext result =
				new UiScreenContext(ScreenContextType.Row, name, data, null, null, parentScreenContextFrameDepth);
		result.pathToEnclosingPage = pathToEnclosingPage;
		contextStack.push(result);
		return result;
	}

	/**
	 * Pops whatever is on top, then only logs if it is not the expected Row.
	 */
	public UiScreenContext closeRowContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data) {
		UiScreenContext entry = contextStack.pop();
		checkExpectedContextStackEntry(runtimeConfiguration, entry, ScreenContextType.Row, name, data);
		return entry;
	}

	public UiScreenContext openWindowContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data) {
		runtimeConfiguration.getTestLogger()
				.info("Opening Window context.  Name: " + name + ", data: " + data);
		return contextStack.push(new UiScreenContext(ScreenContextType.Window, name, data, currentFrame));
	}

	/**
	 * Returns the nearest Window context, or the nearest context of any type that carries window
	 * details.
	 */
	public UiScreenContext getContainingWindowContext(IRuntimeConfiguration runtimeConfiguration) {
		if (contextStack.isEmpty()) {
			return null;
		}
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext entry = contextStack.get(i);
			if (entry.contextType == ScreenContextType.Window || entry.windowDetails != null) {
				return entry;
			}
		}
		return null;
	}

	// Returns all contexts where contextType is Window.  There are scenarios
	// where there could be multiple Window contexts where there is a container slot
	// with a window facet.
	public List<UiScreenContext> getContainingWindowContexts(IRuntimeConfiguration runtimeConfiguration) {
		// Contexts are visited from the bottom of the stack, so the list runs outermost first.
		List<UiScreenContext> result = new ArrayList<UiScreenContext>();
		if (contextStack.isEmpty()) {
			return result;
		}
		for (UiScreenContext entry : contextStack) {
			if (entry.contextType == ScreenContextType.Window) {
				result.add(entry);
			}
		}
		return result;
	}

	public UiScreenContext getContainingPageContext(IRuntimeConfiguration runtimeConfiguration) {
		if (contextStack.isEmpty()) {
			return null;
		}
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext entry = contextStack.get(i);
			if (entry.contextType == ScreenContextType.Page) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Collects only the unbroken run of Row contexts at the top, outermost first: [Page, Row1,
	 * Row2] gives [Row1, Row2], and [Row1, Page, Row2] gives [Row2].
	 */
	public List<UiScreenContext> getInScopeRowContexts(IRuntimeConfiguration runtimeConfiguration) {
		List<UiScreenContext> result = new ArrayList<UiScreenContext>();
		if (contextStack.isEmpty()) {
			return result;
		}
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext sc = contextStack.get(i);
			if (sc.contextType != ScreenContextType.Row) {
				break;
			}
			result.add(0, sc);
		}
		return result;
	}

	private void checkExpectedContextStackEntry(IRuntimeConfiguration runtimeConfiguration, UiScreenContext entry,
			ScreenContextType expectedType, String expectedName, Object expectedData) {
		// Type and name are compared; the data object is only printed.
		if (entry.contextType != expectedType || !StringSupport.equals(expectedName, entry.name)) {
			runtimeConfiguration.getTestLogger().severe("The Screen Context Stack is out-of-sync."
					+ "  Expected type: " + expectedType + ", expected name: " + expectedName
					+ ", expected instance: " + expectedData + ", actual type: " + entry.contextType
					+ ", actual name: " + entry.name + ", actual instance: " + entry.data);
		}
	}

	@Override
	public String pageObjectFileChanged(File name) {
		// Runs under the test execution mutex, so reloading cannot overlap test steps that use the
		// same context stack.
		synchronized (((ITestExecutionContext) runtimeConfiguration).getTestExecutionMutex()) {
			pageObjectClassLoader = null;

			// The file path becomes a class name: "<project>/bin/pageobjects/Home.class" loses the
			// bin prefix to "/pageobjects/Home.class", separators turn into dots, and the leading
			// dot and ".class" suffix are removed, giving "pageobjects.Home".
			String pageObjectPath = name.getAbsolutePath();
			File binFolder = new File(runtimeConfiguration.getTestProjectPath(), "bin");
			String binPath = binFolder.getAbsolutePath();
			if (pageObjectPath.startsWith(binPath)) {
				pageObjectPath = pageObjectPath.substring(binPath.length());
			}

			String pageObjectClassName = pageObjectPath.replace(File.separatorChar, '.');
			if (pageObjectClassName.length() > 0 && pageObjectClassName.charAt(0) == '.') {
				pageObjectClassName = pageObjectClassName.substring(1);
			}
			if (pageObjectClassName.endsWith(".class")) {
				pageObjectClassName = pageObjectClassName.substring(0, pageObjectClassName.length() - 6);
			}

			Class newPageObjectClass;
			try {
				newPageObjectClass = getPageObjectClassLoader().loadClass(pageObjectClassName);
			} catch (ClassNotFoundException cnfe) {
				// A class that cannot be loaded is reported back by name without any refresh.
				return pageObjectClassName;
			}

			Set<Class> innerClassesSet = new LinkedHashSet<Class>();
			findAllInnerClasses(newPageObjectClass, innerClassesSet);

			// Nested classes are refreshed before the outer class, deepest first, in the order
			// findAllInnerClasses recorded them.
			for (Class innerClass : innerClassesSet) {
				updateScreenContextWithRefreshedPO(innerClass);
			}

			updateScreenContextWithRefreshedPO(newPageObjectClass);

			return pageObjectClassName;
		}
	}

	/**
	 * Depth-first: each nested class's own nested classes are added before it, and the
	 * LinkedHashSet keeps that order.
	 */
	private void findAllInnerClasses(Class pageObjectClass, Set<Class> innerClassesSet) {

		Class[] innerClasses = pageObjectClass.getDeclaredClasses();
		if (CollectionSupport.isNullOrEmpty(innerClasses)) {
			return;
		}

		for (Class innerClass : innerClasses) {
			if (innerClass.getName().contains("$")) {
				findAllInnerClasses(innerClass, innerClassesSet);
				innerClassesSet.add(innerClass);
			}
		}
	}

	/**
	 * One instanceMap is shared across all contexts in this pass, so an object referenced from
	 * several contexts maps to the same replacement.
	 */
	private void updateScreenContextWithRefreshedPO(Class pageObjectClassToUpdate) {
		runtimeConfiguration.getTestLogger().info("Refreshing PageObject.  Id: " + pageObjectClassToUpdate.getName());

		Map<Integer, Object> instanceMap = new HashMap<Integer, Object>();
		for (UiScreenContext screenContext : contextStack) {
			if (screenContext.data == null) {
				continue;
			}
			Object replacement = refreshPageObject(instanceMap, pageObjectClassToUpdate, screenContext.data, "");
			if (replacement != null) {
				screenContext.data = replacement;
			}
		}
	}

	/**
	 * Only objects whose class is under "pageobjects.", one of the named proxy types, or a simple
	 * name containing "$$" are examined; anything else is returned unchanged. Objects already seen
	 * are reused by identity hash. A proxy of the changed class is refreshed first. An object of
	 * another class has its fields patched in place recursively; an object of the changed class is
	 * cloned into a new instance.
	 */
	private Object refreshPageObject(Map<Integer, Object> instanceMap, Class newPageObjectClass, Object candidate,
			String indent) {
		if (candidate == null) {
			return null;
		}

		Object newInstance;
		Class<?> candidateClass = candidate.getClass();

		if (candidate instanceof ICachesPageObjects) {
			ICachesPageObjects cachesPageObjects = (ICachesPageObjects) candidate;
			cachesPageObjects.clearPageObjectCache();
		}

		if ((candidateClass.getCanonicalName() != null
				&& candidateClass.getCanonicalName().startsWith("pageobjects."))
				|| candidateClass.getSimpleName().equals("PageObjectFrameProxy")
				|| candidateClass.getSimpleName().equals("PageObjectTableProxy")
				|| candidateClass.getSimpleName().equals("PageObjectBlockProxy")
				|| candidateClass.getSimpleName().equals("PageObjectLogicalRowProxy")
				|| candidateClass.getSimpleName().equals("PageObjectRowProxy")
				|| candidateClass.getSimpleName().contains("$$")) {
			// instances already processed are looked up by identity hash code so that
			// multiple references to the same object get the same replacement

			int candidateHashCode = System.identityHashCode(candidate);
			// Repeat references in the same pass get the replacement made the first time.
			newInstance = instanceMap.get(candidateHashCode);
			if (newInstance != null) {
				return newInstance;
			}

			if (candidate instanceof IProxiesPageObject) {
				IProxiesPageObject proxiesPageObject = (IProxiesPageObject) candidate;
				Class proxiedPageObjectClass = proxiesPageObject.getProxiedPageObjectClass();
				if (newPageObjectClass.getName().equals(proxiedPageObjectClass.getName())) {
					newInstance = proxiesPageObject.refreshPageObjectProxy(newPageObjectClass);
					candidateClass = newPageObjectClass;
				}
			}

			if (!newPageObjectClass.getName().equals(candidateClass.getName())) {
				// The candidate is recorded before its fields are walked, so a field pointing back
				// to it resolves to the candidate and the recursion ends.
				instanceMap.put(candidateHashCode, candidate);

				// refresh the candidate's field values, including those of its superclasses
				for (Class existingClass = candidateClass; existingClass != null; existingClass =
						existingClass.getSuperclass()) {
					for (Field existingField : existingClass.getDeclaredFields()) {

						Object existingValue = null;
						existingField.setAccessible(true);
						try {
							existingValue = existingField.get(candidate);
						} catch (Exception field) {
							runtimeConfiguration.getTestLogger()
									.warning("Failed to populate field.  Reason: Failed to get existing value.  "
											+ "Object.Field name: " + existingClass.getName() + '.' + existingField.getName()
											+ ", Cause: " + MessageSupport.getExceptionClassesAndMessages(field));
							continue;
						}
						Object newValue =
								refreshPageObject(instanceMap, newPageObjectClass, existingValue, indent + "--");
						if (newValue != existingValue) {
							try {
								existingField.set(candidate, newValue);
							} catch (Exception field) {
								runtimeConfiguration.getTestLogger()
										.warning("Failed to populate field.  Reason: Failed to set new value.  "
												+ "Object.Field name: " + existingClass.getName() + '.'
												+ existingField.getName() + ", Cause: " +
												MessageSupport.getExceptionClassesAndMessages(field));
								continue;
							}
						}
					}
				}
				// Patched in place, so the caller keeps the same object.
				newInstance = candidate;
			} else {
				// newInstance is the refreshed proxy result when there was one, and otherwise
				// null, which makes clonePageObject construct a fresh object.
				newInstance = clonePageObject(instanceMap, newPageObjectClass, newInstance, candidate, indent + "--");
				if (newInstance != null) {
					instanceMap.put(candidateHashCode, newInstance);
				}
			}
		} else {
			newInstance = candidate;
		}
		return newInstance;
	}

	/**
	 * Builds the new object through a constructor taking WebDriver, else a no-arg one, returning
	 * the existing object when neither works. setPageFactory must have been called, since
	 * pageFactory initializes the new object before copying. Fields with the same name and type
	 * name are then copied level by level while both classes' canonical names match, with each
	 * value itself refreshed.
	 */
	private Object clonePageObject(Map<Integer, Object> instanceMap, Class newPageObjectClass, Object newPageObject,
			Object existingPageObject, String indent) {
		if (newPageObject == null) {
			try {
				Constructor ctor = newPageObjectClass.getConstructor(WebDriver.class);
				newPageObject = ctor.newInstance(getWebDriver());
			} catch (NoSuchMethodException nsme) {
				try {
					Constructor ctor = newPageObjectClass.getConstructor();
					newPageObject = ctor.newInstance();
				} catch (NoSuchMethodException nsme1) {
					runtimeConfiguration.getTestLogger().warning(
							"Failed to clone PageObject - original will be used.  Reason: The Page Object must have a no-arg or WebDriver constructor");
					return existingPageObject;
				} catch (Exception expt) {
					runtimeConfiguration.getTestLogger().warning(
							"Failed to clone PageObject - original will be used.  Reason: Failed to invoke constructor.  Cause: "
									+ MessageSupport.getExceptionClassesAndMessages(expt));
					return existingPageObject;
				}
			} catch (Exception expt) {
				runtimeConfiguration.getTestLogger().warning(
						"Failed to clone PageObject - original will be used.  Reason: Failed to invoke constructor.  Cause: "
								+ MessageSupport.getExceptionClassesAndMessages(expt));
				return existingPageObject;
			}
		}

		// populate PageFactory fields.  We have to do this here because we're going to copy the field values from
		// the existing PageObject.
		SearchContext searchContext = SeleniumSupport.inferSearchContext(webDriver, existingPageObject);
		pageFactory.initialisePageObject(this, searchContext, newPageObject);

		// grab all field values from existing PO and populate new PO with them
		Class existingClass = existingPageObject.getClass();
		Class newClass = newPageObject.getClass();
		while (existingClass != null && newClass != null && existingClass.getCanonicalName()
				.equals(newClass.getCanonicalName())) {
			for (Field existingField : existingClass.getDeclaredFields()) {
				// Interceptor fields of generated subclasses are not copied.
				if ("net.sf.cglib.proxy.MethodInterceptor".equals(existingField.getType().getName())) {
					// ignore Enhancer cglib stuff;
					continue;
				}
				Field newField;
				try {
					newField = newClass.getDeclaredField(existingField.getName());
				} catch (NoSuchFieldException nsfe) {
					continue;
				}

				if (!existingField.getType().getCanonicalName()
						.equals(newField.getType().getCanonicalName())) {
					continue;
				}

				Object existingValue = null;
				existingField.setAccessible(true);
				try {
					existingValue = existingField.get(existingPageObject);
				} catch (Exception field) {
					runtimeConfiguration.getTestLogger()
							.warning("Failed to populate field.  Reason: Failed to get existing value.  "
									+ "Field name: " + existingField.getName() + ", Cause: " +
									MessageSupport.getExceptionClassesAndMessages(field));
					continue;
				}
				Object newValue =
						refreshPageObject(instanceMap, newPageObjectClass, existingValue, indent + "--");
				// Unchanged values are skipped, leaving whatever the page factory put in that
				// field.
				if (newValue == existingValue) {
					continue;
				}
				newField.setAccessible(true);
				try {
					newField.set(newPageObject, newValue);
				} catch (Exception field) {
					runtimeConfiguration.getTestLogger()
							.warning("Failed to populate field.  Reason: Failed to set new value.  "
									+ "Field name: " + existingField.getName() + ", Cause: " +
									MessageSupport.getExceptionClassesAndMessages(field));
					continue;
				}
			}

			existingClass = existingClass.getSuperclass();
			newClass = newClass.getSuperclass();
		}

		return newPageObject;
	}

	/**
	 * The loader searches the project's bin directory, its lib directory and every jar in lib,
	 * with the test execution context's class loader as parent. If a URL cannot be formed, this
	 * class's own loader is returned and nothing is cached, so the next call tries again.
	 */
	public ClassLoader getPageObjectClassLoader() {
		if (pageObjectClassLoader == null) {
			ITestExecutionContext testExecutionContext = (ITestExecutionContext) runtimeConfiguration;
			File projectBin = new File(runtimeConfiguration.getTestProjectPath(), "bin");
			File libDirectory = new File(runtimeConfiguration.getTestProjectPath(), "lib");

			try {
				List<URL> urlsToAdd = new ArrayList<URL>();
				urlsToAdd.add(projectBin.toURI().toURL());
				urlsToAdd.add(libDirectory.toURI().toURL());

				for (File jarPath : FileSupport.findAllFilesWithExtension(libDirectory, ".jar")) {
					urlsToAdd.add(jarPath.toURI().toURL());
				}

				pageObjectClassLoader = new PageObjectClassLoader(urlsToAdd.toArray(new URL[urlsToAdd.size()]),
						testExecutionContext.getClassLoader());
			} catch (MalformedURLException mue) {
				runtimeConfiguration.getTestLogger()
						.severe("Failed to create Page Object class loader.  Project Bin: "
								+ projectBin.getAbsolutePath() + ", cause: " +
								MessageSupport.getExceptionClassesAndMessages(mue));
				return getClass().getClassLoader();
			}
		}
		return pageObjectClassLoader;
	}

	public void setPageFactory(IPageFactory pageFactory) {
		this.pageFactory = pageFactory;
	}

	/**
	 * The script gives null when the tracker has not been installed, otherwise the pending request
	 * list, or a single "jQuery.active=N" entry when only jQuery reports activity. A non-list
	 * result makes the tracker get installed and the query run again; null is returned when
	 * installation fails.
	 */
	public List<String> getPendingXmlHttpRequests() {
		// pending XMLHttpRequests, or the active jQuery.ajax count when there are none
		Object pendingRequests = executeScriptWithWorkarounds("return window.__provarPendingXMLHttpRequests === undefined ? null : "
				+ "(window.__provarPendingXMLHttpRequests.length > 0 ? window.__provarPendingXMLHttpRequests : "
				+ "(window.jQuery && window.jQuery.active != 0 ? ['jQuery.active=' + window.jQuery.active] : [])) ");
		if (pendingRequests instanceof List) {
			return (List<String>) pendingRequests;
		}
		if (!addPendingXmlHttpRequestTracker()) {
			return null;
		}
		return getPendingXmlHttpRequests();
	}

	/**
	 * Returns true at once when the tracker already answers with a list. Otherwise the script is
	 * chosen by the current screen context's "isSteelBrickPage" property, which requires a current
	 * screen context, flattened onto one line and run. True is returned once the script has run,
	 * whatever it returned.
	 */
	public boolean addPendingXmlHttpRequestTracker() {
		// pending XMLHttpRequests, or the active jQuery.ajax count when there are none
		Object openXMLHttpRequestCount = executeScriptWithWorkarounds("return window.__provarPendingXMLHttpRequests === undefined ? null : "
				+ "(window.__provarPendingXMLHttpRequests.length > 0 ? window.__provarPendingXMLHttpRequests : "
				+"(window.jQuery && window.jQuery.active != 0 ? ['jQuery.active='+window.jQuery.active]: [])) ");
		if (openXMLHttpRequestCount instanceof List) {
			return true;
		}

		// SteelBrick pages get their own version of the XMLHttpRequest tracker script

		boolean executionOnSteelBrickPage = false;
		if(getCurrentScreenContext().contextProperties != null) {
			executionOnSteelBrickPage = Boolean.valueOf((String) getCurrentScreenContext().contextProperties.get("isSteelBrickPage"));
		}

		String scriptPath = executionOnSteelBrickPage ?
				XMLHTTPREQUEST_STEELBRICK_SCRIPT_RESOURCE : XMLHTTPREQUEST_SCRIPT_RESOURCE;
		InputStream input = ProvarSeleniumDriver.class.getResourceAsStream(scriptPath);
		String script;
		try {
			script = FileSupport.readStreamAsString(input, FileSupport.UTF8);
			script = script.replace("\r", "").replace("\n", " ").replace("\t", " ");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		executeScriptWithWorkarounds(script);
		return true;
	}

	/**
	 * Returns null as soon as nothing pending is left after exclusions, otherwise the requests
	 * still pending when time runs out. A request is excluded when it contains any non-null
	 * exclude entry. timeoutSecs * 1000 is computed in int, so values above 2147483 wrap before
	 * widening.
	 */
	public List<String> waitForPendingRequestsToComplete(String context, int timeoutSecs, long intervalMs,
			long initialDelayMs, String[] excludeUrls) {
		if (initialDelayMs > 0) {
			try {
				Thread.sleep(initialDelayMs);
			} catch (InterruptedException e) {
				//do nothing for now
			}
		}
		long timeoutMs = timeoutSecs * 1000;
		long startUtc = System.currentTimeMillis();
		while (true) {
			List<String> pendingRequests = getPendingXmlHttpRequests();
			List<String> notExcludedPendingRequests;

			if (CollectionSupport.isNullOrEmpty(pendingRequests) || CollectionSupport.isNullOrEmpty(excludeUrls)) {
				notExcludedPendingRequests = pendingRequests;
			} else {
				// there are pending requests and some urls are excluded
				notExcludedPendingRequests = new ArrayList<String>();
				// check if there are pending requests that are not excluded
				for (String pendingRequest : pendingRequests) {
					boolean excluded = false;
					for (String excludeUrl : excludeUrls) {
						if (excludeUrl == null) {
							continue;
						}
						if (pendingRequest.contains(excludeUrl)) {
							excluded = true;
							break;
						}
					}
					if (!excluded) {
						notExcludedPendingRequests.add(pendingRequest);
					}
				}
			}

			if (CollectionSupport.isNullOrEmpty(notExcludedPendingRequests)) {
				return null;
			}

			// Each sleep is the interval or the time left, whichever is smaller; e.g. a 2-second
			// timeout with a 500 ms interval polls four times, and the loop ends once no time
			// remains.
			long sleepMs = Math.min(intervalMs,
					(timeoutMs - (System.currentTimeMillis() - startUtc)));
			if (sleepMs <= 0) {
				return notExcludedPendingRequests;
			}
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException interP) {
				// do nothing here
			}
		}
	}

	/**
	 * Includes the tag plus the value attribute, visible text and href when non-empty; each
	 * attribute or text read is another driver call, so logging this for an element costs several
	 * round trips.
	 */
	public static String toString(WebElement webElement) {
		if (webElement == null) {
			return "null";
		}
		String valueAttr = webElement.getAttribute("value");
		String hrefAttr = webElement.getAttribute("href");
		String text = webElement.getText();
		String valueString = "WebElement [tag: " +
				webElement.getTagName() +
				(StringSupport.isNullOrEmpty(valueAttr) ? "" : ", text: " + valueAttr) +
				(StringSupport.isNullOrEmpty(text) ? "" : ", text: " + text) +
				(StringSupport.isNullOrEmpty(hrefAttr) ? "" : ", href: " + hrefAttr) +
				"]";
		return valueString;
	}

	/**
	 * Returns null when the driver cannot run JavaScript, and an empty list when the window has
	 * closed. In authoring mode, scripts without double quotes are run through an in-page helper
	 * when it is present, after a one-time probe; the script is placed inside a double-quoted
	 * string literal, which is why scripts containing double quotes go the ordinary way.
	 */
	private Object executeScriptWithWorkarounds(String script, Object... args) {

		if (!(getWebDriver() instanceof JavascriptExecutor)) {
			return null;
		}
		Object result = null;
		JavascriptExecutor javascriptExecutor = (JavascriptExecutor) getWebDriver();

		// in test authoring mode scripts may have to run through the Chrome plugin
		try {
			if (inTestAuthoringMode()) {
				if (script.indexOf('"') < 0) { // only for scripts without double quotes
					if (scriptsExecutingInPowPlugin == null) {
						try {
							Object powDefined = javascriptExecutor.executeScript(
									"return Pow && Pow.prototype.executeScriptInPageUnderTest ? 'true' : 'false'");
							scriptsExecutingInPowPlugin = "true".equals(powDefined);
							runtimeConfiguration.getTestLogger().info(
									"Testing where javascript is being executed in Chrome plugin's context.  scriptsExecutingInPowPlugin: "
											+ scriptsExecutingInPowPlugin);
						} catch (Exception ex) {
							scriptsExecutingInPowPlugin = false;
							runtimeConfiguration.getTestLogger().info(
									"Failed to test where javascript is being executed in Chrome plugin's context - assuming false.  scriptsExecutingInPowPlugin: "
											+ scriptsExecutingInPowPlugin + ", cause: " + ex.getMessage());
						}
					}
					if (scriptsExecutingInPowPlugin) {
						script = "window === undefined ? null :window._pow.executeScriptInPageUnderTest(\"" + script + "\", arguments);";
						result = javascriptExecutor.executeAsyncScript(script, args);
						return result;
					}
				}
			}
			result = javascriptExecutor.executeScript(script, args);
		} catch (NoSuchWindowException nswEx) {
			// cant get any results from JavaScript when the window is closed
			runtimeConfiguration.getTestLogger().info("Window is closed where background script is running.");
			result = new ArrayList<String>();

		}
		return result;
	}

	/**
	 * True only for a test execution context whose run mode is TestAuthoring.
	 */
	private boolean inTestAuthoringMode() {
		ITestExecutionContext tec =
				this.runtimeConfiguration instanceof ITestExecutionContext ?
						(ITestExecutionContext) this.runtimeConfiguration : null;
		if (tec != null && tec.getRunMode() == RunMode.TestAuthoring) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the nearest context data, from the top of the stack down, that is an instance of the
	 * given class, or null.
	 */
	public Object findEnclosingInstanceWithClass(Class<?> enclosingClass) {
		for (int i = contextStack.size() - 1; i >= 0; i--) {
			UiScreenContext screenContext = contextStack.elementAt(i);
			if (screenContext.data != null && enclosingClass.isAssignableFrom(screenContext.data.getClass())) {
				return screenContext.data;
			}
		}
		return null;
	}

	/**
	 * Parsed from "host|username|password": the host is turned into a regex by escaping dots and
	 * turning "*" into ".*", so "*.test" becomes ".*\.test". The password takes the rest of the
	 * string, further bars included.
	 */
	public static class AuthenticationRule {
		public String host; // regex
		public String username;
		public String password;

		private int parsePos = 0;

		public AuthenticationRule(String string) {
			this.host = toRegex(parseNext(string, false));
			this.username = parseNext(string, false);
			this.password = parseNext(string, true);
		}

		private String toRegex(String regex) {
			if (regex == null) {
				return regex;
			}
			regex = regex.replace(".", "\\.").replace("*", ".*");
			return regex;
		}

		/**
		 * Reads up to the next bar, or to the end for the password. A missing bar sets parsePos to
		 * -1, so this and every later field are null; e.g. "h" alone gives a null host, username
		 * and password.
		 */
		private String parseNext(String string, boolean toEnd) {
			if (parsePos < 0 || parsePos >= string.length()) {
				return null;
			}
			int nextPos = toEnd ? string.length() : string.indexOf('|', parsePos);
			if (nextPos < 0) {
				parsePos = -1;
				return null;
			}
			String result = string.substring(parsePos, nextPos);
			parsePos = nextPos + 1;
			return result;
		}
	}

	public String getCurrentUrl() {
		if (!currentContextSupportsJavascript()) {
			return null;
		}
		// The URL is read from window.location.href, so inside a frame it is the frame's address.
		Object currentUrl = ((JavascriptExecutor) getWebDriver()).executeScript("return window.location.href");
		return currentUrl == null ? null : currentUrl.toString();
	}

	/**
	 * For browsers other than IE and Safari, the first navigation matching a rule gets
	 * "username:password@" put before the host, with the password URL-encoded. java.net.URL
	 * brackets a host that contains a colon, as it would an IPv6 address, so the brackets are
	 * stripped from the result. A URL that cannot be parsed is returned unchanged.
	 */
	protected String handleBasicAuthenticationPreNavigation(String toUrlString) {

		if (getWebDriver() instanceof InternetExplorerDriver ||
				getWebDriver() instanceof SafariDriver) {
			return toUrlString;
		}

		if (!(this.runtimeConfiguration instanceof ITestExecutionContext)) {
			return toUrlString;
		}
		AuthenticationRule matchedRule = getAuthenticationRuleForUrl(toUrlString);
		if (matchedRule == null) {
			return toUrlString;
		}
		if (appliedAuthenticationRules != null && appliedAuthenticationRules.contains(matchedRule)) {
			return toUrlString; // don't apply again
		}

		URL modifiedUrl;
		try {
			URL toUrl = new URL(toUrlString);
			modifiedUrl = new URL(toUrl.getProtocol(),
					matchedRule.username + ':' + URLEncoder.encode(matchedRule.password) + '@' + toUrl.getHost(),
					toUrl.getPort(), toUrl.getFile());
		} catch (MalformedURLException mfuEx) {
			this.runtimeConfiguration.getTestLogger()
					.info("Failed to parse current URL for HTTP Authentication.  currentUrl: " + toUrlString);
			return toUrlString;
		}

		// each rule is only applied once

		if (appliedAuthenticationRules == null) {
			appliedAuthenticationRules = new ArrayList<AuthenticationRule>();
		}
		appliedAuthenticationRules.add(matchedRule);

		return modifiedUrl.toExternalForm().replace("[", "").replace("]", "");
	}

	/**
	 * IE only: after navigation, a matching rule's credentials answer the authentication prompt.
	 * The rule is marked applied even when no prompt was showing or the answer failed.
	 */
	protected void handleBasicAuthenticationPostNavigation(String currentUrlString) {
		if (!(getWebDriver() instanceof InternetExplorerDriver)) {
			return;
		}
		if (!(this.runtimeConfiguration instanceof ITestExecutionContext)) {
			return;
		}
		AuthenticationRule matchedRule = getAuthenticationRuleForUrl(currentUrlString);
		if (matchedRule == null) {
			return;
		}
		if (appliedAuthenticationRules != null && appliedAuthenticationRules.contains(matchedRule)) {
			return; // don't apply again
		}

		this.runtimeConfiguration.getTestLogger().info("Attempting to log on with Basic HTTP Authentication for host");
		try {
			Alert alert = getWebDriver().switchTo().alert();
			alert.authenticateUsing(new UserAndPassword(matchedRule.username, matchedRule.password));
		} catch (NoAlertPresentException e) {
			// no authentication prompt is showing
		} catch (WebDriverException wdEx) {
			this.runtimeConfiguration.getTestLogger().severe("Unexpected exception doing Basic Authentication.  Cause: " +
					MessageSupport.getExceptionClassesAndMessages(wdEx));
		}

		// each rule is only applied once

		if (appliedAuthenticationRules == null) {
			appliedAuthenticationRules = new ArrayList<AuthenticationRule>();
		}
		appliedAuthenticationRules.add(matchedRule);
	}

	/**
	 * Rules are read once, in the order of the named values, skipping values that are not strings.
	 * The first rule whose host is empty, or whose pattern matches the entire URL string (protocol
	 * and path included), wins.
	 */
	private AuthenticationRule getAuthenticationRuleForUrl(String currentUrl) {
		ITestExecutionContext testExecutionContext = (ITestExecutionContext) runtimeConfiguration;
		if (authenticationRules == null) {
			authenticationRules = new ArrayList<AuthenticationRule>();
			Object _httpAuthObj = testExecutionContext.getValue("_httpAuth", null);
			if (_httpAuthObj != null && _httpAuthObj instanceof INamedValueListValue) {
				INamedValueListValue _httpAuthNvlv = (INamedValueListValue) _httpAuthObj;
				for (INamedValue nv : _httpAuthNvlv.getNamedValues()) {
					String valueString = BaseModelSupport.getStringValue(nv.getValue());
					if(valueString == null) {
						continue;
					}
					AuthenticationRule rule = new AuthenticationRule(valueString);
					authenticationRules.add(rule);
				}
			}
		}

		for (AuthenticationRule rule : authenticationRules) {
			if (StringSupport.isNullOrEmpty(rule.host)
					|| currentUrl.matches(rule.host)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 *
	 * @param webElement WebElement to find top left location for
	 * @param webElementSize optional, if null will do an extra HTTP request to get the element's size
	 * @param centerOfWebElement uses the center of the element instead of top left
	 * @return Point location of the element relative to the root document
	 */
	public Point getLocationRelativeToRootFrame(WebElement webElement, Dimension webElementSize, boolean centerOfWebElement) {

		// Starts from the element's location inside its own frame, then for each WebElement frame
		// of the current screen context, outermost first, scales by that frame's zoom and adds the
		// frame's offset. E.g. an element at (100, 50) inside a frame at (20, 30) scaled 0.5 gives
		// (70, 55). The driver is left focused inside the innermost frame.
		double scalingX = 1.0;
		double scalingY = 1.0;

		// Read before switching to the default content, while the driver is still inside the
		// element's frame.
		Point webElementLocation = webElement.getLocation();

		int resultX = webElementLocation.x;
		int resultY = webElementLocation.y;

		getWebDriver().switchTo().defaultContent();
		UiScreenContext screenContext = getCurrentScreenContext();

		if (screenContext != null && screenContext.subContexts != null) {

			for (UiScreenSubContext subContext : screenContext.subContexts) {
				if (!(subContext instanceof UiFrameContext)) {
					continue;
				}
				UiFrameContext frameContext = (UiFrameContext) subContext;
				if (!(frameContext.frameSelector instanceof WebElement)) {
					continue;
				}

				WebElement frameWebElement = (WebElement) frameContext.frameSelector;

				List<?> scaling = (List<?>)((JavascriptExecutor) this.webDriver).executeScript("var elem = arguments[0]; var bcr = elem.getBoundingClientRect(); return [bcr.left, bcr.top, bcr.width / elem.clientWidth, bcr.height / elem.clientHeight]", frameWebElement);
				int frameX = ((Number) scaling.get(0)).intValue();
				int frameY = ((Number) scaling.get(1)).intValue();
				scalingX = ((Number) scaling.get(2)).doubleValue();
				scalingY = ((Number) scaling.get(3)).doubleValue();

				// adjust for a scaled (zoomed) frame

				if (Math.abs(1.0 - scalingX) > 1.0e-5) {
					resultX = (int)(resultX * scalingX);
				}
				if (Math.abs(1.0 - scalingY) > 1.0e-5) {
					resultY = (int)(resultY * scalingY);
				}
				resultX += frameX;
				resultY += frameY;

				getWebDriver().switchTo().frame(frameWebElement);
			}
		}

		if (centerOfWebElement) {
			//for center, resultant point is
			//(result + width/2, result + height/2)
			if(webElementSize == null) {
				webElementSize = webElement.getSize();
			}

			// Half the width and height use integer division and are scaled by the last frame's
			// factor; e.g. width 41 at scale 1.0 adds 20.
			resultX = (int)(resultX + (webElementSize.width/2 * scalingX));
			resultY = (int)(resultY + (webElementSize.height/2 * scalingY));
		}
		return new Point(resultX ,resultY);
	}

	public Point getDragPosition() {
		return dragPosition;
	}

	public void setDragPosition(Point dragPosition) {
		this.dragPosition = dragPosition;
	}

	public Object getDragSource() {
		return dragSource;
	}

	public void setDragSource(Object dragSource) {
		this.dragSource = dragSource;
	}

	public Object getDragData() {
		return dragData;
	}

	public void setDragData(Object dragData) {
		this.dragData = dragData;
	}

	/**
	 * Any one of position, source or data being set counts as a drag in progress;
	 * switchToCurrentFrame then leaves the window it is on.
	 */
	public boolean isDragInProgress() {
		if (this.dragPosition == null && this.dragSource == null && this.dragData == null) {
			return false;
		}
		return true;
	}

	/**
	 * Adds an absolutely positioned div whose top-left corner is the center minus the radius; e.g.
	 * center (200, 100) with radius 10 gives top 90, left 190 and a 20 by 20 box.
	 */
	public void highlightPoint(Point dragCenter, int radius) {
		String js = "var highlightElem = document.createElement('div');"
				+ "highlightElem._pow = true;"
				+ "var hightlightWidth = 3;"
				+ "highlightElem.setAttribute('class', '_powHighlightField Frame');"
				+ "highlightElem.setAttribute('style', \"position: absolute;\"+\"top: " + (dragCenter.y - radius) + "px;\"+"
				+ "\"left: " + (dragCenter.x - radius) + "px;\"+"
				+ "\"width: " + (radius * 2) + "px; height: " + (radius * 2) + "px; z-index:20000\");"
				+ "document.body.appendChild(highlightElem);";

		JavascriptExecutor jsExec = (JavascriptExecutor)this.webDriver;
		jsExec.executeScript(js);

	}

	public boolean isTestAuthoringSession() {
		return testAuthoringSession;
	}

	public void setTestAuthoringSession(boolean testAuthoringSession) {
		this.testAuthoringSession = testAuthoringSession;
	}

	public IRuntimeBrowserContext getRuntimeBrowserContext() {
		return this.runtimeBrowserContext;
	}

	/**
	 * The parsed page source is cached in the resolution context; refresh skips the cache. A parse
	 * failure caches null, which looks like a miss, so the next call parses again.
	 */
	public Document getPageSourceDocument(IUiLocatorResolutionContext locatorResolutionContext, boolean refresh) {
		Document result = refresh ? null :
			(Document)locatorResolutionContext.getCachedValue("webDriver.pageSourceDocument");
		if(result != null) {
			return result;
		}

		try {
			result = XmlSupport.fromString(getWebDriver().getPageSource());
		} catch (Exception e) {
			// the page source could not be parsed
		}

		locatorResolutionContext.setCachedValue("webDriver.pageSourceDocument", result);
		return result;
	}

	/**
	 * The leading number of the chromedriverVersion capability is parsed with the default locale's
	 * NumberFormat, e.g. text starting 2.38 gives 2.38. A whole number comes back as a Long and is
	 * widened. Non-Chrome drivers and unparseable text give 0.
	 */
	public double getDriverVersion() {
		if (getWebDriver() instanceof ChromeDriver) {
			Capabilities capabilities = ((RemoteWebDriver) getWebDriver()).getCapabilities();
			Map<String, String> chrome = (Map<String, String>) capabilities.getCapability("chrome");
			NumberFormat numberFormat = NumberFormat.getInstance();
			try {
				Object version = numberFormat.parse(chrome.get("chromedriverVersion"));
				if(version instanceof Double) {
					return Double.valueOf(version.toString()).doubleValue();
				}

				if(version instanceof Long) {
					return ((Long)version).doubleValue();
				}
				return 0;
			} catch (ParseException | NumberFormatException non) {
				// unparseable version
			}
		}
		return 0;
	}
	
	/**
	 * Same parsing applied to the "version" capability; 0 means not Chrome or not parseable, which
	 * isFrameLoadWaitRequired treats as below 68.
	 */
	public double getBrowserVersion() {
		if (getWebDriver() instanceof ChromeDriver) {
			Capabilities capabilities = ((RemoteWebDriver) getWebDriver()).getCapabilities();
			String chromeVersion = (String)capabilities.getCapability("version");
			NumberFormat numberFormat = NumberFormat.getInstance();
			try {
				Object version = numberFormat.parse(chromeVersion);
				if(version instanceof Double) {
					return Double.valueOf(version.toString()).doubleValue();
				}

				if(version instanceof Long) {
					return ((Long)version).doubleValue();
				}
				return 0;
			} catch (ParseException | NumberFormatException non) {
				// unparseable version
			}
		}
		return 0;
	}

	/**
	 * Without a browser context, the wait's own default applies.
	 */
	public long getConfiguredWaitMs(UiConfiguredWait forWait) {
		if(runtimeBrowserContext != null) {
			return runtimeBrowserContext.getConfiguredWaitMs(forWait);
		}
		return forWait.getDefaultWaitMs();
	}
}
