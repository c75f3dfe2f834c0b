/*
 * Produces screenshots of a browser page as BufferedImages, either of the visible viewport or of
 * the whole scrollable page. Both paths first ask the page, through JavaScript, for page and
 * viewport sizes. The full-page path scrolls the window across a grid of viewport-sized tiles,
 * waits scrollTimeout after each scroll, captures the screen, and paints each capture at the
 * scroll offset the browser reports. The viewport path takes one capture and crops it to the
 * viewport size.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.UiScreenContext;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class TakeFullScreenshoot {

    /**
     * Returns the largest of five body and document-element height measures, so the taller of the
     * two elements wins.
     */
    public static final String PAGE_HEIGHT_JS = "return Math.max(document.body.scrollHeight, document.body.offsetHeight," +
            "document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight);";
    /**
     * The || chain falls through to the next source whenever a value is 0 or undefined.
     */
    public static final String VIEWPORT_HEIGHT_JS = "return  window.innerHeight || document.documentElement.clientHeight || document.getElementsByTagName('body')[0].clientHeight;";
    public static final String VIEWPORT_WIDTH_JS = "return window.innerWidth || document.documentElement.clientWidth || document.getElementsByTagName('body')[0].clientWidth;";

    /**
     * Milliseconds slept after each scroll so the page can render before the capture. It is
     * protected, so subclasses can change it.
     */
    protected int scrollTimeout = 100;

    /**
     * Stores a screen dimensions
     */
    public static class ScreenAndViewportDimensions {
        public int pageHeight, pageWidth;
        public int viewportWidth;
        public int viewportHeight;
    }

    public TakeFullScreenshoot() {

    }

    /**
     * Takes Full Page Screenshot using JS to calculate page dimensions (waits scrollTimeout
     * between screenshots to allow DOM to render the new content).
     */
    public BufferedImage getScreenshot(ProvarSeleniumDriver wd, ITestExecutionContext testExecutionContext) {
        JavascriptExecutor js = (JavascriptExecutor) wd.getWebDriver();

        ScreenAndViewportDimensions dimensions = getScreenAndViewportDimensions(wd, js, testExecutionContext);

        // how many times we need to scroll the viewport to cover the entire length of the webpage
        int scrollTimesX = (int) Math.ceil(dimensions.pageWidth / dimensions.viewportWidth);
        // The division is integer division, so for a 2500 px page and a 1000 px viewport this
        // gives 2. The <= bound in the loop then runs rows 0, 1 and 2, covering 3000 px. A
        // viewport width or height of 0 throws ArithmeticException.
        int scrollTimesY = (int) Math.ceil(dimensions.pageHeight / dimensions.viewportHeight);

        // The canvas is sized to the whole page and uses three-byte BGR pixels with no alpha
        // channel.
        BufferedImage fullPage = new BufferedImage(dimensions.pageWidth, dimensions.pageHeight, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D horizontalGraphicHolder = fullPage.createGraphics();
        try {

            int scrollY = 0, scrollX = 0;
            for (int h = 0; h <= scrollTimesY; h++) {
                scrollY = dimensions.viewportHeight * h;
                for (int n = 0; n <= scrollTimesX; n++) {
                    scrollX = dimensions.viewportWidth * n;
                    scrollTo(js, scrollX, scrollY);
                    waitForScrolling();

                    BufferedImage part = getSingleScreenshot(wd);

                    // The position the browser actually reached is read back instead of using
                    // scrollX and scrollY. Near the page end the browser limits the scroll, so the
                    // last tile lands where it really is, overlapping the previous one. Anything
                    // drawn past the canvas edge is clipped.
                    Point currentScrollPosition = getCurrentScrollPosition(js);
                    // The width and height arguments scale the capture to exactly the viewport
                    // size, whatever pixel size the screenshot has.
                    horizontalGraphicHolder.drawImage(part, currentScrollPosition.x, currentScrollPosition.y,
                            dimensions.viewportWidth, dimensions.viewportHeight, null);
                }
            }

            return fullPage;

        } finally {
            // Disposing in finally releases the graphics context even if a scroll, capture or
            // script call throws.
            horizontalGraphicHolder.dispose();
        }
    }

    /**
     * Takes Screenshot of the ViewPort using JS to calculate viewport dimensions
     *
     */
    public BufferedImage getViewPortScreenshot(ProvarSeleniumDriver wd, ITestExecutionContext testExecutionContext) {
        JavascriptExecutor jse = (JavascriptExecutor) wd.getWebDriver();
        ScreenAndViewportDimensions dimensions = getScreenAndViewportDimensions(wd, jse, testExecutionContext);

        BufferedImage imageArrayStream = getSingleScreenshot(wd);

        BufferedImage fullPage = new BufferedImage(dimensions.viewportWidth, dimensions.viewportHeight, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D horizontalGraphicHolder = fullPage.createGraphics();
        try {
            // Copies only the top-left viewport-sized rectangle of the capture, without scaling. A
            // larger screenshot is therefore cropped to the viewport.
            horizontalGraphicHolder.drawImage(imageArrayStream,
                    0, 0, dimensions.viewportWidth, dimensions.viewportHeight,
                    0, 0, dimensions.viewportWidth, dimensions.viewportHeight, null);

        } finally {
            horizontalGraphicHolder.dispose();
        }
        return fullPage;
    }

    private BufferedImage getSingleScreenshot(ProvarSeleniumDriver wd) {
        ByteArrayInputStream imageArrayStream = null;
        WebDriver webDriver=null;
        // When the driver is a WebDriverWrapper, the screenshot is taken from its inner driver
        // rather than through the wrapper.
        if(wd.getWebDriver() instanceof WebDriverWrapper) {
            WebDriverWrapper webDriverWrapper = (WebDriverWrapper) wd.getWebDriver();
             webDriver = webDriverWrapper.getWrappedDriver();
        } else {
            webDriver = wd.getWebDriver();
        }
        TakesScreenshot takesScreenshot = (TakesScreenshot) webDriver;
        try {
            imageArrayStream = new ByteArrayInputStream(takesScreenshot.getScreenshotAs(OutputType.BYTES));
            // ImageIO.read returns null when no reader understands the bytes. An IOException is
            // printed and also ends in a null return, so callers can receive null.
            return ImageIO.read(imageArrayStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            IOUtils.closeQuietly(imageArrayStream);
        }
        return null;
    }

    /**
     * Reads four or six numbers with one script call and maps the first four to page width, page
     * height, viewport width and viewport height. The page context's properties choose which
     * script runs. Its isSteelBrickPage and isLightning values must be Strings, and
     * Boolean.valueOf treats anything other than "true", including null, as false.
     */
    public static ScreenAndViewportDimensions getScreenAndViewportDimensions(ProvarSeleniumDriver wd, JavascriptExecutor js, ITestExecutionContext testExecutionContext)
    {
        boolean executionOnSteelBrickPage = false;
        boolean isLightning = false;
        UiScreenContext  screenContext  = wd.getContainingPageContext(testExecutionContext);

        if (screenContext != null && screenContext.contextProperties != null)
        {
            executionOnSteelBrickPage = Boolean.valueOf((String) screenContext.contextProperties.get("isSteelBrickPage"));
            isLightning = Boolean.valueOf((String) screenContext.contextProperties.get("isLightning"));
        }
        List<Number> dimensions = new ArrayList<>();
        // On this branch the first two values are the window's scroll offsets. At the top-left of
        // the page both are 0, so the zero checks below replace them with the viewport size.
        if(executionOnSteelBrickPage)
            dimensions = (List) js.executeScript(
                "return [" +
                    "window.scrollX,"+
                    "window.scrollY, " +
                    "window.innerWidth, " +
                    "window.innerHeight];"
            );
        else
            dimensions = (List) js.executeScript(
                    "return [" +
                            "document.body.scrollWidth, " +
                            "document.body.scrollHeight, " +
                            "window.innerWidth, " +
                            "window.innerHeight, " +
                            "document.documentElement.scrollWidth, " +
                            "document.documentElement.scrollHeight];"
            );

        ScreenAndViewportDimensions result = new ScreenAndViewportDimensions();
        result.pageWidth = dimensions.get(0).intValue();
        result.pageHeight = dimensions.get(1).intValue();
        result.viewportWidth = dimensions.get(2).intValue();
        result.viewportHeight = dimensions.get(3).intValue();
        // Only the second script returns six values. With isLightning set, the page height becomes
        // the larger of the body and document-element scroll heights. For example, a body height
        // of 900 and a document-element height of 2400 give 2400.
        if (dimensions.size() == 6 && isLightning ) {
            int docElemScrollHeight = dimensions.get(5).intValue();
            result.pageHeight = Math.max(result.pageHeight, docElemScrollHeight);
        }

        // A page size of 0 falls back to the viewport size. This keeps the full-page canvas from
        // having zero size.
        if(result.pageHeight==0)
            result.pageHeight = result.viewportHeight;
        if(result.pageWidth==0)
            result.pageWidth = result.viewportWidth;

        return result;
    }

    private Point getCurrentScrollPosition(JavascriptExecutor js) {
        // A missing or zero scroll value is turned into 0. The numbers come back as Number, so
        // intValue truncates any fraction.
        List<Number> xy = (List<Number>) js.executeScript(
                "return [" +
                        "window.scrollX ? window.scrollX : 0, " +
                        "window.scrollY ? window.scrollY : 0];"
        );

        return new Point(xy.get(0).intValue(), xy.get(1).intValue());
    }

    /**
     * Pauses for scrollTimeout milliseconds so the page can render after scrolling.
     */
    private void waitForScrolling() {
        try {
            Thread.sleep(scrollTimeout);
        } catch (InterruptedException e) {
            // An interrupt aborts the screenshot by wrapping it in an unchecked exception.
            throw new IllegalStateException("Exception while waiting for scrolling", e);
        }
    }

    private void scrollTo(JavascriptExecutor js, int scrollX, int scrollY) {
        // x is passed as a script argument and y is spliced into the script text. Both become
        // window scroll coordinates.
        js.executeScript("scrollTo(arguments[0], "+scrollY+"); return [];", scrollX);
    }
}
