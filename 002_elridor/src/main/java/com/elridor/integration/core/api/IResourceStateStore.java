/*
 * Persists per-resource state records. A read looks up the record for one resource, and an update
 * writes every field for a resource key and returns the resulting record.
 */
package com.elridor.integration.core.api;

import com.elridor.core.model.base.api.IExecutable;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

public interface IResourceStateStore {
    /**
     * Takes an executable to run against the store, matching the mapping store's method.
     */
    void underTransaction(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IExecutable executable);

    IResourceState getResourceState(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IResource resource);

    IResourceState updateResourceState(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
            String resourceKey, String contentChecksum, long modificationUtc, String version, String checkoutState);
}
