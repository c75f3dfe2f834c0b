/*
 * Waits until an element described by a FindBy annotation value is present and displayed, polling
 * through Selenium's WebDriverWait. The interface doWait reads a before or after Element wait
 * annotation and picks the timeout, interval and locator from it. It then hands them to the static
 * doWait, which builds an ExpectedCondition that searches the given context on each poll. The
 * static overloads can also be called directly to get the displayed element back. Start and end of
 * each wait are logged with the elapsed time.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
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
	 * Sequence value passed to diagnostic logging when a caller of the short doWait overload
	 * supplies none.
	 */
	private static final int DEFAULT_LOG_SEQ_ID = -1;

	/**
	 * Do any priming for the wait.  Element waits need no priming.
	 */
	@Override
	public void primeWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation) { }

	/**
	 * Throws IllegalArgumentException for any annotation other than PageWait.Element or
	 * PageWaitAfter.Element. A TimeoutException from the wait propagates, so the end-of-wait log
	 * line is only written when the element became visible in time.
	 */
	@Override
	public void doWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation) {
		ProvarSeleniumDriver provarSeleniumDriver = selenium;
		Logger testLogger = runtimeConfiguration.getTestLogger();

		FindBy findBy = null;
		int timeoutSeconds;
		int intervalMilliseconds;
		String waitTypeString;
		if (waitAnnotation instanceof PageWait.Element) {
			PageWait.Element elementWaitAnno = (PageWait.Element) waitAnnotation;
			findBy = elementWaitAnno.findBy();
			// A timeout of zero or less means the driver's default, e.g. timeoutSeconds 0 with a
			// default of 30 gives a 30 second wait.
			timeoutSeconds = elementWaitAnno.timeoutSeconds() <= 0 ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : elementWaitAnno.timeoutSeconds();
			intervalMilliseconds = elementWaitAnno.intervalMilliseconds();
			waitTypeString = "(before)";
		} else if (waitAnnotation instanceof PageWaitAfter.Element) {
			PageWaitAfter.Element elementWaitAnno = (PageWaitAfter.Element) waitAnnotation;
			findBy = elementWaitAnno.findBy();
			timeoutSeconds = elementWaitAnno.timeoutSeconds() <= 0 ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : elementWaitAnno.timeoutSeconds();
			intervalMilliseconds = elementWaitAnno.intervalMilliseconds();
			waitTypeString = "(after)";
		} else {
			throw new IllegalArgumentException("The annotation is not of the expected type");
		}

		// Anything that is not a SearchContext, including null, falls back to searching the whole
		// page through the WebDriver.
		SearchContext search = searchContext instanceof SearchContext ? (SearchContext) searchContext : selenium.getWebDriver();

		By by;
		// Only the first non-empty attribute is used, in the order xpath, css, id, name; a FindBy
		// with all four empty is rejected.
		if (!StringUtils.isEmpty(findBy.xpath())) by = By.xpath(findBy.xpath());
		else if (!StringUtils.isEmpty(findBy.css())) by = By.cssSelector(findBy.css());
		else if (!StringUtils.isEmpty(findBy.id())) by = By.id(findBy.id());
		else if (!StringUtils.isEmpty(findBy.name())) by = By.name(findBy.name());
		else throw new IllegalArgumentException("Unsupport findBy type: " + findBy);


		long waitStartUtc = System.currentTimeMillis();
		testLogger.info("Start of Field wait " + waitTypeString + ".  FindBy: " + findBy);
		doWait(runtimeConfiguration, selenium.getWebDriver(), search, timeoutSeconds, intervalMilliseconds, by, false);
		testLogger.info("End of Field wait " + waitTypeString + ".  FindBy: " + findBy + ", duration: " + getActualDurationFormatted(waitStartUtc));
	}

	/**
	 * Returns the displayed element that ended the wait.
	 */
	public static WebElement doWait(IRuntimeConfiguration runtimeConfiguration, WebDriver webDriver, SearchContext search, int timeoutSeconds, int intervalMilliseconds, By by, boolean debug) throws TimeoutException {
		return doWait(runtimeConfiguration, webDriver, search, timeoutSeconds, intervalMilliseconds, by, debug, DEFAULT_LOG_SEQ_ID);
	}

	public static WebElement doWait(final IRuntimeConfiguration runtimeConfiguration, WebDriver webDriver, SearchContext search, int timeoutSeconds, int intervalMilliseconds, By by, boolean debug, final long ddPageLoadRecordSeq) throws TimeoutException {
		// A one-element array lets the anonymous condition hand the element it found back to this
		// method, since captured locals must be effectively final.
		final WebElement[] result = new WebElement[1];
		ExpectedCondition<Boolean> expectation =  new ExpectedCondition<Boolean>() {
			private int attempt = 0;
			@Override
			public Boolean apply(WebDriver driver) {
				attempt++;
				if (debug) LoggingSupport.logDiagnostic(runtimeConfiguration, ddPageLoadRecordSeq, "test.def.sf.conn.inProgress.polingForField", attempt, by);
				boolean found;
				try {
					result[0] = search.findElement(by);
					found = result[0].isDisplayed();
				} catch (NoSuchElementException ex) {
					found = false;
				} catch (Exception ex) {
					LoggingSupport.logWarning(runtimeConfiguration, "test.def.sf.conn.warning.fieldPollingException", ex);
					found = false;
				}

				if (!found) result[0] = null;	// no visible match yet, so keep polling.
				return found;
			}

		};
		// Polls every intervalMilliseconds and throws TimeoutException once timeoutSeconds pass
		// without the condition returning true.
		WebDriverWait webDriverWait = new WebDriverWait(webDriver, timeoutSeconds, intervalMilliseconds);
		webDriverWait.until(expectation);	// Wait for element to appear, then exit the spin loop
		return result[0];
	}


	/**
	 * Formats elapsed milliseconds as seconds with three decimals, e.g. 1234 ms gives "1.234".
	 */
	private String getActualDurationFormatted(long waitStartUtc) {
		double actualDuration = ((double) (System.currentTimeMillis() - waitStartUtc)) / 1000.0;
		return new DecimalFormat("0.000").format(actualDuration);
	}
}
