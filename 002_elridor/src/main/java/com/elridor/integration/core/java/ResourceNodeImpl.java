/*
 * A node in a tree of resources. Each node pairs a resource with its mapped counterpart, match
 * type, failure, change status and the ids of actions recorded against it. Parent and child links
 * are plain fields. addChild sets the child's parent link, while setChildren and removeChild leave
 * the parent links of the children unchanged. The child and action-id lists stay null until
 * something is added or set, so callers of the getters must handle null. isA tests the node's
 * resource type against a set of types.
 */
package com.elridor.integration.core.java;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.integration.core.api.IResource;
import com.elridor.integration.core.api.IResourceFailure;
import com.elridor.integration.core.api.IResourceNode;
import com.elridor.integration.core.api.ResourceChangeStatus;
import com.elridor.integration.core.api.ResourceMatchType;
import com.elridor.integration.core.api.ResourceType;

import java.util.ArrayList;
import java.util.List;

public class ResourceNodeImpl implements IResourceNode
{
    private IResource resource;
    private IResource mappedResource;
    private ResourceMatchType resourceMatchType;
    private IResourceNode parent;
    private List<IResourceNode> children;
    /**
     * This is a stored flag set by callers. It is not derived from whether children exist.
     */
    private boolean leafNode;
    private IResourceFailure resourceFailure;
    private ResourceChangeStatus resourceChangeStatus;
    private List<String> resourceActionIds;
    
    public IResource getResource()
    {
        return resource;
    }

    public void setResource(IResource resource)
    {
        this.resource = resource;
    }

    public IResource getMappedResource()
    {
        return mappedResource;
    }

    public void setMappedResource(IResource mappedResource)
    {
        this.mappedResource = mappedResource;
    }

    public ResourceMatchType getResourceMatchType()
    {
        return resourceMatchType;
    }

    public void setResourceMatchType(ResourceMatchType resourceMatchType)
    {
        this.resourceMatchType = resourceMatchType;
    }
    
    public boolean isLeafNode()
    {
        return leafNode;
    }

    public void setLeafNode(boolean leafNode)
    {
        this.leafNode = leafNode;
    }
    
    public IResourceNode getParent()
    {
        return parent;
    }

    public void setParent(IResourceNode parent)
    {
        this.parent = parent;
    }

    /**
     * Returns the live list, or null if no child has been added or set.
     */
    public List<IResourceNode> getChildren()
    {
        return children;
    }

    /**
     * Replaces the list as given and does not set each child's parent to this node.
     */
    public void setChildren(List<IResourceNode> children)
    {
        this.children = children;
    }
    
    public void addChild(IResourceNode childNode)
    {
        // The list is created on first use, so a node with no children keeps a null list.
        if (children == null)
        {
            children = new ArrayList<IResourceNode>();
        }
        children.add(childNode);
        // Linking both directions here keeps getParent consistent for children added through this
        // method.
        childNode.setParent(this);
    }
    
    public void removeChild(IResourceNode childNode)
    {
        if (children == null)
        {
            return;
        }
        // Removal uses the list's equals-based remove, and the removed child keeps its parent
        // link.
        children.remove(childNode);
    }
    
    public IResourceFailure getResourceFailure()
    {
        return resourceFailure;
    }

    public void setResourceFailure(IResourceFailure resourceFailure)
    {
        this.resourceFailure = resourceFailure;
    }

    public ResourceChangeStatus getResourceChangeStatus()
    {
        return resourceChangeStatus;
    }

    public void setResourceChangeStatus(ResourceChangeStatus resourceChangeStatus)
    {
        this.resourceChangeStatus = resourceChangeStatus;
    }

    public List<String> getResourceActionIds()
    {
        return resourceActionIds;
    }

    public void setResourceActionIds(List<String> resourceActionIds)
    {
        this.resourceActionIds = resourceActionIds;
    }
    
    public void addResourceActionId(String resourceActionId)
    {
        // Created lazily like children. Duplicates are kept, so the same id can appear more than
        // once.
        if (resourceActionIds == null)
        {
            resourceActionIds = new ArrayList<String>();
        }
        resourceActionIds.add(resourceActionId);
    }

    /**
     * Returns true when the resource's type equals, by ==, any of the given types. It returns
     * false when there is no resource or no type is given; for example, isA() with no arguments is
     * false.
     */
    public boolean isA(ResourceType... resourceTypes)
    {
        if (resource == null ||
            CollectionSupport.isNullOrEmpty(resourceTypes))
        {
            return false;
        }
        
        for(ResourceType resourceType : resourceTypes)
        {
            if (resourceType == resource.getResourceType())
            {
                return true;
            }
        }
        return false;
    }

}
