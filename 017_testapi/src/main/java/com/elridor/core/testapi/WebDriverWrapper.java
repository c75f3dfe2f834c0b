/*
 * Records each call made on a wrapped WebDriver as a TraceEntry and then forwards the call. Every
 * traced method follows one pattern: logEntry adds an entry with the arguments, the entry time and
 * a capture of the caller's stack; the wrapped call runs; then logExit or logException stamps the
 * exit time with the result or the WebDriverException, which is rethrown. manage, navigate and
 * switchTo hand out OptionsWrapper, NavigationWrapper and TargetLocatorWrapper objects bound to
 * this instance. Entries stay in memory until quit, which appends them to the trace file through
 * writeTraceFile even when quit itself fails.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.MessageSupport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.HasInputDevices;
import org.openqa.selenium.interactions.Keyboard;
import org.openqa.selenium.interactions.Mouse;

/**
 * A proxy/wrapper (AKA "Decorator") for {@link WebDriver} which intercepts the calls to the driver and records them,
 * together with their results or exceptions. The recorded trace is appended to a file when the driver is quit.
 */
public class WebDriverWrapper implements WebDriver, JavascriptExecutor, HasInputDevices {
	/**
	 * One recorded call. entryUtc and exitUtc hold System.currentTimeMillis values, and result or
	 * webDriverException is filled only after the call ends, so if a call throws something other
	 * than WebDriverException, its entry keeps exitUtc 0 and a null result.
	 */
	public static class TraceEntry {
		public String className;
		public String method;
		public String args;
		public String result;
		public long entryUtc;
		public long exitUtc;
		/**
		 * Typed as Throwable so that onException can store any throwable, while logException
		 * stores only a WebDriverException.
		 */
		public Throwable webDriverException;
		/**
		 * Never thrown; it only carries the stack of the point where logEntry was called.
		 */
		public Exception stackTraceException;

		public TraceEntry(String className, String method, String args, Exception stackTraceException, long entryUtc) {
			this.className = className;
			this.method = method;
			this.args = args;
			this.stackTraceException = stackTraceException;
			this.entryUtc = entryUtc;
		}
	}

	private IRuntimeConfiguration runtimeConfiguration;
	private WebDriver wrappedDriver;
	private String traceFilePath;
	/**
	 * Kept in call-start order and never cleared here, so every writeTraceFile call appends the
	 * whole list again.
	 */
	private List<TraceEntry> entries = new ArrayList<TraceEntry>();
	private OptionsWrapper optionsWrapper;
	private NavigationWrapper navigationWrapper;
	private TargetLocatorWrapper targetLocatorWrapper;

	public WebDriverWrapper(IRuntimeConfiguration runtimeConfiguration, String traceFilePath, WebDriver wrappedDriver,
			Object[] args) {
		this.runtimeConfiguration = runtimeConfiguration;
		this.wrappedDriver = wrappedDriver;
		this.traceFilePath = traceFilePath;
		// The array is passed as the varargs array itself, so its elements are listed one by one,
		// and a null array gives empty args. No exit is logged, so this entry is written with exit
		// time 0 and "<- null".
		logEntry("WebDriver", "ctor", args);
	}

