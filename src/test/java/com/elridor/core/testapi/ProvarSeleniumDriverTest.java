/*
 * Starts a loopback HTTP server and an embedded OSGi framework once per class, then drives a
 * headless browser through the Selenium driver wrapper in each test. The server serves a form page
 * whose script adds an element after a delay, a slow endpoint for pending-request waits, and a
 * handset list that records its query string. The test API activator is started against the
 * framework's bundle context, and a proxy ITestExecutionContext answers the driver's questions.
 * Each test closes the drivers it opens, most of them in a finally block, and the class teardown
 * stops everything in reverse order.
 */
package com.elridor.core.testapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.ui.api.ClickMethod;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.SelectedBrowserConfigurationImpl;
import com.elridor.core.testapi.annotations.Page;
import com.elridor.core.testapi.annotations.PageControl;
import com.elridor.core.testapi.annotations.PageObjectWait;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.java.CheckboxPageControl;
import com.elridor.core.testapi.java.PageFactoryImpl;
import com.elridor.core.testapi.java.RuntimeBrowserConfigurationServiceImpl;
import com.elridor.core.testapi.osgi.TestApiActivator;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Drives a headless Chromium (Debian's chromium and chromium-driver) through ProvarSeleniumDriver
 * against a page served on loopback. An embedded OSGi framework stands in for the host that starts
 * TestApiActivator. The same loopback server plays the mobile cloud's handset list.
 */
public class ProvarSeleniumDriverTest {

	/**
	 * The script adds a div with id "late" and text "ready" 1500 ms after load, so finding it
	 * requires polling; FormPage's element wait allows 10 s at 100 ms steps.
	 */
	private static final String PAGE = "<html><head><title>Form</title></head><body>"
			+ "<input id='name' type='text'><input id='agree' type='checkbox'>"
			+ "<script>setTimeout(function () { var late = document.createElement('div'); late.id = 'late';"
			+ " late.textContent = 'ready'; document.body.appendChild(late); }, 1500);</script></body></html>";

	private static HttpServer server;
	private static ExecutorService executor;
	private static String pageUrl;
	private static Framework framework;
	private static File projectDir;
	private static ITestExecutionContext testExecutionContext;
	/**
	 * Written by a server handler thread and read by the test thread, hence volatile.
	 */
	private static volatile String handsetListQuery;

	@Page(title = "Form")
	public static class FormPage {
		@FindBy(id = "name")
		public WebElement name;

		@FindBy(id = "agree")
		public AgreeCheckbox agree;

		@PageWait.Element(findBy = @FindBy(id = "late"), timeoutSeconds = 10, intervalMilliseconds = 100)
		public WebElement late;

		/**
		 * This field is used only for its background-activity wait annotation; the test never
		 * touches the element.
		 */
		@PageWait.BackgroundActivity(timeoutSeconds = 10, intervalMilliseconds = 100, initialDelayMilliseconds = 0)
		public WebElement busy;
	}

	/**
	 * A minimal checkbox control: the checked state is the element's selected state, a toggle is
	 * one click, and it never reports read-only.
	 */
	@PageControl(title = "Agree")
	public static class AgreeCheckbox extends CheckboxPageControl {
		public AgreeCheckbox(IRuntimeConfiguration runtimeConfiguration, ProvarSeleniumDriver provarDriver, WebElement webElement) {
			super(runtimeConfiguration, provarDriver, webElement);
		}

		@Override
		public boolean isChecked(WebElement webElement) {
			return webElement.isSelected();
		}

		@Override
		public void toggleValue(WebElement webElement) {
			webElement.click();
		}

		@Override
		public boolean isReadOnly(WebElement webElement, UiFacet facet) {
			return false;
		}
	}

	@BeforeClass
	public static void startHostAndPage() throws Exception {
		// Port 0 lets the system choose a free loopback port, and pageUrl is then built from the
		// port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/form", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The exact body length is sent as the content length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow", exchange -> {
			try {
				// Holds the request for 1500 ms, so an XMLHttpRequest to /slow is still pending
				// when the test looks.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 means the response has no body, per the HttpServer API.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/services/handsets", exchange -> {
			// The raw query is kept so the test can inspect the parameters the device-list request
			// sent.
			handsetListQuery = exchange.getRequestURI().getRawQuery();
			byte[] body = "<response><handset><deviceId>A1</deviceId></handset></response>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// A cached pool lets /slow sleep without blocking the page or other requests.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		pageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";

		projectDir = Files.createTempDirectory("testapi").toFile();
		Map<String, String> config = new HashMap<String, String>();
		// The framework keeps its storage under the temporary project directory, which
		// stopHostAndPage deletes.
		config.put(Constants.FRAMEWORK_STORAGE, new File(projectDir, "osgi").getAbsolutePath());
		// Uses the first FrameworkFactory that ServiceLoader finds on the classpath.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		new TestApiActivator().start(framework.getBundleContext());

		testExecutionContext = newTestExecutionContext();
	}

	@AfterClass
	public static void stopHostAndPage() throws Exception {
		// Tears down in reverse order: activator, framework (waiting up to 10 s), server, its
		// executor, then the temporary directory.
		new TestApiActivator().stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(10000);
		server.stop(0);
		executor.shutdownNow();
		FileUtils.deleteQuietly(projectDir);
	}

	@Test
	public void startsTheBrowserThroughTheRegisteredServiceAndClosesIt() {
		ProvarSeleniumDriver driver = openDriver();
		RemoteWebDriver webDriver = (RemoteWebDriver)driver.getWebDriver();
		assertTrue(driver.isChromeDriver());
		assertEquals("Form", webDriver.getTitle());

		driver.close(testExecutionContext);
		// close ends the browser session, so the remote driver's session id is null afterwards.
		assertNull(webDriver.getSessionId());
	}

	@Test
	public void startsAGridBrowserAtTheConfiguredUrl() throws Exception {
		// A local chromedriver service on a free port serves as the grid's remote end.
		ChromeDriverService remoteEnd = new ChromeDriverService.Builder().usingAnyFreePort().build();
		remoteEnd.start();
		try {
			SelectedBrowserConfigurationImpl browserConfiguration = newBrowserConfiguration();
			browserConfiguration.setProperty(ISelectedBrowserConfiguration.PROPERTY_GRID_URL, remoteEnd.getUrl().toString());
			ProvarSeleniumDriver driver = openDriver(browserConfiguration);
			try {
				// With a grid URL the web driver is a remote one rather than a ChromeDriver
				// instance, yet it is still reported as a Chrome driver.
				assertFalse(driver.getWebDriver() instanceof ChromeDriver);
				assertTrue(driver.isChromeDriver());
				assertEquals("Form", driver.getWebDriver().getTitle());
			} finally {
				driver.close(testExecutionContext);
			}
		} finally {
			remoteEnd.stop();
		}
	}

	@Test
	public void bindsAPageObjectThatSetsAFieldAndReadsItBack() {
		ProvarSeleniumDriver driver = openDriver();
		try {
			FormPage page = new FormPage();
			new PageFactoryImpl(testExecutionContext).initialisePageObject(driver, driver.getWebDriver(), page);

			driver.doSetInteraction(page.name, "Ada", false);
			// The typed text is read back through the element's value property.
			assertEquals("Ada", driver.getNodeProperty(page.name, "value"));

			page.agree.check();
			assertTrue(page.agree.isChecked(page.agree.getWebElement()));

			assertEquals("true", page.agree.getInView(page.agree.getWebElement(), null));
			((JavascriptExecutor)driver.getWebDriver()).executeScript("arguments[0].style.marginTop = '3000px';", page.agree.getWebElement());
			// A 3000 px top margin pushes the checkbox below the 700 px window, so getInView
			// changes from "true" to "false".
			assertEquals("false", page.agree.getInView(page.agree.getWebElement(), null));
		} finally {
			driver.close(testExecutionContext);
		}
	}

	@Test
	public void elementWaitWaitsForAnElementThatAppearsLate() throws Exception {
		ProvarSeleniumDriver driver = openDriver();
		try {
			// The late element does not exist yet, so the later find succeeds only because the
			// wait gave the script time to add it.
			assertTrue(driver.getWebDriver().findElements(By.id("late")).isEmpty());
			Annotation waitAnno = FormPage.class.getField("late").getAnnotation(PageWait.Element.class);
			// The wait implementation class is read from the @PageObjectWait meta-annotation on
			// the wait annotation type and instantiated reflectively.
			IPageObjectWaitImplementation wait = waitAnno.annotationType().getAnnotation(PageObjectWait.class).implementation().newInstance();

			wait.doWait(testExecutionContext, null, driver, driver.getWebDriver(), null, waitAnno);

			assertEquals("ready", driver.getWebDriver().findElement(By.id("late")).getText());
		} finally {
			driver.close(testExecutionContext);
		}
	}

	@Test
	public void elementWaitWithoutASearchContextSearchesThePage() throws Exception {
		ProvarSeleniumDriver driver = openDriver();
		try {
			Annotation waitAnno = FormPage.class.getField("late").getAnnotation(PageWait.Element.class);
			IPageObjectWaitImplementation wait = waitAnno.annotationType().getAnnotation(PageObjectWait.class).implementation().newInstance();

			// The search context is null here, and the element is still found in the page through
			// the driver.
			wait.doWait(testExecutionContext, null, driver, null, null, waitAnno);

			assertEquals("ready", driver.getWebDriver().findElement(By.id("late")).getText());
		} finally {
			driver.close(testExecutionContext);
		}
	}

	@Test
	public void aSeleniumClickThatFailsFallsBackToAJavascriptClick() {
		ProvarSeleniumDriver driver = openDriver();
		try {
			((JavascriptExecutor)driver.getWebDriver()).executeScript("var button = document.createElement('button'); button.id = 'hidden';"
					+ " button.style.display = 'none'; button.onclick = function () { document.title = 'clicked'; };"
					+ " document.body.appendChild(button);");

			// The button has display none, so a plain Selenium click fails; the test expects a
			// JavaScript click in its place, which runs the handler that changes the title.
			driver.click(driver.getWebDriver().findElement(By.id("hidden")), false, ClickMethod.SeleniumClick);

			// Waits up to 5 s for the handler's title change.
			new WebDriverWait(driver.getWebDriver(), 5).until(ExpectedConditions.titleIs("clicked"));
		} finally {
			driver.close(testExecutionContext);
		}
	}

	@Test
	public void backgroundActivityWaitWaitsForPendingRequests() throws Exception {
		ProvarSeleniumDriver driver = openDriver();
		try {
			driver.openPageContext(testExecutionContext, "Form");
			Annotation waitAnno = FormPage.class.getField("busy").getAnnotation(PageWait.BackgroundActivity.class);
			IPageObjectWaitImplementation wait = waitAnno.annotationType().getAnnotation(PageObjectWait.class).implementation().newInstance();
			// The wait is primed before the request starts, and afterwards the pending list holds
			// /slow.
			wait.primeWait(testExecutionContext, null, driver, driver.getWebDriver(), null, waitAnno);
			((JavascriptExecutor)driver.getWebDriver()).executeScript("var request = new XMLHttpRequest(); request.open('GET', '/slow'); request.send();");
			assertEquals(Arrays.asList("/slow"), driver.getPendingXmlHttpRequests());

			// The /slow handler sleeps 1500 ms, well inside the 10 s timeout, so the wait returns
			// with no requests pending.
			wait.doWait(testExecutionContext, null, driver, driver.getWebDriver(), null, waitAnno);

			assertEquals(Collections.emptyList(), driver.getPendingXmlHttpRequests());
		} finally {
			driver.close(testExecutionContext);
		}
	}

	@Test
	public void takesAScreenshotOfThePage() {
		ProvarSeleniumDriver driver = openDriver();
		try {
			BufferedImage screenshot = new TakeFullScreenshoot().getScreenshot(driver, testExecutionContext);

			assertNotNull(screenshot);
			// The width equals the configured 1024 px, and the height is compared with
			// window.innerHeight read from the page.
			assertEquals(1024, screenshot.getWidth());
			assertEquals(((Number)((JavascriptExecutor)driver.getWebDriver()).executeScript("return window.innerHeight")).intValue(), screenshot.getHeight());
		} finally {
			driver.close(testExecutionContext);
		}
	}

	@Test
	public void aDriverCommandThatFailsIsReportedToTheListener() {
		ProvarSeleniumDriver driver = openDriver();
		List<LogRecord> warnings = new ArrayList<LogRecord>();
		// Collects only WARNING records logged through the context's test logger.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.WARNING) {
					warnings.add(record);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		testExecutionContext.getTestLogger().addHandler(handler);
		try {
			// noSuchFunction is undefined in the page, so evaluating the condition fails with a
			// WebDriverException.
			driver.waitForCondition("noSuchFunction()", "2000");
			fail("the script ran");
		} catch (WebDriverException expected) {
			// A script error is thrown to the caller, and the listener logs it as a warning.
		} finally {
			testExecutionContext.getTestLogger().removeHandler(handler);
			driver.close(testExecutionContext);
		}

		assertEquals(1, warnings.size());
		// Exactly one warning is logged, and its thrown exception wraps a WebDriverException.
		assertTrue(warnings.get(0).getThrown().getCause() instanceof WebDriverException);
	}

	@Test
	public void aPerfectoDeviceListOfAvailableHandsetsAsksForHandsetsAvailableToTheUser() {
		// The list URL is built on the loopback server's base address, so the request reaches the
		// handler that records handsetListQuery.
		String listUrl = PerfectoMobileSupport.getPerfectoMobileDeviceListUrl("http://127.0.0.1:" + server.getAddress().getPort());

		PerfectoMobileSupport.getPerfectoMobileDeviceList(testExecutionContext, listUrl, "ada", "pw", "Android", null, null, true, false, false);

		// The query must carry an availableTo parameter holding the user name that was passed in.
		assertTrue(handsetListQuery, handsetListQuery.contains("&availableTo=ada"));
	}

	/**
	 * Opens a driver with the default headless 1024x700 configuration.
	 */
	private static ProvarSeleniumDriver openDriver() {
		return openDriver(newBrowserConfiguration());
	}

	private static SelectedBrowserConfigurationImpl newBrowserConfiguration() {
		SelectedBrowserConfigurationImpl browserConfiguration = new SelectedBrowserConfigurationImpl();
		// A fixed 1024x700 pixel window, which the screenshot and in-view tests depend on.
		browserConfiguration.setWebBrowserType(WebBrowserType.Chrome);
		browserConfiguration.setBrowserWidthType(BrowserDimensionType.Pixels);
		browserConfiguration.setBrowserWidth(1024);
		browserConfiguration.setBrowserHeightType(BrowserDimensionType.Pixels);
		browserConfiguration.setBrowserHeight(700);
		// Headless flags let the browser run with no display, no sandbox and no GPU.
		browserConfiguration.setProperty(RuntimeBrowserConfigurationServiceImpl.PROPERTY_BROWSER_ARGUMENTS,
				"--headless --no-sandbox --disable-gpu --disable-dev-shm-usage --disable-background-networking --disable-extensions");
		return browserConfiguration;
	}

	private static ProvarSeleniumDriver openDriver(SelectedBrowserConfigurationImpl browserConfiguration) {
		// Starts the browser from the configuration; a web driver must exist before the form page
		// is opened.
		ProvarSeleniumDriver driver = new ProvarSeleniumDriver(testExecutionContext, null, "Test", browserConfiguration, pageUrl, true, false);
		assertNotNull("no browser was started", driver.getWebDriver());
		driver.open(pageUrl);
		return driver;
	}

	/**
	 * The host's execution context: answers what the driver asks of it, and null, zero or false to
	 * anything else.
	 */
	private static ITestExecutionContext newTestExecutionContext() {
		final Logger logger = Logger.getLogger(ProvarSeleniumDriverTest.class.getName());
		return (ITestExecutionContext)Proxy.newProxyInstance(ProvarSeleniumDriverTest.class.getClassLoader(), new Class<?>[] {ITestExecutionContext.class},
				(proxy, method, args) -> {
					// Dispatches on the method name: the listed methods get fixed answers, and all
					// others get a default chosen by return type.
					switch (method.getName()) {
					case "getTestLogger":
						return logger;
					case "getRunId":
						return 1;
					case "getValue":
						// getValue returns its second argument when given at least two arguments,
						// and null otherwise.
						return args.length > 1 ? args[1] : null;
					case "getTestProjectPath":
						return projectDir.getAbsolutePath();
					case "getChromeExecutablePath":
						// The browser binary path handed to the driver.
						return "/usr/bin/chromium";
					case "toString":
						return "TestExecutionContext";
					case "hashCode":
						// A proxy sends toString, hashCode and equals to this handler too, so they
						// are answered here by identity, as Object would.
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						// boolean, long and int return types get false, 0L and 0, because a null
						// return for a primitive type makes the proxy throw a
						// NullPointerException.
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						} else if (type == long.class) {
							return 0L;
						} else if (type == int.class) {
							return 0;
						}
						return null;
					}
				});
	}
}
