/*
 * Adapts a WebDriver to the legacy Selenium interface. The constructor builds a grid or local
 * browser driver from settings in the test execution context. It wraps that driver in an
 * EventFiringWebDriver with a listener, then wraps the result in a WebDriverBackedSelenium loaded
 * by reflection. The Selenium interface methods forward to that proxied driver after a null check,
 * and open and the clicks add a document.readyState polling fallback inside a two-minute budget.
 * Two stacks hold shared state: tracked browser windows, and Page, Window and Row screen contexts
 * whose recorded frames switchToCurrentFrame replays.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.ui.java.WebBrowserType;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.thoughtworks.selenium.Selenium;
import com.thoughtworks.selenium.SeleniumException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.events.WebDriverEventListener;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * This class implements a proxied Selenium driver, using Chrome, PhantomJS or Firefox
 * (locally or via Selenium Grid).
 */
public class ProvarSeleniumDriver implements Selenium {

  
    // =================================================================================================================
    //  Constants
    // =================================================================================================================
    public static final String SELENIUM_DRIVER_CLASS_NAME = "org.openqa.selenium.WebDriverBackedSelenium";
    /**
     * Both class names are resolved with Class.forName in the constructor. If either lookup or
     * instantiation fails, the constructor logs and returns, leaving proxiedDriver null so every
     * forwarding method does nothing.
     */
    public static final String EF_DRIVER_CLASS_NAME       = "org.openqa.selenium.support.events.EventFiringWebDriver";
    
    /**
     * This budget is measured from the start of an operation, not per wait. For example, if open
     * fails after 90000 ms, processTimeout gives the readyState fallback only the remaining 30000
     * ms. A failure after more than 120000 ms is rethrown straight away.
     */
    public static final long DefaultPageLoadTimeoutMs     = 120000; // 2 mins
    /**
     * Assigned to both the script and page-load timeouts when a local Chrome driver is built. It
     * equals the constructor's general defaults, so every browser type currently starts from the
     * same values.
     */
    public static final long DefaultChromeTimeoutMs       = 120000; // 2 mins
    

    // =================================================================================================================
    //  Enum Definitions  
    // =================================================================================================================
    public enum ScreenContextType {
        /**
         * Page entries mark where switchToCurrentFrame begins replaying frames. Window entries are
         * what getContainingWindowContext(s) look for. Row entries are returned as the contiguous
         * block on top of the stack by getInScopeRowContexts.
         */
        Page,
        Window,
        Row;
        
    }


    // =================================================================================================================
    //  Private Fields
    // =================================================================================================================
    

    private ITestExecutionContext                testExecutionContext;
   
    /**
     * Set only as the constructor's last wrapping step. It stays null if any earlier step fails,
     * and the interface methods then return nothing, null, false or -1 instead of throwing.
     */
    private Selenium                             proxiedDriver;            // The Selenium adaptor
    /**
     * Holds the raw driver, not the event-firing wrapper. It is used directly by setTimeouts,
     * window tracking, frame switching, scrolling and the readyState wait, so those calls do not
     * reach the registered listener. It stays null if the grid URL is malformed.
     */
    private WebDriver                            webDriver;                // The Web Driver
    /**
     * Only assigned for a local Chrome driver. close() decides whether to quit by testing
     * webDriver's type, not this field.
     */
    private ChromeDriver                         chromeDriver;             // The Chrome Driver
    
    /**
     * Started by the listener's beforeScript when null. It is stopped and cleared by afterScript,
     * onException or stop(), so the next script starts a fresh dumping thread.
     */
    private StackTraceThread                     stackTraceThread;
    
    /**
     * Both timeouts are passed to the raw driver by setTimeouts, which post-increments them. They
     * therefore drift upward by 1 ms for each constructor or click call.
     */
    private long                                 scriptTimeoutMs;
    private long                                 pageLoadTimeoutMs;
        
    /**
     * Set true by click(WebElement) and waitForPageToLoad before their work starts. The listener's
     * afterScript clears it once a script beginning with the readyState check has run.
     * waitForPageToLoad reads it after its first wait to decide whether to run a second, unbounded
     * wait.
     */
    private boolean                              kickPending       = false;
    /**
     * Set by stop() and never reset. Once set, onException logs nothing, beforeScript starts no
     * dumping thread, and a running StackTraceThread leaves its loop.
     */
    private boolean                              driverStopped     = false;
    
    /**
     * Read only by the listener hooks, where it adds verbose logging of scripts, navigation, finds
     * and clicks. It is false unless changed.
     */
    private boolean                              debug             = false;
    
    /**
     * The selector last given to switchToFrame. Each context opened afterwards records it as that
     * context's first frame context.
     */
    private Object                               currentFrame;
    
    
    // Info on the current page/window and related stuff
    private String                               currentInteraction;
    private String                               currentFacet;
    /**
     * Like currentInteraction and currentFacet, this is only stored and returned by its accessors;
     * no logic in this class reads it.
     */
    private String                               nextScreenWindow; 
    
    
    // Screen And Window Contexts
    private Stack<ScreenContext>                 contextStack = new Stack<ScreenContext>();   // Page, Window and Row ScreenContexts
    /**
     * Index 0 is the oldest tracked window, treated as the main window, and the top is the newest.
     * updateWindowHandles keeps it in step with the driver's open handles. setWindowName can push
     * a handle the driver has not reported yet. Handles stay unique because both pushers first
     * check for an existing entry.
     */
    private Stack<WindowDetails>                 windowHandles = new Stack<WindowDetails>();
    
    
   
    // =================================================================================================================
    //  ScreenContext & WindowDetails Classes
    // =================================================================================================================
    
    public static class WindowDetails {    
        
        /**
         * updateWindowHandles names the first handle it sees "main" and later ones "?" until
         * setWindowName renames them. Names may therefore repeat, while handles do not.
         */
        public String windowName;
        public String windowHandle;  
        
        public WindowDetails(String theWindowHandle, String theWindowName ) {
            windowHandle = theWindowHandle;
            windowName = theWindowName;
        }
        
        /**
         * Renders as name(handle), for example main(abc), which is the form used in the window
         * opened and closed log lines.
         */
        public String toString() {
            return windowName + '(' + windowHandle + ')';
        }
    }
    
    /**
     * One entry of the screen context stack. It is an inner, non-static class so it can log frame
     * changes through the enclosing driver's test logger. Its frame stack only records selectors;
     * the browser is switched later by switchToCurrentFrame.
     */
    public class ScreenContext {   
        
        public ScreenContextType contextType;
        public String            name;
        /**
         * Carried for logging only. checkExpectedContextStackEntry compares type and name on
         * close, but only prints data.
         */
        public Object            data;
        
        /**
         * Set only through the private constructor used by the four-argument openPageContext. A
         * non-null value makes getContainingWindowContext accept a Page entry as if it were a
         * Window entry.
         */
        public WindowDetails     windowDetails;

        /**
         * Delegates with no window details. A non-null frame becomes the first frame context; a
         * null frame leaves the frame stack empty.
         */
        public ScreenContext(ScreenContextType theContextType, String theName, Object theData, Object theFrame) {            
            this(theContextType, theName, theData, null, theFrame);
        }

        /**
         * openFrame can use frameContexts here even though the field is declared further down,
         * because Java runs all field initializers before any constructor body.
         */
        private ScreenContext(ScreenContextType theContextType, String theName, Object theData, WindowDetails theWindowDetails, Object theFrame) {
            contextType = theContextType;
            name = theName;
            data = theData;
            windowDetails = theWindowDetails;
            openFrame(theFrame);
        }
        

        // ----------------------------
        //  Frame Contexts
        // ----------------------------
        public Stack<FrameContext>     frameContexts = new Stack<FrameContext>();;   // Frame ScreenContexts
        
        /**
         * Meant to pair with closeFrames: read the depth before opening extra frames, then pass it
         * back to pop only those frames.
         */
        public int getFrameDepth() {
            return frameContexts.size();
        }
        
        /**
         * Records the frame without switching the browser. A null frame is ignored, so opening a
         * context while no frame is current adds nothing to the stack.
         */
        public void openFrame(Object theFrame) {
            if (theFrame != null) {
                testExecutionContext.getTestLogger().info("Opening frame context: " + theFrame);
                frameContexts.add( new FrameContext(theFrame) );    
            }
        }
            
        /**
         * Pops from the top until the size equals frameDepth, logging each selector. A depth at or
         * above the current size pops nothing, and the depth must not be negative. Like openFrame,
         * it does not move the browser.
         */
        public void closeFrames(int frameDepth) {
            while (frameContexts.size() > frameDepth) {
                FrameContext fc = frameContexts.pop();
                testExecutionContext.getTestLogger().info("Closed frame context: " + fc.frameSelector);
            }
        }
        
    }
    
    
    /**
     * The selector may be a WebElement, an Integer frame index, or any other object whose
     * toString() is an XPath. switchToCurrentFrame dispatches on exactly those three cases.
     */
    public class FrameContext {        
        
