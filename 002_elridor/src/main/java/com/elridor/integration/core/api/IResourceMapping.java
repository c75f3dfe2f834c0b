/*
 * Portable record that pairs a remote resource key with a local one and records how the two were
 * matched.
 */
package com.elridor.integration.core.api;

import com.elridor.core.serialization.api.IPortable;

public interface IResourceMapping extends IPortable {
    /**
     * Element tag used for this record when it is serialized.
     */
    String PORTABLE_TAG = "resourceMapping";

    String getRemoteResourceKey();

    void setRemoteResourceKey(String remoteResourceKey);

    String getLocalResourceKey();

    void setLocalResourceKey(String localResourceKey);

    ResourceMatchType getResourceMatchType();

    void setResourceMatchType(ResourceMatchType resourceMatchType);
}
