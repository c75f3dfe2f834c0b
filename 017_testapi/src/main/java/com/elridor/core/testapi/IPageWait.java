/*
 * Runs a page wait on a WebDriver, bounded by a timeout and a poll interval.
 */
package com.elridor.core.testapi;

import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;

public interface IPageWait {
	void execute(WebDriver webDriver, int timeoutSeconds, int intervalMilliseconds) throws TimeoutException;
}
