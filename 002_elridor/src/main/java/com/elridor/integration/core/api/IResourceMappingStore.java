/*
 * Persists mappings between local and remote resource keys, and every call takes the runtime
 * configuration and execution context. Lookups accept either a resource or a raw key with a flag
 * naming its side. The add-or-update methods write one pairing together with its match type, given
 * as resources or as keys. underTransaction takes an executable to run against the store.
 */
package com.elridor.integration.core.api;

import com.elridor.core.model.base.api.IExecutable;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

public interface IResourceMappingStore {
    void underTransaction(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IExecutable executable);

    IResourceMapping getResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IResource resource);

    /**
     * isLocal says whether resourceKey is compared with the local key or the remote key of stored
     * mappings.
     */
    IResourceMapping getResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
            String resourceKey, boolean isLocal);

    IResourceMapping addOrUpdateResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
            ILocalResource localResource, IRemoteResource remoteResource, ResourceMatchType resourceMatchType);

    IResourceMapping addOrUpdateResourceMapping(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
            String localResourceKey, String remoteResourceKey, ResourceMatchType resourceMatchType);
}
