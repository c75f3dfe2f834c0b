/*
 * A serializable snapshot of one resource: its key, content checksum, modification time, version
 * and checkout state. The getters and setters only store values. fromPortable and toPortable move
 * the five fields as attributes with field ids 1 to 5, which must stay paired between the two
 * methods.
 */
package com.elridor.integration.core.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.integration.core.api.IResourceState;

public class ResourceStateImpl implements IResourceState
{
    private String resourceKey;
    private String contentChecksum;
    /**
     * A primitive long, so it reads as 0 both when unset and when the attribute is absent.
     */
    private long modificationUtc;
    private String version;
    private String checkoutState;

    @Override
    public String getResourceKey()
    {
        return resourceKey;
    }

    @Override
    public void setResourceKey(String resourceKey)
    {
        this.resourceKey = resourceKey;
    }

    @Override
    public String getContentChecksum()
    {
        return contentChecksum;
    }

    @Override
    public void setContentChecksum(String contentChecksum)
    {
        this.contentChecksum = contentChecksum;
    }

    @Override
    public long getModificationUtc()
    {
        return modificationUtc;
    }

    @Override
    public void setModificationUtc(long modificationUtc)
    {
        this.modificationUtc = modificationUtc;
    }
    
    @Override
    public String getVersion()
    {
        return version;
    }

    @Override
    public void setVersion(String version)
    {
        this.version = version;
    }

    @Override
    public String getCheckoutState()
    {
        return checkoutState;
    }
    
    @Override
    public void setCheckoutState(String checkoutState)
    {
        this.checkoutState = checkoutState;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer)
    {
        resourceKey = serializer.getString(1, "key", IPortable.FieldPlacement.AsAttribute, null);
        contentChecksum = serializer.getString(2, "contentChecksum", IPortable.FieldPlacement.AsAttribute, null);
        // 0L is the fallback when the attribute is absent, which matches the fallback toPortable
        // passes.
        modificationUtc = serializer.getLong(3, "modificationUtc", IPortable.FieldPlacement.AsAttribute, 0L);
        version = serializer.getString(4, "version", IPortable.FieldPlacement.AsAttribute, null);
        checkoutState = serializer.getString(5, "checkoutState", IPortable.FieldPlacement.AsAttribute, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer)
    {
        serializer.put(resourceKey, 1, "key", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(contentChecksum, 2, "contentChecksum", IPortable.FieldPlacement.AsAttribute, null);
        // The time is boxed so that it and its fallback of 0 go through the same object-valued put
        // as the string fields.
        serializer.put(Long.valueOf(modificationUtc), 3, "modificationUtc", IPortable.FieldPlacement.AsAttribute, Long.valueOf(0L));
        serializer.put(version, 4, "version", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(checkoutState, 5, "checkoutState", IPortable.FieldPlacement.AsAttribute, null);
    }

}