        public Object frameSelector;
        
        protected FrameContext(Object theFrame) {
            frameSelector = theFrame;
        }
        
    }
    
    
    // =================================================================================================================
    //  Getter & Setter Methods
    // =================================================================================================================
    
    /**
      *  Returns the WindowsDetails object for the specified Window-handle. Can
      *  return null.
      *  @param theWindowHandle the window-handle to lookup
      *  @return WindowDetails for the specified handle
     */
    public WindowDetails getWindowDetails(String theWindowHandle) {
        
        // Stack iterates from index 0 upward, so the scan runs from the main window toward the
        // newest. Handles are unique, so at most one entry can match.
        if (windowHandles.isEmpty()) {
            return null;
        }
        
        for (WindowDetails windowDetails : windowHandles) {
            if (windowDetails.windowHandle.equals(theWindowHandle)) {
                return windowDetails;
            }
        }
        
        return null;    
    }
    
    /**
     *  Returns the WindowsDetails object for the specified Window-name (eg "main"). Can
     *  return null.
     *  @param theLocator the window-name to lookup
     *  @return WindowDetails for the specified name
    */
   public WindowDetails getWindowDetailsWithLocator(String theLocator) {
       
       // Names are not unique; several windows can still be named "?". The scan runs from index 0
       // upward, so the oldest match wins. The comparison is exact and case-sensitive through
       // equals.
       if (windowHandles.isEmpty()) {
           return null;
       }
       
       for (WindowDetails windowDetails : windowHandles) {
           if (windowDetails.windowName.equals(theLocator)) {
               return windowDetails;
           }
       }
       
       return null;    
   }
    
    /**
     * Gets the top most (ie. newest) window handle 
     * @return the top most (ie. newest) window handle
     */
    public String getTopMostWindowHandle() {
        // peek() reads the last pushed entry. That is the window most recently added by
        // updateWindowHandles or setWindowName, which is not necessarily the one the browser has
        // focused.
        if (windowHandles.isEmpty()) {
            return null;
        }
        return windowHandles.peek().windowHandle;
    }
    
    /**
     * Gets the top most (ie. newest) window details 
     * @return the top most (ie. newest) window details
     */
    public WindowDetails getTopMostWindowDetails() {
        if (windowHandles.isEmpty()) {
            return null;
        }
        return windowHandles.peek();
    }   

    /**
     * Gets the main window handle
     * @return the main window handle
     */
    public String getMainWindowHandle() {
        // Index 0 is whichever handle was pushed first. It is normally named "main", but
        // setWindowName may push the first entry under another name.
        if (windowHandles.isEmpty()) {
            return null;
        }
        return windowHandles.get(0).windowHandle;
    }
    
    /**
     * Gets the main window details
     * @return the main window details
     */
    public WindowDetails getMainWindowDetails() {
        if (windowHandles.isEmpty()) {
            return null;
        }
        return windowHandles.get(0);
    }   
    
    /**
     * Syncs the tracked window handles with the driver's open windows (dropping closed ones and
     * adding new ones).
     * @return the top most (ie. newest) window handle, or null if there are none
     */
    public String updateWindowHandles() {
        
        // Get the latest window-handles ...
        Set<String> latestHandles = getWebDriver().getWindowHandles();
        
        // Check if any of the current window-handles are no longer present (ie the window has been closed)  
        for (int i = windowHandles.size() - 1; i >= 0; i--) {
            // The loop runs backward so that removing index i does not shift the entries still to
            // be visited.
            WindowDetails existingHandle = windowHandles.get(i);
            if (!latestHandles.contains(existingHandle.windowHandle)) {
                testExecutionContext.getTestLogger().info("Window has been closed.  Window: " + existingHandle);
                // An int argument selects Vector.remove(int), which removes by position rather
                // than by value.
                windowHandles.remove(i);
            }
        }
        
        // Check if any of the found window-handles are new ones
        for (String latestHandle : latestHandles) {
            
            // A linear scan per reported handle. With n tracked and m reported windows this costs
            // n×m comparisons, which is fine for the handful of windows a test opens.
            boolean found = false;            
            for (WindowDetails windowDetails : windowHandles) {
                if (windowDetails.windowHandle.equals(latestHandle)) {
                    found = true;
                    break;
                }
            }
            if (!found) {   
                // "main" is assigned only when nothing is tracked. So if every tracked window has
                // closed, the first new handle in the set's iteration order becomes the main
                // window. Example: tracked [A main, B ?], driver reports {A, C}: B is dropped, C
                // is pushed as "?", and C is returned.
                String name = windowHandles.isEmpty() ? "main" : "?";
                WindowDetails windowDetails = windowHandles.push( new WindowDetails(latestHandle, name) );
                testExecutionContext.getTestLogger().info("Window has been opened.  Window: " + windowDetails);
            }
        } 

        // Return the top most (ie latest) window-handle (if any)
        return windowHandles.isEmpty() ? null : windowHandles.peek().windowHandle;   
        
    }
    
    /**
     * Renames the tracked entry in place and returns that live object. An unknown handle is pushed
     * instead, so it becomes the topmost window without being confirmed against the driver.
     */
    public WindowDetails setWindowName(String theWindowHandle, String theName) {
        
        for (WindowDetails windowDetails : windowHandles) {
            if (windowDetails.windowHandle.equals(theWindowHandle)) {
                windowDetails.windowName = theName;
                return windowDetails;
            }
        }

        // Window handle isn't in list, so add it at the top
        return windowHandles.push( new WindowDetails(theWindowHandle, theName) );

    }




    public String getCurrentInteraction() {
        return currentInteraction;
    }
    
    public void setCurrentInteraction(String theInteraction) {
        currentInteraction = theInteraction;
    }
    
    public String getCurrentFacet() {
        return currentFacet;
    }
    
    public void setCurrentFacet(String theFacet) {
        currentFacet = theFacet;
    }
  
   
    public String getNextScreenWindow() {
        return nextScreenWindow;
    }
    
    public void setNextScreenWindow(String theNextScreenWindow) {
        nextScreenWindow = theNextScreenWindow;
    }
    
    

    // =================================================================================================================
    //  Public Functions
    // =================================================================================================================
        
