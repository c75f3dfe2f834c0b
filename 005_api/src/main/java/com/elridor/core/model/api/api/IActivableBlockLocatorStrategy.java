/*
 * Extends the block locator strategy with a list of activator locators that can be replaced whole,
 * looked up by id, or appended one at a time.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IStrategyLocator;

import java.util.List;

public interface IActivableBlockLocatorStrategy extends IBlockLocatorStrategy
{
	List<IStrategyLocator> getActivatorLocators();

	void setActivatorLocators(List<IStrategyLocator> activatorLocators);

	IStrategyLocator getActivatorLocator(String id);

	void addActivatorLocator(IStrategyLocator activatorLocator);
}
