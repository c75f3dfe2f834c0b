/*
 * Catalogues the device profiles a browser session can take: a desktop and two mobile devices.
 * Each constant fixes a title, an emulation device name, which orientations it supports, whether a
 * custom browser size is allowed, a maximum screen width and height, a default orientation, a
 * pixel ratio, a touch flag, a user agent, and zero or more supported browser types. All of these
 * values come from the constant declarations. Only pixel ratio, touch and user agent can be
 * changed afterwards, through their setters.
 */
package com.elridor.core.model.base.api;

public enum DeviceType {
    /**
     * DESKTOP passes no trailing browser types, so its supported-types array is empty rather than
     * null. It has no emulation device, default orientation or user agent, and supports neither
     * orientation flag. It allows a custom browser size and caps the screen at 8000 by 6000 with a
     * pixel ratio of 3.0.
     */
    DESKTOP("Desktop",null,false,false,true,8000,6000,null,3.0,false,null)
    , IPHONE_6("iPhone 6","Apple iPhone 6",true,true,false,375,667,DeviceOrientation.PORTRAIT,2.0,true,"Mozilla/5.0 (iPhone; CPU iPhone OS 8_0 like Mac OS X) AppleWebKit/600.1.3 (KHTML, like Gecko) Version/8.0 Mobile/12A4345d Safari/600.1.4",WebBrowserType.Chrome)
	, IPAD ("iPad","Apple iPad",true,true,false,768,1024,DeviceOrientation.PORTRAIT,2.0,true,"Mozilla/5.0 (iPad; CPU OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53",WebBrowserType.Chrome)
	;

	private String title;
	private String chromeEmulationDevice;
	private boolean supportsPortait;
	private boolean supportsLandscape;
	private boolean supportsCustomBrowserSize;
	private DeviceOrientation defaultDeviceOrientation;
	private int maxScreenWidth;
	private int maxScreenHeight;
    private WebBrowserType[] supportedWebBrowserTypes;
    private double pixelRatio;
    private boolean touch;
    private String userAgent;

	/**
	 * Width and height come before the default orientation here, unlike the field order, so a new
	 * constant must follow this parameter order. The trailing varargs become the supported browser
	 * types.
	 */
	DeviceType(String title, String chromeEmulationDevice, boolean supportsPortait, boolean supportsLandscape, boolean supportsCustomBrowserSize, int maxScreenWidth, int maxScreenHeight, DeviceOrientation defaultDeviceOrientation, double pixelRatio, boolean touch, String userAgent, WebBrowserType...supportedBrowserTypes) {
            this.title = title;
            this.chromeEmulationDevice = chromeEmulationDevice;
            this.supportsPortait = supportsPortait;
            this.supportsLandscape = supportsLandscape;
            this.supportsCustomBrowserSize = supportsCustomBrowserSize;
            this.maxScreenWidth = maxScreenWidth;
            this.maxScreenHeight= maxScreenHeight;
            this.defaultDeviceOrientation = defaultDeviceOrientation;
            this.supportedWebBrowserTypes = supportedBrowserTypes;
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
 * Holds the array built from the constructor's varargs: empty for DESKTOP, and a single Chrome
 * entry for IPHONE_6 and IPAD.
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
 * Enum constants are single shared instances, so this setter and the touch and user agent setters
 * change the value for every user of the constant for the rest of the run.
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
