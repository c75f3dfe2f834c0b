package com.elridor.core.model.base.api;

import java.io.Serializable;

/**
 *
 *         Common interface supported by values that can be assigned to
 *         variables, parameters and substitutions and hence take part in the
 *         run-time value propagation mechanism.
 */
public interface IValue extends IPortable, IWithPropertyChangeSupport, Serializable {
	
	Long getValueId();
	void setValueId(Long valueId);
	/**
	 * Reference count tracks holders of the value; the changed flag stays set until
	 * resetReferenceCountChanged.
	 */
	int getReferenceCount();
	int adjustReferenceCount(int delta, int op);
	boolean hasReferenceCountChanged();
	void resetReferenceCountChanged();
	/**
	 * Created and updated seqs feed getEffectiveUpdateSeq, which takes the higher one; e.g.
	 * created 5, updated 9 gives 9.
	 */
	int getCreatedUpdateSeq();
	int getUpdatedUpdateSeq();
	void setUpdatedUpdateSeq(int updateSeq);
	IValueReference getValueReference();
	
	/**
	 * Retrieves the seq number at which the most recent change in this Value occurred.
	 * This defaults to the createdUpdateSeq but may be updated by the updatedUpdateSeq
	 * if this is higher and represents the change of an effective value of the Value
	 * held, i.e. in a RuntimeReference.
	 * 
	 * @return the higher of the createdUpdateSeq and the updatedUpdateSeq
	 */
	int getEffectiveUpdateSeq();
	boolean isAnchored();
	boolean isReference();
	
	ValueMutability getValueMutability();
	
	/**
	 * Offset and length locate the value's text within its expression, e.g. offset 4, length 3
	 * covers characters 4 to 6.
	 */
	int getExpressionOffset();
	void setExpressionOffset(int expressionOffset);
	int getExpressionLength();
	void setExpressionLength(int expressionLength);
	
	/**
	 * Flags a value holding a resource managed by the test execution container referenced below.
	 */
	boolean isManagedResource();
	void setManagedResource(boolean isResourceContainer);
	IReference getManagingTestExecutionContainerReference();
	void setManagingTestExecutionContainerReference(IReference managingTestExecutionContainerReference);
	
	boolean isNull();
	boolean isEmpty();
	boolean isNullOrEmpty();
	
	/**
	 * @return an object representing the value, where this is some object in memory
	 * or other value identifier, e.g. a reference to a file.
	 */
	Object findValue(IValuePath valuePath);

	/**
	 * The accept method required to implement the Visitor Pattern, by which a model
	 * component responds to a visit by the supplied IValueVisitor
	 */
	void accept(IValueVisitor visitor, IValuePath valuePath);
	
}
