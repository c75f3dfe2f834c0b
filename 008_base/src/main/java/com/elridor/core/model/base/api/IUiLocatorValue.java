package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * A UI locator for a web driver element. 
 *
 */
public interface IUiLocatorValue extends IValue, IHasUriString, IPortable {
	
	/**
	 * Portable form tag for UI locators; keep it stable for stored values.
	 */
	String PORTABLE_TAG="uiLocator";
	
}
