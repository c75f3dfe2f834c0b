/*
 * Waits for one element to be present and displayed, driven by a PageWait or PageWaitAfter Element
 * annotation. primeWait does nothing. doWait turns the annotation's FindBy into a Selenium By
 * locator, logs the start and end, and hands polling to a static doWait that other code can call
 * directly. That static method polls with WebDriverWait until the element is found and displayed,
 * then pauses and returns it. It lets TimeoutException reach the caller.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ElementWait implements IPageObjectWaitImplementation {

	/**
	 * This wait has no setup step, so all of its work happens in doWait.
	 */
	public void primeWait(
		IRuntimeConfiguration runtimeConfiguration,
		IRuntimeConnection runtimeConnection,
		ProvarSeleniumDriver selenium,
		Object searchContext,
		Object forFieldValue,
		Annotation waitAnnotation)
	{
	}

	public void doWait(
		IRuntimeConfiguration runtimeConfiguration,
		IRuntimeConnection runtimeConnection,
		ProvarSeleniumDriver selenium,
		Object searchContext,
		Object forFieldValue,
		Annotation waitAnnotation)
	{
		Logger testLogger = runtimeConfiguration.getTestLogger();
		FindBy findBy = null;
		int timeoutSeconds;
		int intervalMilliseconds;
		String waitTypeString;
		if (waitAnnotation instanceof PageWait.Element) {
			PageWait.Element elementWaitAnno = (PageWait.Element)waitAnnotation;
			findBy = elementWaitAnno.findBy();
			// A timeoutSeconds of zero or less falls back to the driver's default wait timeout,
			// and waitTypeString only tags the log text.
			timeoutSeconds = elementWaitAnno.timeoutSeconds() <= 0 ? selenium.getDefaultWaitTimeoutSecs() : elementWaitAnno.timeoutSeconds();
			intervalMilliseconds = elementWaitAnno.intervalMilliseconds();
			waitTypeString = "(before)";
		} else if (waitAnnotation instanceof PageWaitAfter.Element) {
			PageWaitAfter.Element elementWaitAnno = (PageWaitAfter.Element)waitAnnotation;
			findBy = elementWaitAnno.findBy();
			timeoutSeconds = elementWaitAnno.timeoutSeconds() <= 0 ? selenium.getDefaultWaitTimeoutSecs() : elementWaitAnno.timeoutSeconds();
			intervalMilliseconds = elementWaitAnno.intervalMilliseconds();
			waitTypeString = "(after)";
		} else {
			throw new IllegalArgumentException("The annotation is not of the expected type");
		}
		// The search root is used only if it is a SearchContext, and anything else becomes null.
		SearchContext search = searchContext instanceof SearchContext ? (SearchContext)searchContext : null;
		By by;
		// The first non-empty attribute wins, in the order xpath, css, id, name, e.g. a FindBy
		// with both css and id uses the CSS selector. If none is set, an exception is thrown.
		if (!StringSupport.isNullOrEmpty(findBy.xpath())) {
			by = By.xpath(findBy.xpath());
		} else if (!StringSupport.isNullOrEmpty(findBy.css())) {
			by = By.cssSelector(findBy.css());
		} else if (!StringSupport.isNullOrEmpty(findBy.id())) {
			by = By.id(findBy.id());
		} else if (!StringSupport.isNullOrEmpty(findBy.name())) {
			by = By.name(findBy.name());
		} else {
			throw new IllegalArgumentException("Unsupport findBy type: " + findBy);
		}

		long waitStartUtc = System.currentTimeMillis();
		testLogger.info("Start of Field wait " + waitTypeString + ".  FindBy: " + findBy);
		// The returned element is ignored. A TimeoutException passes out of this method after the
		// start log but before the end log.
		doWait(runtimeConfiguration, selenium.getWebDriver(), search, timeoutSeconds, intervalMilliseconds, by, false);
		testLogger.info("End of Field wait " + waitTypeString + ".  FindBy: " + findBy + ", duration: " + getActualDurationFormatted(waitStartUtc));
	}

	public static WebElement doWait(IRuntimeConfiguration runtimeConfiguration, WebDriver webDriver, SearchContext search,
		int timeoutSeconds, int intervalMilliseconds, final By by, final boolean debug) throws TimeoutException {
		// A one-slot array lets the anonymous condition hand the element back, since captured
		// locals can't be reassigned.
		final WebElement[] result = new WebElement[1];
		ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
			private int attempt = 0;
			@Override
			public Boolean apply(WebDriver webDriver) {
				// Counts calls to apply, and the count is used only in the debug log line.
				attempt ++;
				if (debug) {
					runtimeConfiguration.getTestLogger().info("Polling for field.  attempt: " + attempt + ", by: " + by);
				}
				boolean found;
				try {
					result[0] = search.findElement(by);
					// A present but hidden element counts as not found, so polling continues.
					found = result[0].isDisplayed();
				} catch (NoSuchElementException nsee) {
					found = false;
				} catch (Exception ex) {
					runtimeConfiguration.getTestLogger().warning("Unexpected exception polling for field.  Cause: " +
							MessageSupport.getExceptionClassesAndMessages(ex));
					found = false;
				}
				if (!found) {
					// Clearing the slot keeps a hidden element from being left as the result.
					result[0] = null;
				}
                return found;
			}
		};
		// Polls apply every intervalMilliseconds until it returns true or timeoutSeconds pass, and
		// then throws TimeoutException. For example, 10 seconds at 500 ms allows about 20
		// attempts.
		WebDriverWait webDriverWait = new WebDriverWait(webDriver, timeoutSeconds, intervalMilliseconds);
		webDriverWait.until(expectation);
		// short settle pause once the element is displayed
		try {Thread.sleep(1000);} catch (InterruptedException ie) {Thread.currentThread().interrupt();}
		// until returned normally, so the last apply call stored a displayed element here.
		return result[0];
	}

	/**
	 * Formats elapsed time as seconds with three decimals, e.g. 2500 ms gives "2.500".
	 */
	private String getActualDurationFormatted(long waitStartUtc) {
		double actualDuration = (System.currentTimeMillis() - waitStartUtc) / 1000.0d;
		DecimalFormat df = new DecimalFormat("0.000");
		return df.format(actualDuration);
	}

}
