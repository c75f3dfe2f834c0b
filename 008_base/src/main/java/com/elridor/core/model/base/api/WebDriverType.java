package com.elridor.core.model.base.api;

/**
 * Kind of the live WebDriver behind a browser context. EDGE is the legacy Edge driver,
 * EDGE_CHROMIUM the Chromium-based one, APPIUM an Android driver.
 */
public enum WebDriverType {
	CHROME,
	FIREFOX,
	SAFARI,
	EDGE,
	EDGE_CHROMIUM,
	IE,
	IOS,
	APPIUM,
	UNKNOWN
}
