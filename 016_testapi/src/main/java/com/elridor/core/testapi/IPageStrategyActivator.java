package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.PageStrategyType;

/**
 * Gate for page-strategy blocks. Each call covers one block execution, for the strategy picked by
 * name and type.
 */
public interface IPageStrategyActivator {
    /**
     * Activate the strategy for a single block execution.
     * 
     * @param forFieldValue - the field object the activator is applied on (or the search context)
     * @param strategyName - the name of the strategy to execute
     * @param strategyType - the type of the strategy to execute
     * 
     * @return boolean - Should the block code execute
     */
	 boolean doActivateBlock(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, IRuntimeBrowserContext browserContext, Object searchContext
			, Object forFieldValue, String strategyName, PageStrategyType strategyType);

}
