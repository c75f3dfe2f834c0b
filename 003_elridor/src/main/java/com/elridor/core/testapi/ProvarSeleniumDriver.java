/*
 * Drives a Selenium WebDriver session for UI test steps and keeps the browser in step with a model
 * of the screen. The constructor picks a browser configuration service through OSGi, creates and
 * sizes the browser, sets timeouts and wraps the driver in an event-firing driver whose listener
 * logs commands and clears a page-load flag. Two stacks are kept in step with the browser: screen
 * contexts (pages, rows and windows, each holding frame sub-contexts) and window handles.
 * Capability checks, frame switching and window tracking all read these stacks from the top down.
 * Clicks and page-load waits run on helper threads that the test thread waits on with a limit,
 * followed by a document.readyState poll. Page object classes can be reloaded from the project's
 * bin and lib folders, and the live instances held in the context stack are rewritten in place.
 */
package com.elridor.core.testapi;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.ILogRecordParentManager;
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
import com.elridor.core.model.base.api.WebDriverType;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.ui.api.ClickMethod;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.model.ui.java.NullWebElement;
import com.elridor.core.model.ui.java.SeleniumSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.JsScriptSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.PlatformSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.java.IPageObjectFileListener;
import com.elridor.core.testapi.java.PageFactoryImpl;
import com.elridor.core.testapi.osgi.TestApiActivator;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.JavascriptException;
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
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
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
 * The one listener callback, pageObjectFileChanged, runs under the test execution mutex.
 * ClickerThread and WaiterThread read and write this instance's fields from their own threads. The
 * only lock they share with the test thread's readyState polls is clickPageLoadCheckSync.
 */
public class ProvarSeleniumDriver implements IPageObjectFileListener {

	/**
	 * Loaded by name through reflection in the constructor. If the class can't be loaded or
	 * constructed, construction stops and webDriver keeps the inner driver.
	 */
	public static final String EF_DRIVER_CLASS_NAME = "org.openqa.selenium.support.events.EventFiringWebDriver";
	public static final boolean TRACE_PAGEOBJECT_REFRESH = false;
	public static final boolean TRACE_CHROME_PROFILE_LOCKING = false;
	/**
	 * Read once at class initialisation from the system property, in milliseconds, with a default
	 * of 2000; a value that isn't an integer makes class initialisation fail with
	 * NumberFormatException. In switchToCurrentFrame a positive value gives a single sleep before
	 * the first frame switch. Zero or less switches to a 5 s sleep once per frame document,
	 * tracked by a marker on document.body.
	 */
	public static final int CHROMEDRIVER_FRAME_LOAD_DELAY;
	static {
		CHROMEDRIVER_FRAME_LOAD_DELAY = Integer.parseInt(System.getProperty("com.elridor.chromedriver.frameLoadDelay", "2000"));
	}
	public static final String CHROMEDRIVER_FRAME_LOAD_ISSUE_VERSIONS = System.getProperty("com.elridor.chromedriver.frameLoadIssueVersions", "2.34,2.35,2.36,2.37,2.38,2.39,2.40,2.41,2.43,2.44,2.45,2.46");
	/**
	 * Delay in ms before switching to a newly found window on Chrome while more than one handle is
	 * open, with a default of 5000. Zero or less turns it off.
	 */
	public static final int CHROMEDRIVER_DELAY_SWITCH_TO_WINDOW = Integer.parseInt(System.getProperty("com.elridor.chromedriver.delay.switchTowindow", "5000"));
	/**
	 * Shared by every instance: up to 100 script texts keyed by resource path, filled by
	 * getScriptFromResourceFile. Guava evicts entries once the size bound is reached.
	 */
	private static final Cache<String, String> scriptsCache = CacheBuilder.newBuilder().maximumSize(100).build();

	/**
	 * Class-relative paths with a leading slash, read with Class.getResourceAsStream in
	 * addPendingXmlHttpRequestTracker. The second path is used when the current screen context's
	 * isSteelBrickPage property is the string true.
	 */
	private static String XMLHTTPREQUEST_SCRIPT_RESOURCE = "/com/elridor/core/testapi/java/XmlHTTPRequest.js";
	private static String XMLHTTPREQUEST_STEELBRICK_SCRIPT_RESOURCE = "/com/elridor/core/testapi/java/XMLHTTPRequest-SteelBrick.js";

	/**
	 * Fallbacks for configured values of zero or less. 90000 ms gives getPageLoadTimeoutSecs() 90
	 * and 30000 ms gives getDefaultWaitTimeoutSecs() 30. doubleCheckPageLoad also falls back to 90
	 * s when the remaining page-load budget is used up.
	 */
	public static final long DefaultPageLoadTimeoutMs = 90000;
	public static final long DefaultDefaultWaitTimeoutMs = 30000;
	/**
	 * A negative sequence id makes updateWindowHandles write plain messages to the test logger.
	 * Zero or more routes them through LoggingSupport under that parent sequence.
	 */
	private static final int DEFAULT_LOG_SEQ_ID = -1;
	/**
	 * Pixels taken off the browser width in an authoring session when the configuration asks for
	 * the Chrome IDE adjustment: 441 on Windows and 449 elsewhere.
	 */
	private static long CHROME_IDE_WIDTH;
	static {
		if (PlatformSupport.isWindows()) {
			CHROME_IDE_WIDTH = 441;
		} else {
			CHROME_IDE_WIDTH = 449; // Different on non-Windows platforms
		}
	}

	/**
	 * Static counter shared by all instances and pre-incremented in the constructor. The first
	 * driver created passes 1 to the service, the second passes 2, and the counter isn't reset
	 * here.
	 */
	public static int subSessionId = 0;

	IRuntimeConfiguration runtimeConfiguration;
	ISelectedBrowserConfiguration browserConfiguration;
	/**
	 * The same object as runtimeConfiguration, cast in the constructor. A configuration that isn't
	 * an IUiRuntimeConfiguration fails there with ClassCastException.
	 */
	private IUiRuntimeConfiguration uiRuntimeConfiguration;

	/**
	 * Holds the EventFiringWebDriver once construction completes. Until then, or after an early
	 * return, it holds the raw or WebDriverWrapper driver, or null when no browser was created.
	 * Commands sent through this field reach the listener; getWebDriver() unwraps it.
	 */
	private WebDriver webDriver;
	private StackTraceThread stackTraceThread;
	private long scriptTimeoutMs;
	private long pageLoadTimeoutMs;
	private long defaultWaitTimeoutMs;
	/**
	 * Set to true by click() and waitForPageToLoad, and cleared only by the listener's afterScript
	 * for one probe script. waitForPageToLoad reads it after its first bounded wait to decide
	 * whether to start a second, unbounded wait.
	 */
	private boolean kickPending = false;
	/**
	 * When true, the listener's beforeScript returns early, onException logs nothing and
	 * StackTraceThread ends its loop.
	 */
	private boolean driverStopped = false;
	/**
	 * When true, the event listener logs each click, find, navigation and script through
	 * LoggingSupport.
	 */
	private boolean debug = false;
	/**
	 * null until executeScriptWithWorkarounds first probes for the Chrome plugin in an authoring
	 * session. After that the probe's answer is reused for every later script.
	 */
	private Boolean scriptsExecutingInPowPlugin = null;

	/**
	 * The frame last passed to switchToFrame. Page and window contexts record it when opened, and
	 * closePageContext clears it.
	 */
	private Object currentFrame;

	private String currentInteraction;

	private UiFacet currentFacet;
	private String nextScreenWindow;

	/**
	 * The top is the innermost context. Capability lookups, frame re-application and page object
	 * lookups scan it from the top down.
	 */
	private Stack<UiScreenContext> contextStack = new Stack<UiScreenContext>();
	/**
	 * Index 0 is the first window recorded, which is named main when the stack was empty. The top
	 * is the window most recently opened or named.
	 */
	private Stack<UiWindowDetails> windowHandles = new Stack<UiWindowDetails>();

	/**
	 * Built lazily by getPageObjectClassLoader. pageObjectFileChanged drops it so the next load
	 * sees recompiled classes.
	 */
	private URLClassLoader pageObjectClassLoader = null;
	/**
	 * Binds the fields of page objects that clonePageObject creates when classes are reloaded.
	 */
	private IPageFactory pageFactory = null;

	/**
	 * When true, the listener's onException skips its warning.
	 */
	private boolean dontLogExceptions;

	/**
	 * Held by the IE and Safari click path in ClickerThread and by doubleCheckPageLoad's
	 * condition, so a readyState poll waits until that click sequence has finished.
	 */
	private Object clickPageLoadCheckSync = new Object();

	/**
	 * Parsed once, on first need, from the _httpAuth test value. appliedAuthenticationRules
	 * records rules already used so that each rule is applied once for the life of this driver.
	 */
	private List<AuthenticationRule> authenticationRules;
	private List<AuthenticationRule> appliedAuthenticationRules;

	/**
	 * Created on the first call to getWebElementCacheManager. switchToCurrentFrame keeps its
	 * one-off frame-wait flag there.
	 */
	private WebElementCacheManagerImpl webElementCacheManager;

	/**
	 * Drag state. isDragInProgress is true while any of these three is non-null, which changes how
	 * switchToCurrentFrame treats window focus.
	 */
	private Point dragPosition;
	private Object dragSource;
	private Object dragData;
	/**
	 * Supplies the browser type checks, capability defaults and configured waits. It is null when
	 * creation failed and again after close(), which makes every isXxxDriver check answer false.
	 */
	private IRuntimeBrowserContext runtimeBrowserContext;
	/**
	 * The service that created runtimeBrowserContext. It is recorded by
	 * getRuntimeBrowserConfigurationService and asked to close the context in close().
	 */
	private IRuntimeBrowserConfigurationService currentService;
	private boolean testAuthoringSession;

	/**
	 * Scans the context stack from the top down and returns the first non-null web driver context
	 * name. When no context names one, the browser context's name is used, or null without a
	 * browser context. Example: [Page A naming x, Row r naming none] returns x.
	 */
	public String getContextToSwitch() {
		String contextName = null;
		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			contextName = screenContext.getUiWebDriverContextName();
			if (contextName != null) {
				return contextName;
			}
		}

