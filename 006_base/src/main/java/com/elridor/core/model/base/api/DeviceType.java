/*
 * Describes the device profiles a browser session can emulate: display title, emulation device
 * name, allowed orientations, whether a custom browser size is allowed, maximum screen size, pixel
 * ratio, touch support, user agent and supported browsers. The constructor fixes these values for
 * each constant, but the pixel ratio, touch flag and user agent have setters. Each constant is a
 * single shared instance, so a change made through a setter is seen by every user of that constant
 * for the rest of the run.
 */
package com.elridor.core.model.base.api;

public enum DeviceType {
    
    /**
     * Arguments are positional in constructor order, so IPHONE_6 reads as a 375 by 667 maximum
     * size, portrait by default, pixel ratio 2, touch enabled and Chrome only.
     */
    CUSTOM_DEVICE   ("Custom Device",    "",                    true,  true, false, 1920,  1080,DeviceOrientation.PORTRAIT , 2, true, "User Agent String", WebBrowserType.Chrome),
    /**
     * Passes no browser types, so its supported list is an empty array rather than null. Its
     * emulation device, default orientation and user agent are null.
     */
    DESKTOP         ("Desktop",          null,                  false, false, true , 8000,  6000,null , 3, false, null),
    IPHONE_6        ("iPhone 6",         "Apple iPhone 6",      true,  true , false, 375,   667, DeviceOrientation.PORTRAIT, 2, true, "Mozilla/5.0 (iPhone; CPU iPhone OS 8_0 like Mac OS X) AppleWebKit/600.1.3 (KHTML, like Gecko) Version/8.0 Mobile/12A4345d Safari/600.1.4", WebBrowserType.Chrome),
    IPAD            ("iPad",             "Apple iPad",          true,  true , false, 768,  1024,DeviceOrientation.PORTRAIT , 2, true, "Mozilla/5.0 (iPad; CPU OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53", WebBrowserType.Chrome);
    
    private String                  title;
    private String                  chromeEmulationDevice;
    private boolean                 supportsPortait;
    private boolean                 supportsLandscape;
    private boolean                 supportsCustomBrowserSize;
    private DeviceOrientation       defaultDeviceOrientation;
    private int                     maxScreenWidth;
    private int                     maxScreenHeight;
    private WebBrowserType[]        supportedWebBrowserTypes;
    private double                  pixelRatio;
    private boolean                 touch;
    private String                  userAgent;
    
    /**
     * The varargs parameter has to come last, which is why the browser types follow the user agent
     * in each constant.
     */
    DeviceType(String title, 
            String chromeEmulationDevice,
            boolean supportsPortait, 
            boolean supportsLandscape, 
            boolean supportsCustomBrowserSize,
            int maxScreenWidth,
            int maxScreenHeight,
            DeviceOrientation defaultDeviceOrientation,
            double pixelRatio, 
            boolean touch, 
            String userAgent, 
            WebBrowserType ... supportedBrowserTypes) {
        this.title                      = title;
        this.chromeEmulationDevice      = chromeEmulationDevice;
        this.supportsPortait            = supportsPortait;
        this.supportsLandscape          = supportsLandscape;
        this.supportsCustomBrowserSize  = supportsCustomBrowserSize;
        this.maxScreenWidth             = maxScreenWidth; 
        this.maxScreenHeight            = maxScreenHeight; 
        this.defaultDeviceOrientation   = defaultDeviceOrientation;
        this.supportedWebBrowserTypes   = supportedBrowserTypes;
        this.pixelRatio = pixelRatio;
        this.touch = touch;
        this.userAgent = userAgent;
    }

    public String getTitle() {
        return title;
    }

    public String getChromeEmulationDevice() {
        return chromeEmulationDevice;
    }

    public boolean isSupportsPortait() {
        return supportsPortait;
    }

    public boolean isSupportsLandscape() {
        return supportsLandscape;
    }

    public boolean isSupportsCustomBrowserSize() {
        return supportsCustomBrowserSize;
    }

    public int getMaxScreenWidth() {
        return maxScreenWidth;
    }

    public int getMaxScreenHeight() {
        return maxScreenHeight;
    }

    /**
     * Returns the constant's own array, so writing into it changes the list for every caller.
     */
    public WebBrowserType[] getSupportedWebBrowserTypes() {
        return supportedWebBrowserTypes;
    }
    
    public DeviceOrientation getDefaultDeviceOrientation() {
        return defaultDeviceOrientation;
    }

    public double getPixelRatio() {
        return pixelRatio;
    }

    /**
     * Changes the ratio on the shared constant itself, so every later reader of that constant sees
     * the new value.
     */
    public void setPixelRatio(double pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    public boolean isTouch() {
        return touch;
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
