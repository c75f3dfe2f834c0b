/*
 * Activable block locator strategy for tabs that adds a list of header locators, which can be
 * replaced whole, found by id or appended singly.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IStrategyLocator;

import java.util.List;

public interface ITabLocatorStrategy extends IActivableBlockLocatorStrategy
{
	List<IStrategyLocator> getHeaderLocators();

	void setHeaderLocators(List<IStrategyLocator> headerLocators);

	IStrategyLocator getHeaderLocator(String id);

	void addHeaderLocator(IStrategyLocator headerLocator);
}
