package com.elridor.integration.core.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.integration.core.java.LocalResourceImpl;
import com.elridor.integration.core.java.RemoteResourceImpl;
import com.elridor.integration.core.java.ResourceFailureImpl;
import com.elridor.integration.core.java.ResourceMappingImpl;
import com.elridor.integration.core.java.ResourceMappingStoreImpl;
import com.elridor.integration.core.java.ResourceNodeImpl;
import com.elridor.integration.core.java.ResourceStateImpl;
import com.elridor.integration.core.java.ResourceStateStoreImpl;
import com.elridor.integration.core.java.ResourceSynchronisationResultImpl;

/**
 * Static factory for the integration model. Every make call returns a new instance and the store
 * getters build a new store each time.
 */
public class IntegrationModelFactory {

    /**
     * This is a utility class, hence constructor to prevent instantiation, static methods used instead.
     */
    private IntegrationModelFactory() {
        // Throws even if the constructor is reached through reflection.
        throw new IllegalStateException("This is a utility class and cannot be instantiated");
    }

    /**
     * Get an IResourceMappingStore to access the resource mappings persisted within the given connection details.
     *
     * @param runtimeConfiguration The runtime configuration for the request.
     * @param connectionDetails    The details for the connection store.
     * @return The store.
     */
    public static IResourceMappingStore getResourceMappingStore(IRuntimeConfiguration runtimeConfiguration,
            IConnectionDetails connectionDetails) {
        // A new store is built on every call and nothing is cached here.
        return new ResourceMappingStoreImpl(runtimeConfiguration, connectionDetails);
    }

    /**
     * Get an IResourceStateStore to access the resource state details persisted within the given connection details.
     *
     * @param runtimeConfiguration The runtime configuration for the request.
     * @param connectionDetails    The details for the connection store.
     * @return The store.
     */
    public static IResourceStateStore getResourceStateStore(IRuntimeConfiguration runtimeConfiguration,
            IConnectionDetails connectionDetails) {
        return new ResourceStateStoreImpl(runtimeConfiguration, connectionDetails);
    }

    /**
     * Create a new, empty ILocalResource instance.
     *
     * @return A new, empty ILocalResource instance.
     */
    public static ILocalResource makeLocalResource() {
        return new LocalResourceImpl();
    }

    /**
     * Create a new, empty IRemoteResource instance.
     *
     * @return A new, empty IRemoteResource instance.
     */
    public static IRemoteResource makeRemoteResource() {
        return new RemoteResourceImpl();
    }

    /**
     * Create a new, empty IResourceNode instance.
     *
     * @return A new, empty IResourceNode instance.
     */
    public static IResourceNode makeResourceNode() {
        return new ResourceNodeImpl();
    }

    /**
     * Create a new, empty IResourceMapping instance.
     *
     * @return A new, empty IResourceMapping instance.
     */
    public static IResourceMapping makeResourceMapping() {
        return new ResourceMappingImpl();
    }

    /**
     * Create a new, empty IResourceState instance.
     *
     * @return A new, empty IResourceState instance.
     */
    public static IResourceState makeResourceState() {
        return new ResourceStateImpl();
    }

    /**
     * Create a new, empty IResourceSynchronisationResult instance.
     *
     * @return A new, empty IResourceSynchronisationResult instance.
     */
    public static IResourceSynchronisationResult makeResourceSynchronisationResult() {
        return new ResourceSynchronisationResultImpl();
    }

    /**
     * Unlike the other make methods, the failure is fully set up when it is created.
     */
    public static IResourceFailure makeResourceFailure(IResourceFailure.Process process, String message, Throwable cause) {
        return new ResourceFailureImpl(process, message, cause);
    }
}
