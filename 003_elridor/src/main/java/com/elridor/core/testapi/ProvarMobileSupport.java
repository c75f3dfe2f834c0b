package com.elridor.core.testapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.openqa.selenium.ContextAware;
import org.openqa.selenium.WebDriver;

/**
 * Helpers for browser sessions on mobile devices (Appium).
 */
public class ProvarMobileSupport {

	/**
	 * Switches a mobile session from its native context to a web view, so the page can be driven
	 * like a desktop browser. iOS lists its web views oldest first, so the last one is taken there;
	 * Android takes the first. A driver without contexts, or without a web view, is left as it is.
	 */
	public static void switchContextToWebview(Logger logger, WebDriver webDriver, boolean isIOS) {
		if (!(webDriver instanceof ContextAware)) {
			return;
		}
		ContextAware contextAware = (ContextAware)webDriver;
		Set<String> contextHandles = contextAware.getContextHandles();
		List<String> webviews = new ArrayList<String>();
		for (String contextHandle : contextHandles) {
			if (contextHandle.startsWith("WEBVIEW")) {
				webviews.add(contextHandle);
			}
		}
		if (webviews.isEmpty()) {
			logger.info(new StringBuilder("No web view to switch to.  Contexts: ").append(contextHandles).toString());
			return;
		}
		String webview = isIOS ? webviews.get(webviews.size()-1) : webviews.get(0);
		logger.info(new StringBuilder("Switching to web view context: ").append(webview).toString());
		contextAware.context(webview);
	}
}
