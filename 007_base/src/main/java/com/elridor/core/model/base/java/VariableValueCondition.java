/*
 * A value that wraps another value as its condition. The one-argument constructor passes -1 for
 * both update sequence numbers and Immutable mutability to the AbstractValue setters.
 * Serialization handles the inherited fields through AbstractValue first, then the condition under
 * id 20 as an element. A "class" attribute is passed with it so that fromPortable can rebuild the
 * concrete IValue type. The value is never anchored and never a reference.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValueCondition;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

/**
 * Basic implementation of the IVariableValueCondition interface
 *
 */
public class VariableValueCondition extends AbstractValue implements IVariableValueCondition {

    public static final String PORTABLE_TAG = "conditionFilter";

    /**
     * Null after the no-argument constructor until fromPortable fills it.
     */
    private IValue condition;

    /**
     * Constructor for VariableValueCondition
     */
    public VariableValueCondition() {
        super();
    }

    public VariableValueCondition(IValue condition) {
        this(condition, -1, -1, ValueMutability.Immutable);
    }

    /**
     * The sequence numbers and mutability are passed to the AbstractValue setters rather than
     * stored here.
     */
    public VariableValueCondition(IValue condition, int createdUpdateSeq, int updatedUpdateSeq,
            ValueMutability valueMutability) {
        super();
        this.condition = condition;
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
    public IValue getCondition() {
        return this.condition;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The inherited fields are read before this class's field, the same order toPortable
        // writes them in.
        super.fromPortable(serializer);
        this.condition = (IValue) serializer.get(20, "condition", IPortable.FieldPlacement.AsElement, null, "class");
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(this.condition, 20, "condition", IPortable.FieldPlacement.AsElement, null, "class");
    }

    @Override
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
