/*
 * A value holding an index, which is itself an IValue, and a flag saying whether counting starts
 * at one instead of zero. Constructors without a flag use zero-based counting. Constructors
 * without sequence numbers pass -1 for both, together with Immutable mutability, to the
 * AbstractValue setters. Serialization handles AbstractValue's fields first, then the index value
 * under id 20 as an element, with the names "index" and "value" passed to the serializer. The
 * value is never anchored and never a reference.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValueIndex;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

/**
 * Basic implementation of the IVariableValueIndex interface
 *
 */
public class VariableValueIndex extends AbstractValue implements IVariableValueIndex {

    public static final String PORTABLE_TAG = "index";
    /**
     * Null after the no-argument constructor until fromPortable reads it.
     */
    private IValue indexValue;
    /**
     * Starts false; only the constructors change it.
     */
    private boolean oneBased = false;

    /**
     * Constructor for VariableValueIndex
     */
    public VariableValueIndex() {
        super();
    }

    public VariableValueIndex(IValue indexValue) {
        this(indexValue, false, -1, -1, ValueMutability.Immutable);
    }

    public VariableValueIndex(IValue indexValue, boolean oneBased) {
        this(indexValue, oneBased, -1, -1, ValueMutability.Immutable);
    }

    /**
     * Keeps zero-based counting while still taking explicit sequence numbers and mutability.
     */
    public VariableValueIndex(IValue indexValue, int createdUpdateSeq, int updatedUpdateSeq,
            ValueMutability valueMutability) {
        this(indexValue, false, createdUpdateSeq, updatedUpdateSeq, valueMutability);
    }

    /**
     * Every other argument-taking constructor delegates here, so this is the single place where
     * fields and inherited settings are assigned.
     */
    public VariableValueIndex(IValue indexValue, boolean oneBased, int createdUpdateSeq, int updatedUpdateSeq,
            ValueMutability valueMutability) {
        super();
        this.indexValue = indexValue;
        this.oneBased = oneBased;
        this.setCreatedUpdateSeq(createdUpdateSeq);
        this.setUpdatedUpdateSeq(updatedUpdateSeq);
        this.setValueMutability(valueMutability);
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
    public IValue getIndexValue() {
        return this.indexValue;
    }

    @Override
    public boolean isOneBased() {
        return this.oneBased;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The inherited fields are read before the index, the same order toPortable writes them
        // in.
        super.fromPortable(serializer);
        this.indexValue = (IValue) serializer.getPortable(20, "index", "value", IPortable.FieldPlacement.AsElement,
                null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        // Passes the same id and both names that fromPortable reads with; changing one side alone
        // would break round-tripping.
        serializer.put(this.indexValue, 20, "index", "value", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
