package com.elridor.eclipse.chrome.ide.model;

import com.elridor.core.model.base.api.DevicePlatform;

/**
 * The element locator of a field on one device platform (a DevicePlatform name, DESKTOP unless
 * set).
 */
public class PlatformElementLocator {

	private String devicePlatform = DevicePlatform.DESKTOP.name();
	private ElementLocator elementLocator;

	public PlatformElementLocator() {
	}

	public PlatformElementLocator(String devicePlatform, ElementLocator elementLocator) {
		this.devicePlatform = devicePlatform;
		this.elementLocator = elementLocator;
	}

	public String getDevicePlatform() {
		return devicePlatform;
	}

	public ElementLocator getElementLocator() {
		return elementLocator;
	}

	public void setElementLocator(ElementLocator elementLocator) {
		this.elementLocator = elementLocator;
	}
}
