/*
 * Picks the locator resolver to use for a given context, target and locator.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;

public interface IUiLocatorResolverProvider {
	IUiLocatorResolver getLocatorResolver(IUiLocatorResolutionContext locatorResolutionContext, IUiTargetValue target, IUiLocatorValue locator);
}
