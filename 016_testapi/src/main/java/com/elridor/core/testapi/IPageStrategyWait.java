package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;

/**
 * Wait run for page-strategy blocks. The annotation is typed as Object, and waitType says which
 * PageStrategyWaitType the block is.
 */
public interface IPageStrategyWait {
    /**
     * Do the wait for a single block execution.
     *
     * @param waitAnnotation - The strategy annotation to execute.
     * @param waitType - the type of wait to execute
     * 
     * @return boolean - wait succeeded
     */
     boolean doWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, IRuntimeBrowserContext browserContext, Object searchContext, Object forWebDriver, Object waitAnnotation, PageStrategyWaitType waitType);
}
