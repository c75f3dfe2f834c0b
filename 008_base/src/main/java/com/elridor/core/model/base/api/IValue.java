package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;

/**
 * Common superclass for all values that may appear as a child of a ITestCase or ITestElement, a list of values, objects
 * and references etc.
 * 
 *
 */
public interface IValue extends IPortable, IWithPropertyChangeSupport, Serializable {
	
	/**
	 * Get the current id of this value. This may only be set once and thereafter fails.
	 *
	 * @return the current id for this item
	 */
	Long 	getValueId();

	/**
	 * Set the current id of this value. This may only be set once and thereafter fails.
	 *
	 * @param id the current id for this item
	 */
	void 	setValueId(Long id);
	
	/**
	 * Get the current reference count
	 * @return the current reference count
	 */
	int getReferenceCount();

	/**
	 * Adjust the reference count by the delta specified.
	 * @param deltaReferenceCount the amount the reference count is adjusted. This may be negative to reduce the reference count.
	 * @param updateTargetsReferenceCount if this is a reference, adjust the target's reference count else ignore
	 * @return the new reference count.
	 */
	int adjustReferenceCount(int deltaReferenceCount, int updateTargetsReferenceCount);
	
	/**
	 * Change flag paired with resetReferenceCountChanged; reset it after acting on a change so the
	 * next change is noticed.
	 */
	boolean hasReferenceCountChanged();

	void resetReferenceCountChanged();

	/**
	 * This is used by the update mechanism to identify newly created values.
	 * @return the integer sequence number of the last update that created this object
	 */
	int getCreatedUpdateSeq();

	/**
	 * This is used by the update mechanism to identify changed values.
	 * @return the integer sequence number of the last update that changed this object
	 */
	int getUpdatedUpdateSeq();

	/**
	 * Only the updated sequence can be set here; getCreatedUpdateSeq has no setter in this
	 * interface.
	 */
	void setUpdatedUpdateSeq(int updateSeq);

	IValueReference getValueReference();

	/**
	 * Get the sequence number of the last update change, effecting this value. Read only or anchored values
	 * are checked for the update time of their targets so that updating a read only or anchored value is reported
	 * back to the UI whenever a base anchor is changed. 
	 *
	 * @return the sequence number of the last update change, effecting this value.
	 */
	int getEffectiveUpdateSeq();

	/**
	 * Does this value refer to another value?
	 * 
	 * @return true if this value refers to another value
	 */
	boolean isAnchored();
	
	/**
	 * @return true if this is a reference value
	 */
	boolean 	isReference(); 
	
	/**
	 * @return  the level of changes allowed in the UI. If a value is read only it may not be edited. If it is read-write
	 * it may be edited itself however it may still not change the "lead value" for regions. For reference values this is
	 * the scope of the "base anchor".
	 */
	ValueMutability getValueMutability();
	
	/**
	 * Offset and length locate the expression text of this value; for example, offset 4 with
	 * length 3 covers characters 4 to 6.
	 */
	int getExpressionOffset();
	void setExpressionOffset(int expressionOffset);

	int getExpressionLength();
	void setExpressionLength(int expressionLength);

	/**
	 * Is this a managed resource. If true, then additional processing is required at the end of the test run.
	 * @return  true if this is a managed resource, returns true else false
	 */
	boolean isManagedResource();

	void setManagedResource(boolean isManagedResource);

	/**
	 * Reference to the test execution container that manages this value, used together with
	 * isManagedResource.
	 */
	IReference getManagingTestExecutionContainerReference();

	void setManagingTestExecutionContainerReference(IReference managingTestExecutionContainerId);

	/**
	 * Three separate checks; isNullOrEmpty is the combined test, so prefer it over calling both.
	 */
	boolean isNull();
	
	boolean isEmpty();
	
	boolean isNullOrEmpty();

	/**
	 * Find the value from this value and the value path provided. 
	 * 
	 * @param valuePath The value path to resolve
	 * @return Null if not handled. 
	 */
	Object findValue(IValuePath valuePath);

	/**
	 * Visitor entry point; path gives the location of this value as the visitor walks.
	 */
	void accept(IValueVisitor valueVisitor, IValuePath path);

}
