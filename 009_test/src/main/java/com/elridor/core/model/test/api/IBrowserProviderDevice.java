/*
 * A named, portable device of a browser provider, with browser platform properties and
 * property-change support. It gives the device platform, type and orientation, the web browser
 * type, and a width and height that each have their own dimension type. It also has a flag for
 * adjusting the width for the Chrome IDE.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DeviceOrientation;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.serialization.api.IPortable;

public interface IBrowserProviderDevice extends IHasName, IHasBrowserPlatformProperties, IWithPropertyChangeSupport, IPortable {

	static final String PORTABLE_TAG = "browserProviderDevice";

	DevicePlatform getDevicePlatform();
	void setDevicePlatform(DevicePlatform devicePlatform);

	/**
	 * getName and setName are redeclared from IHasName with the same signatures.
	 */
	@Override
	String getName();
	@Override
	void setName(String name);

	DeviceType getDeviceType();
	void setDeviceType(DeviceType deviceType);

	boolean isAdjustBrowserWidthForChromeIde();
	void setAdjustBrowserWidthForChromeIde(boolean adjustBrowserWidthForChromeIde);

	DeviceOrientation getDeviceOrientation();
	void setDeviceOrientation(DeviceOrientation deviceOrientation);

	int getBrowserWidth();
	void setBrowserWidth(int browserWidth);
	BrowserDimensionType getBrowserWidthType();
	void setBrowserWidthType(BrowserDimensionType browserWidthType);

	int getBrowserHeight();
	void setBrowserHeight(int browserHeight);
	BrowserDimensionType getBrowserHeightType();
	void setBrowserHeightType(BrowserDimensionType browserHeightType);

	WebBrowserType getWebBrowserType();
	void setWebBrowserType(WebBrowserType webBrowserType);

}
