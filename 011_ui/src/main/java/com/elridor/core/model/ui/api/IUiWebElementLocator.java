/*
 * Finds web elements for a target and locator. getWebElementContainer is the one abstract method,
 * taking a timeout and returning element holders; both getWebElements defaults return null unless
 * an implementation overrides them.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IValue;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebElement;

public interface IUiWebElementLocator {
	List<IHasWebElement> getWebElementContainer(IUiLocatorResolutionContext locatorResolutionContext, IUiTargetValue target, IUiLocatorValue locator, int timeout, Map<String, IValue> apiArguments);

	default List<WebElement> getWebElements(IUiLocatorResolutionContext locatorResolutionContext, IUiTargetValue target, IUiLocatorValue locator, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		return null;
	}

	/**
	 * Overload that adds a field value argument for implementations that need it.
	 */
	default List<WebElement> getWebElements(IUiLocatorResolutionContext locatorResolutionContext, IUiTargetValue target, IUiLocatorValue locator, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments, Object fieldValue) {
		return null;
	}
}
