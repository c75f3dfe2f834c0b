package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValueReference;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.ValueMutability;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * NONE binds nothing by default, and this class has no JAXB annotations; its state is persisted
 * through toPortable and fromPortable.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractValue extends PropertyChangeBase implements IValue, IPortable {

    /**
     * Boxed Long, so it stays null until an id is assigned.
     */
    private Long valueId;

    /**
     * Number of references to this value.
     */
    private int referenceCount;

    /**
     * Reference count before the first adjustment since the last reset, or {@code -1} if unchanged.
     */
    private int originalReferenceCount = -1;

    /**
     * Update sequence when this value was created.
     */
    private int createdUpdateSeq;

    /**
     * Update sequence when this value was last updated.
     */
    private int updatedUpdateSeq;

    /**
     * Offset into the containing expression string at which we are to apply this value within that string.
     * <p/>
     * The default value of <code>-1</code> signifies the offset does not need to be taken into consideration.
     */
    private int expressionOffset = -1;

    /**
     * Length within the containing expression string at which we are to apply this value within that string.
     * <p/>
     * The default value of <code>-1</code> signifies the length does not need to be taken into consideration.
     */
    private int expressionLength = -1;

    /**
     * Flag informing whether or not the value wraps a managed resource.
     */
    private boolean managedResource = false;

    /**
     * Used to store the TestExecutionContainerReference to any TEC that manages this value
     */
    private IReference managingTecRef = null;

    /**
     * Details if the value can change during the execution of the Script.
     */
    private ValueMutability valueMutability;

    /**
     * Reference link information.
     */
    private IValueReference valueReference;

    @Override
    public int getEffectiveUpdateSeq() {
        // Here this is simply the last update sequence.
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
        // originalReferenceCount is non-negative only between the first adjustment and the next
        // reset, so it serves as the changed flag. Adjustments that cancel out still report a
        // change.
        if (originalReferenceCount >= 0)
            return true;

        return false;
    }

    @Override
    public void resetReferenceCountChanged() {
        // The next adjustment records a fresh baseline.
        originalReferenceCount = -1;
    }

    /**
     * Example: count 2, then adj -1 and +1 return 1 and then 2; the baseline stays 2 and the
     * changed flag stays true. updateSeq is ignored.
     */
    @Override
    public int adjustReferenceCount(int adj, int updateSeq) {
        // if this is the first update since the last reset, then
        // remember the current reference count
        if (originalReferenceCount < 0)
            originalReferenceCount = referenceCount;

        // Note: the updateSeq is not used here

        referenceCount += adj;
        // Checked only with assertions enabled; otherwise the sum is kept as computed.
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

    /**
     * Sets the updateSeq value the value was created.
     *
     * @param created update sequence value.
     */
    public void setCreatedUpdateSeq(int created) {
        this.createdUpdateSeq = created;
    }

    /**
     * Sets the updateSeq value the value was last updated.
     *
     * @param updated update sequence value.
     */
    @Override
    public void setUpdatedUpdateSeq(int updated) {
        this.updatedUpdateSeq = updated;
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

    /**
     * Returns true if this value is "null" or "empty".
     */
    @Override
    public boolean isNullOrEmpty() {
        // Both isNull and isEmpty are false here, so only an override can make this true.
        return (isNull() || isEmpty());
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {

        // Indices 0–9, names and placements must match toPortable field for field.
        this.valueId = (Long) serializer.getLong(0, "valueId", FieldPlacement.AsAttribute, null);
        this.referenceCount = serializer.getInt(1, "referenceCount", FieldPlacement.AsAttribute, 0);
        this.createdUpdateSeq = serializer.getInt(2, "created", FieldPlacement.AsAttribute, -1);
        // A stored 0 becomes -1, so a value written with sequence 0 reads back as -1, the same as
        // an absent attribute.
        if (this.createdUpdateSeq == 0)
            this.createdUpdateSeq = -1; // a stored "0" is read as "-1"
        this.updatedUpdateSeq = serializer.getInt(3, "updated", FieldPlacement.AsAttribute, -1);
        if (this.updatedUpdateSeq == 0)
            this.updatedUpdateSeq = -1; // a stored "0" is read as "-1"
        String valueMutability = serializer.getString(4, "mutable", FieldPlacement.AsAttribute, ValueMutability.Immutable.name());
        // valueOf throws IllegalArgumentException for an unknown name; an absent attribute gives
        // Immutable.
        this.valueMutability = ValueMutability.valueOf(valueMutability);
        this.valueReference = (IValueReference) serializer.getPortable(5, "ref", "reference", FieldPlacement.AsAttribute, null);
        this.expressionOffset = serializer.getInt(6, "offset", FieldPlacement.AsAttribute, -1);
        this.expressionLength = serializer.getInt(7, "length", FieldPlacement.AsAttribute, -1);
        this.managedResource = serializer.getBoolean(8, "managedResource", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.managingTecRef = (IReference) serializer.getPortable(9, "managingTecRef", "idRef", FieldPlacement.AsElement, null);
        return this;

    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(valueId, 0, "valueId", FieldPlacement.AsAttribute, null);
        serializer.put(referenceCount, 1, "referenceCount", FieldPlacement.AsAttribute, 0);
        serializer.put(createdUpdateSeq, 2, "created", FieldPlacement.AsAttribute, -1);
        serializer.put(updatedUpdateSeq, 3, "updated", FieldPlacement.AsAttribute, -1);
        // A null mutability is passed as null; on read, an absent attribute falls back to
        // Immutable.
        serializer.put(valueMutability == null ? null : valueMutability.name(), 4, "mutable", FieldPlacement.AsAttribute, ValueMutability.Immutable.name());
        serializer.put(valueReference, 5, "ref", FieldPlacement.AsAttribute, null);
        serializer.put(expressionOffset, 6, "offset", FieldPlacement.AsAttribute, -1);
        serializer.put(expressionLength, 7, "length", FieldPlacement.AsAttribute, -1);
        serializer.put(managedResource, 8, "managedResource", FieldPlacement.AsAttribute, Boolean.FALSE);
        // Unlike the other fields this is written as an element, and fromPortable must read it
        // with the same placement.
        serializer.put(managingTecRef, 9, "managingTecRef", FieldPlacement.AsElement, null);
    }

    @Override
    public Object findValue(IValuePath valuePath) {
        // A plain value has no children, so every path resolves to the value itself.
        return this;
    }

    @Override
    public void accept(IValueVisitor visitor, IValuePath valuePath) {
        // There are no children here, so the visitor's result has no further effect.
        if (!visitor.visit(this, valuePath)) {
            return;
        }
    }
}
