/*
 * Builds a full-page browser screenshot by scrolling either the window or a scrollable container
 * element found by a classpath script, capturing an image at each stop and stacking the captures
 * into one image. getScreenshot drives the flow: it asks getScrollableContainerForCurrentScreen
 * for the container and getScreenAndViewportDimensions for sizes, then repeats scrollTo,
 * waitForScrolling, getCurrentScrollPosition and getSingleScreenshot. A capture is kept only when
 * the scroll position advanced, and resize scales each kept capture to the viewport size.
 * getViewPortScreenshot instead returns just the visible area. The container script is cached in a
 * static field shared by all instances once it has been read.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.UiScreenContext;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class TakeFullScreenshoot {

    /**
     * Returns the largest of five body and document element height measures, so whichever reports
     * the tallest page wins.
     */
    public static final String PAGE_HEIGHT_JS = "return Math.max(document.body.scrollHeight, " +
            "document.body.offsetHeight,document.documentElement.clientHeight, " +
            "document.documentElement.scrollHeight, document.documentElement.offsetHeight);";

    /**
     * Takes the first nonzero viewport height among the window, the document element and the body,
     * since || skips 0 and undefined.
     */
    public static final String VIEWPORT_HEIGHT_JS = "return  window.innerHeight || " +
            "document.documentElement.clientHeight || document.getElementsByTagName(\'body\')[0].clientHeight;";

    /**
     * Same fallback order as the height script, applied to widths.
     */
    public static final String VIEWPORT_WIDTH_JS = "return window.innerWidth || " +
            "document.documentElement.clientWidth || document.getElementsByTagName(\'body\')[0].clientWidth;";

    private static final String GETSCROLLABLECONTAINER_SCRIPT_RESOURCE = "resources/javascript/GetScrollableContainer.js";

    /**
     * Milliseconds waitForScrolling sleeps after each scroll before the position is read and the
     * capture taken; protected so subclasses can change it.
     */
    protected int scrollTimeout = 100;

    /**
     * Shared across instances, filled on the first successful read and left null after a failed
     * one, so later calls retry.
     */
    private static String scrollableContainerScript;

    IRuntimeConfiguration runtimeConfiguration;



    /**
     * Plain holder filled by getScreenAndViewportDimensions from browser script values; page sizes
     * fall back to the viewport sizes when they come back as zero.
     */
    public static class ScreenAndViewportDimensions {
        public int pageHeight;
        public int pageWidth;
        public int viewportWidth;
        public int viewportHeight;

    }

    public BufferedImage getScreenshot(ProvarSeleniumDriver driver, ITestExecutionContext testExecutionContext) {
        // Get the core JS to use
        JavascriptExecutor js = (JavascriptExecutor) driver.getWebDriver();
        // Null when the script finds no container, in which case the window itself is scrolled and
        // measured.
        WebElement element = getScrollableContainerForCurrentScreen(driver);

        ScreenAndViewportDimensions dimensions = getScreenAndViewportDimensions(driver, js, testExecutionContext, element);
        int topHeight = 0;
        if (element != null) {
            Long offsetHeight = (Long) js.executeScript("return arguments[0].offsetHeight", element);
            // topHeight is the part of the viewport outside the container; with an 800 viewport
            // and a 600 container, topHeight is 200 and each vertical step below is 600.
            topHeight =(int) (dimensions.viewportHeight - offsetHeight);
        }
        // Calculate number of scrolls required on each axis
        int scrollTimesX = (int) Math.ceil(dimensions.pageWidth / dimensions.viewportWidth);
        int scrollTimesY = (int) Math.ceil(dimensions.pageHeight / (dimensions.viewportHeight -topHeight));

        int scrollY = 0;
        int scrollX = 0;
        // loop through scrolling and collecting images
        ArrayList<BufferedImage> images = new ArrayList<>();
        int prevYScroll = -1;
        // Rows run from 0 through scrollTimesY inclusive, and columns likewise, so the first stop
        // at the origin is always made.
        for(int row = 0; row <= scrollTimesY; row++){
            // Each row moves down by the visible container height; with a step of 600, row 2 asks
            // for y = 1200, and a browser clamps requests past the bottom, which the position
            // check below then filters out.
            scrollY = (dimensions.viewportHeight - topHeight) * row;
            // Reset each row so the first column is always captured, since any real x is above -1.
            // A row is captured only when it moved down from the previous captured row.
            int prevXScroll = -1;
            int rowYScroll = prevYScroll;
            for(int column = 0; column <= scrollTimesX; column++){
                scrollX = dimensions.viewportWidth * column;

                scrollTo(js, scrollX, scrollY, element);

                waitForScrolling();
                Point currentScrollPosition = getCurrentScrollPosition(js, element);
                // Check to see if we were able to actually scroll, only collect the screenshot if
                // we were able to scroll this is to make sure that we don't get the same screenshot twice.
                if (currentScrollPosition.x > prevXScroll && currentScrollPosition.y > prevYScroll) {
                    // Scaling to viewport width by height gives every kept capture the same size
                    // unless a viewport dimension was zero.
                    images.add( resize( getSingleScreenshot(driver), dimensions.viewportWidth, dimensions.viewportHeight));
                    prevXScroll = currentScrollPosition.x;
                    rowYScroll = currentScrollPosition.y;
                }
            }
            // prevYScroll moves only after the row ends, so every column of a row is compared
            // against the previous row's y rather than against each other.
            prevYScroll = rowYScroll;
        }
        // Merge collected images
        int totalHeight = 0;
        for (BufferedImage image : images) {
            totalHeight += image.getHeight();
        }

        // Images are drawn one below another at x = 0 in capture order, so the canvas height is
        // the sum of their heights and its width is the page width; anything wider is cut off.
        BufferedImage fullPage = new BufferedImage(dimensions.pageWidth, totalHeight, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = fullPage.createGraphics();
        int currentHeight = 0;
        try {
            for (BufferedImage image : images) {
                graphics.drawImage(image, 0, currentHeight, null);
                currentHeight += image.getHeight();
            }
            return  fullPage;
        }finally{
                // Releases the graphics context even if drawing throws.
                graphics.dispose();
        }
    }

    /**
     * Scales with smooth filtering into an ARGB image; when either size is 0 the input is returned
     * unchanged, which keeps the raw screenshot when no viewport size was found.
     */
    private BufferedImage resize(BufferedImage img, int width, int height) {

        if(width != 0 && height !=0){
            Image tmp = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = resized.createGraphics();
            g2d.drawImage(tmp, 0, 0, null);
            g2d.dispose();
            return resized;
        }
        return img;

    }



    /**
     * Captures only the visible area: the screenshot is scaled to the viewport and copied onto an
     * opaque BGR canvas of that size, or of the raw screenshot size when either viewport dimension
     * is 0.
     */
    public BufferedImage getViewPortScreenshot(ProvarSeleniumDriver driver,
                                          ITestExecutionContext testExecutionContext) {

        JavascriptExecutor jse = (JavascriptExecutor) driver.getWebDriver();

        // Passing null selects the document-level measures instead of a container's.
        ScreenAndViewportDimensions dimensions = getScreenAndViewportDimensions(driver, jse, testExecutionContext, null);

        //Get the viewport image
        BufferedImage viewportImage = resize(getSingleScreenshot(driver), dimensions.viewportWidth, dimensions.viewportHeight);

        /*
         * When no viewport dimensions were found, the screenshot is kept at its original size
         */


        BufferedImage fullPage = null;
        if(dimensions.viewportWidth != 0 && dimensions.viewportHeight != 0){
            //Create full page image
            fullPage = new BufferedImage(dimensions.viewportWidth, dimensions.viewportHeight, BufferedImage.TYPE_3BYTE_BGR);

        }else{
            //Create full page image
            fullPage = new BufferedImage(viewportImage.getWidth(), viewportImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

        }

        Graphics2D graphics = fullPage.createGraphics();
        try {
            //Sub Image Copy Region rearrangement(original, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2)
            //Copies the (sx1, sy1) to (sx2, sy2) region of the original image to the (dx1, dy1) to (dx2, dy2) region of the destination
            if(dimensions.viewportWidth != 0 && dimensions.viewportHeight != 0){
                graphics.drawImage(viewportImage, 0, 0, dimensions.viewportWidth, dimensions.viewportHeight, 0, 0, dimensions.viewportWidth, dimensions.viewportHeight, null);
            }else{
                graphics.drawImage(viewportImage, 0, 0, viewportImage.getWidth(), viewportImage.getHeight(), 0, 0, viewportImage.getWidth(), viewportImage.getHeight(), null);
            }

        } finally{
            graphics.dispose();
        }

        return  fullPage;

    }

    /**
     * Unwraps a WebDriverWrapper so the screenshot call reaches the underlying driver; returns
     * null on an IOException, and ImageIO.read itself returns null when no reader recognizes the
     * bytes.
     */
    private BufferedImage getSingleScreenshot(ProvarSeleniumDriver driver) {
        ByteArrayInputStream imageStream = null;
        WebDriver webDriver=null;

        if(driver.getWebDriver() instanceof WebDriverWrapper)
            webDriver = ((WebDriverWrapper)driver.getWebDriver()).getWrappedDriver();
        else
            webDriver = driver.getWebDriver();

        TakesScreenshot takesScreenshot = (TakesScreenshot) webDriver;

        try {
            imageStream = new ByteArrayInputStream(takesScreenshot.getScreenshotAs(OutputType.BYTES));
            return ImageIO.read(imageStream);
        }
        catch (IOException e) {
            e.printStackTrace();
        }finally {
            IOUtils.closeQuietly(imageStream);
        }

        return null;
    }

    /**
     * Each script returns a list whose indexes 0 to 3 become page width, page height, viewport
     * width and viewport height; the SteelBrick variant returns only four entries, so the index 5
     * adjustment is skipped for it.
     */
    public static ScreenAndViewportDimensions getScreenAndViewportDimensions(ProvarSeleniumDriver driver, JavascriptExecutor js, ITestExecutionContext testExecutionContext,  WebElement element){
        boolean executionOnSteelBrickPage = false;
        boolean isLightning = false;
        UiScreenContext screenContext = driver.getContainingPageContext(testExecutionContext);
        if (screenContext != null) {
            // Boolean.valueOf gives false for a missing property or any text other than "true" in
            // any case.
            executionOnSteelBrickPage = Boolean.valueOf((String) screenContext.getContextProperty("isSteelBrickPage"));
            isLightning = Boolean.valueOf((String) screenContext.getContextProperty("isLightning"));
        }
        List<Number> dimensions = new ArrayList<>();
        if(executionOnSteelBrickPage) {

            dimensions = (List<Number>) js.executeScript("return [window.scrollX,window.scrollY, window.innerWidth, window.innerHeight];");

        } else {
            // viewport

            if (element != null){
                // Index 0 is the container's scroll width, 1 its top scroll offset, and 5 its full
                // scroll height.
                dimensions = (List<Number>) js.executeScript("return [arguments[0].scrollWidth,arguments[0].scrollTop," +
                        "window.innerWidth, window.innerHeight, " +
                        "arguments[0].scrollWidth, arguments[0].scrollHeight];", element);
            }
            else{
                dimensions = (List<Number>) js.executeScript("" +
                        "return [document.body.scrollWidth, document.body.scrollHeight, " +
                        "window.innerWidth, window.innerHeight, " +
                        "document.documentElement.scrollWidth, document.documentElement.scrollHeight];");
            }

        }

        ScreenAndViewportDimensions result = new ScreenAndViewportDimensions();
        result.pageWidth = dimensions.get(0).intValue();
        result.pageHeight = dimensions.get(1).intValue();
        result.viewportWidth = dimensions.get(2).intValue();
        result.viewportHeight = dimensions.get(3).intValue();

        // Page height becomes the larger of index 1 and index 5 when a container was found or the
        // page is Lightning; for example, a body scrollHeight of 0 and a document scrollHeight of
        // 3000 give 3000.
        if (dimensions.size() == 6 && (isLightning || element != null)) {
            int docElemScrollHeight = dimensions.get(5).intValue();
            result.pageHeight = Math.max(result.pageHeight, docElemScrollHeight);

        }

        /*
         * Fall back to the viewport dimensions when no page dimensions were found
         */
        if(result.pageHeight ==0){
            result.pageHeight = result.viewportHeight;
        }
        if(result.pageWidth ==0){
            result.pageWidth = result.viewportWidth;
        }
        return result;
    }


    /**
     * Reads the container's scrollLeft and scrollTop or the window's scrollX and scrollY; the
     * ternaries turn undefined or null into 0 so intValue is always called on a number.
     */
    private Point getCurrentScrollPosition(JavascriptExecutor js, WebElement element) {
        List<Number> xy = new ArrayList<>();
        if (element != null){
            xy = (List<Number>) js.executeScript("return [arguments[0].scrollLeft ? arguments[0]." +
                    "scrollLeft : 0, arguments[0].scrollTop ? arguments[0].scrollTop : 0];", element);
        }
        else{
            xy = (List<Number>) js.executeScript("return [window.scrollX ? window.scrollX : 0, " +
                    "window.scrollY ? window.scrollY : 0];");
        }
        return new Point(xy.get(0).intValue(), xy.get(1).intValue());
    }

    /**
     * Gives the browser time to finish scrolling before the position is read; an interrupt is
     * rethrown as an unchecked IllegalStateException.
     */
    private void waitForScrolling() {
        try {
            Thread.sleep(scrollTimeout);
        }
        catch (InterruptedException e) {
            throw new IllegalStateException("Exception while waiting for scrolling", e);
        }
    }

    /**
     * Scrolls the container with its own scrollTo, or the window with the global scrollTo, passing
     * x as a script argument and writing y into the script text.
     */
    private void scrollTo(JavascriptExecutor js, int scrollX, int scrollY, WebElement element) {
        if (element != null) {
            js.executeScript(
                    new StringBuilder("arguments[0].scrollTo(")
                            .append(scrollX)
                            .append(",")
                            .append(scrollY)
                            .append("); return [];")
                            .toString(),
                    element);
        }
        else {
            js.executeScript(
                    new StringBuilder("scrollTo(arguments[0], ")
                            .append(scrollY)
                            .append("); return [];")
                            .toString(),
                    scrollX);
        }
    }

    /**
     * Runs the classpath script and keeps its result only when it is a WebElement; any other
     * result, including null, gives null.
     */
    public WebElement getScrollableContainerForCurrentScreen(ProvarSeleniumDriver driver) {
        WebElement element = null;

        JavascriptExecutor js = (JavascriptExecutor) driver.getWebDriver();
        String getScrollableContainer = getScrollableContainerScript();
        Object result = js.executeScript(getScrollableContainer);
        if(result instanceof WebElement) {
            element = (WebElement) result;

        }
        return element;
    }


    /**
     * Loads the script once through the class loader; a missing resource or a read failure is
     * logged as severe and returns null without caching, so the next call tries again.
     */
    private String getScrollableContainerScript() {
        if(scrollableContainerScript == null) {
            InputStream inputStream =
                    this.getClass().getClassLoader()
                            .getResourceAsStream(GETSCROLLABLECONTAINER_SCRIPT_RESOURCE);
            if(inputStream == null) {
                runtimeConfiguration.getTestLogger().severe(
                        "The GetScrollableContainer selenium script was not found on the " +
                                "class path.  Expected path: " + GETSCROLLABLECONTAINER_SCRIPT_RESOURCE);
                return null;
            }
            try {
                scrollableContainerScript = FileSupport.readStreamAsString(inputStream, null);
            }
            catch (IOException e) {
                runtimeConfiguration.getTestLogger().severe(new StringBuilder(
                        "Failed to read GetScrollableContainer selenium script from the class path.  " +
                                "Expected path: ").append(GETSCROLLABLECONTAINER_SCRIPT_RESOURCE)
                        .append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
                return null;
            }
        }
        return scrollableContainerScript;
    }
}
