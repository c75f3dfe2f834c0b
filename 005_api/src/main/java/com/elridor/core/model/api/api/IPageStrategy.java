/*
 * Base contract for page locator strategies: a portable, named and titled element owned by a
 * technical element. It carries a priority, a PageStrategyType, modification and hot swap times in
 * UTC, and a list of label locators. The block, label and tab strategies build on it.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IStrategyLocator;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IPageStrategy extends IHasId, IHasName, IHasTitle, IPortable
{
	IIdentifier getOwningTecId();

	void setOwningTecId(IIdentifier owningTec);

	long getLastModifiedUtc();

	void setLastModifiedUtc(long modifiedTime);

	long getLastHotSwapUtc();

	void setLastHotSwapUtc(long lastHotSwapUtc);

	/**
	 * Priority is a plain int, and the ordering it implies is left to implementations.
	 */
	int getPriority();

	void setPriority(int priority);

	PageStrategyType getStrategyType();

	void setStrategyType(PageStrategyType strategyType);

	List<IStrategyLocator> getLabelLocators();

	void setLabelLocators(List<IStrategyLocator> labelLocators);

	/**
	 * Gives a single-locator lookup by id alongside whole-list access and appending.
	 */
	IStrategyLocator getLabelLocator(String id);

	void addLabelLocator(IStrategyLocator labelLocator);
}
