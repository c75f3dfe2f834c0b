/*
 * Waits, before or after a page action, until a page-object field is displayed, as set by a field
 * wait annotation. The instance doWait reads the field name, timeout and poll interval from either
 * the PageWait.Field or the PageWaitAfter.Field annotation. It logs the start, hands over to the
 * static doWait, then logs the end with the elapsed seconds. The static doWait polls through a
 * Selenium WebDriverWait until the element reports itself displayed.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IHasWebElement;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class FieldWait implements IPageObjectWaitImplementation {

	/**
	 * Does nothing; all the work for this wait happens in doWait.
	 */
	@Override
	public void primeWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection,
			ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation) {

	}

	@Override
	public void doWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection,
			ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation) {
		ProvarSeleniumDriver provarSeleniumDriver = (ProvarSeleniumDriver)selenium;
		Logger testLogger = runtimeConfiguration.getTestLogger();
		String fieldName;
		int timeoutSeconds;
		int intervalMilliseconds;
		String waitTypeString;
		
		if (waitAnnotation instanceof PageWait.Field) {
			PageWait.Field fieldWaitAnno = (PageWait.Field)waitAnnotation;
			fieldName = fieldWaitAnno.field();
			// A timeout of zero or less falls back to the driver default, so timeoutSeconds() = 0
			// uses getDefaultWaitTimeoutSecs(); the interval gets no such fallback and is used as
			// given.
			timeoutSeconds = (fieldWaitAnno.timeoutSeconds() <= 0) ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : fieldWaitAnno.timeoutSeconds();
			intervalMilliseconds = fieldWaitAnno.intervalMilliseconds();
			waitTypeString = "(before)";
		} else if (waitAnnotation instanceof PageWaitAfter.Field) {
			PageWaitAfter.Field fieldWaitAnno = (PageWaitAfter.Field)waitAnnotation;
			fieldName = fieldWaitAnno.field();
			timeoutSeconds = (fieldWaitAnno.timeoutSeconds() <= 0) ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : fieldWaitAnno.timeoutSeconds();
			intervalMilliseconds = fieldWaitAnno.intervalMilliseconds();
			waitTypeString = "(after)";
		} else {
			// Any other annotation type is rejected before any logging or waiting takes place.
			throw new IllegalArgumentException("The annotation is not of the expected type");
		}

		long waitStartUtc = System.currentTimeMillis();
		// A null or empty field name is logged as "<current>" here, while the end message prints
		// the raw value.
		testLogger.info("Start of Field wait " + waitTypeString + ".  Field Name: " + (StringSupport.isNullOrEmpty(fieldName) ? "<current>" : fieldName));
		doWait(runtimeConfiguration, provarSeleniumDriver, timeoutSeconds, intervalMilliseconds, forFieldValue);
		testLogger.info("End of Field wait " + waitTypeString + ".  Field Name: " + fieldName + ", duration: " + getActualDurationFormatted(waitStartUtc));
	}
	
	/**
	 * Blocks until the element is displayed; if the timeout runs out first, WebDriverWait.until
	 * throws and the caller's end-of-wait log line is skipped.
	 */
	public static void doWait(final IRuntimeConfiguration runtimeConfiguration, final ProvarSeleniumDriver provarSeleniumDriver, int timeoutSeconds, int intervalMilliseconds, final Object forFieldValue) {
		ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
			private int attempt = 0;
			
            @Override
            public Boolean apply(WebDriver driver) {
            	++attempt;
                boolean result = false;
                try {
                	// Switches frame on every poll, before the element is resolved, so the lookup
                	// runs in the driver's current frame.
                	provarSeleniumDriver.switchToCurrentFrame();
                	WebElement webElement;
                	if (forFieldValue instanceof IHasWebElement) {
                    	IHasWebElement hasWebElement = (IHasWebElement)forFieldValue;
                    	webElement = hasWebElement.getWebElement(false);
                    } else {
                    	// Any value that is not an IHasWebElement is cast directly. A value of
                    	// another type throws ClassCastException, which the generic catch logs as
                    	// a warning and counts as a failed poll.
                    	webElement = (WebElement)forFieldValue;
                    }
                	result = webElement.isDisplayed();
                } catch (NoSuchElementException e){
                    result = false;
                } catch (Exception ex){
                	runtimeConfiguration.getTestLogger().warning("Unexpected exception polling for field.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                    result = false;
                }
                return result;
            }
        };

    	// Polls the condition every intervalMilliseconds until it returns true or timeoutSeconds
    	// have passed.
    	WebDriverWait webDriverWait = new WebDriverWait(provarSeleniumDriver.getWebDriver(), timeoutSeconds, intervalMilliseconds);
    	webDriverWait.until(expectation);
	}

	private String getActualDurationFormatted(long waitStartUtc) {
		// The elapsed milliseconds become seconds with three decimals, e.g. 1234 ms gives "1.234"
		// and 500 ms gives "0.500".
		double actualDuration = (((double)(System.currentTimeMillis() - waitStartUtc)) / 1000.0D);
		return new DecimalFormat("0.000").format(actualDuration);
	}
}
