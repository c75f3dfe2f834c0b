package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasUriString;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.ValueMutability;

/**
 * Abstract super-type for all values which are described by a URI string.
 */
public abstract class AbstractUriBasedValue extends AbstractValue implements IHasUriString {

    public static final String PORTABLE_TAG = "uiTarget";

    /**
     * The Uri string that represents the value as entered.
     */
    private String uriString;

    /**
     * Leaves uriString and mutability null and both update sequences 0, for fromPortable to fill
     * in afterwards.
     */
    public AbstractUriBasedValue() {
        super();
    }

    /**
     * Constructs a new {@code AbstractUriBasedValue} from the given URI string.
     * <p>
     * The created and updated update sequences are {@code -1} and the mutability is {@code Immutable}.
     *
     * @param uri {@code String} representing a URI.
     */
    public AbstractUriBasedValue(String uri) {
        this(uri, -1, -1, ValueMutability.Immutable);
    }

    /**
     * Constructs a new {@code AbstractUriBasedValue} from the given URI, update sequences and
     * value mutability.
     *
     * @param uri         string to populate from.
     * @param created     update sequence used as the created value.
     * @param updated     update sequence used as the updated value.
     * @param valueMutability the mutability of the value.
     */
    public AbstractUriBasedValue(String uri, int created, int updated, ValueMutability valueMutability) {
        super();
        this.uriString = uri;
        setCreatedUpdateSeq(created);
        setUpdatedUpdateSeq(updated);
        setValueMutability(valueMutability);
    }

    /**
     * Returns false because a URI based value is not an anchored value.
     */
    @Override
    public boolean isAnchored() {
        return false;
    }

    /**
     * Returns false because a URI based value is not a reference.
     */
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
        // The old URI is captured before the assignment so the change event carries both the old
        // and the new value.
        String oldUri = this.uriString;
        uriString = uri;
        firePropertyChange("uriString", oldUri, uri);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        // Reads the base fields first, then the URI at index 20, which is clear of the base
        // indices 0–9. An absent URI reads as null.
        this.uriString = serializer.getString(20, "uri", FieldPlacement.AsAttribute, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        // Must mirror fromPortable exactly, with the same index, name and placement, or stored
        // URIs will not read back.
        serializer.put(uriString, 20, "uri", FieldPlacement.AsAttribute, null);
    }

}
