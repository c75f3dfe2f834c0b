/*
 * Portable snapshot of a resource's last recorded state, keyed by resource key, holding a content
 * checksum, a modification timestamp, a version and a checkout state string.
 */
package com.elridor.integration.core.api;

import com.elridor.core.serialization.api.IPortable;

public interface IResourceState extends IPortable {
    String PORTABLE_TAG = "resourceState";

    String getResourceKey();

    void setResourceKey(String resourceKey);

    String getContentChecksum();

    void setContentChecksum(String contentChecksum);

    long getModificationUtc();

    void setModificationUtc(long modificationUtc);

    String getVersion();

    void setVersion(String version);

    String getCheckoutState();

    void setCheckoutState(String checkoutStateCode);
}
