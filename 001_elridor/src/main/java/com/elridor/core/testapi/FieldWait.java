/*
 * Blocks until a page object field's WebElement reports itself displayed, or until the
 * annotation's timeout runs out. doWait reads the field name, timeout in seconds and poll interval
 * from either a before or an after field-wait annotation, and rejects any other annotation type.
 * It then hands a polling condition to a WebDriverWait built on the WebDriver behind the Selenium
 * object. The start and end of the wait are logged, the end with the elapsed time from
 * getActualDurationFormatted.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;
import com.thoughtworks.selenium.Selenium;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 *  Waits until the Field is displayed, using the timeout and interval of the wait annotation
 */
public class FieldWait implements IPageObjectWaitImplementation
{
	/**
	 *  @param selenium  The Selenium (selenium1) object
	 *  @param forFieldValue  The WebElement of the field to wait for
	 */
	@Override
	public void doWait (IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, Selenium selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation)
	{
		final Logger testLogger = runtimeConfiguration.getTestLogger();

		String fieldName;
		String waitTypeString;
		int timeoutSeconds;
		int intervalMilliseconds;
		// Both annotation kinds carry the same three values; the only difference is the (before)
		// or (after) tag written to the log.
		if (waitAnnotation instanceof PageWait.Field)
		{
			PageWait.Field fieldWaitAnno = (PageWait.Field) waitAnnotation;
			fieldName = fieldWaitAnno.field();
			timeoutSeconds = fieldWaitAnno.timeoutSeconds();
			intervalMilliseconds = fieldWaitAnno.intervalMilliseconds();
			waitTypeString = "(before)";
		}
		else if (waitAnnotation instanceof PageWaitAfter.Field)
		{
			PageWaitAfter.Field fieldWaitAnno = (PageWaitAfter.Field) waitAnnotation;
			fieldName = fieldWaitAnno.field();
			timeoutSeconds = fieldWaitAnno.timeoutSeconds();
			intervalMilliseconds = fieldWaitAnno.intervalMilliseconds();
			waitTypeString = "(after)";
		}
		else
			throw new IllegalArgumentException("The annotation is not of the expected type");

		long waitStartUtc = System.currentTimeMillis();
		testLogger.info("Start of Field wait " + waitTypeString + ".  Field Name: " + fieldName);

		final WebElement webElementProxy = (WebElement)forFieldValue;
		ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>()
		{
			// The counter lives in this condition instance, so attempt numbering restarts at 1 on
			// every doWait call.
			private int attempt = 0;

			@Override
			public Boolean apply(WebDriver driver)
			{
				++attempt;
				testLogger.info("Polling for field.  attempt: " + attempt);

				// Any exception from querying the element counts as not displayed, so polling
				// continues instead of ending the wait.
				boolean result = false;
				try
				{
					if (webElementProxy.isDisplayed() && webElementProxy.isDisplayed())
						result = true;
				}
				catch(Exception ex)
				{
					result = false;
				}
				return result;
			}
		};

		// The Selenium object must be of the cast type or this throws ClassCastException. If the
		// condition is not true within timeoutSeconds, WebDriverWait throws a timeout exception
		// and the end-of-wait log below is skipped.
		WebDriverWait wait = new WebDriverWait(((ProvarSeleniumDriver)selenium).getWebDriver(), timeoutSeconds, intervalMilliseconds);
		wait.until(expectation);

		testLogger.info("End of Field wait " + waitTypeString + ".  Field Name: " + fieldName + ", duration: " + getActualDurationFormatted(waitStartUtc));
	}

	private String getActualDurationFormatted(long waitStartUtc)
	{
		// Elapsed milliseconds become seconds with three decimals; for example, 2500 ms gives
		// "2.500".
		double actualDuration = (System.currentTimeMillis() - waitStartUtc) / 1000.0;
		return new DecimalFormat("0.000").format(actualDuration);
	}
}
