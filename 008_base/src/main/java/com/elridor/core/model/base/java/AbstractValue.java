/*
 * The base implementation of IValue and IPortable. It holds the bookkeeping shared by values: an
 * id, a reference count with change tracking, created and updated sequence numbers, mutability, an
 * optional value reference, the offset and length of the source expression, and managed-resource
 * data. Its setters are plain assignments that fire no property-change events. fromPortable and
 * toPortable read and write the same ten fields, under matching indices, names and defaults. The
 * null, empty, path-lookup and visiting methods have simple defaults that subclasses may override.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValueReference;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Under XmlAccessType.NONE, JAXB binds only annotated members, and no member here is annotated.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractValue extends PropertyChangeBase implements IValue, IPortable {

    private Long valueId;
    private int referenceCount;
    /**
     * Holds the count as it was before the first adjustment since the last reset; -1 means no
     * adjustment is pending.
     */
    private int originalReferenceCount = -1;
    private int createdUpdateSeq;
    private int updatedUpdateSeq;
    /**
     * Offset and length both start at -1, which is also their serialised default.
     */
    private int expressionOffset = -1;
    private int expressionLength = -1;

    private boolean managedResource = false;
    private IReference managingTecRef = null;

    private ValueMutability valueMutability;

    private IValueReference valueReference;

    @Override
    public int getEffectiveUpdateSeq() {
        return updatedUpdateSeq;
    }

    @Override
    public Long getValueId() {
        return valueId;
    }

    @Override
    public void setValueId(Long valueId) {
        this.valueId = valueId;
    }

    @Override
    public int getReferenceCount() {
        return referenceCount;
    }

    @Override
    public boolean hasReferenceCountChanged() {
        // True once adjustReferenceCount has run since construction or the last reset, even if the
        // adjustments cancel out. For example, +1 then -1 leaves the count unchanged but still
        // reports a change.
        return originalReferenceCount >= 0;
    }

    @Override
    public void resetReferenceCountChanged() {
        originalReferenceCount = -1;
    }

    @Override
    public int adjustReferenceCount(int adj, int updateSeq) {
        // Only the first adjustment records the baseline. Starting from 3, adjusting by +2 and
        // then -1 leaves referenceCount at 4 and originalReferenceCount at 3.
        if(originalReferenceCount < 0) {
            originalReferenceCount = referenceCount;
        }
        referenceCount += adj;
        // The assertion runs only when assertions are enabled; otherwise a negative count is kept
        // and returned.
        assert referenceCount >= 0;

        return referenceCount;
    }

    @Override
    public int getCreatedUpdateSeq() {
        return createdUpdateSeq;
    }

    @Override
    public int getUpdatedUpdateSeq() {
        return updatedUpdateSeq;
    }

    @Override
    public IValueReference getValueReference() {
        return valueReference;
    }

    @Override
    public ValueMutability getValueMutability() {
        return valueMutability;
    }

    public void setCreatedUpdateSeq(int createdSeq) {
        this.createdUpdateSeq = createdSeq;
    }

    @Override
    public void setUpdatedUpdateSeq(int updatedSeq) {
        this.updatedUpdateSeq = updatedSeq;
    }

    public void setValueMutability(ValueMutability valueMutability) {
        this.valueMutability = valueMutability;
    }

    @Override
    public int getExpressionLength() {
        return expressionLength;
    }

    @Override
    public void setExpressionLength(int expressionLength) {
        this.expressionLength = expressionLength;
    }

    @Override
    public int getExpressionOffset() {
        return expressionOffset;
    }

    @Override
    public void setExpressionOffset(int expressionOffset) {
        this.expressionOffset = expressionOffset;
    }

    @Override
    public boolean isManagedResource() {
        return managedResource;
    }

    @Override
    public void setManagedResource(boolean disposable) {
        this.managedResource = disposable;
    }

    @Override
    public IReference getManagingTestExecutionContainerReference() {
        return managingTecRef;
    }

    @Override
    public void setManagingTestExecutionContainerReference(IReference tecRef) {
        this.managingTecRef = tecRef;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isNullOrEmpty() {
        // A subclass that overrides isNull or isEmpty changes this result as well.
        return isNull() || isEmpty();
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        valueId = serializer.getLong(0, "valueId", FieldPlacement.AsAttribute, null);
        referenceCount = serializer.getInt(1, "referenceCount", FieldPlacement.AsAttribute, 0);
        createdUpdateSeq = serializer.getInt(2, "created", FieldPlacement.AsAttribute, -1);
        // A stored 0 is read back as -1, the same as a missing attribute, so sequence 0 comes back
        // as -1.
        if(createdUpdateSeq == 0) {
            createdUpdateSeq = -1;
        }
        updatedUpdateSeq = serializer.getInt(3, "updated", FieldPlacement.AsAttribute, -1);
        if(updatedUpdateSeq == 0) {
            updatedUpdateSeq = -1;
        }

        // A missing attribute defaults to Immutable; Enum.valueOf throws IllegalArgumentException
        // for any name that is not a ValueMutability constant.
        valueMutability = ValueMutability.valueOf(serializer.getString(4, "mutable",
            FieldPlacement.AsAttribute, ValueMutability.Immutable.name()));

        valueReference = (IValueReference)serializer.getPortable(5, "ref", "reference", FieldPlacement.AsAttribute, null);

        expressionOffset = serializer.getInt(6, "offset", FieldPlacement.AsAttribute, -1);
        expressionLength = serializer.getInt(7, "length", FieldPlacement.AsAttribute, -1);

        managedResource = serializer.getBoolean(8, "managedResource", FieldPlacement.AsAttribute, Boolean.FALSE);

        managingTecRef = (IReference) serializer.getPortable(9, "managingTecRef", "idRef", FieldPlacement.AsElement, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Each put uses the same index, name and default as the matching read in fromPortable.
        // originalReferenceCount is neither written nor read, so a freshly deserialised value
        // reports no pending reference-count change.
        serializer.put(valueId, 0, "valueId", FieldPlacement.AsAttribute, null);
        serializer.put(referenceCount, 1, "referenceCount", FieldPlacement.AsAttribute, 0);
        serializer.put(createdUpdateSeq, 2, "created", FieldPlacement.AsAttribute, -1);
        serializer.put(updatedUpdateSeq, 3, "updated", FieldPlacement.AsAttribute, -1);
        // A null mutability is written as null rather than as a constant name.
        serializer.put(valueMutability == null ? null : valueMutability.name(), 4, "mutable",
                FieldPlacement.AsAttribute, ValueMutability.Immutable.name());
        serializer.put(valueReference, 5, "ref", FieldPlacement.AsAttribute, null);
        serializer.put(expressionOffset, 6, "offset", FieldPlacement.AsAttribute, -1);
        serializer.put(expressionLength, 7, "length", FieldPlacement.AsAttribute, -1);

        serializer.put(managedResource, 8, "managedResource", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(managingTecRef, 9, "managingTecRef", FieldPlacement.AsElement, null);
    }

    @Override
    public Object findValue(IValuePath valuePath) {
        // Returns this value whatever the path; subclasses with nested content can override it.
        return this;
    }

    @Override
    public void accept(IValueVisitor visitor, IValuePath valuePath) {
        // Calls the visitor once for this value with the given path; nothing further is visited
        // here.
        if(visitor.visit(this, valuePath)) {
        }
    }
}
