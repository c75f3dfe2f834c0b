/*
 * Supplies the shared behaviour for checkbox-like page controls, while each subclass decides how
 * to read the checked state (isChecked), flip it (toggleValue) and detect read-only (isReadOnly).
 * The Set, Check and Uncheck operations read the current state first and toggle only when it
 * differs from the target. The other attribute getters answer from Selenium's element state or
 * from SeleniumSupport, and getAttributes collects them into one named-value list. getValue
 * reports the checked state as text, and the table and interaction hooks are left as no-ops that
 * return null, false or nothing.
 */
package com.elridor.core.testapi.java;

import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.ui.api.IHasWebElement;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.model.ui.java.IWebElementAttributeAccessor;
import com.elridor.core.model.ui.java.IWebElementValueAccessor;
import com.elridor.core.model.ui.java.SeleniumSupport;
import com.elridor.core.testapi.ProvarSeleniumDriver;
import com.elridor.core.testapi.annotations.PageOperation;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.List;
import java.util.logging.Logger;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Common implementation for checkbox-like page controls.
 */
public abstract class CheckboxPageControl implements IHasWebElement, IWebElementValueAccessor, IWebElementAttributeAccessor {

	/**
	 * Kept only for getInView, which passes it to SeleniumSupport together with the driver.
	 */
	private IRuntimeConfiguration runtimeConfiguration;
	
	/**
	 * Taken from the wrapper driver at construction and used by isFocused and getInView;
	 * setWebDriver can replace it later.
	 */
	private WebDriver webDriver;
	
	/**
	 * The element that set, check, uncheck and getAttributes act on, whereas getValue uses the
	 * element passed to it.
	 */
	private WebElement webElement;

	/** Injected logger. */
	@TestLogger
	private Logger logger;
	
	/**
	 * provarDriver must not be null because its getWebDriver is called immediately; the logger
	 * field is not assigned here.
	 */
	public CheckboxPageControl(IRuntimeConfiguration runtimeConfiguration, ProvarSeleniumDriver provarDriver, WebElement webElement) {
		this.runtimeConfiguration = runtimeConfiguration;
		this.webDriver = provarDriver.getWebDriver();
		this.webElement = webElement;
	}

	// ***************************************************************
	// * Implement interactions
	// ***************************************************************

	@PageOperation(title="Set", apiCallTitleExpression="Set the {locatorDescr} to {value}")
	public void set(boolean value) {
		// State is read once and the control is toggled at most once, so setting the current value
		// makes no UI change: set(true) on a checked box does nothing, and set(false) on it
		// toggles once. This relies on toggleValue flipping the state exactly once.
		if (this.isChecked(webElement) != value) {
			toggleValue(webElement);
		}
	}
	
	@PageOperation(title="Check")
	public void check() {
		// Same read-then-toggle pattern as set(true), so calling check twice toggles only the
		// first time.
		if (!this.isChecked(webElement)) {
			toggleValue(webElement);
		}
	}
	
	@PageOperation(title="Uncheck")
	public void uncheck() {
		// Mirror of check: toggles only when the box is currently checked.
		if (this.isChecked(webElement)) {
			toggleValue(webElement);
		}
	}
	
	// ***************************************************************
	// * Methods for subclasses to implement
	// ***************************************************************

	/**
	 * Return whether the checkbox is checked.
	 * Assumes that any UI prerequisites (such as scrolling into view) have been implemented by the subclass.
	 * @param webElement		The element to query
	 */
	public abstract boolean isChecked(WebElement webElement);
	
	/**
	 * Toggle the checked value.
	 * Assumes that any UI prerequisites (such as scrolling into view, determining the correct toggle element) have been implemented by the subclass.
	 * @param webElement	The element being manipulated
	 */
	public abstract void toggleValue(WebElement webElement);

	/**
	 * Left abstract because read-only detection depends on the concrete control; getAttributes
	 * calls it for its "readOnly" entry.
	 */
	public abstract boolean isReadOnly(WebElement webElement, UiFacet facet);

	// ***************************************************************
	// * Implement attribute getters
	// ***************************************************************