    public ProvarSeleniumDriver(ITestExecutionContext theTec, WebBrowserType theWebBrowserType, String theStartingUrl) {
        
        // Builds the driver chain in a fixed order: raw driver, event-firing wrapper, Selenium
        // adapter, timeouts, then listener. Each failure logs at severe level and returns early,
        // leaving the later fields null. Exceptions other than those caught below, such as a
        // failing browser launch, propagate out of the constructor.
        testExecutionContext = theTec;
        Logger testLogger = testExecutionContext.getTestLogger();

        // Both settings are read as plain objects. Only a non-empty String enables grid mode or
        // driver logging; null, an empty string or any other type falls back to local drivers and
        // no log file.
        Object seleniumGridUrl = theTec.getValue("_seleniumGridUrl", null);
        Object webDriverLogFile = theTec.getValue("_webDriverLogFile", null);
        
        // reset timeouts
    	scriptTimeoutMs = 120000; // 2 minutes default
    	// These defaults apply to the grid, PhantomJS and Firefox paths; the local Chrome path
    	// overwrites them with DefaultChromeTimeoutMs.
    	pageLoadTimeoutMs = 120000; // 2 minutes
    	
    	// Use Remote Web Driver (Grid)
        if (seleniumGridUrl != null && seleniumGridUrl instanceof String && !((String)seleniumGridUrl).isEmpty()) {

            testLogger.info("Opening Selenium Grid WebDriver connection to " + theStartingUrl + ".  WebBrowserType: " + theWebBrowserType + ", Selenium Grid URL: " + seleniumGridUrl);
            
            DesiredCapabilities capability = null;
            // Any browser type other than Chrome or PhantomJS gets Firefox capabilities, both on
            // the grid and locally.
            if (theWebBrowserType == WebBrowserType.Chrome) {
            	capability = DesiredCapabilities.chrome();            	
            } else if (theWebBrowserType == WebBrowserType.PhantomJS) {
            	capability = DesiredCapabilities.phantomjs();            	
            } else {
            	capability = DesiredCapabilities.firefox();
            }

            try {
                // Only MalformedURLException is handled here. Errors from the remote session
                // itself leave the constructor as runtime exceptions.
                webDriver = new RemoteWebDriver(new URL((String) seleniumGridUrl), capability);
                // The Augmenter returns a driver that also implements the interfaces matching the
                // remote session's capabilities, such as screenshot support, which a plain
                // RemoteWebDriver instance does not expose.
                webDriver = new Augmenter().augment(webDriver);			

            } catch (MalformedURLException e) {
                testLogger.severe("Failed to open SeleniumGrid webdriver.  URL:  " + seleniumGridUrl + ", Cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                // Returning here leaves both webDriver and proxiedDriver null, so every interface
                // method becomes a no-op and getWebDriver() returns null.
                return;
            }

            testLogger.info("Selenium Grid WebDriver connection opened successfully.");
                    
        } else {

        	// Open local web drivers ...
                
            if (theWebBrowserType == WebBrowserType.Chrome) {
            	
                testLogger.info("Opening Chrome WebDriver connection to " + theStartingUrl + ".");
                
                // On Windows, use chromedriver.exe.  On a MAC or Linux, use chromedriver
                String driverLocation = testExecutionContext.getProjectPath() + "/lib/chromedriver.exe";
                // The Windows executable name is tried first, then the bare name. If neither
                // exists, the property still points at the bare path, and ChromeDriver creation
                // reports the failure.
                if (!new File(driverLocation).exists()) {
                    driverLocation = testExecutionContext.getProjectPath() + "/lib/chromedriver";
                    File f = new File(driverLocation);
                    if (f.exists()) {
                        // Marks the file executable on the assumption that a binary copied into
                        // lib may lack the execute bit on Unix-like systems.
                        f.setExecutable(true);
                    }
                }
                // This is a JVM-wide system property, so it also applies to any other ChromeDriver
                // created later in the same process.
                System.setProperty("webdriver.chrome.driver", driverLocation);
               
                ChromeOptions chromeOptions = new ChromeOptions();
                // A null or empty configured path leaves the binary unset, and the driver falls
                // back to its own browser lookup.
                if (!StringSupport.isNullOrEmpty(testExecutionContext.getChromeExecutablePath())) {
                    testLogger.info("Overriding Chrome Executable Path: " + testExecutionContext.getChromeExecutablePath());
                    chromeOptions.setBinary(testExecutionContext.getChromeExecutablePath());
                }
                       
                DesiredCapabilities capabilities = DesiredCapabilities.chrome();
                capabilities.setCapability(ChromeOptions.CAPABILITY, chromeOptions);

                if (webDriverLogFile != null && webDriverLogFile instanceof String && !((String)webDriverLogFile).isEmpty()) {
                    // With a log file set, the driver writes to that path and the client, driver
                    // and browser logs are enabled at Level.ALL. Without one, the driver runs with
                    // --silent.
                    chromeOptions.addArguments("--log-path=" + webDriverLogFile);
                    LoggingPreferences logPrefs = new LoggingPreferences();
                    logPrefs.enable(LogType.CLIENT, Level.ALL);
                    logPrefs.enable(LogType.DRIVER, Level.ALL);
                    logPrefs.enable(LogType.BROWSER, Level.ALL);
                    capabilities.setCapability(CapabilityType.LOGGING_PREFS, logPrefs);
                    
                } else {
                    chromeOptions.addArguments("--silent");
                }
                
                // Launches the driver service and browser session. Failures here are not caught,
                // so they leave the constructor as exceptions.
                chromeDriver = new ChromeDriver(capabilities);
                
                
                scriptTimeoutMs = DefaultChromeTimeoutMs;
                pageLoadTimeoutMs = DefaultChromeTimeoutMs;
                
                webDriver = chromeDriver;
                
                testLogger.info("Chrome WebDriver connection opened successfully.");
                
            } else if (theWebBrowserType == WebBrowserType.PhantomJS) {
            	
                testLogger.info("Opening PhantomJS WebDriver connection to " + theStartingUrl + ".");
                
                // On Windows, use exe.  On a MAC or Linux, use without
                String driverLocation = testExecutionContext.getProjectPath() + "/lib/phantomjs.exe";
                // Same executable-then-bare-name fallback as for Chrome, but without setting the
                // execute bit.
                if (!new File(driverLocation).exists()) {
                    driverLocation = testExecutionContext.getProjectPath() + "/lib/phantomjs";
                }
                System.setProperty("phantomjs.binary.path", driverLocation);

                DesiredCapabilities dCaps = new DesiredCapabilities();
                // JavaScript must be enabled because the readyState wait and the JavaScript click
                // both run scripts through JavascriptExecutor; screenshots are switched off for
                // this driver.
                dCaps.setJavascriptEnabled(true);
                dCaps.setCapability("takesScreenshot", false);
                
                webDriver = new PhantomJSDriver(dCaps);
                
                testLogger.info("PhantomJS WebDriver connection opened successfully.");
                
            } else {
            	
                testLogger.info("Opening Firefox WebDriver connection to " + theStartingUrl + ".");
                
                DesiredCapabilities capabilities = DesiredCapabilities.firefox();  
                
                FirefoxProfile profile = new org.openqa.selenium.firefox.FirefoxProfile();
                if (webDriverLogFile != null && webDriverLogFile instanceof String && !((String)webDriverLogFile).isEmpty()) {
                    // For Firefox the log file goes into a profile preference rather than a
                    // command-line argument, with the same three log types enabled in the
                    // capabilities.
                    profile.setPreference("webdriver.log.file", (String)webDriverLogFile);
                    LoggingPreferences logPrefs = new LoggingPreferences();
                    logPrefs.enable(LogType.CLIENT, Level.ALL);
                    logPrefs.enable(LogType.DRIVER, Level.ALL);
                    logPrefs.enable(LogType.BROWSER, Level.ALL);
                    capabilities.setCapability(CapabilityType.LOGGING_PREFS, logPrefs);
                    
                }
                
                FirefoxDriver firefoxDriver = new FirefoxDriver(null, profile, capabilities); 
                webDriver = firefoxDriver;
                
                testLogger.info("Firefox WebDriver connection opened successfully.");
                
            }
            
        }
        
        
        // Look up the EventFiringWebDriver class
        Class<?> eventFiringDriverClass = null;        
        // A missing class logs at severe level and returns with webDriver already open but
        // proxiedDriver still null.
        try {
            eventFiringDriverClass = Class.forName(EF_DRIVER_CLASS_NAME);
            
        } catch (ClassNotFoundException e) {
            testLogger.severe("Unable to load the EventFiring Web Driver.  Please ensure the latest Selenium jar is in your project's lib directory.  Required class: " + EF_DRIVER_CLASS_NAME);
            return;
        }
        
        
        // Look up the WebDriverBackedSelenium class
        Class<?> seleniumDriverClass = null;        
        try {
            seleniumDriverClass = Class.forName(SELENIUM_DRIVER_CLASS_NAME);
            
        } catch (ClassNotFoundException e) {
            testLogger.severe("Unable to load the WebDriver backed Selenium driver.  Please ensure the latest Selenium jar is in your project's lib directory.  Required class: " + SELENIUM_DRIVER_CLASS_NAME);
            return;
        }      
        

        // Instantiate the EventFiringWebDriver
        Object eventFiringDriverInstance = null;
        try {
            // Looks up the EventFiringWebDriver(WebDriver) constructor and wraps the raw driver.
            // Listener events fire only for calls made through this wrapper, not for calls made on
            // webDriver directly.
            Constructor<?> efDriverCtor = eventFiringDriverClass.getConstructor(WebDriver.class);
            eventFiringDriverInstance = efDriverCtor.newInstance(webDriver);

        } catch (Exception e) {
            testLogger.severe("Unable to create the EventFiring WebDriver.  Please ensure the latest Selenium jar is in your project's lib directory." +
                "  Driver class: " + EF_DRIVER_CLASS_NAME + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
            return;
          
        }      
        
        
        // Instantiate the Webdriver backed Selenium driver (and wrap the event-firing driver)
        Object wdbsDriverInstance = null;
        try {
            // WebDriverBackedSelenium(WebDriver, String) is built around the event-firing wrapper,
            // so Selenium-API calls pass through the listener. The starting URL becomes its base
            // URL.
            Constructor<?> driverCtor = seleniumDriverClass.getConstructor(WebDriver.class, String.class);
            wdbsDriverInstance = driverCtor.newInstance(eventFiringDriverInstance, theStartingUrl);

        } catch (Exception e) {
            testLogger.severe("Unable to create the WebDriver backed Selenium driver.  Please ensure the latest Selenium jar is in your project's lib directory." +
                              "  Driver class: " + SELENIUM_DRIVER_CLASS_NAME + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
            return;
        }   
        
        
        // Assign the local proxied driver
        if (wdbsDriverInstance == null || !(wdbsDriverInstance instanceof Selenium)) {
            testLogger.severe("The WebDriver backed Selenium driver doesn't implement the required interface.  Please ensure the latest Selenium jar is in your project's lib directory." + 
                              "  Required interface: " + Selenium.class.getCanonicalName() + ", Actual: " + wdbsDriverInstance.getClass().getCanonicalName());
            return;
        }

        proxiedDriver = (Selenium)wdbsDriverInstance;

        // Runs only after the whole chain is built. It applies the current timeouts to the raw
        // driver and bumps both fields by one.
        this.setTimeouts();

        // Register our WebDriver listener
        EventFiringWebDriver efDriver = (EventFiringWebDriver) eventFiringDriverInstance;
        
        // The anonymous listener reads and writes the outer driver's fields (driverStopped,
        // stackTraceThread, kickPending, debug). It runs on whatever thread issues the wrapped
        // call, including the WaiterThread.
        efDriver.register(new WebDriverEventListener() {

            // Stops the dumping thread here because a failed script may never reach afterScript.
            // After stop(), exceptions are neither logged nor acted on.
            public void onException(Throwable theThrowable, WebDriver arg1) {
            	
                if (driverStopped) { // Ignore exceptions once driver is stopped
                    return;
                }
                
                testExecutionContext.getTestLogger().warning("WebDriver exception.  Cause: " + MessageSupport.getExceptionClassesAndMessages(theThrowable));
                
                if (stackTraceThread != null) {
                    stackTraceThread.threadStop = true;
                    stackTraceThread = null;
                }
            }


            // Starts the thread-dump watchdog only if none is running, so overlapping scripts
            // share one. Any script that runs longer than 5 s therefore prints every thread's
            // stack until afterScript or onException stops it.
            public void beforeScript(String arg0, WebDriver arg1) {
                
                if (driverStopped) {
                    return;
                }
                
                if (stackTraceThread == null) {
                    stackTraceThread = new StackTraceThread();
                    stackTraceThread.start();
                }
               
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver beforeScript.  kickPending: " + kickPending + ", Script: " + toString(arg0));
                }
            }

            // This hook and the other navigation, find, click and change hooks only log, and only
            // when debug is true.
            public void beforeNavigateTo(String arg0, WebDriver arg1) {                
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver beforeNavigateTo.  arg0: " + toString(arg0));
                }
            }
        
            public void beforeNavigateForward(WebDriver arg0) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver beforeNavigateForward.");
                }
            }
        
            public void beforeNavigateBack(WebDriver arg0) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver beforeNavigateBack.");
                }
            }
        