		contextName = runtimeBrowserContext == null ? null : runtimeBrowserContext.getUiWebDriverContextName();
		return contextName;
	}

	/**
	 * Linear scan from index 0, so the oldest matching entry wins. A null handle matches nothing
	 * and gives null.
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
	 * Matches on the window name, which setWindowName can give to several entries. The oldest
	 * entry with that name is returned.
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
	 * Unlike getTopMostWindowDetails, this also returns null when the current context doesn't
	 * support windows.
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

	public String updateWindowHandles() {
		return updateWindowHandles(0, null, DEFAULT_LOG_SEQ_ID);
	}

	public String updateWindowHandles(long logSeqId) {
		return updateWindowHandles(0, null, logSeqId);
	}

	/**
	 * Reconciles the window stack with the browser's handles. It drops entries whose windows have
	 * closed and pushes one entry per unknown handle while switching focus to it. It then focuses
	 * the newest new window, else the previously focused one, else the first handle not known to
	 * be closed. closedHandles carries handles that failed across retries. Returns the top of the
	 * stack, which need not be the focused window, or null when windows aren't supported, an alert
	 * is open on the browsers listed, or the stack is empty.
	 */
	public String updateWindowHandles(int attempt, List<String> closedHandles, long logSeqId) {
		if (!currentContextSupportsWindows()) {
			return null;
		}

		String switchingToHandle = null;

		try {
			// On Firefox, IE, Safari and both Edge drivers, a successful switch to an alert means
			// one is open, and the method returns null with the stack untouched.
			// NoSuchWindowException here is ignored so that a closed focused window doesn't stop
			// the update.
			if (isFirefoxDriver() || isIEDriver() || isSafariDriver() || isEdgeLegacyDriver() || isEdgeDriver()) {
				// For these browsers, skip the update while an alert is open.
				try {
					getWebDriver().switchTo().alert();
					LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.windowHandleAlert");
					return null;
				} catch (NoAlertPresentException napEx) {
					// So far, so good...
				} catch (NoSuchWindowException nswEx) {
					// Carry on...
				}
			}

			// Firefox and Chrome with more than one open window get a fixed 2000 ms pause before
			// the handles are read. An interrupt just ends the pause.
			if ((isFirefoxDriver() || isChromeDriver()) && getWebDriver().getWindowHandles().size()>1) {
				if (logSeqId < 0) {
					// Short pause before reading the window handles when several windows are open.
					runtimeConfiguration.getTestLogger().info("Waiting for webdriver to get window handles...");
				} else {
					LoggingSupport.logDetail(runtimeConfiguration, logSeqId, "test.def.sf.conn.inProgress.waitingToGetWindowHandle");
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// never mind
				}
			}

			// Reading the focused handle throws when that window has closed. currentHandleInvalid
			// then forces a switch in the final step, and because it is tested first, the final
			// conditions don't call getWindowHandle() on the dead window.
			String currentHandle = null;
			boolean currentHandleInvalid = false;
			try {
				currentHandle = getWebDriver().getWindowHandle();
			} catch (Exception e) {
				runtimeConfiguration.getTestLogger().fine("Focused window closed ");
				currentHandleInvalid = true;
			}
			Set<String> latestHandles = getWebDriver().getWindowHandles();

			// Remove any closed windows...
			for (int i=windowHandles.size()-1; i>=0; i--) {
				// The loop runs from the top down so that remove(i) only shifts entries already
				// visited. Each dropped handle is added once to closedHandles, created on demand,
				// so it can't become firstHandle. A dropped current handle is cleared so the
				// fallback moves on.
				UiWindowDetails existingHandle = windowHandles.get(i);
				if (!latestHandles.contains(existingHandle.windowHandle)) {
					if (logSeqId < 0) {
						runtimeConfiguration.getTestLogger().info(new StringBuilder("Browser window has been closed.  Window: ").append(existingHandle).toString());
					} else {
						LoggingSupport.logDiagnostic(runtimeConfiguration, logSeqId, "test.def.sf.conn.inProgress.closeBrowserWindow", existingHandle);
					}
					windowHandles.remove(i);
					if (existingHandle.windowHandle.equals(currentHandle)) {
						currentHandle = null;
					}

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

			// If there is a new window, switch to it...
			for (String latestHandle : latestHandles) {
				// firstHandle is the first handle not in closedHandles, in the order the driver's
				// set yields them. It is the last resort when there is no new window and the
				// current one is gone.
				if (firstHandle == null && (closedHandles == null || !closedHandles.contains(latestHandle))) {
					firstHandle = latestHandle;
				}

				boolean matched = false;
				for (UiWindowDetails windowDetails : windowHandles) {
					if (windowDetails.windowHandle.equals(latestHandle)) {
						matched = true;
						break;
					}
				}
				// A handle not on the stack is a new window. switchingToHandle is set before the
				// switch, so a NoSuchWindowException during the switch or the title read marks
				// this handle as closed for the retry.
				if (!matched) {
					switchingToHandle = latestHandle;
					String windowTitle = getWebDriver().getTitle();
					// The switch is skipped only when the context is mobile and the driver is iOS.
					// The title recorded is then that of whichever window has focus. With more
					// than one handle open, the Chrome delay runs before switching.
					if (!runtimeBrowserContext.isMobile() || !isIOSDriver()) {
						if (latestHandles.size()>1) {
							doWaitBeforeSwitching();
						}
						WebDriver window = getWebDriver().switchTo().window(switchingToHandle);
						windowTitle = window.getTitle();
					}

					String windowUrl = getCurrentUrl();
					// A Chrome extension page whose URL contains powToolFrame.html is not pushed.
					// Focus has already moved to it, but newHandle stays unset, so the final step
					// can switch back to the current or first window.
					if (windowUrl != null && windowUrl.startsWith("chrome-extension://") && windowUrl.contains("powToolFrame.html")) {
						// Chrome plugin - don't treat this as a window
						continue;
					}

					// The first window recorded on an empty stack is named main, and later ones
					// are named by title. Example: two unknown handles on a first call give main
					// for the first and the page title for the second.
					String windowName = windowHandles.isEmpty() ? "main" : windowTitle;

					UiWindowDetails windowDetails = new UiWindowDetails(latestHandle, windowName);
					windowHandles.push(windowDetails);

					newHandle = latestHandle;
				}
			}

			// A newly found window wins over the previous focus. With several new windows,
			// newHandle is the last one seen, so that window gets focus.
			if (newHandle != null) {
				// We have a new window.  This takes precedence over any old ones...
				if (currentHandleInvalid || !newHandle.equals(getWebDriver().getWindowHandle())) {
					switchingToHandle = newHandle;
					getWebDriver().switchTo().window(switchingToHandle);
				}
			} else if (currentHandle != null) {
				// There's no new window.  Try to switch back to the current one...
				if (currentHandleInvalid || !currentHandle.equals(getWebDriver().getWindowHandle())) {
					switchingToHandle = currentHandle;
					getWebDriver().switchTo().window(switchingToHandle);
				}
			} else if (firstHandle != null) {
				// Fall back to the first open window.
				if (currentHandleInvalid || !firstHandle.equals(getWebDriver().getWindowHandle())) {
					switchingToHandle = firstHandle;
					getWebDriver().switchTo().window(switchingToHandle);
				}
			}

			// The top entry is the newest tracked window, which can differ from the focused one
			// when focus went back to the current or first window.
			return windowHandles.isEmpty() ? null : windowHandles.peek().windowHandle;
		} catch (NoSuchWindowException nswEx) {
			// Treat the window being switched to as closed and retry...
			if (switchingToHandle != null) {
				if (closedHandles == null) {
					closedHandles = new ArrayList<String>();
				}
				if (!closedHandles.contains(switchingToHandle)) {
					closedHandles.add(switchingToHandle);
				}
			}
			// attempt starts at 0 from the public overloads, so there are at most three passes. On
			// the third failure the exception goes to the caller.
			if (attempt<2)  {
				return updateWindowHandles(attempt+1, closedHandles, logSeqId);
			} else {
				throw nswEx;
			}
		}
	}

	/**
	 * Runs only on Chrome with a positive CHROMEDRIVER_DELAY_SWITCH_TO_WINDOW, sleeping that many
	 * ms. An interrupt just ends the sleep.
	 */
	private void doWaitBeforeSwitching() {
		// Delay before switching windows on Chrome
		if (isChromeDriver() && CHROMEDRIVER_DELAY_SWITCH_TO_WINDOW > 0) {
			runtimeConfiguration.getTestLogger().info("Doing wait before switching to window...");
			try {
				Thread.sleep(CHROMEDRIVER_DELAY_SWITCH_TO_WINDOW);
			} catch (InterruptedException e) {
				// never mind
			}
		}
	}

	/**
	 * Matches by handle. An existing entry is renamed in place and keeps its stack position;
	 * otherwise a new entry is pushed and becomes the topmost window. Names aren't checked for
	 * duplicates.
	 */
	public UiWindowDetails setWindowName(String windowHandle, String windowName) {
		// Check if we're re-opening an existing window...
		for (UiWindowDetails windowDetails : windowHandles) {
			if (windowDetails.windowHandle.equals(windowHandle)) {
				// Just renaming the window...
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
	 * Builds the session in this order: choose the configuration service, create the browser
	 * context and driver, derive the timeouts, wrap the driver in WebDriverWrapper for tracing if
	 * asked, size and place the window, create the event-firing driver, set timeouts, register the
	 * listener and focus the top document. An early return skips the remaining steps, leaving
	 * webDriver null or unwrapped.
	 */
	public ProvarSeleniumDriver(IRuntimeConfiguration rtc, IConnectionDetails connectionDetails, String connectionResultName, ISelectedBrowserConfiguration browserConfiguration, String baseUrl, boolean disableTestAuthoringMode, boolean privateBrowsingMode) {
		runtimeConfiguration = rtc;
		this.browserConfiguration = browserConfiguration;
		// setPageFactory may replace this one.
		pageFactory = new PageFactoryImpl(rtc);
		uiRuntimeConfiguration = (IUiRuntimeConfiguration)rtc;
		ITestExecutionContext tec = rtc instanceof ITestExecutionContext ? (ITestExecutionContext)rtc : null;
		// tec is only dereferenced after inTestAuthoringMode() has returned true, which needs rtc
		// to be an ITestExecutionContext. The session counts as authoring only when a Chrome
		// extension path is also set.
		boolean testAuthoringSession = !disableTestAuthoringMode && inTestAuthoringMode() && !StringUtils.isEmpty(tec.getChromeExtensionPath());
		setTestAuthoringSession(testAuthoringSession);

		Logger testLogger = runtimeConfiguration.getTestLogger();

		try {
			// Without an applicable service the constructor returns here, leaving webDriver and
			// runtimeBrowserContext null. close() later only logs that the driver is null.
			IRuntimeBrowserConfigurationService runtimeBrowserConfigurationService = getRuntimeBrowserConfigurationService(rtc, browserConfiguration);
			if (runtimeBrowserConfigurationService == null) {
				return;
			}

			try {
				// subSessionId is incremented before the call even when creation fails. A failure
				// is logged as an error, plus a basic end record naming the browser title and URL,
				// and construction stops with webDriver null.
				runtimeBrowserContext = runtimeBrowserConfigurationService.create(browserConfiguration, rtc, connectionDetails, connectionResultName, baseUrl, tec.getRunId(), ++subSessionId, false, privateBrowsingMode, disableTestAuthoringMode);
			} catch (Exception e) {
				LoggingSupport.logError(tec, "test.def.sf.conn.error.driverCreationFail", e);
				LoggingSupport.logBasicEnd(tec, "test.def.sf.conn.error.openWebDriver", browserConfiguration.getWebBrowserType().getTitle(), baseUrl);
				return;
			}
			webDriver = runtimeBrowserContext.getWebDriver();

			// The script timeout falls back to the page-load timeout, not to a fixed default.
			// Example: configured page load 0, script 0 and wait 0 give 90000, 90000 and 30000 ms;
			// a page load of 60000 with script 0 gives a 60000 ms script timeout.
			pageLoadTimeoutMs = uiRuntimeConfiguration.getPageLoadTimeoutMs()<=0 ? DefaultPageLoadTimeoutMs : uiRuntimeConfiguration.getPageLoadTimeoutMs();
			scriptTimeoutMs = uiRuntimeConfiguration.getScriptTimeoutMs()<=0 ? pageLoadTimeoutMs : uiRuntimeConfiguration.getScriptTimeoutMs();
			defaultWaitTimeoutMs = uiRuntimeConfiguration.getDefaultWaitTimeoutMs()<=0 ? DefaultDefaultWaitTimeoutMs : uiRuntimeConfiguration.getDefaultWaitTimeoutMs();

			// Check for possible overrides...
			Object seleniumGridUrl = null;
			Object webDriverLogFile = null;
			Object webDriverTraceFile = null;

			if (runtimeConfiguration instanceof ITestExecutionContext) {
				ITestExecutionContext testExecutionContext = (ITestExecutionContext)runtimeConfiguration;
				// The second argument of getValue is the result when the name isn't set. So when
				// only _webDriverLogFile is given, the trace file becomes that same file and the
				// driver is wrapped for tracing to it.
				seleniumGridUrl = testExecutionContext.getValue("_seleniumGridUrl", seleniumGridUrl);
				webDriverLogFile = testExecutionContext.getValue("_webDriverLogFile", webDriverLogFile);
				// The trace file defaults to the log file.
				webDriverTraceFile = testExecutionContext.getValue("_webDriverTraceFile", webDriverLogFile);
			}

			if (webDriverTraceFile != null && !(webDriver instanceof WebDriverWrapper)) {
				// Only wrap a driver that isn't wrapped already.
				webDriver = new WebDriverWrapper(runtimeConfiguration, webDriverTraceFile.toString(), webDriver, runtimeBrowserContext.getWebDriverArgs());
			}

			// Sizing is skipped for configurations with a device orientation and for contexts
			// without window support. In an authoring session on iOS or Android, the driver first
			// moves into the webview context.
			if (browserConfiguration.getDeviceOrientation()==null && currentContextSupportsWindows()) {
				Rectangle webBrowserSize = getWebBrowserSize(testAuthoringSession, browserConfiguration);
				if (testAuthoringSession) {
					if (isIOSDriver() || isAppiumDriver()) {
						ProvarMobileSupport.switchContextToWebview(testLogger, webDriver, isIOSDriver());
					}
				}
				webDriver.switchTo().defaultContent();
				// If setSize or setPosition fails with a message mentioning No window with id,
				// focus is reset to the top document and the call is repeated once. Other
				// WebDriverExceptions from these two calls are dropped and construction carries
				// on.
				try {
					webDriver.manage().window().setSize(new Dimension(webBrowserSize.width, webBrowserSize.height));
				} catch (WebDriverException e) {
					if (e.getMessage().contains("No window with id")) {
						webDriver.switchTo().defaultContent();
						webDriver.manage().window().setSize(new Dimension(webBrowserSize.width, webBrowserSize.height));
					}
				}
				try {
					webDriver.manage().window().setPosition(new Point(webBrowserSize.x, webBrowserSize.y));
				} catch (WebDriverException e) {
					if (e.getMessage().contains("No window with id")) {
						webDriver.switchTo().defaultContent();
						webDriver.manage().window().setPosition(new Point(webBrowserSize.x, webBrowserSize.y));
					}
				}
			}

			Class<?> eventFiringDriverClass;
			try {
				// On failure to load or construct this class, the error is logged and construction
				// ends before setTimeouts has run, with webDriver still the inner driver.
				eventFiringDriverClass = Class.forName(EF_DRIVER_CLASS_NAME);
			} catch (ClassNotFoundException e) {
				LoggingSupport.logError(tec, "test.def.sf.conn.error.unableToLoadDriver", e, EF_DRIVER_CLASS_NAME);
				return;
			}

			Object eventFiringDriverInstance;
			try {
				Constructor<?> efDriverCtor = eventFiringDriverClass.getConstructor(WebDriver.class);
				eventFiringDriverInstance = efDriverCtor.newInstance(webDriver);
			} catch (Exception e) {
				LoggingSupport.logError(tec, "test.def.sf.conn.error.unableToCreateDriver", e, EF_DRIVER_CLASS_NAME);
				return;
			}

			// This runs while webDriver is still the inner driver, so the timeout commands don't
			// pass through the listener registered below.
			setTimeouts();

			EventFiringWebDriver efDriver = (EventFiringWebDriver)eventFiringDriverInstance;
			// Callbacks fire for commands sent through efDriver. Most of them only log when debug
			// is set; afterScript and onException also stop the stack trace thread.
			efDriver.register(new WebDriverEventListener() {

				@Override
				public void afterAlertAccept(WebDriver driver) {
				}

				@Override
				public void afterAlertDismiss(WebDriver driver) {
				}

				@Override
				public void afterChangeValueOf(WebElement webElement, WebDriver driver, CharSequence[] keysToSend) {
				}

				@Override
				public void afterClickOn(WebElement webElement, WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverAfterClickOn", new Object[] {toString(webElement)});
					}
				}

				@Override
				public void afterFindBy(By by, WebElement webElement, WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverAfterFindBy", toString(by), toString(webElement));
					}
				}

				@Override
				public void afterNavigateBack(WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverAfterNavigateBack");
					}
				}

				@Override
				public void afterNavigateForward(WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverAfterNavigateForward");
					}
				}

				@Override
				public void afterNavigateTo(String url, WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverAfterNavigateTo", new Object[] {toString(url)});
					}
				}

				@Override
				public void afterNavigateRefresh(WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverAfterNavigateRefresh");
					}
				}

				@Override
				public void afterScript(String script, WebDriver driver) {
					if (stackTraceThread != null) {
						stackTraceThread.threadStop = true;
						stackTraceThread = null;
					}
					// Only a script starting with exactly this text clears kickPending. Other
					// scripts, including the readyState poll in doubleCheckPageLoad, leave it set.
					if (script.startsWith("return !!document['readyState'];")) {
						kickPending = false;
					}
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverAfterScript", kickPending, toString(script));
					}
				}

				@Override
				public void beforeAlertAccept(WebDriver driver) {
				}

				@Override
				public void beforeAlertDismiss(WebDriver driver) {
				}

				@Override
				public void beforeChangeValueOf(WebElement webElement, WebDriver driver, CharSequence[] keysToSend) {
				}

				@Override
				public void beforeClickOn(WebElement webElement, WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverBeforeClickOn", new Object[] {toString(webElement)});
					}
				}

				@Override
				public void beforeFindBy(By by, WebElement webElement, WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverBeforeFindBy", by, toString(webElement));
					}
				}

				@Override
				public void beforeNavigateBack(WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverBeforeNavigateBack");
					}
				}

				@Override
				public void beforeNavigateForward(WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverBeforeNavigateForward");
					}
				}

				@Override
				public void beforeNavigateRefresh(WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.beforeNavigateAfterClickOn");
					}
				}

				@Override
				public void beforeNavigateTo(String url, WebDriver driver) {
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverBeforeNavigateTo", new Object[] {kickPending, toString(url)});
					}
				}

				@Override
				public void beforeScript(String script, WebDriver driver) {
					if (driverStopped) {
						return;
					}
					if (debug) {
						LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverBeforeScript", new Object[] {kickPending, toString(script)});
					}
				}

				@Override
				public void onException(Throwable throwable, WebDriver driver) {
					// Skipped once the driver is stopped or exception logging is suppressed.
					// Otherwise the throwable is logged as a warning wrapped in a new Exception,
					// and a WebDriverWrapper underneath is told of it.
					if (driverStopped || dontLogExceptions) {
						return;
					}

					LoggingSupport.logWarning(runtimeConfiguration, "test.def.sf.conn.warning.webDriverException", new Exception(throwable));
					if (stackTraceThread != null) {
						stackTraceThread.threadStop = true;
						stackTraceThread = null;
					}
					if (efDriver.getWrappedDriver() instanceof WebDriverWrapper) {
						((WebDriverWrapper)efDriver.getWrappedDriver()).onException(throwable);
					}
				}

				// Caps logged script and URL text at 1000 characters; null values are logged as
				// <null>.
				private String toString(String string) {
					if (string == null) {
						return "<null>";
					}
					return StringSupport.truncate(string, 1000);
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
			});

			if (currentContextSupportsWindows()) {
				getWebDriver().switchTo().defaultContent();
			}
			// From here on the class drives the browser through the event-firing driver, so the
			// listener above sees its commands.
			webDriver = efDriver;
		} catch (RuntimeException rtEx) {
			// Only a WebDriverWrapper is quit here, after being told of the failure. The
			// exception is always rethrown.
			if (webDriver instanceof WebDriverWrapper) {
				// The wrapper is told of the failure before it quits, so its trace records the
				// exception.
				WebDriverWrapper webDriverWrapper = (WebDriverWrapper)webDriver;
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
	 * Answers from the innermost context that gives a value. Contexts are scanned from the top
	 * down and the first non-null value wins, then the browser context is asked, and the result is
	 * true when neither says. Example: [Page saying false, Row saying null] gives false even if
	 * the browser context says true. The window, frame and timeout checks below follow the same
	 * rule.
	 */
	public boolean currentContextSupportsJavascript() {
		Boolean supports = null;
		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			supports = screenContext.supportsJavascript();
			if (supports != null) {
				return supports;
			}
		}

		supports = runtimeBrowserContext == null ? null : runtimeBrowserContext.supportsJavascript();
		return supports == null ? true : supports;
	}

	public boolean currentContextSupportsWindows() {
		Boolean supports = null;
		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			supports = screenContext.supportsWindows();
			if (supports != null) {
				return supports;
			}
		}

		supports = runtimeBrowserContext == null ? null : runtimeBrowserContext.supportsWindows();
		return supports == null ? true : supports;
	}

	public boolean currentContextSupportsFrames() {
		Boolean supports = null;
		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			supports = screenContext.supportsFrames();
			if (supports != null) {
				return supports;
			}
		}

		supports = runtimeBrowserContext == null ? null : runtimeBrowserContext.supportsFrames();
		return supports == null ? true : supports;
	}

	public boolean currentContextSupportsTimeouts() {
		Boolean supports = null;
		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext screenContext = contextStack.get(i);
			supports = screenContext.supportsTimeouts();
			if (supports != null) {
				return supports;
			}
		}

		supports = runtimeBrowserContext == null ? null : runtimeBrowserContext.supportsTimeouts();
		return supports == null ? true : supports;
	}

	/**
	 * Returns the first registered service whose appliesFor accepts this configuration.
	 * currentService is set to that service, or to null when none applies, and close() uses it later. With no
	 * registered service, OSGi returns a null array; iterating it throws, the catch logs it, and
	 * null is returned.
	 */
	private IRuntimeBrowserConfigurationService getRuntimeBrowserConfigurationService(IRuntimeConfiguration rtc, ISelectedBrowserConfiguration browserConfiguration) {
		BundleContext context = TestApiActivator.getContext();

		try {
			ServiceReference[] serviceReferences = context.getAllServiceReferences(IRuntimeBrowserConfigurationService.class.getName(), null);
			for (ServiceReference<?> service : serviceReferences) {
				// Each service examined is stored in currentService before its appliesFor check,
				// so the field ends up as the match or, after the loop, null.
				currentService = (IRuntimeBrowserConfigurationService) context.getService(service);
				if (currentService.appliesFor(rtc, browserConfiguration)) {
					return currentService;
				}
			}
		} catch (Exception e) {
			rtc.getTestLogger().severe(new StringBuilder("Failed to find IRuntimeBrowserConfigurationService.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
		currentService = null;
		return null;
	}

	/**
	 * Clicks the option with hover first, then clicks selectOptionBtn without hover. On Edge and
	 * Firefox the option gets an Actions move-and-click, falling back to the hover click on
	 * JavascriptException. Every browser call goes through the passed driver; this instance
	 * supplies only the logger.
	 */
	public void clickForMultiSelectOrDeselect(ProvarSeleniumDriver driver, WebElement selectOptionBtn,WebElement optionWebElement) {
		if(driver.isEdgeDriver() || driver.isFirefoxDriver()) {
			try {
				Actions action = new Actions(driver.getWebDriver());
				action.moveToElement(optionWebElement).click(optionWebElement).build().perform();
			} catch (JavascriptException e) {
				runtimeConfiguration.getTestLogger().info("Disallowed method elementsFromPoint on ShadowRoot. So using driver.click()");
				driver.click(optionWebElement, true);
			}
		} else {
			driver.click(optionWebElement, true);
		}
		driver.click(selectOptionBtn);
	}

	/**
	 * The script returns [availHeight, availWidth], so index 0 is the height and index 1 the
	 * width. Only x and y come from the local AWT screen bounds; a host without a screen (a
	 * headless or remote browser) places the window at 0,0. In an authoring session the
	 * Chrome IDE width is subtracted. Example: a full width of 1920 gives 1479 on Windows and 1471
	 * elsewhere.
	 */
	private Rectangle getWebBrowserSize(boolean testAuthoringSession, ISelectedBrowserConfiguration browserConfiguration) {
		Long browserWidth = (long) browserConfiguration.getBrowserWidth();
		Long browserHeight = (long) browserConfiguration.getBrowserHeight();

		JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
		String js = "var screenWidth = 0, screenHeight = 0; var results = []; screenWidth = screen.availWidth; screenHeight = screen.availHeight; results.push(screenHeight);results.push(screenWidth); return results;";
		@SuppressWarnings("unchecked")
		List<Long> attributeValues = (List<Long>)jsExec.executeScript(js);
		Rectangle screenSize = GraphicsEnvironment.isHeadless() ? new Rectangle() : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Configured width and height are kept unless their type is Full, in which case the
		// browser's reported available screen size replaces them.
		if (browserConfiguration.getBrowserWidthType() == BrowserDimensionType.Full) {
			browserWidth = attributeValues.get(1);
		}
		if (browserConfiguration.getBrowserHeightType() == BrowserDimensionType.Full) {
			browserHeight = attributeValues.get(0);
		}
		if (testAuthoringSession) {
			if (browserConfiguration.isAdjustBrowserWidthForChromeIde()) {
				browserWidth = Math.min(browserWidth - CHROME_IDE_WIDTH, browserWidth);
			}
		}

		return new Rectangle(screenSize.x, screenSize.y, browserWidth.intValue(), browserHeight.intValue());
	}

	public long getScriptTimeoutMs() {
		return scriptTimeoutMs;
	}

	public long getPageLoadTimeoutMs() {
		return pageLoadTimeoutMs;
	}

	public int getPageLoadTimeoutSecs() {
		return (int)(pageLoadTimeoutMs/1000);
	}

	public long getDefaultWaitTimeoutMs() {
		return defaultWaitTimeoutMs;
	}

	public int getDefaultWaitTimeoutSecs() {
		return (int)(defaultWaitTimeoutMs/1000);
	}

	/**
	 * Sets the script timeout, then the page-load timeout in one of two ways. Chrome with
	 * chromedriver newer than 74 gets a raw setTimeout command carrying pageLoad in ms. Other
	 * browsers use the standard timeouts API, except Safari, both Edge drivers and the cloud
	 * desktop configuration. The page-load step runs only when the raw configured value is zero or
	 * more. Example: configured 0 sends 90000 ms; configured -1 sends nothing.
	 */
	private void setTimeouts() {
		if (!currentContextSupportsTimeouts()) {
			return;
		}

		webDriver.manage().timeouts().setScriptTimeout(scriptTimeoutMs, TimeUnit.MILLISECONDS);
		// Newer chromedrivers get the page load timeout through a raw setTimeout command
		if (uiRuntimeConfiguration.getPageLoadTimeoutMs()>=0 && !isSauceLabsSpecificRemoteDriver() && getChromeDriverVersion() > 74.0) {
			try {
				// getChromeDriverVersion() gives 0.0 for non-Chrome drivers and when the
				// capability is missing, so those take the other branch. Example, with a locale
				// that uses a dot as the decimal point: 75.0.3770.140 parses to 75.0 and uses the
				// raw command, while 74.0.3729.6 parses to 74.0 and doesn't.
				RemoteWebDriver remoteWebDriver = (RemoteWebDriver) getWebDriver();
				CommandExecutor commandExecutor = remoteWebDriver.getCommandExecutor();
				if (commandExecutor != null) {
					commandExecutor.execute(new Command(remoteWebDriver.getSessionId(), "setTimeout", ImmutableMap.of("pageLoad", pageLoadTimeoutMs)));
				}
			} catch (IOException e) {
				runtimeConfiguration.getTestLogger().log(Level.WARNING, new StringBuilder("Could not set Page Load Time Out, Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			}
		} else if (!isSafariDriver() && !isSauceLabsSpecificRemoteDriver() && uiRuntimeConfiguration.getPageLoadTimeoutMs()>=0 && !isEdgeLegacyDriver() && !isEdgeDriver()) {
			// Used when the raw command doesn't apply; Safari, both Edge drivers and the cloud
			// desktop configuration get no page-load timeout at all.
			webDriver.manage().timeouts().pageLoadTimeout(pageLoadTimeoutMs, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * True only when the configuration type is exactly the cloud desktop type named here; a null
	 * configuration gives false.
	 */
	private boolean isSauceLabsSpecificRemoteDriver() {
		if (browserConfiguration != null && "SauceLabsDesktop".equals(browserConfiguration.getBrowserConfigurationType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns the unwrapped driver. Calls made on the webDriver field go through the
	 * event-firing driver and the WebDriverWrapper when they are set; calls made through this
	 * method bypass both.
	 */
	public WebDriver getWebDriver(){
		WebDriver wd = webDriver instanceof EventFiringWebDriver ? ((EventFiringWebDriver) webDriver).getWrappedDriver() : webDriver;
		if(wd instanceof WebDriverWrapper){
			wd = ((WebDriverWrapper) wd).getWrappedDriver();
		}
		return wd;
	}

	public void doubleClick(WebElement element) {

		// A NullWebElement is silently ignored here, whereas click() throws its cause.
		if (element instanceof NullWebElement) {
			return;
		}

		// Firefox scrolls the element into view, then dispatches a synthetic dblclick event that
		// bubbles. Edge runs a double-click script from a resource through the event-firing
		// driver. Other browsers use an Actions double click.
		if (isFirefoxDriver()) {
			// override double click interaction when using gecko driver.
			((JavascriptExecutor) this.getWebDriver()).executeScript("arguments[0].scrollIntoView();", element);

			String doubleClickJS = "if(document.createEvent){var evObj = document.createEvent('MouseEvents');evObj.initEvent('dblclick',true, false); arguments[0].dispatchEvent(evObj);} " +
					"else if(document.createEventObject){ arguments[0].fireEvent('ondblclick');}";

			((JavascriptExecutor) this.getWebDriver()).executeScript(doubleClickJS, element);
		} else if (isEdgeDriver()) {
			String doubleClickScript = JsScriptSupport.getScriptFromResourceFile(runtimeConfiguration, JsScriptSupport.DOUBLE_CLICK_SCRIPT_RESOURCE);
			((JavascriptExecutor) webDriver).executeScript(doubleClickScript, element);
		} else {
			Actions action = new Actions(this.getWebDriver());
			action.doubleClick(element).build().perform();
		}
	}

	public void click(WebElement element) {
		click(element, false);
	}

	public void click(WebElement element, boolean hover) {
		click(element, hover, null);
	}

	/**
	 * Runs the click on a ClickerThread and waits on clickSync for at most 5000 ms, or the
	 * page-load timeout on IE. An error the thread recorded is rethrown. If the thread hasn't
	 * finished, IE and Safari fail with TimeoutException, while other browsers poll
	 * document.readyState with what remains of the page-load budget since the click began. The
	 * thread keeps running, and errors it records afterwards aren't seen.
	 */
	public void click(WebElement element, boolean hover, ClickMethod clickMethod) {
		if (element instanceof NullWebElement) {
			NullWebElement nullWebElement = (NullWebElement)element;
			throw nullWebElement.getCause();
		}
		// Timeouts are re-sent before every click, subject to the current context's timeout
		// support.
		setTimeouts();

		kickPending = true;

		Object clickSync = new Object();
		ClickerThread clickerThread = new ClickerThread(element, clickSync, 0, hover, clickMethod);

		long waitDuration = isIEDriver() ? getPageLoadTimeoutMs() : 5000L;
		long startedUtc = System.currentTimeMillis();

		// The lock is taken before the thread starts, so the thread's notifyAll, which needs the
		// same lock, can't run until wait() has released it, and no completion is missed.
		synchronized (clickSync) {
			clickerThread.start();

			try {
				clickSync.wait(waitDuration); // don't block the test thread indefinitely on a bad click...
				// The thread only records RuntimeExceptions. An Error thrown inside it ends the
				// thread without notifying, so this wait runs its full length and the
				// not-completed path follows.
				if (clickerThread.error != null) {
					throw clickerThread.error;
				}

				// If the click hasn't completed yet, check the page load ourselves.
				if (!clickerThread.completed) {
					if (isIEDriver() || isSafariDriver()) {
						throw new TimeoutException("The click did not complete within the timeout period");
					} else {
						doubleCheckPageLoad(null, startedUtc);
					}
				}
			} catch (InterruptedException ie) {
				// Nevermind - carry on...
			}
		}
	}

	/**
	 * Asks the service to close the browser context first, even when webDriver is null. It then
	 * clears runtimeBrowserContext, so every isXxxDriver check answers false afterwards, and sends
	 * close and then quit through the event-firing driver, ignoring any Throwable from either.
	 */
	public void close(IRuntimeConfiguration runtimeConfiguration) {
		if (currentService != null) {
			currentService.close(runtimeConfiguration, runtimeBrowserContext);
		}
		if (webDriver == null) {
			if (runtimeConfiguration != null) {
				LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverIsNull");
			}
			return;
		}
		if(runtimeBrowserContext != null){
			runtimeBrowserContext = null;
		}

		try {
			webDriver.close();
		} catch (Throwable th) {
			// Just in case webDriver is in a weird state...
		}
		try {
			webDriver.quit();
		} catch (Throwable th) {
			// Just in case webDriver is in a weird state...
		}
	}

	/**
	 * Fetches every named value in one script round trip. tagName, textContent, text, checked and
	 * innerText are read as DOM properties, with checked as the string true or false; any other
	 * name goes through getAttribute. Values pair with names by position. Example: tagName and
	 * type on a checkbox give {tagName=INPUT, type=checkbox}, and a missing attribute maps to
	 * null. Without JavaScript support, or for a null element or NullWebElement, the map is empty.
	 */
	public Map<String, String> getAttributes(WebElement webElement, String... attributeNames) {
		if (!currentContextSupportsJavascript()) {
			return new HashMap<String, String>();
		}

		if (webElement == null || webElement instanceof NullWebElement) {
			return new HashMap<String, String>();
		}

		// Fetch all the attributes with a single script call.
		JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
		String js = "var webElement = arguments[0];" +
				"var results = [];" +
				"for (var i=0; i < arguments[1].length; i++){" +
				"var attName = arguments[1][i];" +
				"var result; " +
				"if (attName === 'tagName'){ result=webElement.tagName; }" +
				" else if (attName === 'textContent') {result=webElement.textContent;}"+
				" else if (attName === 'text') {result=webElement.text;}"+
				" else if (attName === 'checked') {result=webElement.checked + ''}"+ // ...reported as a string
				" else if (attName === 'innerText') {result=webElement.innerText;}"+
				" else { result=webElement.getAttribute(attName); }" +
				" results.push(result)" +
				"} " +
				"return results;";

		@SuppressWarnings("unchecked")
		List<String> attributeValues = (List<String>)jsExec.executeScript(js, webElement, attributeNames);

		Map<String, String> result = new HashMap<String, String>();
		int i = 0;
		for (String attributeValue : attributeValues) {
			result.put(attributeNames[i], attributeValue);
			i++;
		}

		return result;
	}

	public String getNodeProperty(WebElement webElement, String propertyName) {
		if (!currentContextSupportsJavascript()) {
			return null;
		}

		if (webElement == null || webElement instanceof NullWebElement) {
			return null;
		}

		JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
		// The property name goes verbatim into the script after webElement., so a dotted path such
		// as style.display reads a nested property. A result that isn't a string makes the cast
		// throw ClassCastException.
		String js = new StringBuilder("var webElement = arguments[0]; var propertyName = arguments[1]; return webElement.")
				.append(propertyName)
				.append(";")
				.toString();

		return (String)jsExec.executeScript(js, webElement, propertyName);
	}

	/**
	 * Retries an intermittent NullPointerException: up to three calls, one second apart, and the
	 * third NPE is rethrown. A missing cookie gives null rather than an exception.
	 */
	public String getCookieByName(String name) {
		int attempt = 0;
		while (true) {
			// Workaround for intermittent NPE inside getCookieNamed()
			try {
				Cookie cookie = webDriver.manage().getCookieNamed(name);
				return cookie == null ? null : cookie.getValue();
			} catch (NullPointerException npe) {
				if (++attempt >= 3) {
					throw npe;
				}
				try {
					runtimeConfiguration.getTestLogger().info(new StringBuilder("WebDriver cookie NPE workaround.  Attempt: ").append(attempt).toString());
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Uses the driver's own current-URL command, through the listener. getCurrentUrl() instead
	 * reads window.location.href by script.
	 */
	public String getLocation() {
		if (!currentContextSupportsWindows()) {
			return null;
		}

		return webDriver.getCurrentUrl();
	}

	/**
	 * May add basic-auth credentials to the URL before navigating and, on IE, enter them in the
	 * alert afterwards. It then polls readyState for the rest of the page-load budget. Timeouts
	 * and other WebDriverExceptions go to processPageLoadTimeout, which either rethrows or keeps
	 * waiting.
	 */
	public void open(String url) {
		if (!currentContextSupportsWindows()) {
			return;
		}

		long startedUtc = System.currentTimeMillis();
		try {
			url = handleBasicAuthenticationPreNavigation(url);
			webDriver.get(url);
			handleBasicAuthenticationPostNavigation(url);

			// Double-check that the page has loaded.
			doubleCheckPageLoad(null, startedUtc);
		} catch (TimeoutException timeEx) {
			// TimeoutException is a WebDriverException, so this clause must come first to catch
			// it; both end in the same handler.
			processPageLoadTimeout(timeEx, startedUtc);
		} catch (WebDriverException selEx) {
			processPageLoadTimeout(selEx, startedUtc);
		}
	}

	/**
	 * Rethrows unless the message contains one of the three driver timeout texts and less than the
	 * page-load timeout has passed since the operation began. Otherwise it logs and polls
	 * readyState for what remains. Example: with 90000 ms configured, a timeout 40000 ms in polls
	 * for up to 50 s more, while one at 95000 ms is rethrown.
	 */
	private void processPageLoadTimeout(RuntimeException selEx, long operationStartUtc) {
		if (!(selEx instanceof TimeoutException) && !(selEx instanceof WebDriverException)) {
			throw selEx;
		}

		if (!(selEx.getMessage().contains("Timed out waiting for action to finish"))
				&& !(selEx.getMessage().contains("timeout: exceeded"))
				&& !(selEx.getMessage().contains("timeout: Timed out receiving message") ) ) {
			throw selEx;
		}

		if (System.currentTimeMillis()-operationStartUtc > pageLoadTimeoutMs) {
			// Already waited longer than the pageLoad timeout...
			throw selEx;
		}

		LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.pageWaitTimeout");

		doubleCheckPageLoad(selEx, operationStartUtc);
	}

	/**
	 * Polls document.readyState every 500 ms until it reads complete, for the page-load budget
	 * left since startedUtc, rounded down to whole seconds. When that is zero or less, the full 90
	 * s default is used instead. Example: 90000 ms with 30500 elapsed gives 59 s, and 95000
	 * elapsed gives 90 s. On timeout, Selenium's TimeoutException reaches the caller.
	 */
	public void doubleCheckPageLoad(final RuntimeException originalException, long startedUtc){
		ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver driver) {
				try {
					long entryUtc = System.currentTimeMillis();
					// Don't overlap with the click's own page load checks.
					synchronized (clickPageLoadCheckSync) {
						// A context without JavaScript support counts as loaded at once, as do a
						// closed window and an open alert below.
						if (!currentContextSupportsJavascript()) {
							return true;
						}

						Object status = ((JavascriptExecutor) driver).executeScript("return document.readyState");
						long exitUtc = System.currentTimeMillis();
						return "complete".equals(status);
					}
				} catch (NoSuchWindowException windowEx) {
					LoggingSupport.logDetail(runtimeConfiguration, ((ILogRecordParentManager)runtimeConfiguration).getParentLogRecordSequenceNumber(), "test.def.sf.conn.inProgress.browserWindowClosed");
					return true;
				} catch (UnhandledAlertException alertEx) {
					LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.alertDisplayed");
					return true;
				}
			}
		};
		long timeOut = (pageLoadTimeoutMs - (System.currentTimeMillis() - startedUtc))/1000;
		timeOut = timeOut <= 0 ? DefaultPageLoadTimeoutMs/1000 : timeOut;
		WebDriverWait wait = new WebDriverWait(webDriver, timeOut, 500);
		long waitUtc = System.currentTimeMillis();
		wait.until(expectation);
	}

	/**
	 * Switches by name or id only; currentFrame and the context stack aren't updated, so a later
	 * switchToCurrentFrame goes back to the recorded frames.
	 */
	public void selectFrame(String frame) {
		webDriver.switchTo().frame(frame);
	}

	public void selectWindow(String seleniumWindowSelector) {
		if (StringUtils.isEmpty(seleniumWindowSelector)) {
			return;
		}
		if (!currentContextSupportsWindows()) {
			return;
		}

		String windowNameOrHandle = seleniumWindowSelector;
		// Example: name=popup switches to the window named popup. Any other text is passed through
		// as a window name or handle.
		if (windowNameOrHandle.startsWith("name=")) {
			windowNameOrHandle = windowNameOrHandle.substring(5);
		}

		webDriver.switchTo().window(windowNameOrHandle);
	}

	/**
	 * Wraps the expression as return (expr); and waits until it yields Boolean true, so truthy
	 * values such as 1 don't count. timeoutMs is milliseconds as text, divided down to whole
	 * seconds: 1500 waits 1 s, and 999 gives 0 s, so the condition is checked once. Non-numeric
	 * text throws NumberFormatException.
	 */
	public void waitForCondition(final String script, String timeoutMs) {
		final String scriptAdj = new StringBuilder("return (").append(script).append(");").toString();
		ExpectedCondition<Boolean> jsWait = new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver driver) {
				Object result = ((JavascriptExecutor)webDriver).executeScript(scriptAdj);
				return Boolean.TRUE.equals(result);
			}
		};
		new WebDriverWait(this.webDriver, Long.parseLong(timeoutMs)/1000).until(jsWait);
	}

	public void waitForPageToLoad() {
		waitForPageToLoad(Long.toString(pageLoadTimeoutMs), DEFAULT_LOG_SEQ_ID);
	}

	public void waitForPageToLoad(long logSeqId) {
		waitForPageToLoad(Long.toString(pageLoadTimeoutMs), logSeqId);
	}

	public void waitForPageToLoad(String timeout) {
		waitForPageToLoad(timeout, DEFAULT_LOG_SEQ_ID);
	}

	/**
	 * Starts a WaiterThread, waits up to 30 s for it, and rethrows any Error or RuntimeException
	 * it recorded. If kickPending is still set afterwards, a second waiter is started and waited
	 * on with no time limit. The timeout argument is only logged; each waiter's poll is bounded by
	 * pageLoadTimeoutMs through doubleCheckPageLoad.
	 */
	public void waitForPageToLoad(String timeout, long logSeqId) {
		// Wait a limited time first; if the page is still pending, go into an
		// indefinite wait that returns on the next page load completion.
		long startUtc = System.currentTimeMillis();
		LoggingSupport.logDiagnostic(runtimeConfiguration, logSeqId, "test.def.sf.conn.success.waitForPageToLoad", timeout);
		// kickPending is cleared only by the listener's afterScript for its probe script, so the
		// second wait follows unless such a script ran through the event-firing driver in the
		// meantime.
		kickPending = true;

		Object waitSync = new Object();

		WaiterThread waiterThread = new WaiterThread(timeout, waitSync, 0);

		synchronized (waitSync) {
			waiterThread.start();
			try {
				waitSync.wait(30000); // 30 seconds maximum
			} catch (InterruptedException ie) {
				// Nevermind - carry on...
			}

			// If the first waiter is still running after 30 s, both fields are null and nothing is
			// thrown here.
			if (waiterThread.error != null) {
				throw waiterThread.error;
			}
			if (waiterThread.runtimeError != null) {
				throw waiterThread.runtimeError;
			}
		}

		if (kickPending) {
			LoggingSupport.logDiagnostic(runtimeConfiguration, logSeqId, "test.def.sf.conn.inProgress.waitforPageLoad", timeout);

			// Just carry on waiting...
			waiterThread = new WaiterThread(timeout, waitSync, 0);

			synchronized (waitSync) {
				waiterThread.start();
				try {
					// Both waiters notify the same waitSync, so this unbounded wait also ends when
					// the first waiter, if still running, finishes.
					waitSync.wait();
				} catch (InterruptedException ie) {
					// Nevermind - carry on...
				}

				if (waiterThread.error != null) {
					throw waiterThread.error;
				}
				if (waiterThread.runtimeError != null) {
					throw waiterThread.runtimeError;
				}
			}
		}

		LoggingSupport.logDiagnostic(runtimeConfiguration, logSeqId, "test.def.sf.conn.inProgress.endWaitforPageLoad", System.currentTimeMillis()-startUtc);
	}

	public void windowFocus() {
	}

	/**
	 * A null sequence returns before anything is cleared. Otherwise the field is cleared first.
	 * Safari types with sendKeys and, on any exception, writes the value by script. Other browsers
	 * use Actions when useAction is set and the browser isn't Firefox; otherwise they use
	 * sendKeys, falling back to Actions on ElementNotInteractableException. Firefox skips sendKeys
	 * for an empty sequence.
	 */
	public void doSetInteraction(WebElement webElement, String sequence, boolean useAction) {
		if (sequence == null) {
			return;
		}
		clearWebElementValue(webElement);

		if(isSafariDriver()){
			try{
				webElement.sendKeys(sequence);
			} catch(Exception ex){
				performSetUsingJS(webElement, sequence);
			}
		} else{
			if(useAction && !isFirefoxDriver()){
				setUsingActions(webElement, sequence);
			} else {
				try {
					if (!isFirefoxDriver() || !StringUtils.isEmpty(sequence)){ // Firefox webdrivers don't allow empty values
						webElement.sendKeys(sequence);
					}
				} catch(ElementNotInteractableException e){
					setUsingActions(webElement, sequence);
				}
			}
		}


	}

	public void setUsingActions(WebElement webElement, String sequence) {
		new Actions(getWebDriver()).sendKeys(webElement, StringSupport.emptyIfNull(sequence)).perform();
	}

	/**
	 * Clears the field, types the sequence if it isn't empty, then sends Enter, Tab and Escape in
	 * that order as asked. ElementNotInteractableException is redone by script only for Firefox
	 * elements under a shadow root; on other browsers it is dropped and the method returns
	 * normally.
	 */
	public void doSetInteraction(WebElement webElement, String sequence, boolean pressEnter, boolean taboff, boolean pressEscape) {
		webElement.clear();
		try {
			if (!StringUtils.isEmpty(sequence)) {
				webElement.sendKeys(sequence);
			}
			if (pressEnter) {
				webElement.sendKeys(Keys.ENTER);
			}
			if (taboff) {
				webElement.sendKeys(Keys.TAB);
			}
			if (pressEscape) {
				webElement.sendKeys(Keys.ESCAPE);
			}
		} catch (ElementNotInteractableException ex){
			if (isFirefoxDriver() && SeleniumSupport.isShadowRootChild(getWebDriver(), webElement)) {
				JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
				doSetInteractionUsingJavascript(jsExec, webElement, sequence, pressEnter, taboff, pressEscape);
			}
		}
	}

	/**
	 * On Chrome and Edge, a space is typed before the script clears the value, and a space
	 * followed by backspace after it, so the field ends up empty after having received real key
	 * input. Other browsers get only the script clear.
	 */
	public void clearWebElementValue(WebElement webElement) {
		if(isChromeDriver() || isEdgeDriver()) {
			// User Input is required only for Chrome and Edge browsers to be able to clear the value inside the text box.
			webElement.sendKeys(" ");
		}
		clearWebElementValueUsingJS(webElement);

		if(isChromeDriver() || isEdgeDriver()) {
			// User Input is required only for Chrome and Edge browsers to be able to clear the value inside the text box.
			webElement.sendKeys(" " + Keys.BACK_SPACE);
		}
	}

	public void clearWebElementValueUsingJS(WebElement webElement) {
		JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
		if (isSafariDriver()) {
			jsExec.executeScript("arguments[0].clear;", webElement);
		} else {
			// Assigning the value property by script fires no input or change event.
			jsExec.executeScript("arguments[0].value = '';", webElement);
		}
	}

	/**
	 * Tab and newline characters become flags and are removed wherever they occur in the text.
	 * Example: abc followed by a tab gives the value abc, then a Tab keyup; a, newline, b gives
	 * ab, then an Enter keyup. A null sequence throws NullPointerException at the first contains.
	 */
	public void performSetUsingJS(WebElement webElement, String sequence) {
		JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();

		boolean tabOff = sequence.contains("\t");
		boolean pressEnter = sequence.contains("\n");

		sequence = sequence.replaceAll("[\t\n]+", "");
		doSetInteractionUsingJavascript(jsExec, webElement, sequence, pressEnter, tabOff, false);

	}

	/**
	 * A change event follows the assignment so that page listeners see the new value. A null
	 * sequence is written as the text null by String.valueOf.
	 */
	private void doSetInteractionUsingJavascript(JavascriptExecutor jsExec, WebElement webElement, String sequence, boolean pressEnter, boolean taboff, boolean pressEscape){
		// The value is passed as a script argument so quotes in it can't break the script
		jsExec.executeScript("arguments[0].value = arguments[1]; arguments[0].dispatchEvent(new Event('change'));", webElement, String.valueOf(sequence));
		performKeyboardEventUsingJS(jsExec, webElement, pressEnter, taboff, pressEscape);
	}

	/**
	 * Dispatches only keyup events, one script each, in the order Enter, Tab, Escape. No keydown
	 * or keypress is sent, so a synthetic Tab doesn't move focus.
	 */
	public void performKeyboardEventUsingJS(JavascriptExecutor jsExec, WebElement webElement, boolean pressEnter, boolean taboff, boolean pressEscape){
		String keyboardEvent = "arguments[0].dispatchEvent(new KeyboardEvent('keyup', {'key' : '%s' }));";
		if (pressEnter){
			jsExec.executeScript(String.format(keyboardEvent, "Enter"), webElement);
		}
		if (taboff) {
			jsExec.executeScript(String.format(keyboardEvent, "Tab"), webElement);
		}
		if (pressEscape) {
			jsExec.executeScript(String.format(keyboardEvent, "Escape"), webElement);
		}
	}

	/**
	 * Sets the value directly without dispatching any event; a null element does nothing.
	 */
	public void setForPicklistUsingJavaScript(WebElement webElement, String value) {
		if (webElement != null) {
			String js = "var elem = arguments[0]; " +
					"var clickOption = arguments[1]; " +
					"elem.value = clickOption; ";

			JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
			jsExec.executeScript(js, webElement, value);
		}
	}

	/**
	 * Edge hovers by dispatching mouse events from script, and other browsers move the mouse with
	 * Actions. Any exception from either is swallowed, and the element is scrolled to the centre
	 * of the view instead.
	 */
	public void doHoverInteraction(WebElement webElement) {

		try {
			if(this.isEdgeDriver()) {
				doHoverInteractionUsingJavaScript(webElement);
			} else {
				Actions hover = new Actions(this.getWebDriver()).moveToElement(webElement);
				hover.perform();
			}
		}catch(Exception e) {
			this.scrollIntoViewCenter(webElement);
		}
	}

	/**
	 * mouseout is dispatched before mouseover on the same element, and the mouseover event doesn't
	 * bubble.
	 */
	public void doHoverInteractionUsingJavaScript(WebElement webElement) {
		if (webElement instanceof NullWebElement) {
			return;
		}

		//Trigger the MouseHover event by dispatching the respective events.
		String mouseHover="if(document.createEvent){var evObj = document.createEvent('MouseEvents');evObj.initEvent('mouseout', true, false); arguments[0].dispatchEvent(evObj);" +
				"evObj.initEvent('mouseover',false, false); arguments[0].dispatchEvent(evObj);} "
				+ "else if(document.createEventObject) { arguments[0].fireEvent('onmouseover');}";

		((JavascriptExecutor) this.getWebDriver()).executeScript(mouseHover, webElement);
	}


	/**
	 * indexString is 1-based, so 3 selects index 2. Empty or null selects the first option, as
	 * does 0, and -1 selects the last. Returns false when there are no options or the index is
	 * past the end, e.g. 5 with three options. Non-numeric text throws NumberFormatException.
	 */
	public boolean doSelectByIndexInteraction(WebElement webElement, String indexString) {
		int selectedIndex = 0;
		// Actual index is passed as string with 1 based index
		if (!StringUtils.isEmpty(indexString)) {
			selectedIndex = Integer.valueOf(indexString);
			if (selectedIndex >= 1) {
				selectedIndex -= 1;
			}
		}
		Select picklist = new Select(webElement);
		List<WebElement> options = picklist.getOptions();

		if(selectedIndex==-1){
			selectedIndex = options.size()-1;
		}
		if (CollectionSupport.isNullOrEmpty(options) || selectedIndex >= options.size()) {
			return false;
		}

		try {
			// Failures here, including other negative indexes, are caught. Safari elements under a
			// shadow root then get selectedIndex set by script, and true is returned in every
			// case.
			picklist.selectByIndex(selectedIndex);
		} catch  (Exception ex){
			if (isSafariDriver() && SeleniumSupport.isShadowRootChild(getWebDriver(), webElement)) {
				JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();
				jsExec.executeScript(String.format("arguments[0].selectedIndex = %d", selectedIndex), webElement);
			}
		}
		return true;
	}

	/**
	 * Debugging aid: once started, it prints every thread's stack to standard output every 10 s
	 * until threadStop or driverStopped is set. An interrupt just goes back to the loop check.
	 */
	private class StackTraceThread extends Thread {
		public boolean threadStop = false;

		@Override
		public void run() {
			System.out.println("StackTraceThread starting.");

			Map<Thread, StackTraceElement[]> map;
			while (!threadStop && !driverStopped) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ie) {
					continue;
				}
				if (threadStop || driverStopped) {
					break;
				}
				System.out.println(new StringBuilder("Start of thread stack traces.  Time: ").append(new Date()).toString());
				map = Thread.getAllStackTraces();
				for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
					System.out.println(new StringBuilder("Thread ").append(entry.getKey().getId()).append(":").append(entry.getKey().getName()).toString());
					for (StackTraceElement element : entry.getValue()) {
						System.out.println(new StringBuilder("  ").append(element.toString()).toString());
					}
				}
				System.out.println("End of thread stack traces.");
			}
			System.out.println("StackTraceThread ending.");
		}
	}

	/**
	 * Waits for the page load off the test thread. An Error is stored in error and a
	 * RuntimeException in runtimeError; either way completed is set and the sync object notified.
	 */
	class WaiterThread extends Thread {
		public String timeout;
		public Error error;
		public Object syncObject;
		public int attempt;
		public boolean completed;
		public RuntimeException runtimeError;

		public WaiterThread(String timeout, Object syncObject, int attempt) {
			this.timeout = timeout;
			this.syncObject = syncObject;
			this.attempt = attempt;
		}

		@Override
		public void run() {
			try {
				// If an alert is open, don't wait for the page load.
				try {
					// When supportsAlert() is false, no alert check is made, so no
					// NoAlertPresentException occurs and no page-load poll runs; the thread
					// finishes at once. An open alert also ends it at once. With no alert, the
					// poll's budget starts at this thread's own start time.
					if (supportsAlert()) {
						getWebDriver().switchTo().alert();
					}
				} catch (NoAlertPresentException napEx) {
					// Not on an alert...
					doubleCheckPageLoad(null, new Date().getTime());
				} catch (NoSuchWindowException nswEx) {
					// Window gone - nothing to wait for.
				}
			} catch (Error t) {
				error = t;
			} catch (RuntimeException t) {
				runtimeError = t;
			}

			// Notifying under the lock that waitForPageToLoad holds while starting the thread
			// means the notification can't arrive before the waiter is waiting.
			synchronized (syncObject) {
				completed = true;
				syncObject.notifyAll();
			}
		}

		/**
		 * false only for iOS and Android drivers on the two named cloud configuration types; every
		 * other configuration gets the alert check.
		 */
		private boolean supportsAlert() {
			if (((isIOSDriver() || isAppiumDriver()) && "SauceLabs".equals(getBrowserConfiguration().getBrowserConfigurationType())) ||
					((isIOSDriver() || isAppiumDriver()) && "PerfectoMobile".equals(getBrowserConfiguration().getBrowserConfigurationType())) ) {
				return false; // Mobile drivers on these cloud services don't support alerts
			}
			return true;
		}
	}

	class ClickerThread extends Thread {
		public WebElement webElement;
		public RuntimeException error;
		public Object syncObject;
		public int attempt;
		public boolean completed;
		public boolean hover;
		public ClickMethod clickMethod;

		/**
		 * Starts true and is set to false when the element has no click function. The flag lives
		 * on this thread object, and click() creates a new thread for each click.
		 */
		private Boolean clickSupported = true;

		public ClickerThread(WebElement webElement, Object syncObject, int attempt, boolean hover, ClickMethod clickMethod) {
			this.webElement = webElement;
			this.syncObject = syncObject;
			this.attempt = attempt;
			this.hover = hover;
			this.clickMethod = clickMethod;
		}

		@Override
		public void run() {
			// Branches are tried in order. On Edge with no method, SeleniumEnter or SeleniumClick,
			// the Edge path wins, so Enter isn't sent there. Mobile drivers with no method use a
			// native click. Each named ClickMethod then has its own path. IE and Safari with no
			// method get the tag-based path under the page-load lock. Everything else clicks by
			// script or by Actions.
			try {
				if (isEdgeDriver() && (clickMethod==null || clickMethod==ClickMethod.SeleniumEnter || clickMethod==ClickMethod.SeleniumClick)) {
					performClickForEdgeDriver();
				} else if (clickMethod==null && (isAppiumDriver() || isIOSDriver())) {
					runtimeConfiguration.getTestLogger().info("Doing WebElement.click().");
					webElement.click();
				} else if (clickMethod==ClickMethod.SeleniumEnter) {
					doSendEnter();
				} else if (clickMethod==ClickMethod.SeleniumSpace) {
					doSendSpace();

				} else if (clickMethod==ClickMethod.JavascriptEvent) {
					doSendEvent();
				} else if (clickMethod==ClickMethod.SeleniumClick) {
					doSeleniumClick();
				} else if (clickMethod==ClickMethod.JavascriptClick) {
					doJavascriptClick();
				} else if (clickMethod==ClickMethod.AppiumClick) {
					runtimeConfiguration.getTestLogger().info("Doing WebElement.click()");
					webElement.click();
				} else if (isIEDriver() || isSafariDriver()) {
					// Holding clickPageLoadCheckSync keeps doubleCheckPageLoad's readyState poll
					// from running until this whole sequence, including the page-load wait inside
					// it, has finished.
					synchronized (clickPageLoadCheckSync) {
						String tagName = webElement.getTagName();
						String hrefAttr = webElement.getAttribute("href");
						String typeAttr = webElement.getAttribute("type");
						String onclickAttr = webElement.getAttribute("onclick");

						// Links, submit/button/file inputs and images...
						if ("a".equals(tagName) || (("input".equals(tagName) || "button".equals(tagName))
								&& ("submit".equalsIgnoreCase(typeAttr) || "button".equalsIgnoreCase(typeAttr) || "file".equalsIgnoreCase(typeAttr)))
								|| "img".equals(tagName)) {
							// Links, images, and inputs or buttons of type submit, button or file
							// are handled here. The window handle is saved so that focus can
							// return to it after the click.
							String currentWindowHandle = getWebDriver().getWindowHandle();

							// No onclick handler: dispatch a JavaScript click event...
							if (StringUtils.isEmpty(onclickAttr) && (!"a".equals(tagName) || !StringUtils.isEmpty(hrefAttr))) {
								// Taken when there is no onclick attribute and the element isn't a
								// link without href. The click event is dispatched from setTimeout
								// 0, so executeScript returns before the page's click handlers
								// run.
								String js = "var elem = arguments[0]; " +
										"var evObj = document.createEvent('Events'); " +
										"evObj.initEvent('click', true, false); " +
										"window.setTimeout(function(){elem.dispatchEvent(evObj);},0);";

								JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
								jsExec.executeScript(js, webElement);
							} else {
								// Otherwise use a simulated enter key event.
								// Modifies upload script to bypass the "is cancelled" check.
								if (!StringUtils.isEmpty(onclickAttr) && onclickAttr.startsWith("return fileFieldarticleEdit_createDocumentForm")
										&& onclickAttr.endsWith("upload(this);")) {

									// Takes the text from the first space up to the first dot,
									// leading space included. Example: an onclick of the matching
									// form yields the object name before .upload, and its upload
									// function is redefined before the key press.
									String callingId = onclickAttr.substring(onclickAttr.indexOf(" "), onclickAttr.indexOf("."));

									JavascriptExecutor jsExec = (JavascriptExecutor) getWebDriver();

									String script =
											callingId + ".upload = function(a) {" +
													"var b = a.form.elements[this.elementId + ':file'];" +
													"if (!b.value || b.files && 1 == b.files.length && 0 == b.files[0].fileSize) " +
													"return alert(LC.getLabel('FileFieldType', 'InvalidFile')), !1;" +
													"this.isCancelled = !1;" +
													"FileFieldInputElement.startUpload && FileFieldInputElement.startUpload(a);" +
													"a.form.targetBak = a.form.target;" +
													"return !0" +
													"}";

									try {
										jsExec.executeScript(script);
									} catch (WebDriverException wdEx) {
										runtimeConfiguration.getTestLogger().severe("Failed to update script for upload()");
									}
								}
								// Safari dispatches the same deferred click event; IE presses
								// Enter on the element instead.
								if (isSafariDriver()) {
									String js = "var elem = arguments[0]; " +
											"var evObj = document.createEvent('Events'); " +
											"evObj.initEvent('click', true, false); " +
											"window.setTimeout(function(){elem.dispatchEvent(evObj);},0);";

									JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
									jsExec.executeScript(js, webElement);
								} else {
									webElement.sendKeys(Keys.ENTER);
								}
							}

							// Switch back to the original window afterwards.
							try {
								// A fixed 2 s pause comes first. Then, unless an alert is open,
								// focus returns to the window that was current before the click and
								// its page load is awaited; a window that has gone is ignored.
								Thread.sleep(2000);
							} catch (InterruptedException ie) {
							}

							try {
								getWebDriver().switchTo().alert();
							} catch (NoAlertPresentException napEx) {
								try {
									getWebDriver().switchTo().window(currentWindowHandle);
									ProvarSeleniumDriver.this.waitForPageToLoad(Long.toString(pageLoadTimeoutMs));
								} catch (NoSuchWindowException nswEx) {
									// The window has gone - carry on...
								}
							} catch (NoSuchWindowException nswEx) {
								// The window has gone - carry on...
							}
						}
						else {
							// Elements outside the list above: Safari calls elem.click() by
							// script. IE tabs from the body, then moves to the element and clicks
							// it.
							if (isSafariDriver()){
								String js = "var elem = arguments[0];  " +
										"elem.click(); ";

								JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
								jsExec.executeScript(js, webElement);
							} else {
								WebElement bodyWebElement = webDriver.findElement(By.cssSelector("body")); // use the body element for this interaction...

								new Actions(getWebDriver())
										.sendKeys(bodyWebElement, Keys.TAB)
										.moveToElement(webElement) // Forces focus loss
										.click(webElement)
										.perform();
							}
						}
					}

				} else {
					// With hover, Firefox uses the script click path, which also hovers. Edge
					// hovers by script and clicks, falling back to doSeleniumClick when another
					// element would receive the click. Mobile drivers click natively. Others move
					// to the element and click with Actions.
					if (hover) {
						runtimeConfiguration.getTestLogger().info(new StringBuilder("Hover>Clicking WebElement.  ").append(ProvarSeleniumDriver.toString(webElement)).toString());
						if (isFirefoxDriver()){
							doJavascriptClick();
						} else if(isEdgeDriver()) {
							try {
								doHoverInteractionUsingJavaScript(webElement);
								webElement.click();
							} catch (WebDriverException ex) {
								String exceptionMessage = ex.getMessage();
								// Another element overlaps the target - fall back to a Selenium click
								if (exceptionMessage!=null && exceptionMessage.contains("Other element would receive the click")) {
									doSeleniumClick();
								} else {
									throw ex;
								}
							}
						} else if (isAppiumDriver() || isIOSDriver()) {
							webElement.click();
						} else {
							new Actions(getWebDriver())
									.moveToElement(webElement)
									.click(webElement)
									.perform();
						}
					} else {
						runtimeConfiguration.getTestLogger().info(new StringBuilder("Clicking WebElement.  ").append(ProvarSeleniumDriver.toString(webElement)).toString());
						// The default path clicks by script from setTimeout 0, so the call returns
						// before page handlers run. When the element has no click function,
						// clickSupported turns false and an Actions click is used instead.
						if (clickSupported) {
							try {
								Object clickSupportedObj = ((JavascriptExecutor)getWebDriver()).executeScript("var elem = arguments[0];" +
										"if (!elem.click){return false;} " +
										"window.setTimeout(function(){elem.click();},0);" +
										"return true;",
										webElement);

								if (clickSupportedObj!=null && "false".equals(clickSupportedObj.toString())) {
									clickSupported = false;
								}
							} catch (WebDriverException wdEx) {
								// Errors mentioning a missing context id and stale element errors
								// are ignored, and the click counts as done. Any other
								// WebDriverException becomes this thread's error.
								if (!(wdEx.toString().contains("Cannot find context with specified id") || wdEx instanceof StaleElementReferenceException)) {
									throw wdEx;
								}
							}
						}

						if (!clickSupported) {
							new Actions(getWebDriver())
									.click(webElement)
									.perform();
						}
					}
				}
			} catch (RuntimeException t) {
				// The stored error is rethrown by click() only if this thread finishes within
				// click()'s wait.
				error = t;
			}

			synchronized (syncObject) {
				completed = true;
				syncObject.notifyAll();
			}
		}

		/**
		 * A failed native click on Edge, hovered first by script when asked, falls back to the
		 * script click.
		 */
		private void performClickForEdgeDriver() {
			// Fall back to a javascript click if the Selenium click fails
			try {
				if (hover) {
					doHoverInteractionUsingJavaScript(webElement);
				}
				webElement.click();
			} catch(WebDriverException ex) {
				doJavascriptClick();
			}
		}

		/**
		 * IE, Safari and both Edge drivers first send Tab to the body so focus leaves the current
		 * field, and they always move to the element; other browsers move only when hovering. A
		 * failed Actions click falls back to the script click. error is set and then cleared
		 * around that fallback, so only an exception from the fallback itself reaches run()'s
		 * catch. Afterwards those four browsers wait for the page load on the original window.
		 */
		private void doSeleniumClick() {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Clicking WebElement using Selenium Click.  WebElement: ").append(ProvarSeleniumDriver.toString(webElement)).toString());

			boolean ie = isIEDriver();
			boolean safari = isSafariDriver();
			boolean edge = isEdgeLegacyDriver();
			boolean edgeChromium = isEdgeDriver();

			String currentWindowHandle = null;

			Actions actions = new Actions(getWebDriver());

			if (ie || safari || edge || edgeChromium) {
				// Force focus loss from dry-selects and the like...
				currentWindowHandle = getWebDriver().getWindowHandle();

				WebElement bodyWebElement = webDriver.findElement(By.cssSelector("body")); // use the body element for this interaction...
				actions.sendKeys(bodyWebElement, Keys.TAB);
			}

			if (hover || ie || safari || edge || edgeChromium) {
				actions.moveToElement(webElement);
			}

			try {
				actions
						.click(webElement)
						.perform();
			} catch (RuntimeException t) {
				error = t;
				doJavascriptClick();
				error = null;
			}

			if (ie || safari || edge || edgeChromium) {
				waitForPageToLoad(currentWindowHandle);
			}
		}

		/**
		 * The click is deferred with setTimeout 0. When the element has no click function, a
		 * native WebElement click is used instead.
		 */
		private void doJavascriptClick() {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Clicking WebElement using Javascript Click.  WebElement: ").append(ProvarSeleniumDriver.toString(webElement)).toString());
			if (hover) {
				doHoverInteraction(webElement);
			}
			Object clickSupportedObj = ((JavascriptExecutor)getWebDriver()).executeScript(
					"var elem = arguments[0];" +
							"if (!elem.click){return false;} " +
							"window.setTimeout(function(){elem.click();},0);" +
							"return true;"
					,webElement);

			if (clickSupportedObj!=null && "false".equals(clickSupportedObj.toString())) {
				clickSupported = false;
			}
			if (!clickSupported) {
				webElement.click();
			}
		}

		/**
		 * Dispatches a bubbling click event synchronously, without setTimeout, so the page's
		 * handlers run inside this executeScript call. IE and Safari then wait for the page load
		 * on the original window.
		 */
		private void doSendEvent() {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Clicking WebElement by sending Click Event.  WebElement: ").append(ProvarSeleniumDriver.toString(webElement)).toString());
			boolean ie = isIEDriver();
			boolean safari = isSafariDriver();

			Actions actions = new Actions(getWebDriver());
			String currentWindowHandle = null;
			if (ie || safari) {
				currentWindowHandle = getWebDriver().getWindowHandle();

				WebElement bodyWebElement = webDriver.findElement(By.cssSelector("body")); // use the body element for this interaction...
				actions.sendKeys(bodyWebElement, Keys.TAB);
			}

			if (hover) {
				new Actions(getWebDriver())
						.moveToElement(webElement)
						.perform();
			}

			String js = "var elem = arguments[0]; " +
					"var evObj = document.createEvent('Events'); " +
					"evObj.initEvent('click', true, false); " +
					"elem.dispatchEvent(evObj);";

			JavascriptExecutor jsExec = (JavascriptExecutor)getWebDriver();
			jsExec.executeScript(js, webElement);
			if (ie || safari) {
				waitForPageToLoad(currentWindowHandle);
			}
		}

		/**
		 * Sends Enter to the element through Actions, after moving to it when hovering. IE and
		 * Safari then wait for the page load on the original window.
		 */
		private void doSendEnter() {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Clicking WebElement by sending Enter Key.  WebElement: ").append(ProvarSeleniumDriver.toString(webElement)).toString());
			boolean ie = isIEDriver();
			boolean safari = isSafariDriver();

			String currentWindowHandle = null;
			if (ie || safari) {
				currentWindowHandle = getWebDriver().getWindowHandle();
			}

			Actions actions = new Actions(getWebDriver());
			if (hover) {
				actions
						.moveToElement(webElement);
			}
			actions
					.sendKeys(webElement, Keys.ENTER)
					.perform();

			if (ie || safari) {
				waitForPageToLoad(currentWindowHandle);
			}
		}

		private void doSendSpace() {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Clicking WebElement by sending Space Key.  WebElement: ").append(ProvarSeleniumDriver.toString(webElement)).toString());
			boolean ie = isIEDriver();
			boolean safari = isSafariDriver();

			String currentWindowHandle = null;
			if (ie || safari) {
				currentWindowHandle = getWebDriver().getWindowHandle();
			}

			// Hovering here focuses the element by script instead of moving the mouse, before the
			// space key is sent.
			if (hover) {
				((JavascriptExecutor)getWebDriver()).executeScript("arguments[0].focus();", webElement);
			}

			webElement.sendKeys(Keys.SPACE);

			if (ie || safari) {
				waitForPageToLoad(currentWindowHandle);
			}
		}

		/**
		 * Does nothing while an alert is open. Otherwise it switches back to the given window and
		 * waits for its page to load; a window that has gone is ignored.
		 */
		private void waitForPageToLoad(String currentWindowHandle) {
			try {
				getWebDriver().switchTo().alert();
			} catch (NoAlertPresentException napEx) {
				try {
					getWebDriver().switchTo().window(currentWindowHandle);
					ProvarSeleniumDriver.this.waitForPageToLoad(Long.toString(pageLoadTimeoutMs));
				} catch (NoSuchWindowException nswEx) {
					// The window has gone - carry on...
				}
			} catch (NoSuchWindowException nswEx) {
				// The window has gone - carry on...
			}
		}
	}

	public void scrollIntoViewCenter(WebElement element) {

		if (element instanceof NullWebElement) {
			return;
		}

		// The resource script receives the element plus flags for IE and Firefox.
		String scrollElementIntoMiddle = JsScriptSupport.getScriptFromResourceFile(runtimeConfiguration, JsScriptSupport.SCROLLINTOVIEWCENTER_SCRIPT_RESOURCE);
		((JavascriptExecutor) webDriver).executeScript(scrollElementIntoMiddle, element, isIEDriver(), isFirefoxDriver());
	}

	public void scrollIntoViewCenterHorizontal(WebElement element) {

		if (element instanceof NullWebElement) {
			return;
		}

		String scrollElementIntoMiddleHorizontal = JsScriptSupport.getScriptFromResourceFile(runtimeConfiguration, JsScriptSupport.SCROLLINTOVIEWCENTERHORIZONTAL_SCRIPT_RESOURCE);
		((JavascriptExecutor) webDriver).executeScript(scrollElementIntoMiddleHorizontal, element, isIEDriver());
	}

	public void scrollIntoViewAlignedBottom(WebElement element) {

		if (element instanceof NullWebElement) {
			return;
		}

		String scrollIntoViewAlignedBottomElements = JsScriptSupport.getScriptFromResourceFile(runtimeConfiguration, JsScriptSupport.SCROLLINTOVIEWALIGNEDBOTTOM_SCRIPT_RESOURCE);
		((JavascriptExecutor)webDriver).executeScript(scrollIntoViewAlignedBottomElements, element);
	}

	public void scrollRelatedListElementInView(String relatedListXpath){
		// Runs asynchronously, so the resource script must call the callback Selenium appends to
		// its arguments, and it is limited by the script timeout.
		String scrollRelatedListElementInViewScript = JsScriptSupport.getScriptFromResourceFile(runtimeConfiguration, JsScriptSupport.SCROLLRELATEDLISTELEMENTINVIEW_SCRIPT_RESOURCE);
		((JavascriptExecutor)webDriver).executeAsyncScript(scrollRelatedListElementInViewScript, relatedListXpath);
	}

	public void scrollIntoView(WebElement element) {
		scrollIntoView(element, true);
	}

	public void scrollIntoView(WebElement element, boolean ffOnly) {
		scrollIntoView(element, ffOnly, false);
	}

	/**
	 * With the shorter overloads ffOnly is true, so the scroll happens only on Firefox.
	 * topOfElement uses the if-needed script with that flag; otherwise the element is centred.
	 */
	public void scrollIntoView(WebElement element, boolean ffOnly, boolean topOfElement) {
		if (!currentContextSupportsJavascript()) {
			return;
		}

		if (element instanceof NullWebElement) {
			return;
		}

		if(ffOnly && !isFirefoxDriver()) {
			return;
		}
		if(topOfElement) {
			((JavascriptExecutor)webDriver).executeScript(JsScriptSupport.getScriptFromResourceFile(runtimeConfiguration, JsScriptSupport.SCROLLINTOVIEWIFNEEDED_SCRIPT_RESOURCE), element, topOfElement);
		} else {
			scrollIntoViewCenter(element);
		}
	}

	// Retrieves the content of a specific resource file. If the file is not present in the internal cache,
	// it gets loaded from class path and gets cached for further usage.
	private String getScriptFromResourceFile(String resourcePath) {
		// A failed read isn't cached, so the next call tries again. The path is resolved by the
		// class loader, so it takes no leading slash.
		if (scriptsCache.getIfPresent(resourcePath) == null) {
			InputStream inputStream = getClass().getClassLoader().getResourceAsStream(resourcePath);
			if (inputStream == null) {
				runtimeConfiguration.getTestLogger().log(Level.SEVERE, "The resource was not found on the class path.  Expected path: {0}", resourcePath);
				return null;
			}

			try {
				scriptsCache.put(resourcePath, FileSupport.readStreamAsString(inputStream, null));
			} catch (IOException e) {
				runtimeConfiguration.getTestLogger().severe(String.format("Failed to read resource from the class path.  Expected path: %s , cause: %s", resourcePath, MessageSupport.getExceptionClassesAndMessages(e)));
				return null;
			}
		}

		return scriptsCache.getIfPresent(resourcePath);
	}

	/**
	 * True for Chrome and Edge and false for every other browser.
	 */
	public boolean isFrameLoadWaitRequired() {
		if (!isChromeDriver() && !isEdgeDriver()) {
			return false;
		}

		// All versions
		return true;
	}

	public void switchToFrame(Object frame) {
		switchToFrame(frame, false);
	}

	/**
	 * Unless forced, switching to the frame already recorded does nothing, as does switching to
	 * null when none is recorded. Otherwise the frame is recorded and every frame in the context
	 * stack is re-applied from the top document.
	 */
	public void switchToFrame(Object frame, boolean force) {
		if (!force) {
			if (frame == null && currentFrame == null) {
				return;
			} else if (frame != null && frame.equals(currentFrame)) {
				return;
			}
		}

		currentFrame = frame;

		switchToCurrentFrame();
	}

	/**
	 * Returns focus to the top of the current window, finds the enclosing non-embedded Page
	 * context, then re-enters every frame sub-context from that page up to the top of the stack.
	 * For contexts that carry a window, it switches to that window first. Nothing happens when the
	 * context has no frame support.
	 */
	public void switchToCurrentFrame() {
		if (!currentContextSupportsFrames()) {
			return;
		}

		// Reset to top...
		if (isChromeDriver()) {
			// Chrome: reset by re-selecting the current window
			getWebDriver().switchTo().window(getWebDriver().getWindowHandle());
		} else {
			// Chrome instead re-selects the window it is already on, which also leaves it at the
			// top document.
			getWebDriver().switchTo().defaultContent();
		}

		// And re-apply every frame from the enclosing page down to the current one...
		String windowName = "main";
		boolean needFrameLoadWait = isFrameLoadWaitRequired();

		UiFrameContext lastFrameContext = null;
		if (!contextStack.isEmpty()) {
			// The current frame is inside the current page (which is the most recent page in the stack,
			// unless embedded frames exist) - look for the most recent...
			int enclosingPageIndex = contextStack.size()-1;
			boolean foundEmbeddedFrame = false;
			// Scans down from the top, stepping over non-page contexts and over pages marked as
			// embedded frames, and stops at the first other page. Example: [Page A, Page B
			// embedded, Row r] stops at A, so the frames of A, B and r are all applied.
			for (; enclosingPageIndex>=0; enclosingPageIndex--) {
				UiScreenContext ctx = contextStack.get(enclosingPageIndex);
				if (ctx.getContextType() == UiScreenContext.ScreenContextType.Page) {
					if (ctx.isEmbeddedFrame()) {
						// Keep going...
						foundEmbeddedFrame = true;
					} else {
						break;
					}
				}
			}
			// With no enclosing page, the error is logged and focus is left at the top document,
			// with no frames applied and no switched-focus message.
			if (enclosingPageIndex < 0) {
				if (foundEmbeddedFrame) {
					runtimeConfiguration.getTestLogger().severe("The On Screen has Navigate set to Embedded Frame, but there is no enclosing On Screen.");
				} else {
					runtimeConfiguration.getTestLogger().severe("There is no enclosing On Screen.");
				}
				return;
			}

			for (int i=enclosingPageIndex; i<contextStack.size(); i++) {
				UiScreenContext screenContext = contextStack.get(i);
				boolean isLightning = false;
				if (screenContext != null) {
					// The context property holds the text true or false, and Boolean.valueOf
					// treats null and any other text as false. When true, the frame-content wait
					// looks for a form inside the body.
					isLightning =  Boolean.valueOf((String)screenContext.getContextProperty("isLightning"));
					// The context's window is switched to when its handle differs from the focused
					// one. windowName is taken from it in every case except when the handle
					// already has focus and either a drag is in progress or the context is iOS
					// mobile.
					if (screenContext.getWindowDetails() != null && !screenContext.isEmbeddedFrame()) {
						// Bring the context's window to the front before re-applying its frames.
						if ((!isDragInProgress() || !StringSupport.equals(screenContext.getWindowDetails().windowHandle, getWebDriver().getWindowHandle()))
								&& (runtimeBrowserContext == null || !runtimeBrowserContext.isMobile() || !isIOSDriver() || !StringSupport.equals(screenContext.getWindowDetails().windowHandle, getWebDriver().getWindowHandle()))) {
							if (!StringSupport.equals(screenContext.getWindowDetails().windowHandle, getWebDriver().getWindowHandle())) {
								getWebDriver().switchTo().window(screenContext.getWindowDetails().windowHandle);
							}
							windowName = screenContext.getWindowDetails().windowName;
						}
					}
					for (UiScreenSubContext subContext : screenContext.getSubContexts()) {
						if (!(subContext instanceof UiFrameContext)) {
							continue; // Moving along...
						}
						UiFrameContext frameContext = (UiFrameContext)subContext;

						try {
							// One-off delay before the first frame switch
							if (needFrameLoadWait && CHROMEDRIVER_FRAME_LOAD_DELAY>0 && !getWebElementCacheManager().isFrameWaitExecuted()) {
								// With a positive CHROMEDRIVER_FRAME_LOAD_DELAY on Chrome or Edge,
								// the sleep runs only while the cache manager's frame-wait flag is
								// unset. The flag is set before sleeping, so later frame switches
								// through the same manager skip it. Example: the default of 2000
								// gives one 2 s pause before the first frame switch.
								try {
									getWebElementCacheManager().setFrameWaitExecuted(true); // no re-execution at any depth
									runtimeConfiguration.getTestLogger().info("Doing sleep for chrome versions frame wait issue");
									Thread.sleep(CHROMEDRIVER_FRAME_LOAD_DELAY);
								} catch(InterruptedException ie) {
									// Nevermind - carry on...
								}
							}

							// A WebElement selector is switched to directly and an Integer is used
							// as a frame index. Anything else is turned into text and used as an
							// XPath in the current document.
							if (frameContext.frameSelector instanceof WebElement) {
								getWebDriver().switchTo().frame((WebElement)frameContext.frameSelector);
							} else if (frameContext.frameSelector instanceof Integer) {
								getWebDriver().switchTo().frame(((Integer)frameContext.frameSelector).intValue());
							} else {
								getWebDriver().switchTo().frame(getWebDriver().findElement(By.xpath(frameContext.frameSelector.toString())));
							}

							// Wait for the frame contents to appear
							waitForFrameContentsToLoad(isLightning);

							// With the fixed delay turned off (zero or less), each newly entered
							// frame document is checked for a marker property on its body. An
							// unmarked document costs a 5 s sleep and is then marked, so it
							// doesn't pause again, but a reloaded frame has a new body and pauses
							// once more.
							if (needFrameLoadWait && CHROMEDRIVER_FRAME_LOAD_DELAY<=0) {
								String jsToExecute = "return document && document.body ? document.body.__provarFrameLoadWorkaround : 'false';";

								// Sleep once per frame document, then mark the document as done.
								Object jsReturnVal = ((JavascriptExecutor)getWebDriver()).executeScript(jsToExecute);
								if (!"true".equals(jsReturnVal)) {
									try {
										runtimeConfiguration.getTestLogger().info("Doing sleep for frame wait issue");
										Thread.sleep(5000);
									} catch(InterruptedException ie) {
										// Nevermind - carry on...
									}

									jsToExecute = "document.body.__provarFrameLoadWorkaround='true'";
									((JavascriptExecutor)getWebDriver()).executeScript(jsToExecute);
								}
							}
						} catch (WebDriverException wdEx) {
							// The frame we were hoping to find no longer exists...
							for (int j=screenContext.getSubContexts().size()-1; j>=0; j--) {
								// A frame that can't be entered is removed together with every
								// sub-context after it, working back from the end of the list
								// until that frame is reached. Example: [F1, F2, F3] failing at F2
								// leaves [F1]. The break that follows stops the for-each over the
								// list just changed; later contexts in the stack are still
								// applied.
								UiScreenSubContext removedFrameContext = screenContext.getSubContexts().remove(j);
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
		}

		// The message names the window and the last frame entered, or just the window when no
		// frame was entered.
		if (lastFrameContext != null && lastFrameContext.frameSelector != null) {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Switched focus to frame.  Window: ").append(windowName).append(", Selector: ").append(lastFrameContext).append(", URL: ").append(getCurrentUrl()).toString());
		} else {
			runtimeConfiguration.getTestLogger().info(new StringBuilder("Switched focus to ").append(windowName).append(" window.").append("  URL: ").append(getCurrentUrl()).toString());
		}
	}

	/**
	 * Waits up to 2 s, polling every 250 ms, for the body (or a form in the body when the flag is
	 * set) to appear in the frame. Errors while polling count as not ready, and a timeout is
	 * ignored.
	 */
	private void waitForFrameContentsToLoad(boolean isLightning) {
		String xpathForFrameToWait;
		if(isLightning) {
			xpathForFrameToWait = "//body//form";
		} else {
			xpathForFrameToWait = "//body";
		}
		ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
			private int attempt = 0;
			@Override
			public Boolean apply(WebDriver driver) {
				attempt++;
				try {
					return !CollectionSupport.isNullOrEmpty(getWebDriver().findElements(By.xpath(xpathForFrameToWait)));
				} catch (Throwable t) {
					runtimeConfiguration.getTestLogger().info(new StringBuilder("Polling for contents inside iframe.  Attempt: ").append(attempt).toString());
					return false;
				}
			}
		};
		WebDriverWait wait = new WebDriverWait(getWebDriver(), 2, 250);
		try {
			wait.until(expectation);
		} catch (TimeoutException te) {
			// Carry on regardless.
		}
	}

	public void resetCurrentFrames() {
		// Returns focus to the top document, then clears the sub-contexts of the topmost Page
		// context and of every context above it; with no Page, it clears all of them. Example:
		// [Page A, Page B, Row r] clears those of B and r. currentFrame isn't changed.
		getWebDriver().switchTo().defaultContent();

		// And remove current frames...
		int enclosingPageIndex = contextStack.size()-1;

		for (; enclosingPageIndex>=0; enclosingPageIndex--) {
			UiScreenContext ctx = contextStack.get(enclosingPageIndex);

			if (ctx.getContextType() == UiScreenContext.ScreenContextType.Page) {
				break;
			}
		}

		for (int i=Math.max(enclosingPageIndex, 0); i<contextStack.size(); i++) {
			UiScreenContext screenContext = contextStack.get(i);
			if (screenContext != null) {
				screenContext.getSubContexts().clear();
			}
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

	public UiScreenContext openPageContext(IRuntimeConfiguration runtimeConfiguration, String name) {
		runtimeConfiguration.getTestLogger().info(new StringBuilder("Opening Page context.  Name: ").append(name).append(", data: null, frame: ").append(currentFrame).toString());

		// The new page context records the frame that was current when it was opened.
		return contextStack.push(new UiScreenContext(ScreenContextType.Page, name, null, currentFrame));
	}

	public UiScreenContext openPageContext(IRuntimeConfiguration runtimeConfiguration, String name, Object pageObject, UiWindowDetails windowLocator) {
		runtimeConfiguration.getTestLogger().info(new StringBuilder("Opening Page context.  Name: ").append(name).append(", data: ").append(pageObject).append(", frame: ").append(currentFrame).toString());

		return contextStack.push(new UiScreenContext(ScreenContextType.Page, name, pageObject, windowLocator, currentFrame));
	}

	/**
	 * The top entry is popped even when it doesn't match the expected type and name; a mismatch is
	 * only logged. currentFrame is then cleared. An empty stack throws EmptyStackException.
	 */
	public UiScreenContext closePageContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data) {
		UiScreenContext entry = contextStack.peek();

		runtimeConfiguration.getTestLogger().info(new StringBuilder("Closing Page context.  Name: ").append(name).append(", data: ").append(data).append(", frame: ").append(currentFrame).toString());

		entry = contextStack.pop();

		checkExpectedContextStackEntry(runtimeConfiguration, entry, ScreenContextType.Page, name, data);

		currentFrame = null;
		return entry;
	}

	/**
	 * Row contexts carry no window or frame. They record the parent's frame depth and the path to
	 * the enclosing page, and are pushed without logging.
	 */
	public UiScreenContext openRowContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data, int parentScreenContextFrameDepth, String pathToEnclosingPage) {
		UiScreenContext result = new UiScreenContext(ScreenContextType.Row, name, data, null, null, parentScreenContextFrameDepth);
		result.setPathToEnclosingPage(pathToEnclosingPage);
		contextStack.push(result);

		return result;
	}

	/**
	 * Pops without checking for an empty stack; a mismatch with the expected row is only logged.
	 */
	public UiScreenContext closeRowContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data) {
		UiScreenContext entry = contextStack.pop();

		checkExpectedContextStackEntry(runtimeConfiguration, entry, ScreenContextType.Row, name, data);

		return entry;
	}

	public UiScreenContext openWindowContext(IRuntimeConfiguration runtimeConfiguration, String name, Object data) {
		runtimeConfiguration.getTestLogger().info(new StringBuilder("Opening Window context.  Name: ").append(name).append(", data: ").append(data).toString());

		return contextStack.push(new UiScreenContext(ScreenContextType.Window, name, data, currentFrame));
	}

	/**
	 * Returns the nearest context above which is either a Window context or a context of any type
	 * that carries window details.
	 */
	public UiScreenContext getContainingWindowContext(IRuntimeConfiguration runtimeConfiguration) {
		if (contextStack.isEmpty()) {
			return null;
		}

		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext entry = contextStack.get(i);

			if (entry.getContextType() == ScreenContextType.Window
					|| entry.getWindowDetails() != null) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Unlike getContainingWindowContext, this keeps only contexts of type Window, in order from
	 * the bottom of the stack.
	 */
	public List<UiScreenContext> getContainingWindowContexts(IRuntimeConfiguration runtimeConfiguration) {
		List<UiScreenContext> result = new ArrayList<UiScreenContext>();
		if (contextStack.isEmpty()) {
			return result; // empty
		}

		for (UiScreenContext entry : contextStack) {

			if (entry.getContextType() == ScreenContextType.Window) {
				result.add(entry);
			}
		}

		return result;
	}

	public UiScreenContext getContainingPageContext(IRuntimeConfiguration runtimeConfiguration) {
		if (contextStack.isEmpty()) {
			return null;
		}

		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext entry = contextStack.get(i);

			if (entry.getContextType() == ScreenContextType.Page) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Collects the unbroken run of Row contexts at the top of the stack, returned outermost first.
	 * Example: [Page, Row a, Row b] gives [a, b]; [Row x, Page, Row a] gives [a].
	 */
	public List<UiScreenContext> getInScopeRowContexts(IRuntimeConfiguration runtimeConfiguration) {
		List<UiScreenContext> result = new ArrayList<UiScreenContext>();

		if (contextStack.isEmpty()) {
			return result; // empty
		}

		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext sc = contextStack.get(i);

			if (sc.getContextType() != ScreenContextType.Row) {
				break;
			}

			result.add(0, sc);
		}

		return result;
	}

	/**
	 * Compares only type and name; expectedData appears in the message but isn't compared.
	 */
	private void checkExpectedContextStackEntry(IRuntimeConfiguration runtimeConfiguration, UiScreenContext entry, ScreenContextType expectedType, String expectedName, Object expectedData) {
		if (entry.getContextType() != expectedType || !StringSupport.equals(expectedName, entry.getName())) {
			runtimeConfiguration.getTestLogger().severe(new StringBuilder("The Screen Context Stack is out-of-sync.  Expected type: ").append(expectedType).append(", expected name: ").append(expectedName).append(", expected instance: ").append(expectedData).append(", actual type: ").append(entry.getContextType()).append(", actual name: ").append(entry.getName()).append(", actual instance: ").append(entry.getData()).toString());
		}
	}

	@Override
	public String pageObjectFileChanged(File pageObjectFile) {
		// Runs under the test execution mutex, so it doesn't interleave with other work guarded by
		// it. A runtime configuration that isn't an ITestExecutionContext throws
		// ClassCastException here.
		synchronized (((ITestExecutionContext)runtimeConfiguration).getTestExecutionMutex()) {
			// Recreate the pageObjectClassLoader to ensure that the latest pageObject files get picked
			pageObjectClassLoader = null;

			String pageObjectPath = pageObjectFile.getAbsolutePath();
			File binFolder = new File(runtimeConfiguration.getTestProjectPath(), "bin");
			String binPath = binFolder.getAbsolutePath();

			if (pageObjectPath.startsWith(binPath)) {
				pageObjectPath = pageObjectPath.substring(binPath.length());
			}

			// Turns a path under the project's bin folder into a class name. Example:
			// bin/pageobjects/Home.class becomes /pageobjects/Home.class, then
			// .pageobjects.Home.class, then pageobjects.Home. The class name is returned even when
			// the class can't be loaded.
			String pageObjectClassName = pageObjectPath.replace(File.separatorChar, '.');
			if (pageObjectClassName.length() > 0 && pageObjectClassName.charAt(0) == '.') {
				pageObjectClassName = pageObjectClassName.substring(1);
			}
			if (pageObjectClassName.endsWith(".class")) {
				pageObjectClassName = pageObjectClassName.substring(0, pageObjectClassName.length()-6);
			}

			Class newPageObjectClass;
			try {
				newPageObjectClass = getPageObjectClassLoader().loadClass(pageObjectClassName);
			} catch (ClassNotFoundException e1) {
				return pageObjectClassName;
			}

			// Nested classes are refreshed before the outer class. The recursion adds the deepest
			// ones first and the LinkedHashSet keeps that order.
			Set<Class> innerClassesSet = new LinkedHashSet<Class>();
			findAllInnerClasses(newPageObjectClass, innerClassesSet);

			for (Class innerClass: innerClassesSet) {
				updateScreenContextWithRefreshedPO(innerClass);
			}

			updateScreenContextWithRefreshedPO(newPageObjectClass);

			return pageObjectClassName;
		}
	}

	private void findAllInnerClasses(Class pageObjectClass, Set<Class> innerClassesSet) {

		Class[] innerClasses = pageObjectClass.getDeclaredClasses();

		// base condition
		if (CollectionSupport.isNullOrEmpty(innerClasses)) {
			return;
		}

		for (Class innerClass: innerClasses) {
			// Only classes whose names contain $ are followed. Each one's own nested classes are
			// added before it, giving a deepest-first order.
			if (innerClass.getName().contains("$")) {
				findAllInnerClasses(innerClass, innerClassesSet);
				innerClassesSet.add(innerClass);
			}
		}
	}

	/**
	 * One instance map is shared across every context for this class, so an object reached from
	 * several contexts is replaced by a single new instance. A Row context whose row data has
	 * exactly this class gets its row data replaced; otherwise its data is refreshed. Contexts
	 * with null data are skipped even when they hold row data.
	 */
	private void updateScreenContextWithRefreshedPO(Class pageObjectClassToUpdate) {
		runtimeConfiguration.getTestLogger().info(new StringBuilder("Refreshing PageObject.  Id: ").append(pageObjectClassToUpdate.getName()).toString());

		Map<Integer, Object> instanceMap= new HashMap<Integer, Object>();
		Object replacement;
		for (UiScreenContext screenContext : contextStack) {
			boolean isRowData = false;
			if (screenContext.getData() != null) {
				replacement = null;
				if (screenContext.getContextType() == ScreenContextType.Row
						&& screenContext.getRowData() != null
						&& StringSupport.equals(screenContext.getRowData().getClass().getName(), pageObjectClassToUpdate.getTypeName())) {
					replacement = refreshPageObject(instanceMap, pageObjectClassToUpdate, screenContext.getRowData(), "");
					isRowData = true;
				} else {
					replacement = refreshPageObject(instanceMap, pageObjectClassToUpdate, screenContext.getData(), "");
				}
				replaceContextData(screenContext, replacement, isRowData);
			}
		}
	}

	private void replaceContextData(UiScreenContext screenContext, Object replacement, boolean isRowData) {
		if (replacement != null) {
			if (isRowData) {
				screenContext.setRowData(replacement);
			} else {
				screenContext.setData(replacement);
			}
		}
	}

	/**
	 * Walks an object graph and swaps in instances of the reloaded class. Only objects in the
	 * pageobjects package, the named proxy classes, or classes whose simple name contains $$ are
	 * examined; anything else is returned unchanged. A match on the reloaded class is cloned into
	 * a new instance. Other examined objects keep their identity, and their fields, up through
	 * every superclass, are refreshed in place.
	 */
	private Object refreshPageObject(Map<Integer, Object> instanceMap, Class newPageObjectClass, Object candidate, String indent) {
		if (candidate == null) {
			return null;
		}

		Class<?> candidateClass = candidate.getClass();

		// Page object caches are cleared on every object examined, before any filtering.
		if (candidate instanceof ICachesPageObjects) {
			ICachesPageObjects cachesPageObjects = (ICachesPageObjects)candidate;
			cachesPageObjects.clearPageObjectCache();
		}

		if ((candidateClass.getCanonicalName() != null && candidateClass.getCanonicalName().startsWith("pageobjects."))
				|| candidateClass.getSimpleName().equals("PageObjectFrameProxy")
				|| candidateClass.getSimpleName().equals("PageObjectTableProxy")
				|| candidateClass.getSimpleName().equals("PageObjectBlockProxy")
				|| candidateClass.getSimpleName().equals("PageObjectLogicalRowProxy")
				|| candidateClass.getSimpleName().equals("PageObjectRowProxy")
				|| candidateClass.getSimpleName().contains("$$")) {
			Object newInstance;

			// Results are memoised by identity hash, so an object reached again, including through
			// a cycle, gets the same replacement.
			int candidateHashCode = System.identityHashCode(candidate);

			newInstance = instanceMap.get(candidateHashCode);
			if (newInstance != null) {
				return newInstance;
			}

			// A proxy for the reloaded class is refreshed through its own method. candidateClass
			// is then treated as the new class, so the clone path below completes the refreshed
			// proxy instead of creating a new object.
			if (candidate instanceof IProxiesPageObject) {
				IProxiesPageObject proxiesPageObject = (IProxiesPageObject)candidate;

				Class proxiedPageObjectClass = proxiesPageObject.getProxiedPageObjectClass();
				if (newPageObjectClass.getName().equals(proxiedPageObjectClass.getName())) {
					newInstance = proxiesPageObject.refreshPageObjectProxy(newPageObjectClass);
					candidateClass = newPageObjectClass; // the proxied page object is the class being refreshed
				}
			}

			// If the classes don't match up then drop back to reflectively copied non-target class instances
			if (!newPageObjectClass.getName().equals(candidateClass.getName())) {
				// The object is stored as its own replacement before its fields are walked, so a
				// cycle back to it stops here.
				instanceMap.put(candidateHashCode, candidate);

				for (Class existingClass = candidateClass; existingClass != null ; existingClass = existingClass.getSuperclass()) {
					for (Field existingField : existingClass.getDeclaredFields()) {
						Object existingValue = null;
						existingField.setAccessible(true);

						try {
							existingValue = existingField.get(candidate);
						} catch (Exception e) {
							// No good - just throw it away and leave the field as it is.
							runtimeConfiguration.getTestLogger().warning(new StringBuilder("Failed to populate field.  Reason: Failed to get existing value.  Object.Field name: ").append(existingClass.getName()).append('.').append(existingField.getName()).append(", Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
							continue;
						}

						Object newValue = refreshPageObject(instanceMap, newPageObjectClass, existingValue, new StringBuilder(indent).append("--").toString());

						if (newValue != existingValue) {
							try {
								existingField.set(candidate, newValue);
							} catch (Exception e) {
								// No good - just throw it away and leave the field as it is.
								runtimeConfiguration.getTestLogger().warning(new StringBuilder("Failed to populate field.  Reason: Failed to set new value.  Object.Field name: ").append(existingClass.getName()).append('.').append(existingField.getName()).append(", Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
							}
						}
					}
				}
				newInstance = candidate;
			} else {
				// A null result from the clone isn't memoised, so the same object is tried again
				// if reached once more.
				newInstance = clonePageObject(instanceMap, newPageObjectClass, newInstance, candidate, new StringBuilder(indent).append("--").toString());

				if (newInstance != null) {
					instanceMap.put(candidateHashCode, newInstance);
				}
			}

			return newInstance;
		}

		return candidate; // Leave this candidate alone...
	}

	/**
	 * Constructors are tried in this order: (WebDriver), then no-arg. If neither works, the
	 * original object is returned. The page factory binds the new object.
	 */
	private Object clonePageObject(Map<Integer, Object> instanceMap, Class newPageObjectClass, Object newPageObject, Object existingPageObject, String indent) {
		if (newPageObject == null) {
			try {
				Constructor ctor = newPageObjectClass.getConstructor(WebDriver.class);
				newPageObject = ctor.newInstance(getWebDriver());
			} catch (NoSuchMethodException nsmEx) {
				try {
					Constructor ctor = newPageObjectClass.getConstructor();
					newPageObject = ctor.newInstance();
				} catch (NoSuchMethodException nsmEx2) {
					runtimeConfiguration.getTestLogger().warning("Failed to clone PageObject - original will be used.  Reason: The Page Object must have a no-arg or WebDriver constructor");
					return existingPageObject;
				} catch (Exception e) {
					runtimeConfiguration.getTestLogger().warning(new StringBuilder("Failed to clone PageObject - original will be used.  Reason: Failed to invoke constructor.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					return existingPageObject;
				}
			} catch (Exception e) {
				runtimeConfiguration.getTestLogger().warning(new StringBuilder("Failed to clone PageObject - original will be used.  Reason: Failed to invoke constructor.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				return existingPageObject;
			}
		}

		// The new object is bound by the page factory against a search context inferred from the
		// old object, before its fields are copied over.
		SearchContext searchContext = SeleniumSupport.inferSearchContext(webDriver, existingPageObject);
		pageFactory.initialisePageObject(this, searchContext, newPageObject);

		// Copy fields class by class, while the class hierarchies match
		Field newField;
		// Classes are paired level by level from the concrete class upward, and copying stops at
		// the first level whose canonical names differ. Fields of an interceptor type are skipped,
		// as are fields missing from the new class or whose type name changed.
		for (Class existingClass = existingPageObject.getClass(), newClass = newPageObject.getClass(); existingClass != null && newClass != null ; ) {
			if (!existingClass.getCanonicalName().equals(newClass.getCanonicalName())) {
				break;
			}

			for (Field existingField : existingClass.getDeclaredFields()) {

				if ("net.sf.cglib.proxy.MethodInterceptor".equals(existingField.getType().getName())) {
					// CGLIB interceptor fields are skipped.
					continue;
				}

				try {
					newField = newClass.getDeclaredField(existingField.getName());
				} catch (NoSuchFieldException nsfEx) {
					// The field no longer exists in the new class
					continue;
				}

				if (!existingField.getType().getName().equals(newField.getType().getName())) {
					continue;
				}

				Object existingValue = null;

				existingField.setAccessible(true);

				try {
					existingValue = existingField.get(existingPageObject);
				} catch (Exception e) {
					// No good - just throw it away and leave the field as it is.
					runtimeConfiguration.getTestLogger().warning(new StringBuilder("Failed to populate field.  Reason: Failed to get existing value.  Field name: ").append(existingField.getName()).append(", Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					continue;
				}

				Object newValue = refreshPageObject(instanceMap, newPageObjectClass, existingValue, new StringBuilder(indent).append("--").toString());

				// Only values that come back as a different object are written. A field whose
				// value is unchanged keeps what the constructor and page factory gave the new
				// object.
				if (newValue != existingValue) {
					newField.setAccessible(true);
					try {
						newField.set(newPageObject, newValue);
					} catch (Exception e) {
						// No good - just throw it away and leave the field as it is.
						runtimeConfiguration.getTestLogger().warning(new StringBuilder("Failed to populate field.  Reason: Failed to set new value.  Field name: ").append(existingField.getName()).append(", Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
					}
				}
			}

			existingClass = existingClass.getSuperclass();
			newClass = newClass.getSuperclass();
		}

		return newPageObject;
	}

	/**
	 * Searches bin, then lib, then every jar under lib, with the execution context's class loader
	 * as parent. The loader is cached until pageObjectFileChanged clears it. On a bad URL, this
	 * class's own loader is returned and nothing is cached, so the next call tries again.
	 */
	public ClassLoader getPageObjectClassLoader() {
		if (pageObjectClassLoader == null) {
			ITestExecutionContext testExecutionContext = (ITestExecutionContext)runtimeConfiguration;

			File projectBin = new File(runtimeConfiguration.getTestProjectPath(), "bin");
			File libDirectory = new File(runtimeConfiguration.getTestProjectPath(), "lib");

			try {
				List<URL> urlsToAdd = new ArrayList<URL>();
				urlsToAdd.add(projectBin.toURI().toURL());
				urlsToAdd.add(libDirectory.toURI().toURL());

				for (File jarPath : FileSupport.findAllFilesWithExtension(libDirectory, ".jar")) {
					urlsToAdd.add(jarPath.toURI().toURL());
				}

				pageObjectClassLoader = new PageObjectClassLoader(urlsToAdd.toArray(new URL[] {}), testExecutionContext.getClassLoader());
			} catch (MalformedURLException e) {
				// Fall back to this class's class loader...
				runtimeConfiguration.getTestLogger().severe(new StringBuilder("Failed to create Page Object class loader.  Project Bin: ").append(projectBin.getAbsolutePath()).append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				return getClass().getClassLoader();
			}
		}
		return pageObjectClassLoader;
	}

	public void setPageFactory(IPageFactory pageFactory) {
		this.pageFactory = pageFactory;
	}

	public List<String> getPendingXmlHttpRequests() {
		// Either no tracking has been setup yet, or there are no outstanding requests...
		Object pendingRequests = executeScriptWithWorkarounds("return window.__provarPendingXMLHttpRequests === undefined ? null : (window.__provarPendingXMLHttpRequests.length > 0 ? window.__provarPendingXMLHttpRequests : (window.jQuery && window.jQuery.active != 0 ? ['jQuery.active=' + window.jQuery.active] : [])) ");

		// The script returns null when the tracker isn't installed, the tracker's list when it
		// holds requests, a one-entry list such as jQuery.active=2 when jQuery is busy, and
		// otherwise an empty list. A closed window also comes back as an empty list.
		if (pendingRequests instanceof List) {
			return (List)pendingRequests;
		}

		// The tracker isn't installed - add it, or give up if that fails...
		if (!addPendingXmlHttpRequestTracker()) {
			// A null result means no tracker could be installed; callers such as
			// waitForPendingRequestsToComplete treat it as nothing pending.
			return null;
		}

		// Tracker added - check again
		return getPendingXmlHttpRequests();
	}

	/**
	 * Installs the request tracker script only when it isn't already there. It returns true once
	 * the script has been sent, whatever the script did.
	 */
	public boolean addPendingXmlHttpRequestTracker() {
		Object openXMLHttpRequestCount = executeScriptWithWorkarounds("return window.__provarPendingXMLHttpRequests === undefined ? null : (window.__provarPendingXMLHttpRequests.length > 0 ? window.__provarPendingXMLHttpRequests : (window.jQuery && window.jQuery.active != 0 ? ['jQuery.active='+window.jQuery.active]: [])) ");

		if (openXMLHttpRequestCount instanceof List) {
			return true;
		}

		// Use the context stack to see if we are executing within a steelbrick page.
		boolean executionOnSteelBrickPage = false;
		// The current screen context is read here without a null check, so an empty context stack
		// throws NullPointerException.
		executionOnSteelBrickPage = Boolean.valueOf((String)getCurrentScreenContext().getContextProperty("isSteelBrickPage"));

		String scriptPath = executionOnSteelBrickPage ? XMLHTTPREQUEST_STEELBRICK_SCRIPT_RESOURCE : XMLHTTPREQUEST_SCRIPT_RESOURCE;
		final InputStream input = ProvarSeleniumDriver.class.getResourceAsStream(scriptPath);
		String script;
		try {
			script = FileSupport.readStreamAsString(input, FileSupport.UTF8);
			// Carriage returns are removed and newlines and tabs become spaces, so the script is
			// one line when it is wrapped in a quoted string for the Chrome plugin.
			script = script.replace("\r", "").replace("\n", " ").replace("\t", " ");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		executeScriptWithWorkarounds(script);
		return true;
	}

	/**
	 * Polls the pending request list until nothing is left, ignoring requests whose text contains
	 * any of the excluded URLs. Returns null when nothing is pending or no tracker can be
	 * installed, and otherwise returns the remaining requests when the timeout runs out. Each
	 * sleep is the interval or the time left, whichever is smaller. Example: 10 s at 500 ms gives
	 * about twenty polls.
	 */
	public List<String> waitForPendingRequestsToComplete(String context, int timeoutSecs, long intervalMs, long initialDelayMs, String[] excludeUrls) {
		if (initialDelayMs>0) {
			try {
				Thread.sleep(initialDelayMs);
			} catch (InterruptedException ie) {
				// Nevermind - carry on...
			}
		}

		long timeoutMs = timeoutSecs * 1000;
		long startUtc = System.currentTimeMillis();

		int attempt = 0;
		List<String> pendingRequests;
		List<String> notExcludedPendingRequests;
		while (true) {
			pendingRequests = getPendingXmlHttpRequests();

			if (CollectionSupport.isNullOrEmpty(pendingRequests) || CollectionSupport.isNullOrEmpty(excludeUrls)) {
				notExcludedPendingRequests = pendingRequests;
			} else {
				notExcludedPendingRequests = new ArrayList<String>();
				for (String pendingRequest : pendingRequests) {
					boolean excluded = false;
					for (String excludeUrl : excludeUrls) {
						if (excludeUrl!=null && pendingRequest.contains(excludeUrl)) {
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

			long sleepMs = Math.min(intervalMs, timeoutMs - (System.currentTimeMillis()-startUtc));
			if (sleepMs <= 0) {
				return notExcludedPendingRequests;
			}

			try {
				Thread.sleep(sleepMs);
				++attempt;
			} catch (InterruptedException ie) {
				// Nevermind - carry on...
			}
		}
	}

	/**
	 * Each getter is a browser round trip, and empty parts are left out. Example: an input with
	 * value OK gives WebElement [tag: input, text: OK]. Both the value attribute and the visible
	 * text are labelled text.
	 */
	public static String toString(WebElement webElement) {
		if (webElement == null) {
			return "null";
		}

		String valueAttr = webElement.getAttribute("value");
		String hrefAttr = webElement.getAttribute("href");
		String text = webElement.getText();

		return new StringBuilder("WebElement [tag: ")
				.append(webElement.getTagName())
				.append(StringUtils.isEmpty(valueAttr) ? "" : new StringBuilder(", text: ").append(valueAttr).toString())
				.append(StringUtils.isEmpty(text) ? "" : new StringBuilder(", text: ").append(text).toString())
				.append(StringUtils.isEmpty(hrefAttr) ? "" : new StringBuilder(", href: ").append(hrefAttr).toString())
				.append("]")
				.toString();
	}

	/**
	 * Returns null when the driver can't run scripts. In an authoring session, for scripts without
	 * double quotes, the Pow plugin is probed once; if it is present, the script runs
	 * asynchronously inside the plugin's page-under-test wrapper. A closed window gives an empty
	 * list instead of an exception.
	 */
	private Object executeScriptWithWorkarounds(String script, Object... args) {
		if (!(getWebDriver() instanceof JavascriptExecutor)) {
			return null;
		}
		Object result = null;

		JavascriptExecutor javascriptExecutor = (JavascriptExecutor)getWebDriver();
		try {
			if (inTestAuthoringMode() && script.indexOf('\"') < 0) { // the script is passed to the Chrome plugin inside double quotes
				if (scriptsExecutingInPowPlugin == null) {
					try {
						Object powDefined = javascriptExecutor.executeScript("return Pow && Pow.prototype.executeScriptInPageUnderTest ? 'true' : 'false'");
						scriptsExecutingInPowPlugin = "true".equals(powDefined);
						runtimeConfiguration.getTestLogger().info(new StringBuilder("Testing where javascript is being executed in Chrome plugin's context.  scriptsExecutingInPowPlugin: ").append(scriptsExecutingInPowPlugin).toString());
					} catch (Exception ex) {
						scriptsExecutingInPowPlugin = false;
						runtimeConfiguration.getTestLogger().info(new StringBuilder("Failed to test where javascript is being executed in Chrome plugin's context - assuming false.  scriptsExecutingInPowPlugin: ").append(scriptsExecutingInPowPlugin).append(", cause: ").append(ex.getMessage()).toString());
					}
				}
				if (scriptsExecutingInPowPlugin) {
					script = new StringBuilder("window === undefined ? null :window._pow.executeScriptInPageUnderTest(\"").append(script).append("\", arguments);").toString();
					result = javascriptExecutor.executeAsyncScript(script, args);
					return result;
				}
			}

			result = javascriptExecutor.executeScript(script, args);

		} catch (NoSuchWindowException we) {
			runtimeConfiguration.getTestLogger().info("Window is closed where background script is running.");
			result = new ArrayList<String>();
		}
		return result;
	}

	/**
	 * True only when the runtime configuration is a test execution context whose run mode is
	 * TestAuthoring.
	 */
	private boolean inTestAuthoringMode() {
		ITestExecutionContext tec = runtimeConfiguration instanceof ITestExecutionContext ? (ITestExecutionContext)runtimeConfiguration : null;
		if (tec != null && tec.getRunMode() == RunMode.TestAuthoring) {
			return true;
		}
		return false;
	}

	/**
	 * Scans from the top of the stack and returns the first context data that is an instance of
	 * the given class or one of its subclasses, or null.
	 */
	public Object findEnclosingInstanceWithClass(Class<?> enclosingClass) {
		for (int i=contextStack.size()-1; i>=0; i--) {
			UiScreenContext screenContext = contextStack.elementAt(i);
			if (screenContext.getData() != null && enclosingClass.isAssignableFrom(screenContext.getData().getClass())) {
				return screenContext.getData();
			}
		}
		return null;
	}

	/**
	 * Reads window.location.href by script, so the result follows the frame that currently has
	 * focus. It is null when the context doesn't support JavaScript.
	 */
	public String getCurrentUrl() {
		if (!currentContextSupportsJavascript()) {
			return null;
		}

		Object currentUrl = ((JavascriptExecutor)getWebDriver()).executeScript("return window.location.href");
		return currentUrl == null ? null :currentUrl.toString();
	}

	// Basic Authentication is handled by putting the credentials into the URL.
	protected String handleBasicAuthenticationPreNavigation(String toUrlString) {
		// For the first navigation matching a rule, the user name, a colon, the URL-encoded
		// password and an @ are placed before the host, with the scheme, port and path kept. The
		// rule is marked applied before navigation, so later matching URLs go without credentials.
		// Every square bracket is stripped from the result.
		if (isIEDriver() || isSafariDriver()) {
			// Not done for IE and Safari.
			return toUrlString;
		}

		if (!(runtimeConfiguration instanceof ITestExecutionContext)) {
			return toUrlString;
		}

		AuthenticationRule matchedRule = getAuthenticationRuleForUrl(toUrlString);
		if (matchedRule == null) {
			return toUrlString;
		}

		if (appliedAuthenticationRules != null && appliedAuthenticationRules.contains(matchedRule)) {
			return toUrlString; // already done this one...
		}

		URL modifiedUrl;
		try {
			URL toUrl = new URL(toUrlString);

			modifiedUrl = new URL(toUrl.getProtocol(),
					new StringBuilder(String.valueOf(matchedRule.username)).append(':').append(URLEncoder.encode(matchedRule.password)).append('@').append(toUrl.getHost()).toString(),
					toUrl.getPort(),
					toUrl.getFile());

		} catch (MalformedURLException e) {
			LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.failToParseURL", new Object[] {toUrlString});
			return toUrlString;
		}

		if (appliedAuthenticationRules == null) {
			appliedAuthenticationRules = new ArrayList<AuthenticationRule>();
		}
		appliedAuthenticationRules.add(matchedRule);

		return modifiedUrl.toExternalForm().replace("[", "").replace("]", "");
	}

	// Basic Authentication for IE is handled through the authentication alert after navigation.
	protected void handleBasicAuthenticationPostNavigation(String currentUrlString) {
		// The rule is marked applied even when no alert appears or authentication fails, so IE is
		// asked once per rule.
		if (!isIEDriver()) {
			// Other drivers are handled before navigation.
			return;
		}

		if (!(runtimeConfiguration instanceof ITestExecutionContext)) {
			return;
		}

		AuthenticationRule matchedRule = getAuthenticationRuleForUrl(currentUrlString);
		if (matchedRule == null) {
			return;
		}

		if (appliedAuthenticationRules != null && appliedAuthenticationRules.contains(matchedRule)) {
			return; // already done this one...
		}

		LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.basicHTTPAuthLogin");
		try {
			Alert alert = getWebDriver().switchTo().alert();
			alert.authenticateUsing(new UserAndPassword(matchedRule.username, matchedRule.password));
		} catch (NoAlertPresentException napEx) {
			// The alert didn't come up as expected - just carry on
		} catch (WebDriverException wdEx) {
			// Something else has gone wrong, but we'd better carry on
			LoggingSupport.logError(runtimeConfiguration, "test.def.sf.conn.error.basicAuthException", wdEx);
		}

		if (appliedAuthenticationRules == null) {
			appliedAuthenticationRules = new ArrayList<AuthenticationRule>();
		}
		appliedAuthenticationRules.add(matchedRule);
	}

	/**
	 * Rules are parsed on first use from the _httpAuth named value list, skipping values without
	 * text. The first rule whose host pattern matches the whole URL wins; String.matches needs a
	 * full match, so the pattern must also cover the scheme and path. A rule with an empty or
	 * missing host matches every URL.
	 */
	private AuthenticationRule getAuthenticationRuleForUrl(String currentUrl) {
		ITestExecutionContext testExecutionContext = (ITestExecutionContext)runtimeConfiguration;

		if (authenticationRules == null) {
			authenticationRules = new ArrayList<AuthenticationRule>();

			Object _httpAuthObj = testExecutionContext.getValue("_httpAuth", null);
			if (_httpAuthObj != null && _httpAuthObj instanceof INamedValueListValue) {
				INamedValueListValue _httpAuthNvlv = (INamedValueListValue)_httpAuthObj;
				for (INamedValue nv : _httpAuthNvlv.getNamedValues()) {
					String valueString = BaseModelSupport.getStringValue(nv.getValue());
					if (valueString == null) {
						continue;
					}

					AuthenticationRule rule = new AuthenticationRule(valueString);
					authenticationRules.add(rule);
				}
			}
		}

		for (AuthenticationRule rule : authenticationRules) {
			// A rule with no host matches any URL
			if (!StringUtils.isEmpty(rule.host)
					&& !currentUrl.matches(rule.host)) {
				continue;
			}

			return rule;
		}

		return null;
	}

	/**
	 * Parsed from text of the form host|user|password; the password runs to the end, so it may
	 * contain the | character. Example: *corp*|me|a|b gives host .*corp.*, user me and password
	 * a|b. With only one separator, as in h|u, the user and password are null.
	 */
	public static class AuthenticationRule {
		public String host;
		public String username;
		public String password;

		private int parsePos = 0;

		public AuthenticationRule(String string) {
			host = toRegex(parseNext(string, false));
			username = parseNext(string, false);
			password = parseNext(string, true);
		}

		/**
		 * Escapes dots and turns each * into .*; other regex characters pass through unchanged.
		 * Example: *.corp* becomes .*\.corp.*.
		 */
		private String toRegex(String regex) {
			if (regex == null) {
				return regex;
			}
			regex = regex.replace(".", "\\.").replace("*", ".*");
			return regex;
		}

		private String parseNext(String string, boolean toEnd) {
			if (parsePos < 0 || parsePos >= string.length()) {
				return null;
			}

			// Returns the text up to the next | and moves past it. A missing separator makes this
			// and every later call return null.
			int nextPos = toEnd ? string.length() : string.indexOf('|', parsePos) ;

			if (nextPos < 0) {
				parsePos = -1;
				return null;
			}

			String result = string.substring(parsePos, nextPos);
			parsePos = nextPos+1;

			return result;
		}
	}

	/**
	 * Converts an element's location inside nested frames into top-document coordinates. It starts
	 * from the element's position in its own frame, returns to the top document, then, for each
	 * WebElement frame of the current screen context in order, scales by the frame's ratio of
	 * rendered size to client size, adds the frame's offset and enters that frame. Focus ends
	 * inside the last such frame. Example: (10, 20) in a frame at left 100, top 50, scale 1 gives
	 * (110, 70).
	 */
	public Point getLocationRelativeToRootFrame(WebElement webElement, Dimension webElementSize, boolean centerOfWebElement) {
		double scalingX = 1f;
		double scalingY = 1f;

		Point webElementLocation = webElement.getLocation();
		int resultX = webElementLocation.x;
		int resultY = webElementLocation.y;

		getWebDriver().switchTo().defaultContent();

		// Iterate the frames...

		UiScreenContext screenContext = getCurrentScreenContext();
		if (screenContext != null && screenContext.getSubContexts() != null) {
			for (UiScreenSubContext subContext : screenContext.getSubContexts()) {
				if (!(subContext instanceof UiFrameContext)) {
					continue;
				}

				UiFrameContext frameContext = (UiFrameContext)subContext;

				if (frameContext.frameSelector instanceof WebElement) {
					WebElement frameWebElement = (WebElement)frameContext.frameSelector;

					@SuppressWarnings("unchecked")
					List<Number> scaling = (List<Number>)( (JavascriptExecutor)webDriver ).executeScript(
							"var elem = arguments[0]; "  +
									"var bcr = elem.getBoundingClientRect(); "   +
									"return [bcr.left, bcr.top, bcr.width / elem.clientWidth," +
									" bcr.height / elem.clientHeight]"
							, frameWebElement);

					int frameX = scaling.get(0).intValue();
					int frameY = scaling.get(1).intValue();
					scalingX = scaling.get(2).doubleValue();
					scalingY = scaling.get(3).doubleValue();

					if (Math.abs(1f-scalingX) > 0.00001) {
						resultX = (int)( resultX * scalingX );
					}
					if (Math.abs(1f-scalingY) > 0.00001) {
						resultY = (int)( resultY * scalingY );
					}

					resultX += frameX;
					resultY += frameY;

					getWebDriver().switchTo().frame(frameWebElement);
				}
			}
		}

		if (centerOfWebElement) {
			if (webElementSize == null) {
				webElementSize = webElement.getSize();
			}
			// Half the size is divided as an integer before scaling by the last frame's ratio.
			// Example: a 40 by 10 element at (110, 70) gives a centre of (130, 75).
			resultX = (int)(resultX + webElementSize.width/2*scalingX);
			resultY = (int)(resultY + webElementSize.height/2*scalingY);
		}

		return new Point(resultX, resultY);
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
	 * True while any of the drag position, source or data is set.
	 */
	public boolean isDragInProgress() {
		if (dragPosition == null && dragSource == null && dragData == null) {
			return false;
		}
		return true;
	}

	/**
	 * Adds a square div of side 2 × radius, centred on the point and absolutely positioned in the
	 * document body. Example: point (100, 50) with radius 5 gives top 45, left 95 and a size of
	 * 10.
	 */
	public void highlightPoint(Point dragCenter, int radius) {
		String js = new StringBuilder("var highlightElem = document.createElement('div');")
				.append("highlightElem._pow = true;")
				.append("var hightlightWidth = 3;")
				.append("highlightElem.setAttribute('class', '_powHighlightField Frame');")
				.append("highlightElem.setAttribute('style', ").append("\"position: absolute;\"")
				.append("+").append("\"top: ").append(dragCenter.y-radius).append("px;\"")
				.append("+").append("\"left: ").append(dragCenter.x-radius).append("px;\"")
				.append("+").append("\"width: ").append(radius*2).append("px; height: ").append(radius*2).append("px; z-index:20000\");")
				.append("document.body.appendChild(highlightElem);")
				.toString();
		JavascriptExecutor jsExec = (JavascriptExecutor)webDriver;
		jsExec.executeScript(js);
	}

	public boolean isTestAuthoringSession() {
		return testAuthoringSession;
	}

	public void setTestAuthoringSession(boolean testAuthoringSession) {
		this.testAuthoringSession = testAuthoringSession;
	}

	public IRuntimeBrowserContext getRuntimeBrowserContext() {
		return runtimeBrowserContext;
	}

	/**
	 * Parses the page source once per resolution context and caches it under a fixed key. A parse
	 * failure stores null, and because a null cached value is read as a miss, the source is
	 * fetched and parsed again on the next call.
	 */
	public Document getPageSourceDocument(IUiLocatorResolutionContext locatorResolutionContext, boolean refresh) {
		String cacheKey = "webDriver.pageSourceDocument";
		Document result = refresh ? null : (Document)locatorResolutionContext.getCachedValue(cacheKey);
		if (result != null) {
			return result;
		}

		try {
			result = XmlSupport.fromString(getWebDriver().getPageSource());
		} catch (Exception e) {
			// The page source couldn't be parsed - cache null...
		}

		locatorResolutionContext.setCachedValue(cacheKey, result);

		return result;
	}

	/**
	 * Reads browserVersion, falling back to version, and parses the leading number. It is 0.0 for
	 * non-Chrome drivers or when neither capability is set.
	 */
	public double getChromeBrowserVersion() {
		if (isChromeDriver()) {
			Capabilities capabilities = ((RemoteWebDriver)getWebDriver()).getCapabilities();

			String chromeVersion = (String)capabilities.getCapability("browserVersion");
			if (StringUtils.isEmpty(chromeVersion)) {//If version is not available using browserVersion capability, try fetching using version capability
				chromeVersion = (String)capabilities.getCapability("version");
			}
			return parseAndReturnNumericVersion(chromeVersion);
		}
		return 0.0;
	}

	public double getChromeDriverVersion() {
		if (isChromeDriver()) {
			Capabilities capabilities = ((RemoteWebDriver)getWebDriver()).getCapabilities();

			@SuppressWarnings("unchecked")
			Map<String,String> chromeMap = (Map<String,String>)capabilities.getCapability("chrome");
			String chromeDriverVersion = null;
			if (chromeMap != null) {
				chromeDriverVersion = chromeMap.get("chromedriverVersion");
			}

			return parseAndReturnNumericVersion(chromeDriverVersion);
		}
		return 0.0;
	}

	/**
	 * Parsing follows the default locale's number format and stops at the first character it can't
	 * use. With a dot as decimal point, 96.0.4664.45 gives 96.0. Empty, null or unparsable text
	 * gives 0.0.
	 */
	private double parseAndReturnNumericVersion(String versionString) {

		if (StringUtils.isEmpty(versionString)) {
			return 0.0;
		}

		try {
			Object version = NumberFormat.getInstance().parse(versionString);
			if (version instanceof Double) {
				return Double.valueOf(version.toString()).doubleValue();
			} else if (version instanceof Long){
				return ((Long)version).doubleValue();
			} else {
				return 0.0;
			}
		} catch (ParseException | NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * Falls back to the wait's own default when no browser context exists, e.g. after close().
	 */
	public long getConfiguredWaitMs(UiConfiguredWait forWait) {
		if (runtimeBrowserContext!=null) {
			return runtimeBrowserContext.getConfiguredWaitMs(forWait);
		} else {
			return forWait.getDefaultWaitMs();
		}
	}

	public boolean isChromeDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isChromeDriver()) {
			return true;
		}
		return false;
	}

	public boolean isFirefoxDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isFirefoxDriver()) {
			return true;
		}
		return false;
	}

	public boolean isSafariDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isSafariDriver()) {
			return true;
		}
		return false;
	}

	public boolean isEdgeLegacyDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isEdgeLegacyDriver()) {
			return true;
		}
		return false;
	}

	public boolean isEdgeDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isEdgeDriver()) {
			return true;
		}
		return false;
	}

	public boolean isIEDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isIEDriver()) {
			return true;
		}
		return false;
	}

	public boolean isIOSDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isIOSDriver()) {
			return true;
		}
		return false;
	}

	/**
	 * True when the browser context reports an Android driver.
	 */
	public boolean isAppiumDriver() {
		if (runtimeBrowserContext != null && runtimeBrowserContext.isAndroidDriver()) {
			return true;
		}
		return false;
	}

	/**
	 * The first matching check wins, with Chrome tested first; UNKNOWN is returned when no browser
	 * context exists.
	 */
	public WebDriverType getWebDriverType() {
		if (isChromeDriver()) {
			return WebDriverType.CHROME;
		} else if (isFirefoxDriver()) {
			return WebDriverType.FIREFOX;
		} else if (isSafariDriver()) {
			return WebDriverType.SAFARI;
		} else if (isEdgeDriver()) {
			return WebDriverType.EDGE_CHROMIUM;
		} else if (isEdgeLegacyDriver()) {
			return WebDriverType.EDGE;
		} else if (isIEDriver()) {
			return WebDriverType.IE;
		} else if (isFirefoxDriver()) {
			return WebDriverType.CHROME;
		} else {
			return WebDriverType.UNKNOWN;
		}
	}
}
