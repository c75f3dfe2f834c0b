/*
 * Waits for an element named by a page-object wait annotation to appear and become displayed.
 * doWait reads the before or after element annotation, picks the search context and locator, and
 * hands them to the static doWait. That method polls with a WebDriverWait until findElement
 * returns a displayed element, then returns it. primeWait does nothing, so all the work happens in
 * doWait.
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

@SuppressWarnings("nls")
public class ElementWait implements IPageObjectWaitImplementation
{
	/**
	 * Passed as the diagnostic record sequence number when the caller has none.
	 */
	private static final int DEFAULT_LOG_SEQ_ID = -1;

	@Override
	public void primeWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation)
	{
		// do nothing
	}

	@Override
	public void doWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation)
	{
		ProvarSeleniumDriver provarSeleniumDriver = selenium;

		Logger testLogger = runtimeConfiguration.getTestLogger();

		FindBy findBy;
		int timeoutSeconds;
		int intervalMilliseconds;

		String waitTypeString;
		if(waitAnnotation instanceof PageWait.Element)
		{
			PageWait.Element elementWaitAnno = (PageWait.Element)waitAnnotation;
			findBy = elementWaitAnno.findBy();
			// A timeout of zero or less falls back to the driver's default timeout; the interval
			// is used as given.
			timeoutSeconds = elementWaitAnno.timeoutSeconds() <= 0 ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : elementWaitAnno.timeoutSeconds();
			intervalMilliseconds = elementWaitAnno.intervalMilliseconds();
			waitTypeString = "(before)";
		}
		else if(waitAnnotation instanceof PageWaitAfter.Element)
		{
			PageWaitAfter.Element elementWaitAnno = (PageWaitAfter.Element)waitAnnotation;
			findBy = elementWaitAnno.findBy();
			timeoutSeconds = elementWaitAnno.timeoutSeconds() <= 0 ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : elementWaitAnno.timeoutSeconds();
			intervalMilliseconds = elementWaitAnno.intervalMilliseconds();
			waitTypeString = "(after)";
		}
		else
		{
			throw new IllegalArgumentException("The annotation is not of the expected type");
		}

		// Searches the whole page unless the caller supplies a SearchContext, such as an enclosing
		// element; any other object is ignored.
		SearchContext search = selenium.getWebDriver();
		if(searchContext instanceof SearchContext)
		{
			search = (SearchContext)searchContext;
		}

		// Only the first non-empty attribute counts, in the order xpath, css, id, name; a FindBy
		// with none of these set throws.
		By by;
		if(!StringUtils.isEmpty(findBy.xpath()))
		{
			by = By.xpath(findBy.xpath());
		}
		else if(!StringUtils.isEmpty(findBy.css()))
		{
			by = By.cssSelector(findBy.css());
		}
		else if(!StringUtils.isEmpty(findBy.id()))
		{
			by = By.id(findBy.id());
		}
		else if(!StringUtils.isEmpty(findBy.name()))
		{
			by = By.name(findBy.name());
		}
		else
		{
			throw new IllegalArgumentException("Unsupport findBy type: " + findBy);
		}

		long waitStartUtc = System.currentTimeMillis();

		testLogger.info("Start of Field wait " + waitTypeString + ".  FindBy: " + findBy);
		// debug is false here, so no per-poll diagnostics are logged; a TimeoutException
		// propagates and skips the closing log line.
		doWait(runtimeConfiguration, selenium.getWebDriver(), search, timeoutSeconds, intervalMilliseconds, by, false);

		testLogger.info("End of Field wait " + waitTypeString + ".  FindBy: " + findBy + ", duration: " + getActualDurationFormatted(waitStartUtc));
	}

	public static WebElement doWait(IRuntimeConfiguration runtimeConfiguration, WebDriver webDriver, SearchContext search, int timeoutSeconds, int intervalMilliseconds, final By by, final boolean debug) throws TimeoutException
	{
		return doWait(
			runtimeConfiguration, webDriver, search, timeoutSeconds, intervalMilliseconds, by, debug, DEFAULT_LOG_SEQ_ID);
	}

	public static WebElement doWait(IRuntimeConfiguration runtimeConfiguration, WebDriver webDriver, SearchContext search, int timeoutSeconds, int intervalMilliseconds, final By by, final boolean debug, final long ddPageLoadRecordSeq) throws TimeoutException
	{
		// A one-slot array lets the anonymous condition hand the element back, since captured
		// locals must be effectively final.
		final WebElement[] result = new WebElement[1];
		ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>()
		{
			// Counts polls across calls to apply, so the debug log shows the attempt number.
			private int attempt = 0;
			@Override
			public Boolean apply(WebDriver driver)
			{
				attempt++;

				if(debug)
				{
					LoggingSupport.logDiagnostic(
						runtimeConfiguration, ddPageLoadRecordSeq, "test.def.sf.conn.inProgress.polingForField", attempt, by);
				}

				boolean found;
				try
				{
					result[0] = search.findElement(by);
					// An element that exists but is hidden counts as not found, and polling
					// continues.
					found = result[0].isDisplayed();
				}
				catch(NoSuchElementException ex)
				{
					found = false;
				}
				catch(Exception ex)
				{
					// Any other failure is logged and treated as not found.
					LoggingSupport.logWarning(
							runtimeConfiguration,
						"test.def.sf.conn.warning.fieldPollingException",
						ex);
					found = false;
				}

				if(!found)
				{
					// Set to null if not found.
					result[0] = null;
				}
				return found;
			}
		};

		// The wait polls every intervalMilliseconds until the condition returns true, and throws
		// TimeoutException after timeoutSeconds.
		WebDriverWait webDriverWait = new WebDriverWait(webDriver, timeoutSeconds, intervalMilliseconds);
		webDriverWait.until(expectation);
		// Once until returns, this is the displayed element found on the last successful poll.
		return result[0];
	}

	private String getActualDurationFormatted(long waitStartUtc)
	{
		// Elapsed time in seconds, shown to three decimals: 1234 ms gives "1.234".
		double actualDuration = (System.currentTimeMillis() - waitStartUtc) / 1000.0;
		return new DecimalFormat("0.000").format(actualDuration);
	}
}
