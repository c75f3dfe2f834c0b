package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.DeviceOrientation;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.DeviceType;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.serialization.api.IPortable;

/**
 * Represent a Browser Provider Device configuration in ANT Settings of the Test Project
 *
 */
public interface IBrowserProviderDevice extends IHasName,

IHasBrowserPlatformProperties,

IWithPropertyChangeSupport,

IPortable
{

	/**
	 * The XML identifier to use for this method in the /settings/antSettings/browserProvider/browserProviderDevice element.
	 */
	String PORTABLE_TAG = "browserProviderDevice";

	/**
	 * @return OS Name -- Windows, Mac, Android, iOS or "" for Any.
	 */
	public DevicePlatform getDevicePlatform();

	/**
	 *  @param devicePlatform OS Name -- Windows, Mac, Android, iOS or "" for Any.
	 */
	public void setDevicePlatform(DevicePlatform devicePlatform);


	/**
	 * Redeclared from IHasName. This name is what getBrowserProviderDevice(String) matches against
	 * in IHasBrowserProviderDevices.
	 */
	@Override
	public String getName();

	/**
	 * Renaming a device changes which name lookups through getBrowserProviderDevice(String) will
	 * find it under.
	 */
	@Override
	public void setName(String name);
	
	/**
	 * @return Device Type -- Tablet, Phone or "" for Any.
	 */
	public DeviceType getDeviceType();

	/**
	 * @param deviceType Device Type -- Tablet, Phone or "" for Any.
	 */
	public void setDeviceType(DeviceType deviceType);

	/**
	 * @return Adjust Browser Width for Chrome IDE
	 */
	public boolean isAdjustBrowserWidthForChromeIde();

	/**
	 * @param adjustBrowserWidthForChromeIde Adjust Browser Width for Chrome IDE
	 */
	public void setAdjustBrowserWidthForChromeIde(boolean adjustBrowserWidthForChromeIde);

	/**
	 * @return Touch
	 */
	public boolean isTouch();

	/**
	 * @param touch Touch
	 */
	public void setTouch(boolean touch);

	/**
	 * @return Is Portrait
	 */
	public boolean isPortrait();

	/**
	 * @param portrait Is Portrait
	 */
	public void setPortrait(boolean portrait);

	/**
	 * @return Is Landscape
	 */
	public boolean isLandscape();

	/**
	 * @param landscape Is Landscape
	 */
	public void setLandscape(boolean landscape);


	/**
	 * @return Device Orientation  -- Portrait, Landscape, PortraitLeft or "" for Any.
	 */
	public DeviceOrientation getDeviceOrientation();

	/**
	 * @param deviceOrientation Device Orientation -- Portrait, Landscape, PortraitLeft or "" for Any.
	 */
	public void setDeviceOrientation(DeviceOrientation deviceOrientation);


	/**
	 * @return Browser Width
	 */
	public int getBrowserWidth();

	/**
	 * @param browserWidth Browser Width
	 */
	public void setBrowserWidth(int browserWidth);


	/**
	 * @return Device Pixel Ratio
	 */
	public int getDevicePixelRatio();

	/**
	 * @param devicePixelRatio Device Pixel Ratio
	 */
	public void setDevicePixelRatio(int devicePixelRatio);


	/**
	 * @return User Agent Text
	 */
	public String getUserAgentText();

	/**
	 * @param userAgentText User Agent Text
	 */
	public void setUserAgentText(String userAgentText);

	/**
	 * @return Browser Width Type -- px, %
	 */
	public BrowserDimensionType getBrowserWidthType();

	/**
	 * @param browserWidthType Browser Width Type -- px, %
	 */
	public void setBrowserWidthType(BrowserDimensionType browserWidthType);

	/**
	 * @return Browser Height
	 */
	public int getBrowserHeight();

	/**
	 * @param browserHeight Browser Height
	 */
	public void setBrowserHeight(int browserHeight);

	/**
	 * @return Browser Height Type -- px, %
	 */
	public BrowserDimensionType getBrowserHeightType();

	/**
	 * @param browserHeightType Browser Height Type -- px, %
	 */
	public void setBrowserHeightType(BrowserDimensionType browserHeightType);


	/**
	 * @return Browser Type
	 */
	public WebBrowserType getWebBrowserType();

	/**
	 * @param webBrowserType Browser Type
	 */
	public void setWebBrowserType(WebBrowserType webBrowserType);


}
