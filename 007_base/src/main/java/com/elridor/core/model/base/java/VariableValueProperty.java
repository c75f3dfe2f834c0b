/*
 * A value that names a property through another value, so the name itself can be an expression
 * rather than fixed text. The one-argument constructor passes -1 for both update sequence numbers
 * and Immutable mutability to the AbstractValue setters. Serialization handles AbstractValue's
 * fields first, then the property name under id 20 as an element, with the names "propertyName"
 * and "value" passed to the serializer. The value is never anchored and never a reference.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValueProperty;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

/**
 * Basic implementation of the IVariableValueProperty interface
 *
 */
public class VariableValueProperty extends AbstractValue implements IVariableValueProperty {

    public static final String PORTABLE_TAG = "property";
    /**
     * Typed as IValue rather than String; null after the no-argument constructor until
     * fromPortable reads it.
     */
    private IValue propertyName;

    /**
     * Constructor for VariableValueProperty
     */
    public VariableValueProperty() {
        super();
    }

    public VariableValueProperty(IValue propertyName) {
        this(propertyName, -1, -1, ValueMutability.Immutable);
    }

    /**
     * The sequence numbers and mutability are passed to the AbstractValue setters rather than
     * stored in this class.
     */
    public VariableValueProperty(IValue propertyName, int createdUpdateSeq, int updatedUpdateSeq,
            ValueMutability valueMutability) {
        super();
        this.propertyName = propertyName;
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
    public IValue getPropertyName() {
        return this.propertyName;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The inherited fields are read before the property name, the same order toPortable writes
        // them in.
        super.fromPortable(serializer);
        this.propertyName = (IValue) serializer.getPortable(20, "propertyName", "value",
                IPortable.FieldPlacement.AsElement, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        // Uses the same id and names that fromPortable reads with, so the two stay symmetric.
        serializer.put(this.propertyName, 20, "propertyName", "value", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