            public void beforeFindBy(By arg0, WebElement arg1, WebDriver arg2) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver beforeFindBy.  arg0: " + arg0 + ", arg1: " + toString(arg1));
                }
            }
        
            public void beforeClickOn(WebElement arg0, WebDriver arg1) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver beforeClickOn.  arg0: " + toString(arg0));
                }
            }
        
            public void beforeChangeValueOf(WebElement arg0, WebDriver arg1) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver beforeChangeValueOf.  arg0: " + toString(arg0));
                }
            }        
          

            // Unlike beforeScript, this hook does not check driverStopped. It always stops the
            // watchdog so a dump cannot outlive the script.
            public void afterScript(String script, WebDriver arg1) {
                
                if (stackTraceThread != null) {
                    stackTraceThread.threadStop = true;
                    stackTraceThread = null;
                }
                
                // Only a script whose text begins exactly with this readyState check clears
                // kickPending. Any other script leaves the flag set, which makes waitForPageToLoad
                // take its second attempt.
                if (script.startsWith("return !!document['readyState'];")) { // The readyState check has run, so no kick is pending
                    kickPending = false;
                }
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver afterScript.  kickPending: " + kickPending + ", arg0: " + toString(script));
                }
            }

            public void afterNavigateTo(String arg0, WebDriver arg1) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver afterNavigateTo.  arg0: " + toString(arg0));
                }
            }
        
            public void afterNavigateForward(WebDriver arg0) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver afterNavigateForward.");
                }
            }
        
            public void afterNavigateBack(WebDriver arg0) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver afterNavigateBack.");
                }
            }
        
            public void afterFindBy(By arg0, WebElement arg1, WebDriver arg2) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver afterFindBy.  arg0: " + toString(arg0) + ", arg1: " + toString(arg1));
                }
            }
        
            public void afterClickOn(WebElement arg0, WebDriver arg1) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver afterClickOn.  arg0: " + toString(arg0));
                }
            }
        
            public void afterChangeValueOf(WebElement arg0, WebDriver arg1) {
                if (debug) {
                    testExecutionContext.getTestLogger().info("WebDriver afterChangeValueOf.  arg0: " + toString(arg0));
                }
            }  
            
            // Truncate a string to 1000 chars for logging purposes
            private String toString(String theString) {
                // A null becomes the literal <null> rather than reaching StringSupport.truncate.
                // The same rule applies to the By and WebElement overloads below.
                if (theString == null) {
                    return "<null>";
                }                    
                return StringSupport.truncate(theString, 1000);
            }

            // Null-safe toString() for a By locator
            private String toString(By theBy) {
                if (theBy == null) {
                    return "<null>";
                }                    
                return theBy.toString();
            }
            
            
            // Null-safe toString() for a WebElement
            private String toString(WebElement theWebElement) {
                if (theWebElement == null) {
                    return "<null>";
                }                    
                return theWebElement.toString();
            }

        });
    
    
    }
    
    /**
     * Post-increment sends the current values and then grows the fields: the first call sends
     * 120000 ms for both, the next sends 120001 ms. The constructor and both click overloads call
     * it, always against the raw webDriver, which must therefore be non-null.
     */
    private void setTimeouts() {
        
        // Each call bumps the timeouts by 1ms, so every call sets a new value on the driver
        webDriver.manage().timeouts().setScriptTimeout(scriptTimeoutMs++, TimeUnit.MILLISECONDS);
        webDriver.manage().timeouts().pageLoadTimeout(pageLoadTimeoutMs++, TimeUnit.MILLISECONDS);
        
    }
    
    
    /**
     * Returns the raw, unwrapped driver, so calls made on it skip the event listener. It is null
     * when the grid URL was malformed.
     */
    public WebDriver getWebDriver() {
        return webDriver;
    }
    
    
    /**
     * This and the plain forwarding methods below add nothing but the null guard. When the chain
     * failed to build, they do nothing or return null or false instead of throwing.
     */
    public void addCustomRequestHeader(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.addCustomRequestHeader(theArg0, theArg1);
    }

    public void addLocationStrategy(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.addLocationStrategy(theArg0, theArg1);
    }

    public void addScript(String theArg0, String theArg1) {
        if (proxiedDriver == null) return; 
        proxiedDriver.addScript(theArg0, theArg1);
    }

    public void addSelection(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.addSelection(theArg0, theArg1);
    }

    public void allowNativeXpath(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.allowNativeXpath(theArg0);
    }

    public void altKeyDown() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.altKeyDown();
    }

    public void altKeyUp() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.altKeyUp();
    }

    public void answerOnNextPrompt(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.answerOnNextPrompt(theArg0);
    }

    public void assignId(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.assignId(theArg0, theArg1);
    }

    public void attachFile(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.attachFile(theArg0, theArg1);
    }

    public void captureEntirePageScreenshot(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.captureEntirePageScreenshot(theArg0, theArg1);
    }

    public String captureEntirePageScreenshotToString(String theKwargs) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.captureEntirePageScreenshotToString(theKwargs);
    }

    public String captureNetworkTraffic(String theType) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.captureNetworkTraffic( theType);
    }

    public void captureScreenshot(String theFilename) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.captureScreenshot(theFilename);
    }

    public String captureScreenshotToString() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.captureScreenshotToString();
    }

    public void check(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.check(theArg0);
    }

    public void chooseCancelOnNextConfirmation() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.chooseCancelOnNextConfirmation();
    }

    public void chooseOkOnNextConfirmation() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.chooseOkOnNextConfirmation();
    }

    /**
     * Timeouts are reapplied before each click. A SeleniumException goes through processTimeout,
     * which rethrows anything that is not a timeout or is over budget. Otherwise it waits for
     * readyState complete for the rest of the two-minute window, measured from startedUtc.
     */
    public void click(String theArg0) {
        
        if (proxiedDriver == null) return; 
        
        setTimeouts();

        long startedUtc = System.currentTimeMillis();
        try {
            proxiedDriver.click(theArg0);
            
        } catch (SeleniumException selEx) {
            processTimeout(selEx, startedUtc);
        }
    
    }
    
    
    /**
     * Clicks on a ClickerThread so that a click which blocks while a page loads cannot hang the
     * caller for more than 5 s before the readyState fallback takes over.
     */
    public void click(WebElement theElement) {
        
        if (proxiedDriver == null) return; 
        
        setTimeouts();
        
        kickPending = true;
        
        Object syncObject = new Object();
        ClickerThread clickerThread = new ClickerThread(theElement, syncObject, 0);
        
        long startedUtc = System.currentTimeMillis();
        
        // The monitor is taken before the clicker starts, so its notifyAll cannot fire before
        // wait() begins; wait() releases the monitor and lets the clicker finish.
        synchronized (syncObject) {
            
            clickerThread.start();
        
            try {
                // A fast click wakes this wait through notifyAll. Otherwise the wait ends after
                // 5000 ms with completed false, and the click keeps running in the background.
                syncObject.wait(5000); // 5 sec
               
                if (clickerThread.error != null) {
                    // Rethrows the click's RuntimeException on the caller's thread, so failures
                    // surface exactly as a direct click would.
                    throw clickerThread.error;
                }
                
                if (!clickerThread.completed) {
                    // If the click is still running after 5 s, this polls readyState for the rest
                    // of the budget. For example, with startedUtc 5 s old the poll gets 115000 ms,
                    // or 115 s. An interrupt ends the wait silently and skips both checks.
                    doubleCheckPageLoad(null, startedUtc);
                }
                
            } catch (InterruptedException ignoreMe) {}
            
        }

    }

    /**
     * Unlike click, clickAt and the other pointer methods below get no timeout reset and no
     * readyState fallback.
     */
    public void clickAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.clickAt(theArg0, theArg1);
    }

    public void close() {
        // Passes no configuration, so close runs without any of its log lines.
        close(null);
    }
    
    /**
     * Always closes through the Selenium adapter. Only a local ChromeDriver is also quit; a grid
     * driver is never a ChromeDriver instance, even when it runs Chrome.
     */
    public void close(IRuntimeConfiguration configuration) {        
    	if (proxiedDriver == null) {
    		if (configuration != null){
    			configuration.getTestLogger().info( "Proxied driver is null");
    		}
    		return; 
    	}
    	if (configuration != null){
    		configuration.getTestLogger().info( "Closing proxied driver");
    	}
        proxiedDriver.close();
        if (webDriver instanceof ChromeDriver) {
        	if (configuration != null){
        		configuration.getTestLogger().info( "Quitting chrome driver");
        	}
        	ChromeDriver cd = (ChromeDriver) webDriver;
        	cd.quit();
        }
    }

    public void contextMenu(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.contextMenu(theArg0);
    }

    public void contextMenuAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.contextMenuAt(theArg0, theArg1);
    }

    public void controlKeyDown() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.controlKeyDown();
    }

    public void controlKeyUp() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.controlKeyUp();
    }

    public void createCookie(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.createCookie(theArg0, theArg1);
    }

    public void deleteAllVisibleCookies() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.deleteAllVisibleCookies();
    }

    public void deleteCookie(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.deleteCookie(theArg0, theArg1);
    }

    public void deselectPopUp() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.deselectPopUp();
    }

    public void doubleClick(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.doubleClick(theArg0);
    }

    public void doubleClickAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.doubleClickAt(theArg0, theArg1);
    }

    public void dragAndDrop(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.dragAndDrop(theArg0, theArg1);
    }

    public void dragAndDropToObject(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.dragAndDropToObject(theArg0, theArg1);
    }

    public void dragdrop(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.dragdrop(theArg0, theArg1);
    }

    public void fireEvent(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.fireEvent(theArg0, theArg1);
    }

    public void focus(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.focus(theArg0);
    }

    public String getAlert() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAlert();
    }

    public String[] getAllButtons() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAllButtons();
    }

    public String[] getAllFields() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAllFields();
    }

    public String[] getAllLinks() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAllLinks();
    }

    public String[] getAllWindowIds() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAllWindowIds();
    }

    public String[] getAllWindowNames() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAllWindowNames();
    }

    public String[] getAllWindowTitles() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAllWindowTitles();
    }

    public String getAttribute(String theAttributeLocator) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAttribute(theAttributeLocator);
    }

    public String[] getAttributeFromAllWindows(String theAttributeName) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getAttributeFromAllWindows(theAttributeName);
    }

    public String getBodyText() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getBodyText();
    }
    
    public String getConfirmation() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getConfirmation();
    }

    public String getCookie() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getCookie();
    }

    public String getCookieByName(String theArg0) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getCookieByName(theArg0);
    }
    
    public Number getCssCount(String locator){
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getCssCount(locator);
    }

    public Number getCursorPosition(String theArg0) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getCursorPosition(theArg0);
    }

    public Number getElementHeight(String theArg0) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getElementHeight(theArg0);
    }

    public Number getElementIndex(String theArg0) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getElementIndex(theArg0);
    }

    public Number getElementPositionLeft(String theArg0) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getElementPositionLeft(theArg0);
    }

    public Number getElementPositionTop(String theArg0) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getElementPositionTop(theArg0);
    }

    public Number getElementWidth(String theArg0) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getElementWidth(theArg0);
    }

    public String getEval(String theScript) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getEval(theScript);
    }

    public String getExpression(String theExpression) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getExpression(theExpression);
    }

    public String getHtmlSource() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getHtmlSource();
    }

    public String getLocation() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getLocation();
    }

    public String getLog() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getLog();
    }

    public Number getMouseSpeed() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getMouseSpeed();
    }

    public String getPrompt() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getPrompt();
    }

    public String[] getSelectOptions(String theName) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectOptions( theName);
    }

    public String getSelectedId(String theName) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedId( theName);
    }

    public String[] getSelectedIds(String theSelectLocator) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedIds( theSelectLocator);
    }

    public String getSelectedIndex(String theName) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedIndex( theName);
    }

    public String[] getSelectedIndexes(String theSelectLocator) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedIndexes( theSelectLocator);
    }

    public String getSelectedLabel(String theName) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedLabel( theName);
    }

    public String[] getSelectedLabels(String theSelectLocator) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedLabels( theSelectLocator);
    }

    public String getSelectedValue(String theName) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedValue( theName);
    }

    public String[] getSelectedValues(String theSelectLocator) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSelectedValues( theSelectLocator);
    }

    public String getSpeed() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getSpeed();
    }

    public String getTable(String theCellAddress) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getTable( theCellAddress);
    }

    public String getText(String theElementXpath) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getText( theElementXpath);
    }

    public String getTitle() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getTitle();
    }

    public String getValue(String theElementXpath) {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.getValue( theElementXpath);
    }

    public boolean getWhetherThisFrameMatchFrameExpression(String theCurrentFrameString, String theTarget) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.getWhetherThisFrameMatchFrameExpression( theCurrentFrameString, theTarget);
    }

    public boolean getWhetherThisWindowMatchWindowExpression(String theCurrentWindowString, String theTarget) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.getWhetherThisWindowMatchWindowExpression( theCurrentWindowString, theTarget);
    }

    public Number getXpathCount(String theXpath) {        
        // Unlike the other Number getters, which return null without a driver, this returns -1, so
        // callers comparing counts get a value below any real count.
        if (proxiedDriver == null) return -1; 
        return proxiedDriver.getXpathCount( theXpath);
    }

    public void goBack() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.goBack();
    }

    public void highlight(String theLocator) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.highlight( theLocator);
    }

    public void ignoreAttributesWithoutValue(String theIgnore) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.ignoreAttributesWithoutValue( theIgnore);
    }

    public boolean isAlertPresent() {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isAlertPresent();
    }

    public boolean isChecked(String theLocator) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isChecked( theLocator);
    }

    public boolean isConfirmationPresent() {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isConfirmationPresent();
    }

    public boolean isCookiePresent(String theName) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isCookiePresent( theName);
    }

    public boolean isEditable(String theLocator) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isEditable( theLocator);
    }

    public boolean isElementPresent(String theLocator) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isElementPresent( theLocator);
    }

    public boolean isOrdered(String theLocator1, String theLocator2) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isOrdered( theLocator1, theLocator2);
    }

    public boolean isPromptPresent() {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isPromptPresent();
    }

    public boolean isSomethingSelected(String theSelectLocator) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isSomethingSelected( theSelectLocator);
    }

    public boolean isTextPresent(String theText) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isTextPresent( theText);
    }

    public boolean isVisible(String theLocator) {        
        if (proxiedDriver == null) return false; 
        return proxiedDriver.isVisible( theLocator);
    }

    public void keyDown(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.keyDown( theArg0, theArg1);
    }

    public void keyDownNative(String theKeycode) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.keyDownNative( theKeycode);
    }

    public void keyPress(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.keyPress( theArg0, theArg1);
    }

    public void keyPressNative(String theKeycode) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.keyPressNative( theKeycode);
    }

    public void keyUp(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.keyUp( theArg0, theArg1);
    }

    public void keyUpNative(String theKeycode) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.keyUpNative( theKeycode);
    }

    public void metaKeyDown() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.metaKeyDown();
    }

    public void metaKeyUp() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.metaKeyUp();
    }

    public void mouseDown(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseDown( theArg0);
    }

    public void mouseDownAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseDownAt( theArg0, theArg1);
    }

    public void mouseDownRight(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseDownRight( theArg0);
    }

    public void mouseDownRightAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseDownRightAt( theArg0, theArg1);
    }

    public void mouseMove(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseMove( theArg0);
    }

    public void mouseMoveAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseMoveAt( theArg0, theArg1);
    }

    public void mouseOut(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseOut( theArg0);
    }

    public void mouseOver(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseOver( theArg0);
    }

    public void mouseUp(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseUp( theArg0);
    }

    public void mouseUpAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseUpAt( theArg0, theArg1);
    }

    public void mouseUpRight(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseUpRight( theArg0);
    }

    public void mouseUpRightAt(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.mouseUpRightAt( theArg0, theArg1);
    }
    
    /**
     * Even a successful open is followed by a readyState poll. For example, if open takes 10 s,
     * remainingMs is 110000 and the poll may take up to 110 s more. Timeout failures go through
     * processTimeout instead.
     */
    public void open(String theUrl) {
        if (proxiedDriver == null) return; 

        long startedUtc = System.currentTimeMillis();
        try {
            proxiedDriver.open(theUrl);
            doubleCheckPageLoad(null, startedUtc);
            
        } catch (SeleniumException selEx) {
            processTimeout(selEx, startedUtc);
        }        
    }
    
    
    /**
     * Only messages containing one of the two timeout phrases count as timeouts; anything else is
     * rethrown unchanged. For example, a timeout after 60 s gets about 60 s more of polling, while
     * one after 130 s is rethrown at once.
     */
    private void processTimeout(SeleniumException selEx, long operationStartUtc) {
    	
        // Check whether this was a timeout exception, or something else ...
        if (!selEx.getMessage().contains("Timed out waiting for action to finish") && 
                !selEx.getMessage().contains("timeout: exceeded")) {
            throw selEx;
        }

        // If the operation has already taken longer than the page-load timeout,
        // then throw the selenium exception
        if (System.currentTimeMillis() - operationStartUtc > DefaultPageLoadTimeoutMs) {
            throw selEx;
        }
        
        testExecutionContext.getTestLogger().info("Page wait timed out.  Attempting readyState workaround.");
        
        // Wait for the rest of the page-load timeout, then throw
        // the SeleniumException if the page still isn't complete
        doubleCheckPageLoad(selEx, operationStartUtc);
        
    }
    
    
    /**
     * Same budget rule as the SeleniumException overload, without message matching, since the
     * exception type already marks a timeout.
     */
    private void processTimeout(org.openqa.selenium.TimeoutException timeoutEx, long operationStartUtc) {

        // If the operation has already taken longer than the page-load timeout,
        // then throw the timeout exception
        if (System.currentTimeMillis() - operationStartUtc > DefaultPageLoadTimeoutMs) {
            throw timeoutEx;
        }
        
        testExecutionContext.getTestLogger().info("Page wait timed out.  Attempting readyState workaround.");
        
        // Wait for the rest of the page-load timeout, then throw
        // the timeout exception if the page still isn't complete
        doubleCheckPageLoad(timeoutEx, operationStartUtc);
        
    }    
    
    
    // Waits (for the rest of the page-load timeout) until "readyState" is "complete";
    // on timeout throws the original exception if given
    public void doubleCheckPageLoad(RuntimeException originalException, long startedUtc) {

        // The condition runs a script on the raw driver handed to WebDriverWait. That script does
        // not pass through the listener, so it neither clears kickPending nor starts the dump
        // thread.
        ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(WebDriver driver) {
                
                long startUtc = System.currentTimeMillis();
                Object readyState = ((JavascriptExecutor) driver).executeScript("return document.readyState");
                
                // Comparing from the literal side means a null script result simply counts as not
                // ready.
                return "complete".equals(readyState);
            }
        };
        
        // The remaining budget is truncated to whole seconds: 110900 ms becomes a 110 s timeout,
        // polled every 500 ms. It is measured from the caller's start time, so time already spent
        // counts against the two minutes.
        final long remainingMs = DefaultPageLoadTimeoutMs - (System.currentTimeMillis() - startedUtc);
        WebDriverWait wait = new WebDriverWait(webDriver, remainingMs / 1000, 500);  // Timeout and (500ms) polling interval

        long startUtc = System.currentTimeMillis();
        try {
            wait.until(expectation);
           
        }catch (TimeoutException selEx) {
            // When an original exception is given, that exception is rethrown instead of the
            // wait's TimeoutException, so callers see the failure of the operation they started.
            // Without one, the wait's TimeoutException propagates.
            if (originalException != null) {
                testExecutionContext.getTestLogger().info("Readystate workaround failed.  Throwing original exception.");
                throw originalException;
            }
            throw selEx;
        }

    }
    
    

    public void open(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.open( theArg0);
    }

    public void openWindow(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.openWindow( theArg0, theArg1);
    }

    public void refresh() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.refresh();
    }

    public void removeAllSelections(String theArg0) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.removeAllSelections( theArg0);
    }

    public void removeScript(String theScriptName) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.removeScript( theScriptName);
    }

    public void removeSelection(String theArg0, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.removeSelection( theArg0, theArg1);
    }

    public String retrieveLastRemoteControlLogs() {        
        if (proxiedDriver == null) return null; 
        return proxiedDriver.retrieveLastRemoteControlLogs();
    }

    public void rollup(String theRuleName, String theKwargs) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.rollup( theRuleName, theKwargs);
    }

    public void runScript(String theScript) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.runScript( theScript);
    }

    public void select(String theSelectLocator, String theOptionLocator) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.select( theSelectLocator, theOptionLocator);
    }

    /**
     * Moves the browser only. currentFrame and the contexts' recorded frames are not updated, so a
     * later switchToCurrentFrame returns to the recorded frame path.
     */
    public void selectFrame(String theLocator) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.selectFrame( theLocator);
    }

    public void selectPopUp(String theWindowID) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.selectPopUp( theWindowID);
    }

    /**
     * Switches the browser window only; windowHandles and the topmost-window lookups stay as they
     * were until updateWindowHandles or setWindowName runs.
     */
    public void selectWindow(String theWindowID) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.selectWindow( theWindowID);
    }

    public void setBrowserLogLevel(String theLogLevel) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.setBrowserLogLevel( theLogLevel);
    }

    public void setContext(String theContext) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.setContext( theContext);
    }

    public void setCursorPosition(String theLocator, String theArg1) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.setCursorPosition( theLocator, theArg1);
    }

    public void setExtensionJs(String theExtension) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.setExtensionJs( theExtension);
    }

    public void setMouseSpeed(String thePixels) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.setMouseSpeed( thePixels);
    }

    public void setSpeed(String theValue) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.setSpeed( theValue);
    }

    /**
     * Sets the Selenium-API timeout on the adapter. It is separate from scriptTimeoutMs and
     * pageLoadTimeoutMs, which setTimeouts pushes to the raw driver.
     */
    public void setTimeout(String theTimeout) {
        if (proxiedDriver == null) return; 
        proxiedDriver.setTimeout( theTimeout);
    }

    public void shiftKeyDown() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.shiftKeyDown();
    }

    public void shiftKeyUp() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.shiftKeyUp();
    }

    public void showContextualBanner() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.showContextualBanner();
    }

    public void showContextualBanner(String theClassName, String theText) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.showContextualBanner( theClassName, theText);
    }

    public void shutDownSeleniumServer() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.shutDownSeleniumServer();
    }

    public void start() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.start();
    }

    public void start(String theOptionsString) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.start( theOptionsString);
    }

    public void start(Object theOptionsObject) {        
        if (proxiedDriver == null) return; 
        proxiedDriver.start( theOptionsObject);
    }

    public void stop() {
        // The flag is set before anything else, and even when the chain never built, so listener
        // callbacks arriving during shutdown are ignored and the watchdog loop exits.
        driverStopped = true;        
        if (stackTraceThread != null) {
            stackTraceThread.threadStop = true;
            stackTraceThread = null;
        }
        
        if (proxiedDriver == null) return; 
        proxiedDriver.stop();
    }

    public void submit(String theLocator) {
        if (proxiedDriver == null) return; 
        proxiedDriver.submit( theLocator);
    }

    public void type(String theLocator, String theValue) {
        if (proxiedDriver == null) return; 
        proxiedDriver.type( theLocator, theValue);
    }

    public void typeKeys(String theLocator, String theValue) {
        if (proxiedDriver == null) return; 
        proxiedDriver.typeKeys( theLocator, theValue);
    }

    public void uncheck(String theLocator) {
        if (proxiedDriver == null) return; 
        proxiedDriver.uncheck( theLocator);
    }

    public void useXpathLibrary(String theLibraryName) {
        if (proxiedDriver == null) return; 
        proxiedDriver.useXpathLibrary( theLibraryName);
    }

    /**
     * A timing wrapper around the adapter's wait. An exception from the wait propagates before the
     * end line is logged, so only successful waits report a duration.
     */
    public void waitForCondition(String theScript, String theTimeout) {
        if (proxiedDriver == null) return; 
        long startUtc = System.currentTimeMillis();
        testExecutionContext.getTestLogger().info( "Start of waitForCondition.  Arg0: " + theScript + ", arg1: " + theTimeout);
        proxiedDriver.waitForCondition( theScript, theTimeout);        
        testExecutionContext.getTestLogger().info( "End of waitForCondition.  Duration(ms): " + (System.currentTimeMillis() - startUtc));
    }

    public void waitForFrameToLoad(String theFrameAddress, String theTimeout) {
        if (proxiedDriver == null) return; 
        long startUtc = System.currentTimeMillis();
        testExecutionContext.getTestLogger().info( "Start of waitForFrameToLoad.  Arg0: " + theFrameAddress + ", arg1: " + theTimeout);        
        proxiedDriver.waitForFrameToLoad( theFrameAddress, theTimeout);
        testExecutionContext.getTestLogger().info( "End of waitForFrameToLoad.  Duration(ms): " + (System.currentTimeMillis() - startUtc));        
    }

    public void waitForPageToLoad(String theTimeout) {
        
        if (proxiedDriver == null) return; 
        
        long startUtc = System.currentTimeMillis();
        testExecutionContext.getTestLogger().info( "Start of waitForPageToLoad.  Arg0: " + theTimeout);        

        // Wait on a separate thread.  If no "readyState" script has run by the time the
        // first wait ends (kickPending still set), the wait is attempted again.
        kickPending = true;
        // A fresh monitor per call keeps notifications from concurrent calls apart.
        Object syncObject = new Object();
        WaiterThread waiterThread = new WaiterThread(theTimeout, syncObject, 0);
        
        // The waiter starts before this thread takes the monitor, so it may finish first. The
        // completed check below prevents waiting the full 30 s for a notify that already happened.
        waiterThread.start();
        
        // First wait for 30 secs or until waiter-thread wakes us up (or throws an uncaught exception).  
        // In this case we continue
        synchronized (syncObject) {
            try {
                if (!waiterThread.completed) {
                    // Bounded at 30 s. If the waiter is still running when the wait times out,
                    // execution falls through with no error recorded and the waiter keeps running.
                    syncObject.wait(30000); // 30 secs
                }
            } catch (InterruptedException ignoreMe) {}
            
            // Errors and runtime exceptions recorded by the waiter are rethrown here with their
            // own types. Only failures recorded before this check are seen.
            if (waiterThread.error != null) {
                throw waiterThread.error;  // Throw any uncaught exception
            }
            if (waiterThread.runtimeError != null) {
                throw waiterThread.runtimeError;
            }
        }
        
        // For example, if the first wait finished in 3 s and the readyState script ran through the
        // listener, kickPending is false and the method ends. If no such script ran, a second
        // waiter repeats the page wait.
        if (kickPending) {

            // Try waiting again - this time we wait indefinitely
            testExecutionContext.getTestLogger().info( "Reattempting of waitForPageToLoad.  Arg0: " + theTimeout);
            
            waiterThread = new WaiterThread(theTimeout, syncObject, 0);            
            waiterThread.start();
            
            synchronized (syncObject) {
                
                try {
                    if (!waiterThread.completed) {
                        // An unbounded wait is acceptable because WaiterThread.run catches both
                        // Error and RuntimeException, so it always reaches the block that sets
                        // completed and calls notifyAll.
                        syncObject.wait(); // indefinitely
                    }
                } catch (InterruptedException ignoreMe) {}
                
                if (waiterThread.error != null) {
                    throw waiterThread.error;  // Throw any uncaught exception
                }
                if (waiterThread.runtimeError != null) {
                    throw waiterThread.runtimeError;
                }
            }
            
        } 
        
        testExecutionContext.getTestLogger().info( "End of waitForPageToLoad.  Duration(ms): " + (System.currentTimeMillis() - startUtc));        

    }

    /**
     * Same timing wrapper as waitForCondition: start and end are logged, and the duration is
     * reported only on success.
     */
    public void waitForPopUp(String theArg0, String theArg1) {
        if (proxiedDriver == null) return; 
        long startUtc = System.currentTimeMillis();
        testExecutionContext.getTestLogger().info( "Start of waitForPopUp.  Arg0: " + theArg0 + ", arg1: " + theArg1);        
        proxiedDriver.waitForPopUp( theArg0, theArg1);        
        testExecutionContext.getTestLogger().info( "End of waitForPopUp.  Duration(ms): " + (System.currentTimeMillis() - startUtc));        
    }

    public void windowFocus() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.windowFocus();
    }

    public void windowMaximize() {        
        if (proxiedDriver == null) return; 
        proxiedDriver.windowMaximize();
    }
    

    
    // =================================================================================================================
    //  Private & Protected Functions and Classes
    // =================================================================================================================
    
	// ----------------------------------------------
    // Runs waitForPageToLoad on its own thread
	// ----------------------------------------------     
    class WaiterThread extends Thread {

        /**
         * The results error, runtimeError and completed are written before, or inside, the
         * waiter's synchronized block on syncObject. A caller reading them after acquiring the
         * same monitor therefore sees the final values.
         */
        public String  timeout;
        public Error   error;        
        public Object  syncObject;
        public int     attempt; 
        public boolean completed;
        public RuntimeException runtimeError;
          
        public WaiterThread(String theTimeout, Object theSyncObject, int theAttempt) {
            timeout = theTimeout;
            syncObject = theSyncObject;
            attempt = theAttempt;
        }

        public void run() {

            try {
                // Calls the adapter directly. The adapter was built around the event-firing
                // wrapper, so its scripts still reach the listener from this thread.
                proxiedDriver.waitForPageToLoad(timeout);
              
            } catch (Error t) {
                // Error and RuntimeException are kept in separate fields so the caller can rethrow
                // each with its original static type.
                error = t;
            } catch (RuntimeException t) {
                runtimeError = t;
            }

            synchronized (syncObject) {
                // completed is set inside the monitor, so the caller's check of completed before
                // wait() and this notify cannot interleave badly.
                completed = true;
                syncObject.notifyAll();
            }

        }

    }
    
    // ----------------------------------------------
    // Clicks an element on its own thread
    // ----------------------------------------------     
    class ClickerThread extends Thread {

        public WebElement     element;
        /**
         * Holds the click's RuntimeException, which click(WebElement) rethrows on the calling
         * thread.
         */
        public RuntimeException error;        
        public Object            syncObject;
        public int                attempt; 
        public boolean            completed;
          
        public ClickerThread(WebElement theElement, Object theSyncObject, int theAttempt) {
            element = theElement;
            syncObject = theSyncObject;
            attempt = theAttempt;
        }

        public void run() {

            try {
                // PhantomJS receives a native element click. Every other driver clicks through
                // JavaScript with arguments[0].click(), which runs the element's click handler
                // without moving a pointer.
                if (getWebDriver() instanceof PhantomJSDriver) {
                    element.click();
                } else {
                    // Perform the click via JavaScript
                    ((JavascriptExecutor)getWebDriver()).executeScript("arguments[0].click();", element);
                }
              
            } catch (RuntimeException t) {
                error = t;
            } 

            // The notify happens inside the same monitor that click(WebElement) holds while it
            // starts this thread, so a fast click wakes that wait instead of being missed.
            synchronized (syncObject) {
                completed = true;
                syncObject.notifyAll();
            }

        }

    }

    // ----------------------------------------------
    // Dumps all thread stack traces every 5 secs until stopped
    // ----------------------------------------------     
    private class StackTraceThread extends Thread {

        /**
         * volatile because the flag is set from listener threads and stop() while this thread
         * reads it in its loop.
         */
        public volatile boolean threadStop = false;
        
        public void run() {

            System.out.println("StackTraceThread starting.");
            
            // Both flags are checked only before each 5 s sleep. A stop during the sleep still
            // lets one more full dump print before the loop exits.
            while (!threadStop) {
                
                if (driverStopped) {
                    break;
                }
                
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt skips that dump and goes back to recheck the stop flags.
                    continue;
                }
                
                System.out.println("Start of thread stack traces.  Time: " + new Date());
                // Takes a snapshot of every live thread, this one included, and prints each
                // thread's id, name and frames to standard output.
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

	
	
	// ==  SCROLLING METHODS ===================================================
	
	/**************************************************************
	 *  Scrolls the element into view (only on a Firefox Web Driver)
	 */
    public void scrollIntoView(WebElement element) {
		// Defaults to Firefox-only, so on any other driver, including a grid driver running
		// Firefox, this overload does nothing.
		this.scrollIntoView(element, true);
    }

	/**************************************************************
	 *  Scrolls the element into view.
	 * @param element									the element to scroll into view
	 * @param ffOnly									if true, only scrolls on a Firefox Web Driver
	 */
    public void scrollIntoView(WebElement element, boolean ffOnly) {
		
        // The check is on the raw driver's class. With ffOnly false, every driver runs the
        // scrollIntoView(true) script, which aligns the element's top with the top of the visible
        // area.
        if(ffOnly && !(webDriver instanceof FirefoxDriver)) {
            return;
        }
        testExecutionContext.getTestLogger().info("Scrolling into view: " + element);
        ((JavascriptExecutor) webDriver).executeScript("arguments[0].scrollIntoView(true);",element);
	    }
	
    
    // ----- Methods for working with Context Data ----------------------------------------------------
  
    public void switchToFrame(Object frame) {
        // Skips the browser round trip when the selector has not changed (both null, or equal). A
        // change records the selector and rebuilds the whole frame path from the top. The new
        // frame is not added to any existing context; it is only captured by contexts opened
        // later.
        if (frame == null && currentFrame == null) {
            return;
        }
        if (frame != null && frame.equals(currentFrame)) {
            return;
        }
        currentFrame = frame;
        switchToCurrentFrame();
    }
    
    
    public void switchToCurrentFrame() { 
        
        // Frame switches are relative to the current frame, so the path is replayed from the
        // top-level document every time.
        getWebDriver().switchTo().defaultContent();  // Always start at top

        // Find the innermost page context in stack (iterate backwards)                
        int i = contextStack.size() - 1;
        // If no Page entry exists, the loop ends with i at -1 and Math.max starts the replay from
        // the bottom. Example: [Page A(f1), Row r, Page B(f2), Window w(f3)] stops at B, so f2
        // then f3 are entered and A's f1 is skipped.
        for (; i >= 0; i--) {
        
           ScreenContext screenContext = contextStack.get(i);
           
           if (screenContext.contextType == ScreenContextType.Page) {
               break;
           }
           
        }
        
        
        Object frame = null;
        
        // Start with found page-context (or the bottom of the stack if there is none) and switch into its frames
        for (int k = Math.max(i, 0); k < contextStack.size(); k++) {         
           
            ScreenContext screenContext = contextStack.get(k);
            if (screenContext == null) {
                continue;
            }
            
            for (FrameContext frameContext : screenContext.frameContexts) {

                // Switch to frame-context ...   
                if (frameContext.frameSelector instanceof WebElement) {
                    // An Integer selector picks a frame by index. Any other non-element selector
                    // is treated as an XPath and looked up inside whichever frame was entered just
                    // before, so nested XPaths must be relative to their parent frame.
                    getWebDriver().switchTo().frame((WebElement)frameContext.frameSelector);
                } else if (frameContext.frameSelector instanceof Integer) {
                    getWebDriver().switchTo().frame(((Integer)frameContext.frameSelector).intValue());                    
                } else {
                    getWebDriver().switchTo().frame(getWebDriver().findElement(By.xpath(frameContext.frameSelector.toString())));
                }

                // Ends as the last selector entered, which is logged below. It stays null when no
                // context in range recorded a frame, meaning the driver stayed on the top-level
                // document.
                frame = frameContext.frameSelector;
                
            }
            
        }

        if (frame == null) {
            testExecutionContext.getTestLogger().info("Switched to defaultContext (i.e. not a frame)");
        } else {
            testExecutionContext.getTestLogger().info("Switched to frame.  Selector: " + frame);
        }
        
        
    }
    
    public ScreenContext getCurrentScreenContext() {
        if (contextStack.isEmpty()) {
            return null;
        }
        return contextStack.peek();
    }
    
    public ScreenContext getBaseScreenContext() {
        if (contextStack.isEmpty()) {
            return null;
        }
        return contextStack.get(0);
    }
   

    /**
     * Records the current frame as the context's first frame. As a Page entry, it becomes the
     * starting point for switchToCurrentFrame while it is the innermost Page.
     */
    public ScreenContext openPageContext(IRuntimeConfiguration rtc, String name) {

        testExecutionContext.getTestLogger().info("Opening Page context.  Name: " + name + ", data: null" + ", frame: " + currentFrame);
        return contextStack.push( new ScreenContext(ScreenContextType.Page, name, null, currentFrame) );

    }
    
    /**
     * The window details make this Page entry a match for getContainingWindowContext, but not for
     * getContainingWindowContexts, which accepts only Window entries.
     */
    public ScreenContext openPageContext(IRuntimeConfiguration rtc, String name, Object data, WindowDetails windowDetails) {

        testExecutionContext.getTestLogger().info("Opening Page context.  Name: " + name + ", data: " + data + ", frame: " + currentFrame);
        return contextStack.push( new ScreenContext(ScreenContextType.Page, name, data, windowDetails, currentFrame) );

    }

    /**
     * Callers must pair opens and closes. pop() on an empty stack throws EmptyStackException. A
     * mismatched top entry is still popped and returned, and the mismatch is only logged at severe
     * level.
     */
    public ScreenContext closePageContext(IRuntimeConfiguration rtc, String name, Object data) {
        
        testExecutionContext.getTestLogger().info("Closing Page context.  Name: " + name + ", data: " + data);
        ScreenContext entry = contextStack.pop();
        checkExpectedContextStackEntry(rtc, entry, ScreenContextType.Page, name, data);
        
        return entry;

    }

    
    /**
     * Unlike the Page and Window openers, this logs nothing, so row entries are only visible in
     * the logs when a mismatch is reported on close.
     */
    public ScreenContext openRowContext(IRuntimeConfiguration rtc, String name, Object data) {

        return contextStack.push( new ScreenContext(ScreenContextType.Row, name, data, currentFrame) );

    }

    /**
     * Same pairing rule as closePageContext: the top entry is always popped, and a type or name
     * mismatch is only logged.
     */
    public ScreenContext closeRowContext(IRuntimeConfiguration rtc, String name, Object data) {

        ScreenContext entry = contextStack.pop();                       
        checkExpectedContextStackEntry(rtc, entry, ScreenContextType.Row, name, data);
        
        return entry;

    }


    /**
     * Window entries record the current frame like other contexts and are found by both
     * containing-window lookups.
     */
    public ScreenContext openWindowContext(IRuntimeConfiguration rtc, String name, Object data) {

        testExecutionContext.getTestLogger().info("Opening Window context.  Name: " + name + ", data: " + data);
        return contextStack.push( new ScreenContext(ScreenContextType.Window, name, data, currentFrame) );

    }

    
    // Returns the innermost Window context, or context with window details (null if none)
    public ScreenContext getContainingWindowContext(IRuntimeConfiguration rtc) {
       
        
        if (contextStack.isEmpty()) {
            return null;
        }

        // The search runs from the top, so the innermost match wins. Example: [Window w, Page
        // p(with window details), Row r] returns p.
        for (int i = contextStack.size() - 1; i >= 0; i--) {                          
           
            ScreenContext entry = contextStack.get(i);                       
            if (entry.contextType == ScreenContextType.Window || entry.windowDetails != null) {
                return entry;
            }
            
        }
            
        return null;
        
    }
    
    public List<ScreenContext> getContainingWindowContexts(IRuntimeConfiguration rtc) {
        
        List<ScreenContext> result = new ArrayList<ScreenContext>();
        
        if (contextStack.isEmpty()) {
            return result;
        }
        
        // Iterates bottom to top, so the outermost Window comes first. Page entries that carry
        // window details are not included here.
        for (ScreenContext entry : contextStack) {        
            if (entry.contextType == ScreenContextType.Window) {
                result.add(entry);
            }                
        }
            
        return result;
       
    }
    
    public List<ScreenContext> getInScopeRowContexts(IRuntimeConfiguration rtc) {
        
        List<ScreenContext> result = new ArrayList<ScreenContext>();
        
        if (contextStack.isEmpty()) {
            return result;
        }

        // Only the contiguous run of Row entries at the top is returned. Inserting at index 0
        // keeps bottom-to-top order. Examples: [Page, Row a, Row b] gives [a, b], and [Row a,
        // Page, Row b] gives [b].
        for (int i = contextStack.size() - 1; i >= 0; i--) {                          
           
            ScreenContext sc = contextStack.get(i);                       
            if (sc.contextType == ScreenContextType.Row) {
                result.add( 0, sc);  
            } else {
                // Rows are contiguous, so first non-row context ends the row-block
                break;
            }
            
        }
            
        return result;
        
    }
    
    
    // ----- Helper Methods ------------------------------------------------------------------------
   
  
    
    private void checkExpectedContextStackEntry(IRuntimeConfiguration rtc, ScreenContext entry, ScreenContextType expectedType, String expectedName, Object expectedData) {
     
        // Only type and name are compared; data is printed but never compared. rtc is dereferenced
        // only when a mismatch is found.
        if (entry.contextType != expectedType || !StringSupport.equals(expectedName, entry.name)) {
            rtc.getTestLogger().severe("The Screen Context Stack is out-of-sync.  Expected type: " + expectedType + ", expected name: " + expectedName +
                    ", expected instance: " + expectedData + ", actual type: " + entry.contextType + ", actual name: " + entry.name + ", actual instance: " + entry.data);
        }
        
    }
    
   
}
