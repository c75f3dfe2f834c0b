/*
 * Model value holding a resolved URL string directly rather than through AbstractUriBasedValue, so
 * it reports neither anchored nor reference. It round-trips through the portable serializer:
 * superclass fields first, then the URL as content field 21. toString gives the raw URL, which is
 * null until a constructor or fromPortable sets it.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * A fully resolved URL value.
 *
 */
public class UrlValueImpl extends AbstractValue implements IUrlValue {
    
    public static final String PORTABLE_TAG = "url";
    
    private String url;
    
    public UrlValueImpl() {
    }
    
    protected UrlValueImpl(String url) {
        this(url, -1, -1, ValueMutability.Immutable);
    }
    
    /**
     * Stores sequence numbers and mutability through AbstractValue setters; the one-argument form
     * passes -1, -1 and Immutable.
     */
    protected UrlValueImpl(String url, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        this.url = url;
        this.setCreatedUpdateSeq(createdUpdateSeq);
        this.setUpdatedUpdateSeq(updatedUpdateSeq);
        this.setValueMutability(valueMutability);
    }


    @Override
    public boolean isAnchored() {
        // Fully resolved
        return false;
    }


    @Override
    public boolean isReference() {
        return false;
    }


    @Override
    public String getUrl() {
        return url;
    }
    
    
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Reads the superclass fields before the URL, matching the write order in toPortable; id
        // 21, name and placement must agree on both sides.
        super.fromPortable(serializer);
        
        url = serializer.getString(21, "url", IPortable.FieldPlacement.AsContent, null);
        return this;
    }
    
    
    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        
        serializer.put(url, 21, "url", IPortable.FieldPlacement.AsContent, null);
    }
    
    @Override
    public String toString() {
        return url;
    }

}
