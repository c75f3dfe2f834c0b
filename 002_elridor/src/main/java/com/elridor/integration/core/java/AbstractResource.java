/*
 * Implements the IResource getters and setters for the state shared by every resource: id and key,
 * title and name, type, change status, a state object and a cached instance. Nothing is checked or
 * derived. Each setter stores its argument as it is, null included, and each getter returns it
 * unchanged.
 */
package com.elridor.integration.core.java;

import com.elridor.integration.core.api.IResource;
import com.elridor.integration.core.api.IResourceState;
import com.elridor.integration.core.api.ResourceChangeStatus;
import com.elridor.integration.core.api.ResourceType;

/**
 * State shared by local and remote resources.
 */
public abstract class AbstractResource implements IResource
{
    /**
     * Null until setId is called; no field here has a default value.
     */
    private String id;
    private String key;
    private String title;
    private String name;
    private ResourceType resourceType;
    /**
     * Null until set; this class never moves it from one status to another.
     */
    private ResourceChangeStatus resourceChangeStatus;
    private IResourceState resourceState;
    /**
     * Any object kept with the resource. This class neither creates it nor clears it.
     */
    private Object cachedInstance;

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public void setKey(String key)
    {
        this.key = key;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public ResourceType getResourceType()
    {
        return resourceType;
    }

    @Override
    public void setResourceType(ResourceType resourceType)
    {
        this.resourceType = resourceType;
    }

    @Override
    public ResourceChangeStatus getResourceChangeStatus()
    {
        return resourceChangeStatus;
    }

    @Override
    public void setResourceChangeStatus(ResourceChangeStatus resourceChangeStatus)
    {
        this.resourceChangeStatus = resourceChangeStatus;
    }

    @Override
    public IResourceState getResourceState()
    {
        return resourceState;
    }

    @Override
    public void setResourceState(IResourceState resourceState)
    {
        this.resourceState = resourceState;
    }

    @Override
    public Object getCachedInstance()
    {
        return cachedInstance;
    }

    @Override
    public void setCachedInstance(Object cachedInstance)
    {
        this.cachedInstance = cachedInstance;
    }
}
