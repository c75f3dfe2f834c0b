/*
 * Mutable holder for the result of resolving a locator. It carries a page control object, element
 * locator, attribute accessor and interaction implementation, plus a flag saying whether
 * resolution moved to another target, with that target and locator. Every field starts as null or
 * false and is filled through setters after construction. Nothing links the flag to the delegated
 * target or locator, so callers must set them together.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.ui.api.IUiAttributeAccessor;
import com.elridor.core.model.ui.api.IUiInteractionImplementation;
import com.elridor.core.model.ui.api.IUiLocatorResolution;
import com.elridor.core.model.ui.api.IUiWebElementLocator;

/**
 * Implementation of {@link IUiLocatorResolution}
 */
public class UiLocatorResolutionImpl implements IUiLocatorResolution {
	
	/**
	 * Stored and returned as a plain Object, so callers cast it to the type they expect.
	 */
	private Object pageControlInstance;
	private IUiWebElementLocator webElementLocator;
	private IUiAttributeAccessor attributeAccessor;
	private IUiInteractionImplementation interactionImplementation;
	/**
	 * Defaults to false, and changing it neither sets nor clears delegatedTarget or
	 * delegatedLocator.
	 */
	private boolean delegatedToDifferentTarget;
	private IUiTargetValue delegatedTarget;
	private IUiLocatorValue delegatedLocator;
		
	@Override
	public IUiWebElementLocator getWebElementLocator() {
		return webElementLocator;
	}
	
	public void setWebElementLocator(IUiWebElementLocator webElementLocator) {
		this.webElementLocator = webElementLocator;
	}

	@Override
	public IUiAttributeAccessor getAttributeAccessor() {
		return attributeAccessor;
	}

	public void setAttributeAccessor(IUiAttributeAccessor attributeAccessor) {
		this.attributeAccessor = attributeAccessor;
	}

	@Override
	public IUiInteractionImplementation getInteractionImplementation() {
		return interactionImplementation;
	}

	public void setInteractionImplementation(
			IUiInteractionImplementation interactionImplementation) {
		this.interactionImplementation = interactionImplementation;
	}

	@Override
	public boolean isDelegatedToDifferentTarget() {
		return delegatedToDifferentTarget;
	}

	public void setDelegatedToDifferentTarget(boolean delegatedToDifferentTarget) {
		this.delegatedToDifferentTarget = delegatedToDifferentTarget;
	}

	@Override
	public IUiTargetValue getDelegatedTarget() {
		return delegatedTarget;
	}

	/**
	 * Unlike the other setters, this one and setDelegatedLocator are declared on the interface.
	 * Code holding only an IUiLocatorResolution can therefore redirect the target and locator, but
	 * not the other fields.
	 */
	@Override
	public void setDelegatedTarget(IUiTargetValue delegatedTarget) {
		this.delegatedTarget = delegatedTarget;
	}

	@Override
	public IUiLocatorValue getDelegatedLocator() {
		return delegatedLocator;
	}

	@Override
	public void setDelegatedLocator(IUiLocatorValue delegatedLocator) {
		this.delegatedLocator = delegatedLocator;
	}

	@Override
	public Object getPageControlInstance() {
		return pageControlInstance;
	}

	public void setPageControlInstance(Object pageControlInstance) {
		this.pageControlInstance = pageControlInstance;
	}

	
}
