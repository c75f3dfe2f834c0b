/*
 * Tree node used during synchronisation. It wraps one resource and, optionally, the resource it is
 * mapped to on the other side, along with the match type. It also holds links to a parent and
 * children. Nodes carry a change status, any failure met while building or processing, and a list
 * of action ids. The shown helpers build test-file nodes as leaves and folder nodes as non-leaves.
 */
package com.elridor.integration.core.api;

import java.util.List;

public interface IResourceNode {
    IResource getResource();

    void setResource(IResource resource);

    IResource getMappedResource();

    void setMappedResource(IResource mappedResource);

    ResourceMatchType getResourceMatchType();

    void setResourceMatchType(ResourceMatchType resourceMatchType);

    IResourceNode getParent();

    void setParent(IResourceNode parent);

    List<IResourceNode> getChildren();

    void setChildren(List<IResourceNode> children);

    void addChild(IResourceNode node);

    void removeChild(IResourceNode node);

    boolean isLeafNode();

    void setLeafNode(boolean leafNode);

    boolean isA(ResourceType... resourceTypes);

    IResourceFailure getResourceFailure();

    void setResourceFailure(IResourceFailure resourceFailure);

    ResourceChangeStatus getResourceChangeStatus();

    void setResourceChangeStatus(ResourceChangeStatus resourceChangeStatus);

    List<String> getResourceActionIds();

    void setResourceActionIds(List<String> resourceActionIds);

    void addResourceActionId(String resourceActionId);
}
