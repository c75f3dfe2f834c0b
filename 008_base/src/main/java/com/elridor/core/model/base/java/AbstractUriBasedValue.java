/*
 * A base for values identified by a URI string. It stores the string and reports itself as neither
 * anchored nor a reference. When the string changes it fires a property change. For serialisation
 * it adds the string as the "uri" attribute, at index 20, after AbstractValue's own portable
 * fields.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasUriString;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public abstract class AbstractUriBasedValue extends AbstractValue implements IHasUriString {
    public static final String PORTABLE_TAG = "urlTarget";

    private String uriString;

    public AbstractUriBasedValue() {
        super();
    }

    public AbstractUriBasedValue(String uri) {
        // With only a URI, both update sequences are -1 and the value is Immutable.
        this(uri, -1, -1, ValueMutability.Immutable);
    }

    public AbstractUriBasedValue(String uri, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        uriString = uri;
        setCreatedUpdateSeq(createdUpdateSeq);
        setUpdatedUpdateSeq(updatedUpdateSeq);
        setValueMutability(valueMutability);
    }

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public String getUriString() {
        return uriString;
    }

    @Override
    public void setUriString(String uri) {
        // Returns without firing when the value is unchanged, including when old and new are both
        // null. The old value is captured before assignment so listeners receive both old and new.
        if((uri == null && this.uriString == null) || (uri != null && uri.equals(this.uriString))) {
            return;
        }

        final String uriString = this.uriString;
        this.uriString = uri;
        firePropertyChange("uriString", uriString, uri);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The superclass runs first, so fields 0 to 9 load before field 20; toPortable keeps the
        // same order.
        super.fromPortable(serializer);
        uriString = serializer.getString(20, "uri", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(uriString, 20, "uri", IPortable.FieldPlacement.AsAttribute, null);
    }
}