	@Override
	public void close() {
		TraceEntry entry = logEntry("WebDriver", "close");
		try {
			wrappedDriver.close();
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public WebElement findElement(By by) {
		TraceEntry entry = logEntry("WebDriver", "findElement", by);
		try {
			WebElement result = wrappedDriver.findElement(by);
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public List<WebElement> findElements(By by) {
		TraceEntry entry = logEntry("WebDriver", "findElements", by);
		try {
			List<WebElement> result = wrappedDriver.findElements(by);
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void get(String url) {
		TraceEntry entry = logEntry("WebDriver", "get", url);
		try {
			wrappedDriver.get(url);
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public String getCurrentUrl() {
		TraceEntry entry = logEntry("WebDriver", "getCurrentUrl");
		try {
			String result = wrappedDriver.getCurrentUrl();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public String getPageSource() {
		TraceEntry entry = logEntry("WebDriver", "getPageSource");
		try {
			String result = wrappedDriver.getPageSource();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public String getTitle() {
		TraceEntry entry = logEntry("WebDriver", "getTitle");
		try {
			String result = wrappedDriver.getTitle();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public String getWindowHandle() {
		TraceEntry entry = logEntry("WebDriver", "getWindowHandle");
		try {
			String result = wrappedDriver.getWindowHandle();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Set<String> getWindowHandles() {
		TraceEntry entry = logEntry("WebDriver", "getWindowHandles");
		try {
			Set<String> result = wrappedDriver.getWindowHandles();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Options manage() {
		TraceEntry entry = logEntry("WebDriver", "manage");
		try {
			Options result = wrappedDriver.manage();
			logExit(entry, result);
			// The entry records the raw Options; the caller gets a new OptionsWrapper bound to
			// this instance unless the driver returned the stored wrapper object itself.
			if (optionsWrapper != result) {
				optionsWrapper = new OptionsWrapper(this, result);
			}
			return optionsWrapper;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Navigation navigate() {
		TraceEntry entry = logEntry("WebDriver", "navigate");
		try {
			Navigation result = wrappedDriver.navigate();
			logExit(entry, result);
			if (navigationWrapper != result) {
				navigationWrapper = new NavigationWrapper(this, result);
			}
			return navigationWrapper;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void quit() {
		// The outer finally writes the trace file even when quit throws, and only after the
		// failure has been logged on the entry.
		try {
			TraceEntry entry = logEntry("WebDriver", "quit");
			try {
				wrappedDriver.quit();
				logExit(entry, null);
			} catch (WebDriverException wdEx) {
				logException(entry, wdEx);
				throw wdEx;
			}
		} finally {
			writeTraceFile();
		}
	}

	@Override
	public TargetLocator switchTo() {
		TraceEntry entry = logEntry("WebDriver", "switchTo");
		try {
			WebDriver.TargetLocator result = wrappedDriver.switchTo();
			logExit(entry, result);
			if (targetLocatorWrapper != result) {
				targetLocatorWrapper = new TargetLocatorWrapper(this, result);
			}
			return targetLocatorWrapper;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Object executeAsyncScript(String script, Object... scriptArgs) {
		// script and scriptArgs become two arguments, so the array is appended with its default
		// toString rather than element by element.
		TraceEntry entry = logEntry("WebDriver", "executeAsyncScript", script, scriptArgs);
		try {
			// Throws ClassCastException if the wrapped driver does not implement
			// JavascriptExecutor.
			Object result = ((JavascriptExecutor) wrappedDriver).executeAsyncScript(script, scriptArgs);
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Object executeScript(String script, Object... scriptArgs) {
		TraceEntry entry = logEntry("WebDriver", "executeScript", script, scriptArgs);
		try {
			Object result = ((JavascriptExecutor) wrappedDriver).executeScript(script, scriptArgs);
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Keyboard getKeyboard() {
		// Not traced; the cast fails with ClassCastException if the wrapped driver lacks
		// HasInputDevices.
		return ((HasInputDevices) wrappedDriver).getKeyboard();
	}

	@Override
	public Mouse getMouse() {
		return ((HasInputDevices) wrappedDriver).getMouse();
	}

	/**
	 * Joins the arguments with commas and writes null as "<null>"; for example,
	 * logEntry("WebDriver", "get", "a", null) stores "a,<null>". The caller must pass the returned
	 * entry to logExit or logException, or its exit is never stamped.
	 */
	public TraceEntry logEntry(String className, String method, Object... args) {
		StringBuilder argsBuilder = new StringBuilder();
		if (args != null) {
			for (Object arg : args) {
				if (argsBuilder.length() > 0) {
					argsBuilder.append(',');
				}
				if (arg == null) {
					argsBuilder.append("<null>");
				} else {
					argsBuilder.append(arg);
				}
			}
		}
		// The exception is only created to capture the caller's stack trace
		TraceEntry entry = new TraceEntry(className, method, argsBuilder.toString(), new Exception(method),
				System.currentTimeMillis());
		entries.add(entry);
		return entry;
	}

	public void logExit(TraceEntry entry, Object result) {
		entry.exitUtc = System.currentTimeMillis();
		// Stores only the result's toString text, so later changes to the returned object do not
		// show in the trace.
		entry.result = result == null ? "<null>" : result.toString();
	}

	public void logException(TraceEntry entry, WebDriverException webDriverException) {
		entry.exitUtc = System.currentTimeMillis();
		entry.webDriverException = webDriverException;
	}

	public void writeTraceFile() {
		// The format holds the time of day only, in the default time zone, so entries from
		// different days look alike.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
		try {
			File logFile = new File(traceFilePath);
			// Opened in append mode, so each write adds to any existing trace file instead of
			// replacing it.
			Writer fWriter = new FileWriter(logFile, true);
			BufferedWriter writer = new BufferedWriter(fWriter);
			try {
			// Each entry becomes "time -> Class.method(args)", the tab-indented caller stack, then
			// either "time <! message" with the exception's stack or "time <- result", then a
			// blank line.
			for (TraceEntry entry : entries) {
				writer.write(new StringBuilder(df.format(new Date(entry.entryUtc))).append(" -> ")
						.append(entry.className).append('.').append(entry.method).append("(").append(entry.args)
						.append(")").toString());
				writer.newLine();
				if (entry.stackTraceException != null && entry.stackTraceException.getStackTrace() != null) {
					for (StackTraceElement stackTraceElement : entry.stackTraceException.getStackTrace()) {
						writer.write('\t' + stackTraceElement.toString());
						writer.newLine();
					}
				}
				if (entry.webDriverException != null) {
					writer.write(new StringBuilder(df.format(new Date(entry.exitUtc))).append(" <! ")
							.append(entry.webDriverException.getMessage()).toString());
					writer.newLine();
					if (entry.webDriverException.getStackTrace() != null) {
						for (StackTraceElement stackTraceElement : entry.webDriverException.getStackTrace()) {
							writer.write('\t' + stackTraceElement.toString());
							writer.newLine();
						}
					}
				} else {
					writer.write(new StringBuilder(df.format(new Date(entry.exitUtc))).append(" <- ").append(entry.result)
							.toString());
					writer.newLine();
				}
				writer.newLine();
			}
			} finally {
				// Closing in finally flushes the buffer and releases the file even when a write
				// fails partway.
				writer.close();
			}
			runtimeConfiguration.getTestLogger()
					.info(new StringBuilder("WebDriver log file written to ").append(logFile.getAbsolutePath())
							.toString());
		} catch (IOException e) {
			// The IOException is reported as a warning and not rethrown, so a failed trace write
			// does not make quit fail.
			runtimeConfiguration.getTestLogger()
					.warning(new StringBuilder("Error writing web driver log file.  Cause: ")
							.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
	}

	/**
	 * Records a throwable raised outside a traced call. With null args and no stack capture, the
	 * entry is written as "(null)" followed only by the exception's own stack, and exitUtc stays
	 * 0.
	 */
	public TraceEntry onException(Throwable exception) {
		TraceEntry entry = new TraceEntry("ProvarSeleniumDriver", "onException", null, null, System.currentTimeMillis());
		entry.webDriverException = exception;
		entries.add(entry);
		return entry;
	}
	
	/**
	 * Calls made on the returned driver bypass tracing entirely.
	 */
	public WebDriver getWrappedDriver() {
		return this.wrappedDriver;
	}
}
