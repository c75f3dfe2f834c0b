/*
 * Abstract base for a checkbox control that holds a Selenium WebDriver and the checkbox's
 * WebElement. Subclasses supply how to read the checked state, toggle it and judge read-only. The
 * set, check and uncheck operations first read the current state and call toggleValue only when it
 * differs from the target, so repeating them does nothing. getAttributes gathers six state flags
 * from the stored element into a named value list, and getValue reports the checked state as
 * "true" or "false". The column and interaction methods return null or false, or do nothing.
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
import com.elridor.core.model.ui.api.IUiAttributeAssertion;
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

public abstract class CheckboxPageControl implements IHasWebElement, IWebElementValueAccessor,
		IWebElementAttributeAccessor {
	/**
	 * Read only by getInView.
	 */
	private IRuntimeConfiguration runtimeConfiguration;
	private WebDriver webDriver;
	private WebElement webElement;

	/**
	 * No code in this class assigns the logger; getLogger returns whatever the field holds.
	 */
	@TestLogger
	private Logger logger;

	/**
	 * The constructor stores the Selenium WebDriver unwrapped from the ProvarSeleniumDriver, not
	 * the wrapper itself.
	 */
	public CheckboxPageControl(IRuntimeConfiguration runtimeConfiguration, ProvarSeleniumDriver webDriver,
			WebElement webElement) {
		this.runtimeConfiguration = runtimeConfiguration;
		this.webDriver = webDriver.getWebDriver();
		this.webElement = webElement;
	}

	/**
	 * At most one toggle happens. If the box is checked, set(true) does nothing and set(false)
	 * calls toggleValue once, which relies on toggleValue actually flipping the state.
	 */
	@PageOperation(title = "Set", apiCallTitleExpression = "Set the {locatorDescr} to {value}")
	public void set(boolean value) {
		if (isChecked(webElement) != value) {
			toggleValue(webElement);
		}
	}

	/**
	 * check and uncheck are one-sided forms of set, and each toggles only from the opposite state.
	 */
	@PageOperation(title = "Check")
	public void check() {
		if (!isChecked(webElement)) {
			toggleValue(webElement);
		}
	}

	@PageOperation(title = "Uncheck")
	public void uncheck() {
		if (isChecked(webElement)) {
			toggleValue(webElement);
		}
	}

	/**
	 * Subclasses decide how a checked box is detected and clicked for their markup, and the
	 * operations above depend on these two staying consistent.
	 */
	public abstract boolean isChecked(WebElement element);

	public abstract void toggleValue(WebElement element);

	/**
	 * Unlike disabled and visible, which come straight from the WebElement, read-only status has
	 * no generic test here and is left to subclasses.
	 */
	public abstract boolean isReadOnly(WebElement element, UiFacet facet);

	public boolean isDisabled(WebElement element, UiFacet facet) {
		return !element.isEnabled();
	}

	public boolean isVisible(WebElement element, UiFacet facet) {
		return element.isDisplayed();
	}

	/**
	 * Uses the stored driver, so a later setWebDriver changes which driver the focus check
	 * queries.
	 */
	public boolean isFocused(WebElement element, UiFacet facet) {
		return SeleniumSupport.isFocused(webDriver, element);
	}

	public Object getInView(WebElement element, UiFacet facet) {
		return SeleniumSupport.getInView(runtimeConfiguration, webDriver, element);
	}

	/**
	 * No validation message is reported, so the "message" attribute is always null.
	 */
	public String getMessage(WebElement element, UiFacet facet) {
		return null;
	}

	public WebDriver getWebDriver() {
		return webDriver;
	}

	public void setWebDriver(WebDriver webDriver) {
		this.webDriver = webDriver;
	}

	@Override
	public WebElement getWebElement() {
		return webElement;
	}

	/**
	 * autoWait is ignored, and the stored element is returned at once.
	 */
	@Override
	public WebElement getWebElement(boolean autoWait) {
		return webElement;
	}

	@Override
	public void setWebElement(WebElement webElement) {
		this.webElement = webElement;
	}

	public Logger getLogger() {
		return this.logger;
	}

	/**
	 * All the parameters except facet are ignored. The six flags always come from the stored
	 * webElement in the order disabled, visible, readOnly, focused, inView, message, whatever the
	 * requested attributes list contains.
	 */
	@Override
	public INamedValueListValue getAttributes(IRuntimeConfiguration runtimeConfiguration,
			IRuntimeConnection runtimeConnection, Object driver, Object element, String sourceElementName,
			UiFacet facet, List<IUiAttributeAssertion> attributes) {
		INamedValueListValue result = ValueFactory.makeNamedValueListValue();
		result.addNamedValue(ValueFactory.makeNamedValue("disabled",
				ValueFactory.makeValue(isDisabled(webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("visible",
				ValueFactory.makeValue(isVisible(webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("readOnly",
				ValueFactory.makeValue(isReadOnly(webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("focused",
				ValueFactory.makeValue(isFocused(webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("inView", ValueFactory.makeValue(getInView(webElement, facet))));
		result.addNamedValue(ValueFactory.makeNamedValue("message",
				ValueFactory.makeValue(getMessage(webElement, facet))));
		return result;
	}

	@Override
	public INamedValueListValue getColumnAttributes(IRuntimeConfiguration runtimeConfiguration,
			IRuntimeConnection runtimeConnection, Object driver, Object element, IUiLocatorValue columnIdentifier,
			String sourceElementName, UiFacet facet, List<String> attributes) {
		return null;
	}

	/**
	 * Unlike getAttributes, this uses the element argument, which must be a WebElement or the cast
	 * throws ClassCastException.
	 */
	@Override
	public String getValue(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection,
			Object driver, Object element, String sourceElementName, UiFacet facet) {
		return isChecked((WebElement) element) ? "true" : "false";
	}

	@Override
	public IValueListValue getColumnValues(IRuntimeConfiguration runtimeConfiguration,
			IRuntimeConnection runtimeConnection, Object driver, Object element, IUiLocatorValue columnIdentifier,
			String sourceElementName, UiFacet facet, List<String> attributes) {
		return null;
	}

	/**
	 * Always false, so no named interaction is offered and doInteraction below does nothing.
	 */
	@Override
	public boolean supportsInteraction(IRuntimeConfiguration runtimeConfiguration, String interactionName) {
		return false;
	}

	@Override
	public void doInteraction(IRuntimeConfiguration runtimeConfiguration, Object driver, Object element,
			String soureElementName, IUiInteractionValue interaction, UiFacet facet, Object dragSource, boolean ctrl,
			boolean shift) throws Exception {
	}

}
