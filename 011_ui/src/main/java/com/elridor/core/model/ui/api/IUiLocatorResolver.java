/*
 * A named resolution strategy: acceptLocator tells whether it handles a given target and locator,
 * and resolveLocator turns them into an IUiLocatorResolution for a named interaction.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IValue;

import java.util.Map;

public interface IUiLocatorResolver {
	String getName();
	
	boolean acceptLocator(IUiLocatorResolutionContext locatorResolutionContext, IUiTargetValue target, IUiLocatorValue locator);
	
	IUiLocatorResolution resolveLocator(IUiLocatorResolutionContext locatorResolutionContext, IUiTargetValue target, IUiLocatorValue locator, String interaction, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments);
}
