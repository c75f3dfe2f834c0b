/*
 * Wraps a WebDriver.Navigation so that each navigation call is traced through the owning
 * WebDriverWrapper. Each method opens a trace entry with its name and arguments and then calls the
 * wrapped navigation. On success it closes the entry with a null result. On a WebDriverException
 * it records the exception and rethrows it unchanged, so callers see the same behaviour as without
 * the wrapper.
 */
package com.elridor.core.testapi;

import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

public class NavigationWrapper implements WebDriver.Navigation {

	private WebDriverWrapper webDriverWrapper;
	private WebDriver.Navigation wrappedNavigation;
	
	public NavigationWrapper(WebDriverWrapper webDriverWrapper, WebDriver.Navigation navigation) {
		this.webDriverWrapper = webDriverWrapper;
		this.wrappedNavigation = navigation;
	}
	
	/**
	 * Tags every entry "Navigation" so the shared trace shows which wrapper produced it.
	 */
	public WebDriverWrapper.TraceEntry logEntry(String method, Object...args) {
		return webDriverWrapper.logEntry("Navigation", method, args);
	}

	public void logExit(WebDriverWrapper.TraceEntry entry, Object result) {
		webDriverWrapper.logExit(entry, result);
	}

	public void logException(WebDriverWrapper.TraceEntry entry, WebDriverException webDriverException) {
		webDriverWrapper.logException(entry, webDriverException);
	}
	
	@Override
	public void back() {
		WebDriverWrapper.TraceEntry entry = logEntry("back");
		try {
			wrappedNavigation.back();
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			// Rethrown after logging so the failure still reaches the caller; other exception
			// types skip this catch and are not recorded.
			throw wdEx;
		}
	}

	@Override
	public void forward() {
		WebDriverWrapper.TraceEntry entry = logEntry("forward");
		try {
			wrappedNavigation.forward();
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void refresh() {
		WebDriverWrapper.TraceEntry entry = logEntry("refresh");
		try {
			wrappedNavigation.refresh();
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void to(String url) {
		// The URL is passed as a trace argument so the log records the destination.
		WebDriverWrapper.TraceEntry entry = logEntry("to", url);
		try {
			wrappedNavigation.to(url);
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}

	@Override
	public void to(URL url) {
		WebDriverWrapper.TraceEntry entry = logEntry("to", url);
		try {
			wrappedNavigation.to(url);
			logExit(entry, null);
		} catch (WebDriverException wdEx) {
			logException(entry, wdEx);
			throw wdEx;
		}
	}
}
