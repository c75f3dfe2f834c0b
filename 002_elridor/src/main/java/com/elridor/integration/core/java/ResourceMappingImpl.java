/*
 * A mutable record that links one local resource key to one remote resource key and says how the
 * two were matched. ResourceMappingStoreImpl creates, edits and looks these records up.
 * fromPortable and toPortable move the three fields to and from a portable serializer as
 * attributes with field ids 1 to 3, so the same id and name must be used on both sides.
 */
package com.elridor.integration.core.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.integration.core.api.IResourceMapping;
import com.elridor.integration.core.api.ResourceMatchType;

public class ResourceMappingImpl implements IResourceMapping
{
    private String localResourceKey;
    private String remoteResourceKey;
    private ResourceMatchType resourceMatchType;

    /**
     * Leaves every field null until the setters or fromPortable fill them.
     */
    public ResourceMappingImpl()
    {
        
    }
    
    public ResourceMappingImpl(String localResourceKey, 
                               String remoteResourceKey, 
                               ResourceMatchType resourceMatchType)
    {
        this.localResourceKey = localResourceKey;
        this.remoteResourceKey = remoteResourceKey;
        this.resourceMatchType = resourceMatchType;
    }

    @Override
    public String getLocalResourceKey()
    {
        return localResourceKey;
    }

    @Override
    public void setLocalResourceKey(String localResourceKey)
    {
        this.localResourceKey = localResourceKey;
    }

    @Override
    public String getRemoteResourceKey()
    {
        return remoteResourceKey;
    }

    @Override
    public void setRemoteResourceKey(String remoteResourceKey)
    {
        this.remoteResourceKey = remoteResourceKey;
    }

    @Override
    public ResourceMatchType getResourceMatchType()
    {
        return resourceMatchType;
    }

    @Override
    public void setResourceMatchType(ResourceMatchType resourceMatchType)
    {
        this.resourceMatchType = resourceMatchType;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer)
    {
        localResourceKey = serializer.getString(1, "local", IPortable.FieldPlacement.AsAttribute, null);
        remoteResourceKey = serializer.getString(2, "remote", IPortable.FieldPlacement.AsAttribute, null);
        // When the attribute is absent, the fallback passed is STRUCTURAL's name. valueOf throws
        // IllegalArgumentException if the stored text is not the exact name of a ResourceMatchType
        // constant.
        resourceMatchType = ResourceMatchType.valueOf(serializer.getString(3, "matchType", IPortable.FieldPlacement.AsAttribute, ResourceMatchType.STRUCTURAL.name()));

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer)
    {
        serializer.put(localResourceKey, 1, "local", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(remoteResourceKey, 2, "remote", IPortable.FieldPlacement.AsAttribute, null);
        // The match type is written by name so that valueOf in fromPortable can read it back. A
        // null match type makes name() throw a NullPointerException, for example on an instance
        // built with the no-argument constructor and never filled.
        serializer.put(resourceMatchType.name(), 3, "matchType", IPortable.FieldPlacement.AsAttribute, ResourceMatchType.STRUCTURAL.name());
    }

}
