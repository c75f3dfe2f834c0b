/*
 * Declares a stored value that carries an id, a reference count with a changed flag, created and
 * updated update-sequence numbers, a source expression range, password and managed-resource
 * markers, and path-based lookup and visiting. Update-sequence numbers let callers find values
 * touched since a given point.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;

public interface IValue extends IPortable, IWithPropertyChangeSupport, Serializable {
    Long getValueId();

    void setValueId(Long valueId);

    int getReferenceCount();

    /**
     * Takes the update sequence of the change along with the signed adjustment and returns an int,
     * so a count change can be tied to a sequence number.
     */
    int adjustReferenceCount(int adjustment, int updateSeq);

    /**
     * The changed flag stays set until resetReferenceCountChanged is called, so callers can poll
     * and clear it.
     */
    boolean hasReferenceCountChanged();

    void resetReferenceCountChanged();

    int getCreatedUpdateSeq();

    int getUpdatedUpdateSeq();

    void setUpdatedUpdateSeq(int updateSeq);

    IValueReference getValueReference();

    int getEffectiveUpdateSeq();

    boolean isAnchored();

    boolean isReference();

    ValueMutability getValueMutability();

    int getExpressionOffset();

    void setExpressionOffset(int expressionOffset);

    int getExpressionLength();

    void setExpressionLength(int expressionLength);

    boolean isManagedResource();

    void setManagedResource(boolean isManagedResource);

    IReference getManagingTestExecutionContainerReference();

    void setManagingTestExecutionContainerReference(IReference tecRef);

    boolean isNull();

    boolean isEmpty();

    boolean isNullOrEmpty();

    Object findValue(IValuePath valuePath);

    void accept(IValueVisitor visitor, IValuePath valuePath);

    boolean isPassword();

    void setIsPassword(boolean isPassword);
}
