/*
 * Waits until a page object field's element is displayed, polling through Selenium's
 * WebDriverWait. The interface doWait reads a before or after Field wait annotation for timeout
 * and interval. It passes the field value itself, not the annotation's field name, to the static
 * doWait, which polls that value. The field name only appears in the start and end log lines,
 * along with the elapsed time.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IHasWebElement;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class FieldWait implements IPageObjectWaitImplementation {
    /**
     * Do any priming for the wait.  Field waits need no priming.
     */
    @Override
    public void primeWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation) { }

    /**
     * Throws IllegalArgumentException for any annotation other than PageWait.Field or
     * PageWaitAfter.Field. A TimeoutException from the wait propagates, so the end-of-wait line is
     * logged only on success.
     */
    @Override
    public void doWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation) {
        ProvarSeleniumDriver provarSeleniumDriver = selenium;
        Logger testLogger = runtimeConfiguration.getTestLogger();

        String fieldName;
        int timeoutSeconds;
        int intervalMilliseconds;
        String waitTypeString;
        if (waitAnnotation instanceof PageWait.Field) {
            PageWait.Field fieldWaitAnno = (PageWait.Field) waitAnnotation;
            fieldName = fieldWaitAnno.field();
            // Zero or less falls back to the driver's default timeout, e.g. 0 with a default of 30
            // waits 30 seconds.
            timeoutSeconds = fieldWaitAnno.timeoutSeconds() <= 0 ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : fieldWaitAnno.timeoutSeconds();
            intervalMilliseconds = fieldWaitAnno.intervalMilliseconds();
            waitTypeString = "(before)";
        } else if (waitAnnotation instanceof PageWaitAfter.Field) {
            PageWaitAfter.Field fieldWaitAnno = (PageWaitAfter.Field) waitAnnotation;
            fieldName = fieldWaitAnno.field();
            timeoutSeconds = fieldWaitAnno.timeoutSeconds() <= 0 ? provarSeleniumDriver.getDefaultWaitTimeoutSecs() : fieldWaitAnno.timeoutSeconds();
            intervalMilliseconds = fieldWaitAnno.intervalMilliseconds();
            waitTypeString = "(after)";
        } else {
            throw new IllegalArgumentException("The annotation is not of the expected type");
        }

        long waitStartUtc = System.currentTimeMillis();
        // An empty field name is logged as <current>.
        testLogger.info("Start of Field wait " + waitTypeString + ".  Field Name: " + (StringUtils.isEmpty(fieldName) ? "<current>" : fieldName));

        doWait(runtimeConfiguration, provarSeleniumDriver, timeoutSeconds, intervalMilliseconds, forFieldValue);

        testLogger.info("End of Field wait " + waitTypeString + ".  Field Name: " + fieldName + ", duration: " + getActualDurationFormatted(waitStartUtc));
    }

    /**
     * Each poll takes the element from forFieldValue: through getWebElement(false) when it is an
     * IHasWebElement, otherwise by casting it to WebElement.
     */
    public static void doWait(final IRuntimeConfiguration runtimeConfiguration, final ProvarSeleniumDriver provarSeleniumDriver, int timeoutSeconds, int intervalMilliseconds, Object forFieldValue) {

        ExpectedCondition<Boolean> expectation =  new ExpectedCondition<Boolean>() {
            private int attempt = 0;
            @Override
            public Boolean apply(WebDriver driver) {
                attempt++;
                boolean result;
                try {
                    // Runs on every attempt, before the element is read, so each visibility check
                    // happens in the driver's current frame.
                    provarSeleniumDriver.switchToCurrentFrame();

                    WebElement webElement;
                    if (forFieldValue instanceof IHasWebElement) {
                        IHasWebElement hasWebElement = (IHasWebElement) forFieldValue;
                        webElement = hasWebElement.getWebElement(false);
                    } else {
                        webElement = (WebElement) forFieldValue;
                    }

                    result = webElement.isDisplayed();
                } catch (NoSuchElementException ex) {
                    result = false;
                } catch (Exception ex) {
                    runtimeConfiguration.getTestLogger().warning("Unexpected exception polling for field.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                    result = false;
                }

                return result;
            }

        };

        // Polls every intervalMilliseconds and throws TimeoutException after timeoutSeconds;
        // nothing is returned on success.
        WebDriverWait webDriverWait = new WebDriverWait(provarSeleniumDriver.getWebDriver(), timeoutSeconds, intervalMilliseconds);
        webDriverWait.until(expectation);	// Wait for element to appear, then exit the spin loop
    }


    /**
     * Formats elapsed milliseconds as seconds with three decimals, e.g. 2500 ms gives "2.500".
     */
    private String getActualDurationFormatted(long waitStartUtc) {
        double actualDuration = ((double) (System.currentTimeMillis() - waitStartUtc)) / 1000.0;
        return new DecimalFormat("0.000").format(actualDuration);
    }
}
