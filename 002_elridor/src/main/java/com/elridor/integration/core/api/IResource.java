/*
 * Common contract for local and remote items: identifiers, display title, type, change status and
 * stored state.
 */
package com.elridor.integration.core.api;

import com.elridor.core.model.base.api.IHasName;

public interface IResource extends IHasName {
    String getId();

    void setId(String id);

    String getKey();

    void setKey(String key);

    String getTitle();

    void setTitle(String title);

    ResourceType getResourceType();

    void setResourceType(ResourceType type);

    ResourceChangeStatus getResourceChangeStatus();

    void setResourceChangeStatus(ResourceChangeStatus status);

    IResourceState getResourceState();

    void setResourceState(IResourceState resourceState);

    /**
     * The local test-file builder stores the loaded test case here, or null if loading failed.
     */
    Object getCachedInstance();

    void setCachedInstance(Object cachedInstance);
}
