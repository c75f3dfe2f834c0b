/*
 * Decorates a Selenium TargetLocator so that every switch call is traced through the owning
 * WebDriverWrapper. Each method opens a trace entry tagged TargetLocator with the method name and
 * arguments, delegates to the wrapped locator, and closes the entry with the result. On a
 * WebDriverException it records the exception and rethrows the same instance. Other runtime
 * exceptions pass through without being logged.
 */
package com.elridor.core.testapi;

import org.openqa.selenium.Alert;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public class TargetLocatorWrapper implements WebDriver.TargetLocator
{
    private WebDriverWrapper webDriverWrapper;
    private WebDriver.TargetLocator wrappedTargetLocator;

    public TargetLocatorWrapper(WebDriverWrapper webDriverWrapper, WebDriver.TargetLocator targetLocator)
    {
        this.webDriverWrapper = webDriverWrapper;
        this.wrappedTargetLocator = targetLocator;
    }

    /**
     * Builds the entry under the TargetLocator category so these calls can be told apart from the
     * driver's own calls in the trace.
     */
    public WebDriverWrapper.TraceEntry logEntry(String method, Object... args)
    {
        return webDriverWrapper.logEntry("TargetLocator", method, args);
    }

    public void logExit(WebDriverWrapper.TraceEntry entry, Object result)
    {
        webDriverWrapper.logExit(entry, result);
    }

    public void logException(WebDriverWrapper.TraceEntry entry, WebDriverException webDriverException)
    {
        webDriverWrapper.logException(entry, webDriverException);
    }


    @Override
    public WebElement activeElement()
    {
        WebDriverWrapper.TraceEntry entry =logEntry("activeElement");
        try {
            // The element is returned as the wrapped locator gave it. Only the switching methods
            // below substitute the wrapper.
            WebElement result = wrappedTargetLocator.activeElement();
            logExit(entry, result);
            return result;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }
    }

    @Override
    public Alert alert()
    {
        WebDriverWrapper.TraceEntry entry =logEntry("alert");
        try {
            Alert result = wrappedTargetLocator.alert();
            logExit(entry, result);
            return result;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }
    }

    @Override
    public WebDriver defaultContent()
    {
        WebDriverWrapper.TraceEntry entry =logEntry("defaultContent");
        try {
            WebDriver result = wrappedTargetLocator.defaultContent();
            logExit(entry, result);
            // The inner driver's result is logged but the wrapper is returned. Calls chained on
            // the returned driver therefore keep going through webDriverWrapper and stay traced.
            return webDriverWrapper;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }
    }

    @Override
    public WebDriver frame(int index)
    {
        // The index is autoboxed into the argument array so the trace records which frame was
        // requested.
        WebDriverWrapper.TraceEntry entry =logEntry("frame",index);
        try {
            WebDriver result = wrappedTargetLocator.frame(index);
            logExit(entry, result);
            return webDriverWrapper;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }
    }

    @Override
    public WebDriver frame(String nameOrId)
    {
        WebDriverWrapper.TraceEntry entry =logEntry("frame",nameOrId);
        try {
            WebDriver result = wrappedTargetLocator.frame(nameOrId);
            logExit(entry, result);
            return webDriverWrapper;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }
    }

    @Override
    public WebDriver frame(WebElement webElement)
    {
        WebDriverWrapper.TraceEntry entry =logEntry("frame",webElement);
        try {
            WebDriver result = wrappedTargetLocator.frame(webElement);
            logExit(entry, result);
            return webDriverWrapper;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }
    }

    @Override
    public WebDriver parentFrame()
    {
        WebDriverWrapper.TraceEntry entry =logEntry("parentFrame");
        try {
            WebDriver result = wrappedTargetLocator.parentFrame();
            logExit(entry, result);
            return webDriverWrapper;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }
    }

    @Override
    public WebDriver window(String nameOrHandle)
    {
        WebDriverWrapper.TraceEntry entry =logEntry("window",nameOrHandle);
        try {
            WebDriver result = wrappedTargetLocator.window(nameOrHandle);
            logExit(entry, result);
            return webDriverWrapper;
        } catch (WebDriverException wdEx)
        {
            logException(entry,wdEx);
            throw wdEx;
        }

    }
}
