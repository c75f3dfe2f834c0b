/*
 * Result of resolving a locator: the page control instance plus the element locator, attribute
 * accessor and interaction implementation to use.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;

public interface IUiLocatorResolution {
	Object getPageControlInstance();
	
	IUiWebElementLocator getWebElementLocator();

	IUiAttributeAccessor getAttributeAccessor();
	
	IUiInteractionImplementation getInteractionImplementation();
	
	/**
	 * Paired with the delegated target and locator, which stay settable after resolution.
	 */
	boolean isDelegatedToDifferentTarget();

	IUiTargetValue getDelegatedTarget();
	IUiLocatorValue getDelegatedLocator();
	
	void setDelegatedTarget(IUiTargetValue target);
	void setDelegatedLocator(IUiLocatorValue locator);
}
