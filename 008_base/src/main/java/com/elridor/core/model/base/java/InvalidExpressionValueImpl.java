/*
 * Holds the raw text of an expression that could not be used as a value, with the sequence numbers
 * and mutability kept by AbstractValue. The text is serialized after the base fields and read back
 * in the same order.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IInvalidExpressionValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * A value holding the text of an invalid expression.
 *
 */
public class InvalidExpressionValueImpl extends AbstractValue implements IInvalidExpressionValue {

	public static final String PORTABLE_TAG = "invalid";
	
	private String value;
	
	public InvalidExpressionValueImpl() {
	}
	
	public InvalidExpressionValueImpl(String expression) {
		// Shortcut for a standalone value: both sequence numbers become -1 and the value cannot be
		// changed.
		this(expression, -1, -1, ValueMutability.Immutable);
	}
	
	public InvalidExpressionValueImpl(String expression, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		value = expression;
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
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
	public String getValue() {
		return value;
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// Base fields are read first, then the text at index 20 as content; toPortable writes in
		// the same order and index, and the two must stay in step.
		value = serializer.getString(20, "value", IPortable.FieldPlacement.AsContent, null);
		return this;
	}
	
	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(this.value, 20, "value", IPortable.FieldPlacement.AsContent, null);
	}

	@Override
	public String toString() {
		return "InvalidExpressionValueImpl [ value: " + value + 
			", valueId=" + ((getValueId() == null) ? "null" : Long.toHexString(getValueId())) +
			", createdUpdateSeq=" + getCreatedUpdateSeq() + ", updatedUpdateSeq=" + getUpdatedUpdateSeq() + "]";
	}

	@Override
	public boolean isNull() {
		// Null only when no text is held, so an empty string counts as not null but as empty.
		if(value == null) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		// instanceof is false for null, so a null value gives false here and only isNull reports
		// it.
		if(this.value instanceof String){
			return this.value.isEmpty();
		}
		return false;
	}
}
