/*
 * Base class for model values that keeps their bookkeeping state: an id, a reference count with
 * tracking of whether it changed, created and updated sequence numbers, a parse location,
 * managed-resource ownership, mutability, a reference and a password flag. fromPortable and
 * toPortable move the same fields through an IPortableSerializer under matching indices 0 to 10.
 * Indices 0 to 3 are skipped when the serializer excludes test execution state. Subclasses supply
 * the actual content and override isNull and isEmpty, which isNullOrEmpty combines. As a leaf, the
 * value answers every path lookup and visit with itself.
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

@XmlAccessorType(XmlAccessType.NONE)
abstract public class AbstractValue extends PropertyChangeBase implements IValue, IPortable {
    /**
     * Boxed so it can be null until an id is assigned; it is serialized with a null default at
     * index 0.
     */
    private Long valueId;

    /// <summary>
    /// The number of references to this value...
    /// </summary>
    private int referenceCount;

    /// <summary>
    /// The original reference count.
    /// -1 here means that the reference count has not changed...
    /// </summary>
    private int originalReferenceCount = -1;

    /// <summary>
    /// The update sequence number in which this value was created/last updated...
    /// </summary>
    private int createdUpdateSeq;
    /**
     * Also returned by getEffectiveUpdateSeq; after a read, a stored 0 becomes -1.
     */
    private int updatedUpdateSeq;

    // Parse location...
    private int expressionOffset = -1;
    /**
     * Both stay -1 until a parse location is set, and -1 is also the serializer default for
     * indices 6 and 7.
     */
    private int expressionLength = -1;

    private boolean managedResource = false;
    private IReference managingTecRef = null;

    /**
     * May be null; toPortable then writes null, and fromPortable falls back to Immutable when the
     * field is absent.
     */
    private ValueMutability valueMutability;
    private IValueReference valueReference;
    
    private boolean isPassword = false;

    @Override
    public int getEffectiveUpdateSeq() {
        return this.updatedUpdateSeq;
    }

    @Override
    public Long getValueId() {
        return this.valueId;
    }

    @Override
    public void setValueId(Long valueId) {
        this.valueId = valueId;
    }

    @Override
    public int getReferenceCount() {
        return this.referenceCount;
    }

    @Override
    public boolean hasReferenceCountChanged() {
        // The snapshot is -1 until the first adjustment after a reset, so any value of 0 or more
        // means adjustReferenceCount ran, even if the changes cancel out (+1 then -1).
        if (this.originalReferenceCount >= 0) {
            return true;
        }

        return false;
    }

    @Override
    public void resetReferenceCountChanged() {
        this.originalReferenceCount = -1;
    }

    @Override
    public int adjustReferenceCount(final int adj, final int updateSeq) {
        // Only the first adjustment since the last reset takes the snapshot, so it keeps the
        // pre-change count; for example, count 2 with +1 then -1 leaves original 2 and count 2.
        if (this.originalReferenceCount < 0) {
            this.originalReferenceCount = this.referenceCount;
        }

        this.referenceCount += adj;
        // This only fails when the JVM runs with assertions enabled, for example count 0 adjusted
        // by -1.
        assert(this.referenceCount >= 0);

        return this.referenceCount;
    }

    @Override
    public int getCreatedUpdateSeq() {
        return this.createdUpdateSeq;
    }

    @Override
    public int getUpdatedUpdateSeq() {
        return this.updatedUpdateSeq;
    }

    @Override
    public IValueReference getValueReference() {
        return this.valueReference;
    }

    @Override
    public ValueMutability getValueMutability() {
        return this.valueMutability;
    }

    public void setCreatedUpdateSeq(final int createdSeq) {
        this.createdUpdateSeq = createdSeq;
    }

    @Override
    public void setUpdatedUpdateSeq(final int updatedSeq) {
        this.updatedUpdateSeq = updatedSeq;
    }

    public void setValueMutability(final ValueMutability valueMutability) {
        this.valueMutability = valueMutability;
    }

    @Override
    public int getExpressionLength() {
        return this.expressionLength;
    }

    @Override
    public void setExpressionLength(final int expressionLength) {
        this.expressionLength = expressionLength;
    }

    @Override
    public int getExpressionOffset() {
        return this.expressionOffset;
    }

    @Override
    public void setExpressionOffset(final int expressionOffset) {
        this.expressionOffset = expressionOffset;
    }

    @Override
    public boolean isManagedResource() {
        return this.managedResource;
    }

    @Override
    public void setManagedResource(final boolean disposable) {
        this.managedResource = disposable;
    }

    @Override
    public IReference getManagingTestExecutionContainerReference() {
        return this.managingTecRef;
    }

    @Override
    public void setManagingTestExecutionContainerReference(final IReference tecRef) {
        this.managingTecRef = tecRef;
    }

    /**
     * Defaults describe a present, non-empty value; subclasses override isNull and isEmpty, and
     * isNullOrEmpty picks up their answers.
     */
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
        if (this.isNull() || this.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same indices and names as toPortable, so any new field must be added to both
     * methods with the same index and default.
     */
    public Object fromPortable(final IPortableSerializer serializer) {
        // Test execution state is only read when the serializer includes it...
        if (!serializer.isExcludeTestExecutionStateParams()) {
            this.valueId = serializer.getLong(0, "valueId", FieldPlacement.AsAttribute, null);
            
            this.referenceCount = serializer.getInt(1, "referenceCount", FieldPlacement.AsAttribute, 0);
    
            this.createdUpdateSeq = serializer.getInt(2, "created", FieldPlacement.AsAttribute, -1);
            // A stored 0 is treated like a missing value and normalised to -1, the default, so
            // neither sequence field reads back as 0.
            if (this.createdUpdateSeq == 0) {
                this.createdUpdateSeq = -1;
            }
    
            this.updatedUpdateSeq = serializer.getInt(3, "updated", FieldPlacement.AsAttribute, -1);
            if (this.updatedUpdateSeq == 0) {
                this.updatedUpdateSeq = -1;            
            }
        }

        // Enum.valueOf throws IllegalArgumentException for text that is not a ValueMutability
        // constant name; a missing field yields Immutable.
        this.valueMutability = ValueMutability.valueOf(serializer.getString(4, "mutable", FieldPlacement.AsAttribute, ValueMutability.Immutable.name()));
        // Read as a nested portable named reference and cast; a stored object of another type
        // would throw ClassCastException here.
        this.valueReference = (IValueReference)serializer.getPortable(5, "ref", "reference", FieldPlacement.AsAttribute, null);

        this.expressionOffset = serializer.getInt(6, "offset", FieldPlacement.AsAttribute, -1);
        this.expressionLength = serializer.getInt(7, "length", FieldPlacement.AsAttribute, -1);

        this.managedResource = serializer.getBoolean(8, "managedResource", FieldPlacement.AsAttribute, Boolean.FALSE);
        // Unlike the other fields, this one is a nested element named idRef rather than an
        // attribute.
        this.managingTecRef = (IReference)serializer.getPortable(9, "managingTecRef", "idRef", FieldPlacement.AsElement, null);
        
        this.isPassword = serializer.getBoolean(10, "isPassword", FieldPlacement.AsAttribute, Boolean.FALSE);

        return this;
    }

    public void toPortable(final IPortableSerializer serializer) {
        // Test execution state is only written when the serializer includes it...
        if (!serializer.isExcludeTestExecutionStateParams()) {
            serializer.put(this.valueId, 0, "valueId", FieldPlacement.AsAttribute, null);
            serializer.put(this.referenceCount, 1, "referenceCount", FieldPlacement.AsAttribute, 0);
            serializer.put(this.createdUpdateSeq, 2, "created", FieldPlacement.AsAttribute, -1);
            serializer.put(this.updatedUpdateSeq, 3, "updated", FieldPlacement.AsAttribute, -1);
        }

        // Null mutability is passed as null rather than dereferenced, with the Immutable name
        // given as the default.
        serializer.put(this.valueMutability == null ? null : this.valueMutability.name(), 4, "mutable", FieldPlacement.AsAttribute, ValueMutability.Immutable.name());
        serializer.put(this.valueReference, 5, "ref", FieldPlacement.AsAttribute, null);

        serializer.put(this.expressionOffset, 6, "offset", FieldPlacement.AsAttribute, -1);
        serializer.put(this.expressionLength, 7, "length", FieldPlacement.AsAttribute, -1);

        serializer.put(this.managedResource, 8, "managedResource", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.managingTecRef, 9, "managingTecRef", FieldPlacement.AsElement, null);
        
        serializer.put(this.isPassword, 10, "isPassword", FieldPlacement.AsAttribute, Boolean.FALSE);
    }

    @Override
    public Object findValue(final IValuePath valuePath) {
        return this;
    }

    @Override
    public void accept(final IValueVisitor visitor, final IValuePath valuePath) {
        // There are no children, so nothing further is walked after the visitor sees this value,
        // whatever visit returns.
        if (!visitor.visit(this, valuePath)) {
            return;
        }
    }
    
    @Override
    public boolean isPassword() {
        return isPassword;
    }
    
    @Override
    public void setIsPassword(boolean isPassword) {
        this.isPassword = isPassword;
    }
}
