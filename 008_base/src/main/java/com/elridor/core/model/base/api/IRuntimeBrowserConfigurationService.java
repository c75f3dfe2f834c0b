/*
 * A pluggable service for browser sessions during a run. appliesFor checks whether the service
 * handles a given run and selected browser configuration. create builds a browser context from
 * connection details, a base URL, run and subsession ids and mode flags, and close ends that
 * context.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.exceptions.MessageWrapperException;

public interface IRuntimeBrowserConfigurationService {

    boolean appliesFor(IRuntimeConfiguration runTimeConfiguration,
            ISelectedBrowserConfiguration selectedBrowserConfiguration);

    /**
     * Reports failures as MessageWrapperException rather than returning null.
     */
    IRuntimeBrowserContext create(ISelectedBrowserConfiguration selectedBrowserConfiguration,
            IRuntimeConfiguration runTimeConfiguration, IConnectionDetails connectionDetails,
            String connectionResultName, String baseUrl, int runId, int subSessionId,
            boolean supportsTimeouts, boolean privateBrowsingMode, boolean disableTestAuthoringMode)
            throws MessageWrapperException;

    void close(IRuntimeConfiguration runTimeConfiguration,
            IRuntimeBrowserContext runTimeBrowserContext);
}
