/*
 * Callback told when a resource within a given node changes state.
 */
package com.elridor.integration.core.api;

public interface IResourceStateChangeListener {
    void resourceStateChanged(IResourceNode resourceNode, IResource resource);
}
