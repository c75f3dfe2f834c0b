/*
 * Page strategy for a named block that adds content locators, which can be replaced as a list,
 * found by id or appended one by one.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IStrategyLocator;

import java.util.List;

public interface IBlockLocatorStrategy extends IPageStrategy
{	
	List<IStrategyLocator> getContentLocators();

	void setContentLocators(List<IStrategyLocator> contentLocators);

	IStrategyLocator getContentLocator(String id);

	void addContentLocator(IStrategyLocator contentLocator);
	
	String getBlockName();

	void setBlockName(String blockName);
}
