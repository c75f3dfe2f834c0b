/*
 * Mutable holder with public fields for what is gathered while resolving one locator: component
 * mapping and mode, Selenium By and selector pairs, frame details, delegation target and locator,
 * before and after waits, repeat details, accessors, the located element and field-type flags. It
 * has no behaviour, so callers fill and read the fields directly.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.ui.java.IWebElementAttributeAccessor;
import com.elridor.core.model.ui.java.IWebElementValueAccessor;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class LocatorResolution {
	public IUiComponentMapping uiComponentMapping;
	public String mode;
	/**
	 * Raw List, so its element type is not checked by the compiler.
	 */
	public List pageObjectTable;
	public By seleniumBy;
	public By seleniumBy2;
	public String seleniumSelector;
	public String seleniumSelector2;
	public String frameSelector;
	public WebElement frameWebElement;
	public IUiTargetValue delegateToTarget;
	public IUiLocatorValue delegateToLocator;
	public String nextScreenWindow;
	public LocatorResolutionWait beforeWait;
	public LocatorResolutionWait afterWait;
	public boolean isRepeat;
	public String repeatNameOrIdPrefix;
	public Map<String, Object> contextProperties;
	public String translatedValue;
	public IUiWebElementLocator webElementLocator;
	public WebElement webElement;
	public IWebElementValueAccessor webElementValueAccessor;
	public IWebElementAttributeAccessor webElementAttributeAccessor;
	public Object pageControl;
	public String fieldType;
	public boolean isDateTimeField;
}