	public boolean isDisabled(WebElement webElement, UiFacet facet) {
		// Disabled is the inverse of Selenium's isEnabled; this getter and the next three ignore
		// the facet argument.
		return !webElement.isEnabled();
	}

	public boolean isVisible(WebElement webElement, UiFacet facet) {
		return webElement.isDisplayed();
	}
	
	public boolean isFocused(WebElement webElement, UiFacet facet) {
		return SeleniumSupport.isFocused(webDriver, webElement);
	}

	public Object getInView(WebElement webElement, UiFacet facet) {
		return SeleniumSupport.getInView(runtimeConfiguration, webDriver, webElement);
	}

	public String getMessage(WebElement webElement, UiFacet facet) {
		// No message support, yet getAttributes still adds a "message" entry built from this null.
		return null;	// NO-OP
	}

	// ***************************************************************
	// * Getters and setters
	// ***************************************************************

	public WebDriver getWebDriver() {
		return webDriver;
	}

	public void setWebDriver(WebDriver webDriver) {
		this.webDriver = webDriver;
	}

	public WebElement getWebElement() {
		return webElement;
	}
	
	/**
	 * The nullOk flag is ignored and the stored element is returned either way, which may be null
	 * if none was set.
	 */
	@Override
	public WebElement getWebElement(boolean nullOk) {
		return webElement;
	}

	/**
	 * Swaps the element used by set, check, uncheck and getAttributes.
	 */
	public void setWebElement(WebElement webElement) {
		this.webElement = webElement;
	}

	public Logger getLogger() {
		return logger;
	}

	// ***************************************************************
	// * IWebElementAttributeAccessor implementation 
	// ***************************************************************
	
	public INamedValueListValue getAttributes(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection connection, Object webDriver, Object webElement, String methodName, UiFacet facet) {
		// Builds six entries in a fixed order: disabled, visible, readOnly, focused, inView and
		// message. The webDriver and webElement parameters are not used, because each getter
		// receives this.webElement, so the result describes the stored element even when a
		// different one is passed.
		INamedValueListValue result = ValueFactory.makeNamedValueListValue();
		result.addNamedValue(ValueFactory.makeNamedValue("disabled", ValueFactory.makeValue(isDisabled(this.webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("visible", ValueFactory.makeValue(isVisible(this.webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("readOnly", ValueFactory.makeValue(isReadOnly(this.webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("focused", ValueFactory.makeValue(isFocused(this.webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("inView", ValueFactory.makeValue(getInView(this.webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("message", ValueFactory.makeValue(getMessage(this.webElement, facet))));
		return result;
	}

	// ***************************************************************
	// * Column/attribute getters specific to Tables 
	// ***************************************************************

	public INamedValueListValue getColumnAttributes(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection connection, Object webDriver, Object webElement, IUiLocatorValue locatorValue, String interactionName, UiFacet facet, List<String> attributeNames) {
		// Column attributes apply only to table controls, so this control returns null.
		return null;	// NO-OP
	}

	// ***************************************************************
	// * Interaction getters and setters
	// ***************************************************************
	
	public String getValue(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection connection, Object webDriver, Object webElement, String methodName, UiFacet facet) {
		// Return the checked state as "true" or "false"
		return isChecked((WebElement)webElement) ? "true" : "false";	
	}

	public IValueListValue getColumnValues(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection connection, Object webDriver, Object webElement, IUiLocatorValue locatorValue, String interactionName, UiFacet facet, List<String> attributeNames) {
		// Column values are likewise not supported and come back as null.
		return null;	// NO-OP
	}
	
	public boolean supportsInteraction(IRuntimeConfiguration runtimeConfiguration, String methodName) {
		// Reports false for every method name, and doInteraction below has an empty body.
		return false;	// NO-OP
	}

	public void doInteraction(IRuntimeConfiguration runtimeConfiguration, Object webDriver, Object webElement, String methodName, IUiInteractionValue parameters, UiFacet facet, Object value, boolean blur, boolean pressEnter) throws Exception {
		// NO-OP
	}

}
