/*
 * A mutable holder with only public fields and no methods, which other code fills in and reads
 * directly. It bundles the locator strings, frame and wait details, repeat settings, accessors and
 * delegation targets that go with one resolved UI element. Every field starts at null or false
 * until it is assigned.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiWebElementLocator;

import java.util.Map;

public class XPathResolution {

	public String xpath;
	public String xpath2;
	public String frame;
	public String mode;
	public String beforeWaitUrl;
	public String afterWaitUrl;
	public String translatedValue;
	public String nextScreenWindow;
	public boolean selectByValue;
	public boolean isRepeat;
	public String repeatNameOrIdPrefix;
	public IWebElementValueAccessor webElementValueAccessor;
	public IWebElementAttributeAccessor webElementAttributeAccessor;
	public IUiComponentMapping uiComponentMapping;
	public Map<String, Object> contextProperties;
	public IUiTargetValue delegateToTarget;
	public IUiLocatorValue delegateToLocator;
	public IWebElementValueAccessor delegateToWebElementValueAccessor;
	public IUiWebElementLocator webElementLocator;
	public String pageControlId;
}
