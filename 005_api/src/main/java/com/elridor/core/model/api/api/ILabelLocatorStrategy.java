/*
 * Page strategy that adds a list of control locators, managed like the inherited label locators,
 * and declares its own portable tag.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IStrategyLocator;

import java.util.List;

public interface ILabelLocatorStrategy extends IPageStrategy
{
	String PORTABLE_TAG = "labelLocatorStrategy";
	
	List<IStrategyLocator> getControlLocators();

	void setControlLocators(List<IStrategyLocator> controlLocators);

	IStrategyLocator getControlLocator(String id);

	void addControlLocator(IStrategyLocator controlLocator);
}
