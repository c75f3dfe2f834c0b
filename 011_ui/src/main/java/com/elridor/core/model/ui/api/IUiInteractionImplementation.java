/*
 * Carries out one named interaction on an already located WebElement, given context, target,
 * locator, facet, value and API arguments, and reports a boolean outcome.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IValue;

import java.util.Map;

import org.openqa.selenium.WebElement;

public interface IUiInteractionImplementation {
	boolean performInteraction(IUiLocatorResolutionContext locatorResolutionContext, IUiTargetValue target, IUiLocatorValue locator, String interaction, WebElement webElement, UiFacet facet, String value, Map<String, IValue> apiArguments);
}
