package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.exceptions.MessageWrapperException;

public interface IRuntimeBrowserConfigurationService {

    /**
     * Checked before create, so that only a service that applies to the selected browser
     * configuration is used.
     */
    boolean appliesFor(IRuntimeConfiguration runTimeConfiguration,
            ISelectedBrowserConfiguration selectedBrowserConfiguration);

    /**
     * Throws MessageWrapperException when the browser context cannot be created.
     */
    IRuntimeBrowserContext create(ISelectedBrowserConfiguration selectedBrowserConfiguration,
            IRuntimeConfiguration runTimeConfiguration, IConnectionDetails connectionDetails,
            String resultsPath, String resultsName, int sessionID, int resultsOffset,
            boolean supportsTimeouts, boolean supportsTimeouts2, boolean forceActive)
            throws MessageWrapperException;

    void close(IRuntimeConfiguration runTimeConfiguration,
            IRuntimeBrowserContext runTimeBrowserContext);
}
