/*
 * Wraps a WebDriver.Options so that cookie, IME, log, timeout and window calls are traced through
 * the owning WebDriverWrapper. Every overridden method has the same shape: logEntry with the
 * method name and arguments, then the delegated call. On success it calls logExit with the result,
 * or null for void methods. On a WebDriverException it calls logException and rethrows. The
 * helpers at the end tag each entry "Options" so the shared trace can tell these calls apart from
 * those of other wrappers such as NavigationWrapper.
 */
package com.elridor.core.testapi;

import java.util.Set;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.logging.Logs;

public class OptionsWrapper implements WebDriver.Options {

	private WebDriverWrapper webDriverWrapper;
	private WebDriver.Options wrappedOptions;
	
	public OptionsWrapper(WebDriverWrapper webDriverWrapper, WebDriver.Options options) {
		this.webDriverWrapper = webDriverWrapper;
		this.wrappedOptions = options;
	}
	
	@Override
	public void addCookie(Cookie cookie) {
		// The cookie goes into the trace as an argument, so the log shows which cookie was added.
		WebDriverWrapper.TraceEntry entry = logEntry("addCookie", cookie);
		try {
			wrappedOptions.addCookie(cookie);
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void deleteAllCookies() {
		WebDriverWrapper.TraceEntry entry = logEntry("deleteAllCookies");
		try {
			wrappedOptions.deleteAllCookies();
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void deleteCookie(Cookie cookie) {
		WebDriverWrapper.TraceEntry entry = logEntry("deleteCookie", cookie);
		try {
			wrappedOptions.deleteCookie(cookie);
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void deleteCookieNamed(String cookieName) {
		WebDriverWrapper.TraceEntry entry = logEntry("deleteCookieNamed", cookieName);
		try {
			wrappedOptions.deleteCookieNamed(cookieName);
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Cookie getCookieNamed(String cookieName) {
		WebDriverWrapper.TraceEntry entry = logEntry("getCookieNamed", cookieName);
		try {
			Cookie result = wrappedOptions.getCookieNamed(cookieName);
			// Whatever the wrapped call returns, including null, is logged and then returned
			// unchanged.
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Set<Cookie> getCookies() {
		WebDriverWrapper.TraceEntry entry = logEntry("getCookies");
		try {
			// The cookie set is logged and returned as the wrapped options gave it.
			Set<Cookie> result = wrappedOptions.getCookies();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public WebDriver.ImeHandler ime() {
		WebDriverWrapper.TraceEntry entry = logEntry("ime");
		try {
			WebDriver.ImeHandler result = wrappedOptions.ime();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public Logs logs() {
		WebDriverWrapper.TraceEntry entry = logEntry("logs");
		try {
			Logs result = wrappedOptions.logs();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public WebDriver.Timeouts timeouts() {
		WebDriverWrapper.TraceEntry entry = logEntry("timeouts");
		try {
			// The Timeouts object is returned as obtained, not wrapped, so calls later made on it
			// are not traced by this class.
			WebDriver.Timeouts result = wrappedOptions.timeouts();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public WebDriver.Window window() {
		WebDriverWrapper.TraceEntry entry = logEntry("window");
		try {
			// As with timeouts(), the returned Window is not wrapped, so resizing or moving it
			// goes untraced.
			WebDriver.Window result = wrappedOptions.window();
			logExit(entry, result);
			return result;
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}	
	
	/**
	 * Every entry from this class carries the "Options" area name before the method name and
	 * arguments.
	 */
	public WebDriverWrapper.TraceEntry logEntry(String method, Object...args) {
		return webDriverWrapper.logEntry("Options", method, args);
	}

	public void logExit(WebDriverWrapper.TraceEntry entry, Object result) {
		webDriverWrapper.logExit(entry, result);
	}

	/**
	 * Only records the failure; each caller rethrows the exception itself after this returns.
	 */
	public void logException(WebDriverWrapper.TraceEntry entry,WebDriverException webDriverException) {
		webDriverWrapper.logException(entry, webDriverException);
	}	
	
}
